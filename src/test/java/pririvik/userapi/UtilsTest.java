/*
 * Checks three helpers against the shared TestServer state. LevelColor must pick the highest color
 * whose threshold a level reaches. MoneyRanking must order the users in the static map by money
 * and give each user's share of all money. OldDataConverter must copy saved values onto a user
 * unchanged and leave users whose file lacks the plug-in's compound alone.
 */
package pririvik.userapi;

import cn.nukkit.nbt.tag.CompoundTag;
import cn.nukkit.nbt.tag.ListTag;
import cn.nukkit.nbt.tag.StringTag;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pririvik.userapi.utils.LevelColor;
import pririvik.userapi.utils.MoneyRanking;
import pririvik.userapi.utils.OldDataConverter;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;
import static pririvik.userapi.utils.LevelColor.Color.*;

class UtilsTest {
    @BeforeAll
    static void startServer() {
        // start is empty; calling it runs TestServer's static initializer, so the mocked server
        // exists before any UserAPI code runs.
        TestServer.start();
    }

    @Test
    void levelColorIsTheHighestColorReached() {
        // 19 is still dark gray and 20 is gray, so the gray threshold is exactly 20; DAKR_GRAY is
        // the enum constant's own spelling.
        assertEquals(DAKR_GRAY, LevelColor.getColor(1));
        assertEquals(DAKR_GRAY, LevelColor.getColor(19));
        assertEquals(GRAY, LevelColor.getColor(20));
        assertEquals(DARK_PURPLE, LevelColor.getColor(199));
        assertEquals(DARK_RED, LevelColor.getColor(500));
    }

    @Test
    void moneyRankingOrdersUsersByMoney() {
        // Clearing the shared map keeps users left by other tests in this JVM out of the ranking.
        UserAPI.getUsers().clear();
        User poor = UserAPI.getUser(UUID.randomUUID());
        User middle = UserAPI.getUser(UUID.randomUUID());
        User rich = UserAPI.getUser(UUID.randomUUID());
        poor.setMoney(500);
        middle.setMoney(1500);
        rich.setMoney(3000);

        assertEquals(List.of(rich, middle, poor), MoneyRanking.getRankings());
        // Ranks start at 1 for the most money.
        assertEquals(1, MoneyRanking.getRanking(rich));
        assertEquals(3, MoneyRanking.getRanking(poor));
        // Shares of total money: 3000 + 1500 + 500 = 5000, so 3000/5000 gives 60 and 500/5000
        // gives 10.
        assertEquals(60.0, MoneyRanking.getPercentage(rich));
        assertEquals(10.0, MoneyRanking.getPercentage(poor));
    }

    @Test
    void oldDataConverterSetsTheSavedValuesAsTheyAreAndSkipsPlayersWithoutThem() throws Exception {
        UUID uuid = UUID.randomUUID();
        UUID friend = UUID.randomUUID();
        // The values do not fit together, such as level 4 with 100 total experience, so the
        // asserts show that convert copies them without recomputing anything.
        TestServer.save(uuid, new CompoundTag().putCompound("userapi.user", new CompoundTag()
                .putDouble("money", 0)
                .putInt("level", 4)
                .putInt("exp", 7)
                .putInt("allExp", 100)
                .putInt("levelUpExp", 90)
                .putInt("maxFriends", 8)
                .putLong("discordId", 9)
                .putString("selectTag", "vip")
                .putList(new ListTag<StringTag>("haveTags").add(new StringTag("", "vip")))
                .putList(new ListTag<StringTag>("friends").add(new StringTag("", friend.toString())))
                .putList(new ListTag<StringTag>("friendRequests"))));

        OldDataConverter.convert(uuid);
        User user = UserAPI.getUser(uuid);
        assertEquals(0.0, user.getMoney());
        assertEquals(4, user.getLevel());
        assertEquals(7, user.getExp());
        assertEquals(100, user.getAllExp());
        assertEquals(90, user.getLevelUpExp());
        assertEquals(8, user.getMaxFriends());
        assertEquals(9L, user.getDiscordId());
        assertEquals("vip", user.getSelectTag());
        assertEquals(List.of("vip"), user.getHaveTags());
        // The friend has no file, yet is resolved through getUser into the map's User object.
        assertEquals(Set.of(UserAPI.getUser(friend)), user.getFriends());
        // An empty saved list gives an empty set.
        assertEquals(Set.of(), user.getFriendRequests());

        UUID newPlayer = UUID.randomUUID();
        // An empty compound has no "userapi.user" entry, so convert must keep the money already
        // set, 300.
        TestServer.save(newPlayer, new CompoundTag());
        UserAPI.getUser(newPlayer).setMoney(300);
        OldDataConverter.convert(newPlayer);
        assertEquals(300.0, UserAPI.getUser(newPlayer).getMoney());
    }
}
