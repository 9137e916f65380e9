/*
 * Loads a provider definition from an XML file in the app's storage and parses it into this
 * provider's tree. getProvidersDir supplies the folder, and verify parses the file named after
 * detail.
 */
package com.zalnodor.balance.core.repository;

import android.content.Context;
import android.util.Log;

import com.zalnodor.balance.core.exception.ProviderException;
import com.zalnodor.balance.core.util.AppUtils;

import java.io.File;
import java.io.FileInputStream;

public final class FileRepository extends Provider {

    FileRepository(final Context context, final String name, final String detail) throws ProviderException {
        super(context, name, detail);
    }

    /**
     * Returns <storage>/providers, creating it and any missing parents first when absent; e.g.
     * detail "abc" is read from <storage>/providers/abc.xml.
     */
    public static File getProvidersDir() {
        File dr = new File(AppUtils.getAppStoragePath() + File.separator + "providers");
        if (!dr.exists() || !dr.isDirectory())
            dr.mkdirs();

        return dr;
    }

    @Override
    public final void verify() throws ProviderException {
        try {
            File dir = getProvidersDir();
            File f = new File(dir, detail + ".xml");
            // When the file is absent, xmlProvider keeps its current value and no error is raised.
            if (f.exists())
                xmlProvider = RepositoryParser.parseProviderTree(this, new FileInputStream(f));
        } catch (Exception xe) {
            // Any failure, parsing included, is logged and rethrown as a ProviderException
            // carrying "SD" and detail.
            Log.e(getClass().getName(), xe.getMessage());
            throw new ProviderException("SD", detail, xe);
        }
    }
}
