/*
 * Cancellable event carrying a user, a target user and whether a friend link is added or deleted;
 * all three are set at construction and only read afterward.
 */
package pririvik.userapi.event;

import cn.nukkit.event.HandlerList;

import pririvik.userapi.User;

public class UserFriendEvent extends UserEvent {
    private final User target;
    private final Action action;
    
    /**
     * Own static list, hiding the parent's, so listeners for this event class are registered apart
     * from other user events.
     */
    private static final HandlerList handlers = new HandlerList();
    
    public UserFriendEvent(User user, User target, Action action) {
        super(user);
        this.target = target;
        this.action = action;
    }
    
    public User getTarget() {
        return target;
    }
    
    public Action getAction() {
        return action;
    }
    
    public static HandlerList getHandlers() {
        return handlers;
    }
    
    public enum Action {
        ADD,
        DELETE
    }
}
