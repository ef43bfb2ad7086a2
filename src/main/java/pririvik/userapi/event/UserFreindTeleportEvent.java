/*
 * Event carrying a user and the friend they teleport to; its static handler list is shared by
 * every instance, as Nukkit event registration looks it up per class.
 */
package pririvik.userapi.event;

import cn.nukkit.event.HandlerList;

import pririvik.userapi.User;

import lombok.Getter;

public class UserFreindTeleportEvent extends UserEvent {
    private static final HandlerList handlers = new HandlerList();
    @Getter
    private final User friend;

    public UserFreindTeleportEvent(User user, User friend) {
        super(user);
        this.friend = friend;
    }


    public static HandlerList getHandlers() {
        return handlers;
    }
}
