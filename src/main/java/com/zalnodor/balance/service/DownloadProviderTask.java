/*
 * Runs as queued account work on the shared background thread. It asks RepositoryManager for the
 * provider with the third argument true, and broadcasts only when a provider object comes back. A
 * null result sends nothing.
 */
package com.zalnodor.balance.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zalnodor.balance.core.exception.ProviderException;
import com.zalnodor.balance.core.repository.RepositoryManager;

/**
 * Downloads a provider's script and tells the editor with PROVIDER_DOWNLOADED once it is usable.
 */
public final class DownloadProviderTask extends AccountTaskBase {

    private final String providerId;

    public DownloadProviderTask(Context context, String providerId) {
        super(context);
        this.providerId = providerId;
    }

    @Override
    void execute() {
        try {
            if (RepositoryManager.createProvider(context, providerId, true) != null) {
                context.sendBroadcast(new Intent("com.zalnodor.balance.service.PROVIDER_DOWNLOADED"));
            }
        } catch (ProviderException e) {
            // A failure is only logged with the provider id, and no broadcast goes out.
            Log.e("DownloadProviderTask", "provider " + providerId, e);
        }
    }
}
