/*
 * Base for cancellable events about one user; subclasses pass that user to this constructor, and
 * it stays fixed and readable through getUser.
 */
package pririvik.userapi.event;

import cn.nukkit.event.Cancellable;
import cn.nukkit.event.Event;
import cn.nukkit.event.HandlerList;

import pririvik.userapi.User;

public abstract class UserEvent extends Event implements Cancellable {
    private final User user;
    
    private static final HandlerList handlers = new HandlerList();
    
    public UserEvent(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }

    public static HandlerList getHandlers() {
        return handlers;
    }
}
