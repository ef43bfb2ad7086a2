/*
 * Checked exception that keeps the user it concerns next to the message, so a caller catching it
 * can read that user back through getUser.
 */
package pririvik.userapi.exception;

import pririvik.userapi.User;

public class UserException extends Exception {
    private final User user;

    public UserException(User user, String message) {
        super(message);
        this.user = user;
    }

    public User getUser() {
        return user;
    }
}
