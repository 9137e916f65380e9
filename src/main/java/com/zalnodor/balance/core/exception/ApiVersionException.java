/*
 * Checked exception with no message; its type alone carries the meaning.
 */
package com.zalnodor.balance.core.exception;

public class ApiVersionException extends Exception {

    public ApiVersionException() {
    }
}
