/*
 * Event pairing a user with an experience amount; the static handler list and getHandlers give
 * Nukkit's event system one shared listener list for this event class.
 */
package pririvik.userapi.event;

import cn.nukkit.event.HandlerList;

import pririvik.userapi.User;

public class UserAddExpEvent extends UserEvent {
    private final int exp;
    
    private static final HandlerList handlers = new HandlerList();
    
    public UserAddExpEvent(User user, int exp) {
        super(user);
        this.exp = exp;
    }
    
    public int getExp() {
        return exp;
    }
    
    public static HandlerList getHandlers() {
        return handlers;
    }
}
