/*
 * Keeps one User per player UUID in a static map, preloading a User for each UUID-named .dat file
 * in the server's players folder when the class loads. Lookups create and cache missing users, and
 * save writes every cached user; it runs on disable and from a repeating task scheduled on enable.
 */
package pririvik.userapi;

import cn.nukkit.IPlayer;
import cn.nukkit.Server;
import cn.nukkit.plugin.PluginBase;

import pririvik.userapi.listener.EventListener;
import pririvik.userapi.task.AutoSaveTask;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class UserAPI extends PluginBase {

    private static final File PLAYER_FILE_DIR = new File(Server.getInstance().getDataPath(), "players");
    private static final String PLAYER_FILE_REGEX = "^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\\.dat$";

    private static UserAPI instance;
    private static final Map<UUID, User> users = new HashMap<>();

    static {
        for (File playerFile : PLAYER_FILE_DIR.listFiles()) {
            if (!playerFile.getName().matches(PLAYER_FILE_REGEX)) continue;

            // The regex guarantees the first 36 characters are the UUID text.
            UUID uuid = UUID.fromString(playerFile.getName().substring(0, 36));
            getUser(uuid);
        }
    }

    public static User getUser(IPlayer player) {
        return getUser(player.getUniqueId());
    }

    public static User getUser(UUID uuid) {
        // A missing user is created and cached, so this never returns null and repeated calls
        // return the same object.
        if (!users.containsKey(uuid)) users.put(uuid, new User(uuid));
        return users.get(uuid);
    }

    public static void save() {
        for (User user : users.values())
            user.save(true);
    }

    @Override
    public void onEnable() {
        instance = this;

        Server server = getServer();
        server.getPluginManager().registerEvents(new EventListener(), this);

        // Runs the auto-save every 600 ticks.
        server.getScheduler().scheduleRepeatingTask(this, new AutoSaveTask(), 600);
    }

    @Override
    public void onDisable() {
        save();
    }

    public static UserAPI getInstance() {
        return instance;
    }

    /**
     * Returns the live map itself, not a copy.
     */
    public static Map<UUID, User> getUsers() {
        return users;
    }
}
