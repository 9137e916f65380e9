/*
 * Checked exception, raised either with no details or wrapping a cause.
 */
package com.zalnodor.balance.core.exception;

public class LoginException extends Exception {

    public LoginException() {
    }

    public LoginException(Throwable cause) {
        super(cause);
    }
}
