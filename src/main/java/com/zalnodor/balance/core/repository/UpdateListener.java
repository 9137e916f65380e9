/*
 * Callbacks for a repository update. Every body is empty, so a subclass overrides only the ones it
 * needs.
 */
package com.zalnodor.balance.core.repository;

import java.util.List;

public class UpdateListener {
    public void onStart() {
    }

    public void onComplete(int itemsCount) {
    }

    public void onResult(List<String> created, List<String> updated) {
    }

    public void onError() {
    }
}
