/*
 * Callback that hands a single string result to its receiver.
 */
package com.zalnodor.balance.dialog;

public interface ResultCallback {
    void onResult(String text);
}
