/*
 * Exception that carries the user and the fixed message "List is max".
 */
package pririvik.userapi.exception;

import pririvik.userapi.User;

public class MaxListException extends UserException {
    public MaxListException(User user) {
        super(user, "List is max");
    }
}
