/*
 * Checked exception that carries only a message, passed to Exception.
 */
package com.zalnodor.balance.core.exception;

public class CallbackException extends Exception {

    public CallbackException(String message) {
        super(message);
    }
}
