/*
 * Checked exception raised with no details, with a message, or wrapping a cause.
 */
package com.zalnodor.balance.core.exception;

public class ParseException extends Exception {

    public ParseException() {
    }

    public ParseException(String message) {
        super(message);
    }

    public ParseException(Throwable cause) {
        super(cause);
    }
}
