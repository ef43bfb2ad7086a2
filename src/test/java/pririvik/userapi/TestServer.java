/*
 * Builds the server double once, in the static initializer that runs on first use of the class.
 * Temporary folders are created first. Config, scheduler and offline-player data calls are then
 * stubbed, with player data routed through read and save. The mock is then put into Server's
 * static instance field, and one real PluginManager is attached. Tests share this state across
 * classes in the same JVM: the mock, its player files and every listener registered on the
 * manager.
 */
package pririvik.userapi;

import cn.nukkit.Server;
import cn.nukkit.event.Event;
import cn.nukkit.event.EventPriority;
import cn.nukkit.event.Listener;
import cn.nukkit.nbt.NBTIO;
import cn.nukkit.nbt.tag.CompoundTag;
import cn.nukkit.plugin.Plugin;
import cn.nukkit.plugin.PluginManager;
import cn.nukkit.scheduler.ServerScheduler;
import cn.nukkit.utils.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.UUID;
import java.util.function.Consumer;

import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;

/** Host double: a mocked Nukkit {@link Server} with a real {@link PluginManager}, keeping player data as NBT files in a temporary folder. */
public class TestServer {
    /**
     * One mock for the whole run, so stubs, files and registrations made by one test are visible
     * to the next.
     */
    public static final Server SERVER = mock(Server.class);
    /**
     * Holds one file per player, named by the player's UUID plus ".dat".
     */
    public static final File PLAYERS;

    static {
        try {
            File dataPath = Files.createTempDirectory("userapi").toFile();
            PLAYERS = new File(dataPath, "players");
            PLAYERS.mkdir();
            // The trailing slash lets callers append a name straight onto the data path and still
            // land inside the temporary folder.
            when(SERVER.getDataPath()).thenReturn(dataPath.getPath() + "/");
            when(SERVER.getConfig()).thenReturn(new Config());
            // Returns the default argument, so every keyed setting a caller reads takes its own
            // fallback value.
            when(SERVER.getConfig(anyString(), any())).thenAnswer(call -> call.getArgument(1));
            // A mock scheduler never runs scheduled tasks; tests capture them with verify and run
            // them by hand.
            when(SERVER.getScheduler()).thenReturn(mock(ServerScheduler.class));
            // Both offline-data overloads read the same files, ignoring the boolean, so a player
            // with no file gets an empty compound instead of an error.
            when(SERVER.getOfflinePlayerData(any(UUID.class))).thenAnswer(call -> read(call.getArgument(0)));
            when(SERVER.getOfflinePlayerData(any(UUID.class), anyBoolean())).thenAnswer(call -> read(call.getArgument(0)));
            // Saving writes the tag to the player's file, so a later read returns what the code
            // under test saved.
            doAnswer(call -> {
                save(call.getArgument(0), call.getArgument(1));
                return null;
            }).when(SERVER).saveOfflinePlayerData(any(UUID.class), any(CompoundTag.class), anyBoolean());
            // The private static field is set by reflection so that Server.getInstance() answers
            // this mock.
            Field instance = Server.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, SERVER);
            // thenReturn hands back this one manager on every call, so listeners registered
            // through it stay registered.
            when(SERVER.getPluginManager()).thenReturn(new PluginManager(SERVER, null));
        } catch (Exception e) {
            // Any setup failure surfaces as a class initialization error on first use of
            // TestServer.
            throw new ExceptionInInitializerError(e);
        }
    }

    /** Starts the server double, which must stand before UserAPI loads. */
    public static void start() {
    }

    /**
     * A player without a file reads as a new empty compound, matching an unknown player.
     */
    public static CompoundTag read(UUID uuid) throws IOException {
        File file = new File(PLAYERS, uuid + ".dat");
        if (!file.exists()) return new CompoundTag();
        try (FileInputStream in = new FileInputStream(file)) {
            return NBTIO.readCompressed(in);
        }
    }

    /**
     * Overwrites any earlier file for the same player.
     */
    public static void save(UUID uuid, CompoundTag tag) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(PLAYERS, uuid + ".dat"))) {
            NBTIO.writeGZIPCompressed(tag, out);
        }
    }

    /** Registers a handler for the event type, as another plug-in's listener would. */
    public static <T extends Event> void listen(Class<T> type, Consumer<T> handler) {
        // The owning plug-in is stubbed as enabled and named, so the plug-in manager accepts it as
        // the owner of a listener.
        Plugin plugin = mock(Plugin.class);
        when(plugin.isEnabled()).thenReturn(true);
        when(plugin.getName()).thenReturn("Test");
        // The executor casts the delivered event to the requested type before handing it to the
        // handler.
        SERVER.getPluginManager().registerEvent(type, new Listener() {}, EventPriority.NORMAL, (listener, event) -> handler.accept(type.cast(event)), plugin);
    }
}
