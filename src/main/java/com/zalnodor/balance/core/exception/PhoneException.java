/*
 * Checked exception with no message or cause; its type alone informs.
 */
package com.zalnodor.balance.core.exception;

public class PhoneException extends Exception {

    public PhoneException() {
    }
}
