/*
 * Tests the plug-in end to end against TestServer. Two players are saved as each other's friends,
 * together with a stray file whose name is no UUID. One UserAPI instance is then built from
 * plugin.yml and enabled. Every test uses that instance and the static user map. Tests cover
 * loading users from player files, saving through the captured auto-save task and through
 * onDisable, and experience from block-break events sent through the real plug-in manager.
 */
package pririvik.userapi;

import cn.nukkit.Player;
import cn.nukkit.block.Block;
import cn.nukkit.event.block.BlockBreakEvent;
import cn.nukkit.item.Item;
import cn.nukkit.nbt.tag.CompoundTag;
import cn.nukkit.nbt.tag.ListTag;
import cn.nukkit.nbt.tag.StringTag;
import cn.nukkit.plugin.PluginDescription;
import cn.nukkit.plugin.PluginLoader;
import cn.nukkit.scheduler.Task;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.*;
import static pririvik.userapi.TestServer.SERVER;

class UserAPITest {
    /**
     * Random UUIDs keep these players' file names apart from any other files in the shared folder.
     */
    static final UUID ALICE = UUID.randomUUID();
    static final UUID BOB = UUID.randomUUID();
    static UserAPI plugin;

    @BeforeAll
    static void startWithSavedFriends() throws Exception {
        // saved before UserAPI loads: alice and bob are each other's friends
        TestServer.save(ALICE, friendOf(BOB));
        TestServer.save(BOB, friendOf(ALICE));
        // A .dat file named with no UUID; the next test expects users only for ALICE and BOB, so
        // loading must make no user from it.
        new File(TestServer.PLAYERS, "not-a-player.dat").createNewFile();

        PluginDescription description;
        try (InputStream yml = UserAPITest.class.getResourceAsStream("/plugin.yml")) {
            description = new PluginDescription(new String(yml.readAllBytes(), StandardCharsets.UTF_8));
        }
        // The main class comes from plugin.yml, so the test runs the declared entry point; the
        // cast fails if that class is not UserAPI.
        plugin = (UserAPI) Class.forName(description.getMain()).getConstructor().newInstance();
        // The data folder resolves inside the temporary folder, next to the players folder.
        plugin.init(mock(PluginLoader.class), SERVER, description, new File(TestServer.PLAYERS, "../plugins/UserAPI"), null);
        // Enabling runs the plug-in's start-up, which must have scheduled the auto-save that a
        // later test verifies.
        plugin.setEnabled(true);
    }

    /**
     * Same layout the plug-in reads: a "userapi.user" compound holding a "friends" list of unnamed
     * string tags with UUID text.
     */
    static CompoundTag friendOf(UUID friend) {
        return new CompoundTag().putCompound("userapi.user", new CompoundTag()
                .putList(new ListTag<StringTag>("friends").add(new StringTag("", friend.toString()))));
    }

    @Test
    void classLoadMakesOneUserPerPlayerFile() {
        assertEquals(Set.of(ALICE, BOB), UserAPI.getUsers().keySet());
        User alice = UserAPI.getUser(ALICE);
        User bob = UserAPI.getUser(BOB);
        // Repeated lookups return the same object, so friend sets resolve to the very users held
        // in the map.
        assertSame(alice, UserAPI.getUser(ALICE));
        assertEquals(Set.of(bob), alice.getFriends());
        assertEquals(Set.of(alice), bob.getFriends());
    }

    @Test
    void autoSaveTaskAndDisableSaveEveryUser() throws Exception {
        ArgumentCaptor<Runnable> task = ArgumentCaptor.forClass(Runnable.class);
        // The task must be scheduled for this plug-in with a 600-tick period, which is 30 seconds
        // at Nukkit's 20 ticks per second.
        verify(SERVER.getScheduler()).scheduleRepeatingTask(eq(plugin), task.capture(), eq(600));

        UserAPI.getUser(ALICE).setMoney(5);
        UserAPI.getUser(BOB).setMoney(6);
        ((Task) task.getValue()).onRun(0);
        assertEquals(5.0, TestServer.read(ALICE).getCompound("userapi.user").getDouble("money"));
        assertEquals(6.0, TestServer.read(BOB).getCompound("userapi.user").getDouble("money"));

        UserAPI.getUser(BOB).setMoney(7);
        // The file reads 7.0 only if onDisable saved after the change, since the auto-save ran
        // before it.
        plugin.onDisable();
        assertEquals(7.0, TestServer.read(BOB).getCompound("userapi.user").getDouble("money"));
        // Saving keeps the friends list loaded from the file, with ALICE's UUID text still its
        // first entry.
        assertEquals(ALICE.toString(), TestServer.read(BOB).getCompound("userapi.user").getList("friends", StringTag.class).get(0).data);
    }

    @Test
    void blockBreakAddsTheBlockKindsExpToThePlayersUser() {
        // A UUID with no file, so its user is made on the first lookup and, given the expected
        // total, starts with zero experience.
        UUID uuid = UUID.randomUUID();
        Player player = mock(Player.class);
        when(player.getUniqueId()).thenReturn(uuid);
        // Fills the block registry so that Block.get can build the blocks below.
        Block.init();

        for (Block block : new Block[]{
                Block.get(Block.DIAMOND_ORE, 0, null, 10, 20, 30),
                Block.get(Block.DIRT, 0, null, 1, 2, 3),
                Block.get(Block.GLASS, 0, null, 0, 0, 0)})
            SERVER.getPluginManager().callEvent(new BlockBreakEvent(player, block, Item.get(Item.AIR), new Item[0]));

        // The expected 53 is written as the amounts this test assigns to diamond ore, dirt and
        // glass, in that order.
        assertEquals(50 + 2 + 1, UserAPI.getUser(uuid).getAllExp());
    }
}
