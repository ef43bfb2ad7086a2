/*
 * Wraps a player's stored NBT data as a Nukkit IPlayer and adds a money balance, experience
 * levels, a capped friend list with pending requests, and tags. The constructor loads the
 * "userapi.user" compound from the offline player data, and save writes a freshly built compound
 * back, through the live Player when online or the offline store otherwise. Friend and request
 * sets hold User objects, so each friend operation changes both users' sets, after firing a
 * cancellable event first. Loading resolves friend UUIDs through UserAPI.getUser, so constructing
 * a User depends on that lookup.
 */
package pririvik.userapi.user;

import cn.nukkit.IPlayer;
import cn.nukkit.Player;
import cn.nukkit.Server;
import cn.nukkit.metadata.MetadataValue;
import cn.nukkit.nbt.tag.CompoundTag;
import cn.nukkit.nbt.tag.ListTag;
import cn.nukkit.nbt.tag.StringTag;
import cn.nukkit.plugin.Plugin;

import pririvik.userapi.UserAPI;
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

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Friend sets are excluded because mutual friends reference each other, so printing them would
 * recurse without end.
 */
@ToString(exclude = {"friends", "friendRequests"})
public class User implements IPlayer {

    private final Server server;
    // Holds the data read at construction; getName, getUniqueId and the played times read from
    // this copy, not from the live player.
    private final CompoundTag namedTag;
    @Getter
    @Setter
    private double money;
    @Getter
    private int level = 1;
    // Progress within the current level, reset by each level-up, while allExp keeps the lifetime
    // total.
    @Getter
    private int exp = 0;
    @Getter
    private int allExp = 0;
    @Getter
    private int levelUpExp = 15;
    @Getter
    @Setter
    private long discordId;
    @Getter
    @Setter
    private int maxFriends = 5;
    // User does not override equals or hashCode, so these sets compare by identity and two User
    // objects for one UUID count as different entries.
    @Getter
    private final Set<User> friends = new HashSet<>();
    @Getter
    private final Set<User> friendRequests = new HashSet<>();
    @Getter
    @Setter
    private String selectTag = "";
    // Neither haveTags nor selectTag is read by the constructor or written by save, so both last
    // only as long as this object.
    @Getter
    private final List<String> haveTags = new ArrayList<>();

    public User(UUID uuid) {
        this.server = Server.getInstance();
        this.namedTag = server.getOfflinePlayerData(uuid, true);
        // Writing the UUID halves here lets getUniqueId work even when the offline data was just
        // created and holds no UUID yet.
        this.namedTag.putLong("UUIDMost", uuid.getMostSignificantBits());
        this.namedTag.putLong("UUIDLeast", uuid.getLeastSignificantBits());

        CompoundTag userTag = this.namedTag.getCompound("userapi.user");
        // An empty compound means no saved user data, so the field defaults stay in place.
        if (!userTag.isEmpty()) {
            this.money = userTag.getDouble("money");
            this.level = userTag.getInt("level");
            this.exp = userTag.getInt("exp");
            this.allExp = userTag.getInt("allExp");
            this.levelUpExp = userTag.getInt("levelUpExp");
            this.maxFriends = userTag.getInt("maxFriends");

            // Each entry is a UUID string; a malformed one makes UUID.fromString throw
            // IllegalArgumentException and aborts construction.
            for (StringTag friend : userTag.getList("friends", StringTag.class).getAll()) {
                friends.add(UserAPI.getUser(UUID.fromString(friend.data)));
            }
            for (StringTag friendRequest : userTag.getList("friendRequests", StringTag.class).getAll()) {
                friendRequests.add(UserAPI.getUser(UUID.fromString(friendRequest.data)));

            }

        }
    }

    /**
     * @param tag haven's tag
     */
    public void addHaveTag(String tag) {
        // Backed by a list, so the same tag can be added more than once.
        haveTags.add(tag);
    }

    /**
     * @param money checking money
     * @return true if the user has at least this much money
     */
    public boolean hasMoney(double money) {
        // Inclusive: with a balance of 10, hasMoney(10) is true and hasMoney(10.01) is false.
        return money <= this.money;
    }

    public void addMoney(double money) {
        // The amount is added unchecked, so a negative amount lowers the balance without the check
        // reduceMoney makes.
        this.money += money;
    }

    public void reduceMoney(double money) throws InsufficientMoneyException {
        // The check comes before the subtraction, so a failed call leaves the balance unchanged.
        if (!hasMoney(money)) {
            throw new InsufficientMoneyException(this);
        }
        this.money -= money;
    }

