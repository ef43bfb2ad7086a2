package pririvik.userapi;

import cn.nukkit.IPlayer;
import cn.nukkit.Player;
import cn.nukkit.Server;
import cn.nukkit.metadata.MetadataValue;
import cn.nukkit.nbt.tag.CompoundTag;
import cn.nukkit.nbt.tag.ListTag;
import cn.nukkit.nbt.tag.StringTag;
import cn.nukkit.plugin.Plugin;

import pririvik.userapi.event.UserAddExpEvent;
import pririvik.userapi.event.UserFriendEvent;
import pririvik.userapi.event.UserFriendRequestEvent;
import pririvik.userapi.event.UserLevelUpEvent;
import pririvik.userapi.exception.InsufficientMoneyException;
import pririvik.userapi.exception.MaxListException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Wraps one player's stored data, whether or not the player is online, and keeps this plugin's
 * fields in the "userapi.user" compound of that data.
 */
public class User implements IPlayer {

    private final Server server;
    private final CompoundTag namedTag;
    private double money;
    private int level;
    private int exp;
    private int allExp;
    private int levelUpExp;
    private int maxFriends;
    private long discordId;
    private String selectTag = "";
    private List<String> haveTags = new ArrayList<>();
    /**
     * User does not override equals or hashCode, so these sets compare by identity; every User
     * must come from the single registry in UserAPI.
     */
    private Set<User> friends = new HashSet<>();
    private Set<User> friendRequests = new HashSet<>();

    public User(UUID uuid) {
        this.server = Server.getInstance();

        namedTag = server.getOfflinePlayerData(uuid, true);
        // getUniqueId reads the UUID back from these two longs, so they must be written before
        // anything calls it.
        namedTag.putLong("UUIDMost", uuid.getMostSignificantBits());
        namedTag.putLong("UUIDLeast", uuid.getLeastSignificantBits());

        CompoundTag userTag = this.namedTag.getCompound("userapi.user");

        // Money is checked with contains rather than getValue, so a stored balance of 0 survives a
        // reload. The 1000.0 default applies only when the key is absent.
        money = userTag.contains("money") ? userTag.getDouble("money") : 1000.0;
        // A stored 0 counts as unset, so a saved level, levelUpExp or maxFriends of 0 reloads as
        // 1, 15 or 5.
        level = getValue(userTag.getInt("level"), 1);
        exp = getValue(userTag.getInt("exp"), 0);
        allExp = getValue(userTag.getInt("allExp"), 0);
        levelUpExp = getValue(userTag.getInt("levelUpExp"), 15);
        maxFriends = getValue(userTag.getInt("maxFriends"), 5);
        discordId = getValue(userTag.getLong("discordId"), 0L);
        selectTag = getValue(userTag.getString("selectTag"), "");

        for (StringTag haveTag : userTag.getList("haveTags", StringTag.class).getAll())
            haveTags.add(haveTag.data);

        // known before its friends are loaded, so that a friend who lists this user back gets this very object
        UserAPI.getUsers().put(uuid, this);

        // Resolving a friend may construct that friend's User, which loads its own friends in
        // turn.
        for (StringTag friend : userTag.getList("friends", StringTag.class).getAll())
            friends.add(UserAPI.getUser(UUID.fromString(friend.data)));

        for (StringTag friendRequest : userTag.getList("friendRequests", StringTag.class).getAll())
            friendRequests.add(UserAPI.getUser(UUID.fromString(friendRequest.data)));
    }

    // Empty or zero values are treated as unset and replaced by the default
    private <T> T getValue(T value, T defaultValue) {
        // An Integer only equals 0 and a Long only equals 0L, so each numeric type is matched by
        // its own literal. A null value throws.
        return value.equals("") || value.equals(0) || value.equals(0L) ? defaultValue : value;
    }

    public void addHaveTag(String tag) {
        haveTags.add(tag);
    }

    public boolean hasMoney(double money) {
        return money <= this.money;
    }

    public void addMoney(double money) {
        this.money += money;
    }

    /**
     * The balance is left unchanged when this throws. An amount equal to the balance is allowed
     * and leaves 0.
     */
    public void reduceMoney(double money) throws InsufficientMoneyException {
        if (!hasMoney(money)) throw new InsufficientMoneyException(this);
        this.money -= money;
    }

    public void payment(User target, double money) throws InsufficientMoneyException {
        // Checked before crediting, so the target is never credited when the payer cannot pay.
        if (!hasMoney(money)) throw new InsufficientMoneyException(this);
        target.addMoney(money);
        reduceMoney(money);
    }

    public void deleteFriend(User target) {
        UserFriendEvent event = new UserFriendEvent(this, target, UserFriendEvent.Action.DELETE);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;

        // Both sides are removed so the friendship stays symmetric.
        target.getFriends().remove(this);
        friends.remove(target);
    }

