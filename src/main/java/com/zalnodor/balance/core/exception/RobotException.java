/*
 * Checked exception without message or cause; only its type tells what happened.
 */
package com.zalnodor.balance.core.exception;

public class RobotException extends Exception {

    public RobotException() {
    }
}
