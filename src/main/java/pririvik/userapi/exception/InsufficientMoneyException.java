/*
 * Exception that carries the user and the fixed message "insufficient money".
 */
package pririvik.userapi.exception;

import pririvik.userapi.User;

public class InsufficientMoneyException extends UserException {
    public InsufficientMoneyException(User user) {
        super(user, "insufficient money");
    }
}