    public void sendFriendRequest(User target) {
        UserFriendRequestEvent event = new UserFriendRequestEvent(this, target, UserFriendRequestEvent.Action.SEND);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        // The event fires even when a request from this user is already pending.
        if (target.getFriendRequests().contains(this)) return;

        target.getFriendRequests().add(this);
    }

    public void denyFriendRequest(User target) {
        UserFriendRequestEvent event = new UserFriendRequestEvent(this, target, UserFriendRequestEvent.Action.DENY);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        // The event fires even when there is no request from the target.
        if (!friendRequests.contains(target)) return;

        friendRequests.remove(target);
    }

    public void acceptFriendRequest(User target) throws MaxListException {
        if (!friendRequests.contains(target)) return;
        // The target is checked first, so when both lists are full the exception names the target.
        if (target.getFriends().size() >= target.getMaxFriends()) throw new MaxListException(target);
        if (friends.size() >= maxFriends) throw new MaxListException(this);

        UserFriendRequestEvent event = new UserFriendRequestEvent(this, target, UserFriendRequestEvent.Action.ACCPET);
        UserFriendEvent friendEvent = new UserFriendEvent(this, target, UserFriendEvent.Action.ADD);
        server.getPluginManager().callEvent(event);
        server.getPluginManager().callEvent(friendEvent);
        // Both events are fired before either is checked, and cancelling either one aborts the
        // accept.
        if (event.isCancelled() || friendEvent.isCancelled()) return;

        // Drops any request going the other way too, so a mutual request leaves nothing pending.
        target.getFriendRequests().remove(this);
        target.getFriends().add(this);
        friendRequests.remove(target);
        friends.add(target);
    }

    /**
     * Returns true whenever exp reached the threshold, even if the first level-up was cancelled.
     * One large gain can pass several levels, with one event each.
     */
    public boolean addExp(int addExp) {
        UserAddExpEvent event = new UserAddExpEvent(this, addExp);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;

        exp += addExp;
        allExp += addExp;

        if (exp < levelUpExp) return false;

        while (exp >= levelUpExp) {
            UserLevelUpEvent levelUpEvent = new UserLevelUpEvent(this, level + 1);
            server.getPluginManager().callEvent(levelUpEvent);
            // A cancelled level-up stops the loop and keeps the leftover exp.
            if (levelUpEvent.isCancelled()) break;

            exp -= levelUpExp;
            // The current level is used before it is incremented. Starting at level 1 with a
            // threshold of 15, the threshold goes to 30 at level 2, 60 at level 3 and 105 at level
            // 4.
            levelUpExp += level * 15;
            level++;
        }

        return true;
    }

    public void save(boolean async) {
        // The compound is rebuilt from scratch, so removed tags, friends or requests are not
        // carried over.
        CompoundTag userTag = new CompoundTag("userapi.user");
        userTag.putDouble("money", money);
        userTag.putInt("level", level);
        userTag.putInt("exp", exp);
        userTag.putInt("allExp", allExp);
        userTag.putInt("levelUpExp", levelUpExp);
        userTag.putInt("maxFriends", maxFriends);
        userTag.putLong("discordId", discordId);
        userTag.putString("selectTag", selectTag);
        userTag.putList(new ListTag<>("haveTags"));
        userTag.putList(new ListTag<>("friends"));
        userTag.putList(new ListTag<>("friendRequests"));

        for (String haveTag : haveTags)
            userTag.getList("haveTags", StringTag.class).add(new StringTag("haveTags", haveTag));

        for (User user : friends)
            userTag.getList("friends", StringTag.class).add(new StringTag("friends", user.getUniqueId().toString()));

        for (User user : friendRequests)
            userTag.getList("friendRequests", StringTag.class).add(new StringTag("friendRequests", user.getUniqueId().toString()));

        if (this.isOnline()) {
            Player player = getPlayer();
            // For an online player the compound goes into the live player's tag, so the player's
            // own save writes it.
            player.namedTag.putCompound("userapi.user", userTag);
            player.save(async);
        } else {
            // For an offline player the stored data is read fresh and only this plugin's compound
            // is replaced.
            CompoundTag playerData = server.getOfflinePlayerData(this.getUniqueId());
            playerData.putCompound("userapi.user", userTag);
            server.saveOfflinePlayerData(this.getUniqueId(), playerData, async);
        }
    }

    public boolean isOnline() {
        return getPlayer() != null;
    }

    @Override
    public String getName() {
        // isOp, setOp and the whitelist methods call toLowerCase on this result, so they require a
        // stored NameTag.
        if (namedTag != null && namedTag.contains("NameTag"))
            return namedTag.getString("NameTag");

        return null;
    }

