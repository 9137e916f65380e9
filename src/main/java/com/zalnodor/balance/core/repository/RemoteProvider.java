package com.zalnodor.balance.core.repository;

import android.content.Context;
import android.util.Log;

import com.zalnodor.balance.R;
import com.zalnodor.balance.core.content.account.ProviderDao;
import com.zalnodor.balance.core.exception.ProviderException;

/**
 * Provider whose XML definition is loaded from stored provider data, keyed by provider id.
 */
public final class RemoteProvider extends Provider {

    private final String providerId;

    /**
     * Loadable provider
     *
     * @param context  Context
     * @param providerId provider id
     * @throws ProviderException Exception
     */
    RemoteProvider(Context context, String providerId, String detail) throws ProviderException {
        super(context, providerId, detail);
        this.providerId = providerId;
    }

    @Override
    public final void verify() throws ProviderException {
        try {
            String xmlFile = ProviderDao.getProviderData(this.getContext(), this.providerId);
            if (xmlFile == null) {
                throw new Exception(this.getContext().getString(R.string.repository_download_error));
            }
            this.xmlProvider = RepositoryParser.parseProviderTreeString(this, xmlFile);
        } catch (Exception e) {
            Log.e(this.getClass().getName(), e.getMessage());
            throw new ProviderException("[08]", providerId, e);
        }
    }

}
