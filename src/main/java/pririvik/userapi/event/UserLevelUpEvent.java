/*
 * Cancellable event carrying a user and a level number fixed at construction, with its own static
 * handler list kept apart from other user events.
 */
package pririvik.userapi.event;

import cn.nukkit.event.HandlerList;

import pririvik.userapi.User;

public class UserLevelUpEvent extends UserEvent {
    private final int level;
    
    private static final HandlerList handlers = new HandlerList();
    
    public UserLevelUpEvent(User user, int level) {
        super(user);
        this.level = level;
    }
    
    public int getLevel() {
        return level;
    }
    
    public static HandlerList getHandlers() {
        return handlers;
    }
}