    @Override
    public UUID getUniqueId() {
        if (namedTag != null) {
            long least = namedTag.getLong("UUIDLeast");
            long most = namedTag.getLong("UUIDMost");

            // A UUID with either half equal to zero is reported as null.
            if (least != 0 && most != 0) return new UUID(most, least);
        }

        return null;
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public boolean isOp() {
        return server.isOp(getName().toLowerCase());
    }

    @Override
    public void setOp(boolean value) {
        // Does nothing when the player already has the requested op state.
        if (value == this.isOp()) return;

        if (value) {
            server.addOp(this.getName().toLowerCase());
        } else {
            server.removeOp(this.getName().toLowerCase());
        }
    }

    @Override
    public boolean isBanned() {
        return server.getNameBans().isBanned(this.getName());
    }

    @Override
    public void setBanned(boolean value) {
        if (value) {
            server.getNameBans().addBan(this.getName(), null, null, null);
        } else {
            server.getNameBans().remove(this.getName());
        }
    }

    @Override
    public boolean isWhitelisted() {
        return server.isWhitelisted(this.getName().toLowerCase());
    }

    @Override
    public void setWhitelisted(boolean value) {
        if (value) {
            server.addWhitelist(this.getName().toLowerCase());
        } else {
            server.removeWhitelist(this.getName().toLowerCase());
        }
    }

    @Override
    public Player getPlayer() {
        // Null when the player is not online.
        return server.getPlayer(this.getUniqueId()).orElse(null);
    }

    @Override
    public Long getFirstPlayed() {
        return namedTag != null ? namedTag.getLong("firstPlayed") : null;
    }

    @Override
    public Long getLastPlayed() {
        return namedTag != null ? namedTag.getLong("lastPlayed") : null;
    }

    @Override
    public boolean hasPlayedBefore() {
        // The constructor dereferences namedTag, so this is always true for a constructed User.
        return this.namedTag != null;
    }

    @Override
    public void setMetadata(String metadataKey, MetadataValue newMetadataValue) {
        server.getPlayerMetadata().setMetadata(this, metadataKey, newMetadataValue);
    }

    @Override
    public List<MetadataValue> getMetadata(String metadataKey) {
        return server.getPlayerMetadata().getMetadata(this, metadataKey);
    }

    @Override
    public boolean hasMetadata(String metadataKey) {
        return server.getPlayerMetadata().hasMetadata(this, metadataKey);
    }

    @Override
    public void removeMetadata(String metadataKey, Plugin owningPlugin) {
        server.getPlayerMetadata().removeMetadata(this, metadataKey, owningPlugin);
    }

    @Override
    public String toString() {
        // Friends and requests are left out: friendships are symmetric, so printing them would
        // recurse between the two users.
        return "User(server=" + this.getServer() + ", namedTag=" + this.namedTag + ", money=" + this.getMoney() + ", level=" + this.getLevel() + ", exp=" + this.getExp() + ", allExp=" + this.getAllExp() + ", levelUpExp=" + this.getLevelUpExp() + ", maxFriends=" + this.getMaxFriends() + ", discordId=" + this.getDiscordId() + ", selectTag=" + this.getSelectTag() + ", haveTags=" + this.getHaveTags() + ")";
    }

    public void setMoney(double money) {
        this.money = money;
    }

    public double getMoney() {
        return this.money;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getLevel() {
        return this.level;
    }

    public void setExp(int exp) {
        this.exp = exp;
    }

    public int getExp() {
        return this.exp;
    }

    public void setAllExp(int allExp) {
        this.allExp = allExp;
    }

    public int getAllExp() {
        return this.allExp;
    }

    public void setLevelUpExp(int levelUpExp) {
        this.levelUpExp = levelUpExp;
    }

    public int getLevelUpExp() {
        return this.levelUpExp;
    }

    public void setMaxFriends(int maxFriends) {
        this.maxFriends = maxFriends;
    }

    public int getMaxFriends() {
        return this.maxFriends;
    }

    public void setDiscordId(long discordId) {
        this.discordId = discordId;
    }

    public long getDiscordId() {
        return this.discordId;
    }

    public void setSelectTag(String selectTag) {
        this.selectTag = selectTag;
    }

    public String getSelectTag() {
        return this.selectTag;
    }

    public void setHaveTags(List<String> haveTags) {
        // The list is stored as given, not copied.
        this.haveTags = haveTags;
    }

    public List<String> getHaveTags() {
        return this.haveTags;
    }

    public void setFriends(Set<User> friends) {
        this.friends = friends;
    }

    /**
     * This returns the live set; deleteFriend and acceptFriendRequest change other users through
     * it.
     */
    public Set<User> getFriends() {
        return this.friends;
    }

    public void setFriendRequests(Set<User> friendRequests) {
        this.friendRequests = friendRequests;
    }

    public Set<User> getFriendRequests() {
        return this.friendRequests;
    }
}