    /**
     * @param target pay for
     * @param money  how much money do you want to pay for target
     */
    public void payment(User target, double money) throws InsufficientMoneyException {
        // Checking first keeps the target from being credited when the payer cannot cover the
        // amount; reduceMoney then checks again before debiting.
        if (!hasMoney(money)) {
            throw new InsufficientMoneyException(this);
        }
        target.addMoney(money);
        this.reduceMoney(money);
    }

    /**
     * @param target delete friend
     */
    public void deleteFriend(User target) {
        UserFriendEvent event = new UserFriendEvent(this, target, UserFriendEvent.Action.DELETE);
        server.getPluginManager().callEvent(event);
        // The event fires even when target is not a friend, in which case both removals do
        // nothing.
        if (event.isCancelled())
            return;
        target.getFriends().remove(this);
        friends.remove(target);
    }

    public void sendFriendRequest(User target) {
        UserFriendRequestEvent event = new UserFriendRequestEvent(this, target, UserFriendRequestEvent.Action.SEND);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return;
        }

        // The event has already fired at this point, so listeners also see repeated requests that
        // change nothing.
        if (target.getFriendRequests().contains(this))
            return;

        target.getFriendRequests().add(this);

    }

    public void denyFriendRequest(User target) {
        UserFriendRequestEvent event = new UserFriendRequestEvent(this, target, UserFriendRequestEvent.Action.DENY);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return;
        }

        if (!friendRequests.contains(target))
            return;

        friendRequests.remove(target);
    }

    /**
     * @throws MaxListException if either friend list is full
     */
    public void acceptFriendRequest(User target) throws MaxListException {
        // Only a request the target sent to this user can be accepted; otherwise the call returns
        // without firing events.
        if (!friendRequests.contains(target))
            return;

        // Both capacity checks run before any event, the target first: with maxFriends 5 and five
        // friends, accepting throws MaxListException for that user.
        if (target.getFriends().size() >= target.getMaxFriends())
            throw new MaxListException(target);

        if (friends.size() >= maxFriends)
            throw new MaxListException(this);

        UserFriendRequestEvent event = new UserFriendRequestEvent(this, target, UserFriendRequestEvent.Action.ACCPET);
        UserFriendEvent friendEvent = new UserFriendEvent(this, target, UserFriendEvent.Action.ADD);
        // Both events are fired before either is checked, so listeners of the second still run
        // when the first is cancelled.
        server.getPluginManager().callEvent(event);
        server.getPluginManager().callEvent(friendEvent);
        if (event.isCancelled() || friendEvent.isCancelled()) {
            return;
        }

        // Removing this user from the target's requests also clears a crossed request sent the
        // other way.
        target.getFriendRequests().remove(this);
        target.getFriends().add(this);
        friendRequests.remove(target);
        friends.add(target);
    }

    /**
     * @return true : Level ups
     *         false : didn't Level ups
     */
    public boolean addExp(int addExp) {
        UserAddExpEvent event = new UserAddExpEvent(this, addExp);
        server.getPluginManager().callEvent(event);

        if (event.isCancelled())
            return false;

        // The argument is added, not any value read back from the event.
        this.exp += addExp;
        this.allExp += addExp;
        if (this.exp < levelUpExp)
            return false;
        // Example: level 1, levelUpExp 15, exp 0, add 40; one pass leaves exp 25, levelUpExp 30,
        // level 2, then 25 < 30 stops the loop. The method returns true even when the first
        // level-up is cancelled.
        while (this.exp >= levelUpExp) {
            UserLevelUpEvent levelUpEvent = new UserLevelUpEvent(this, level + 1);
            server.getPluginManager().callEvent(levelUpEvent);

            if (levelUpEvent.isCancelled())
                break;

            this.exp -= levelUpExp;
            // The step uses the level before it is incremented, so going from level n adds 15 * n
            // to the requirement.
            levelUpExp += (15 * level);
            level++;

        }
        return true;
    }

    public void save(boolean async) {

        Player player = getPlayer();

        // The compound is rebuilt on every save, so it reflects the current fields rather than
        // what was loaded.
        CompoundTag userTag = new CompoundTag("userapi.user");
        userTag.putDouble("money", money);
        userTag.putInt("level", level);
        userTag.putInt("exp", exp);
        userTag.putInt("allExp", allExp);
        userTag.putInt("levelUpExp", levelUpExp);
        userTag.putInt("maxFriends", maxFriends);

        // The lists are put empty and then filled through getList, which returns the stored list.
        userTag.putList(new ListTag<StringTag>("friends"));
        userTag.putList(new ListTag<StringTag>("friendRequests"));

        for (User friend : friends) {
            userTag.getList("friends", StringTag.class).add(new StringTag("friends", friend.getUniqueId().toString()));
        }

        for (User friendRequest : friendRequests) {
            userTag.getList("friendRequests", StringTag.class).add(new StringTag("friendRequests", friendRequest.getUniqueId().toString()));
        }

        if (this.isOnline()) {
            // Putting the compound into the live player's tag lets player.save persist it along
            // with the rest of that player's data.
            player.namedTag.putCompound("userapi.user", userTag);
            player.save(async);

        } else {
            // Current offline data is re-read instead of reusing namedTag, so other stored fields
            // are kept as they are now.
            CompoundTag playerData = this.server.getOfflinePlayerData(this.getUniqueId());
            playerData.putCompound("userapi.user", userTag);
            this.server.saveOfflinePlayerData(this.getUniqueId(), playerData, async);
        }
    }

    @Override
    public boolean isOnline() {
        return this.getPlayer() != null;
    }

    @Override
    public String getName() {
        // Operator, whitelist and ban methods call this; isOp, setOp and the whitelist methods
        // call toLowerCase on the result, so they need a stored NameTag.
        if (this.namedTag != null && this.namedTag.contains("NameTag")) {
            return this.namedTag.getString("NameTag");
        } else {
            return null;
        }
    }

    @Override
    public UUID getUniqueId() {
        if (this.namedTag != null) {
            long least = this.namedTag.getLong("UUIDLeast");
            long most = this.namedTag.getLong("UUIDMost");
            // Both halves must be nonzero; the constructor writes them, so a User built from a
            // UUID normally has one.
            if (least != 0L && most != 0L) {
                return new UUID(most, least);
            }
        }

        return null;
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public boolean isOp() {
        // Operator and whitelist lookups use the lowercased name, while bans use the name as
        // stored.
        return this.server.isOp(this.getName().toLowerCase());
    }

    @Override
    public void setOp(boolean value) {
        // Returning early skips adding an operator who already is one or removing one who is not.
        if (value == this.isOp()) {
            return;
        }

        if (value) {
            this.server.addOp(this.getName().toLowerCase());
        } else {
            this.server.removeOp(this.getName().toLowerCase());
        }
    }

    @Override
    public boolean isBanned() {
        return this.server.getNameBans().isBanned(this.getName());
    }

    @Override
    public void setBanned(boolean value) {
        if (value) {
            this.server.getNameBans().addBan(this.getName(), null, null, null);
        } else {
            this.server.getNameBans().remove(this.getName());
        }
    }

    @Override
    public boolean isWhitelisted() {
        return this.server.isWhitelisted(this.getName().toLowerCase());
    }

    @Override
    public void setWhitelisted(boolean value) {
        if (value) {
            this.server.addWhitelist(this.getName().toLowerCase());
        } else {
            this.server.removeWhitelist(this.getName().toLowerCase());
        }
    }

    @Override
    public Player getPlayer() {
        // Yields null while the player is offline, which isOnline and save rely on.
        return this.server.getPlayer(this.getUniqueId()).orElse(null);
    }

    @Override
    public Long getFirstPlayed() {
        return this.namedTag != null ? this.namedTag.getLong("firstPlayed") : null;
    }

    @Override
    public Long getLastPlayed() {
        return this.namedTag != null ? this.namedTag.getLong("lastPlayed") : null;
    }

    @Override
    public boolean hasPlayedBefore() {
        // True whenever data was loaded, since only a null namedTag makes it false.
        return this.namedTag != null;
    }

    @Override
    public void setMetadata(String metadataKey, MetadataValue newMetadataValue) {
        // Metadata lives in the server's player metadata store, keyed by this User.
        this.server.getPlayerMetadata().setMetadata(this, metadataKey, newMetadataValue);
    }

    @Override
    public List<MetadataValue> getMetadata(String metadataKey) {
        return this.server.getPlayerMetadata().getMetadata(this, metadataKey);
    }

    @Override
    public boolean hasMetadata(String metadataKey) {
        return this.server.getPlayerMetadata().hasMetadata(this, metadataKey);
    }

    @Override
    public void removeMetadata(String metadataKey, Plugin owningPlugin) {
        this.server.getPlayerMetadata().removeMetadata(this, metadataKey, owningPlugin);
    }
}
