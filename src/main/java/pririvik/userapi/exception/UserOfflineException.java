/*
 * Signals an action needing an online user, passing that user and a fixed message upward.
 */
package pririvik.userapi.exception;

import pririvik.userapi.User;

public class UserOfflineException extends UserException {
    public UserOfflineException(User user) {
        super(user, "User is offline");
    }
}
