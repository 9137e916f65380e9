package com.zalnodor.balance.core.repository;

import android.content.Context;
import android.util.Log;

import com.zalnodor.balance.core.exception.ProviderException;

import java.io.File;
import java.io.InputStream;

/**
 * Provider whose definition is read from an xml file in the application assets.
 */

public final class ProviderRepository extends Provider {
    ProviderRepository(Context context, String providerName, String detail)
        throws ProviderException {
        super(context, providerName, detail);
    }

    /**
     * Parses the provider definition from the assets.
     *
     * @throws ProviderException if the file can't be read or parsed
     */
    @Override
    public final void verify() throws ProviderException {
        try {
            String fileName = "providers" + File.separator + this.detail + ".xml";
            try (InputStream stream = getContext().getApplicationContext().getAssets().open(fileName)) {
                this.xmlProvider = RepositoryParser.parseProviderTree(this, stream);
            }
        } catch (Exception e) {
            Log.e(this.getClass().getName(), e.getMessage());
            throw new ProviderException("[" + "07" + "]", this.detail, e);
        }
    }
}
