/*
 * Copies user data kept under the "userapi.user" compound of each player's offline save into the
 * User objects from UserAPI. convertAll scans the server's players folder for files named as a
 * UUID plus ".dat" and calls convert for each match. Friends and friend requests are stored as
 * UUID strings and resolved to users through UserAPI.getUser.
 */
package pririvik.userapi.utils;

import cn.nukkit.Server;
import cn.nukkit.nbt.tag.CompoundTag;
import cn.nukkit.nbt.tag.StringTag;

import pririvik.userapi.User;
import pririvik.userapi.UserAPI;

import java.io.File;
import java.util.UUID;
import java.util.stream.Collectors;

public class OldDataConverter {
    public static void convert(UUID uuid) {
        CompoundTag compoundTag = Server.getInstance().getOfflinePlayerData(uuid).getCompound("userapi.user");
        // An empty compound returns before any setter runs, so that user's current values stay as
        // they are.
        if (compoundTag.isEmpty()) return;
        User user = UserAPI.getUser(uuid);
        user.setMoney(compoundTag.getDouble("money"));
        user.setLevel(compoundTag.getInt("level"));
        user.setExp(compoundTag.getInt("exp"));
        user.setAllExp(compoundTag.getInt("allExp"));
        user.setLevelUpExp(compoundTag.getInt("levelUpExp"));
        user.setMaxFriends(compoundTag.getInt("maxFriends"));
        user.setDiscordId(compoundTag.getLong("discordId"));
        user.setSelectTag(compoundTag.getString("selectTag"));
        user.setHaveTags(compoundTag.getList("haveTags", StringTag.class).getAll().stream().map(stringTag -> stringTag.data).collect(Collectors.toList()));
        // Each friend entry goes through UUID.fromString, so a malformed string throws and ends
        // the conversion at this point.
        user.setFriends(compoundTag.getList("friends", StringTag.class).getAll().stream().map(stringTag -> stringTag.data).map(UUID::fromString).map(UserAPI::getUser).collect(Collectors.toSet()));
        user.setFriendRequests(compoundTag.getList("friendRequests", StringTag.class).getAll().stream().map(stringTag -> stringTag.data).map(UUID::fromString).map(UserAPI::getUser).collect(Collectors.toSet()));
    }

    public static void convertAll() {
        File[] files = new File(Server.getInstance().getFilePath(), "players").listFiles();
        for (File file : files) {
            // player data files are named "<uuid>.dat"
            if (file.getName().matches("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\\.dat$")) {
                // The regex guarantees the name is 41 characters, so the first 36 are the UUID
                // text and the last 5 are ".dat".
                UUID uuid = UUID.fromString(file.getName().substring(0, 36));
                convert(uuid);
            }
        }
    }
}
