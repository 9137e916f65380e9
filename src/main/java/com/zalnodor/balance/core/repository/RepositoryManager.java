/*
 * Looks up repository entries through RepositoryDao and turns them into account providers. The
 * entry's stored location picks the implementation: built in, assets, downloaded XML or SD card
 * file. Downloaded provider XML is used only when the stored md5 matches the entry's md5.
 * Otherwise it is fetched now or queued for a background download, as the caller chooses. Entries
 * can also be imported from repository.xml in the app storage directory, where they are marked as
 * SD entries.
 */
package com.zalnodor.balance.core.repository;

import android.content.ContentValues;
import android.content.Context;
import android.support.annotation.NonNull;

import com.zalnodor.balance.core.content.BalanceContract;
import com.zalnodor.balance.core.content.account.ProviderDao;
import com.zalnodor.balance.core.content.account.RepositoryDao;
import com.zalnodor.balance.core.exception.ProviderException;
import com.zalnodor.balance.core.model.Account;
import com.zalnodor.balance.core.model.RepositoryEntry;
import com.zalnodor.balance.core.provider2.AccountProvider;
import com.zalnodor.balance.core.provider2.ProviderBase;
import com.zalnodor.balance.core.provider2.ProviderFactory;
import com.zalnodor.balance.core.util.AppUtils;
import com.zalnodor.balance.core.util.ImportException;
import com.zalnodor.balance.service.BackgroundExecutor;
import com.zalnodor.balance.service.DownloadProviderTask;

import java.io.File;
import java.io.FileInputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RepositoryManager {
    public static final String TAG = "RepositoryManager";

    /**
     * Every exception is swallowed, including one thrown after the flag reset. A failed parse can
     * therefore leave the earlier SD rows unflagged with nothing new inserted.
     */
    public static void importFromSdCard(Context context) {
        try {
            final File appStorageDir = AppUtils.getAppStorageDir();
            if (!appStorageDir.exists() || !appStorageDir.isDirectory()) {
                return;
            }
            final File file = new File(appStorageDir, "repository.xml");
            if (!file.exists()) {
                return;
            }
            // Clears the flag on rows imported earlier, so afterwards only the entries from this
            // file carry flag 1.
            final ContentValues contentValues = new ContentValues();
            contentValues.put("repository_flag", 0);
            context.getContentResolver().update(BalanceContract.Repository.REPOSITORY_URI, contentValues, "repository_flag= ?", new String[]{"1"});
            for (RepositoryEntry repository : RepositoryParser.parseStream(new FileInputStream(file))) {
                repository.setType(RepositoryEntry.Location.sd);
                repository.setFlag(1);
                // A name "Bank" is stored as "Bank [SD]".
                repository.setName(repository.getName() + " [SD]");
                RepositoryDao.insert(context, repository);
            }
        } catch (Exception e) {
            // SD card import failures are ignored
        }
    }

    public static String getProviderName(Context context, String provider) {
        RepositoryEntry repository = RepositoryDao.getRepository(context, provider);
        if (repository != null) {
            return repository.getName();
        }
        // An unknown provider yields an empty string.
        return "";
    }

    public static Map<String, Object> getProviderInfo(Context context, Account info) {
        RepositoryEntry repository = RepositoryDao.getRepository(context, info.getProviderType());
        if (repository != null) {
            Map<String, Object> providerInfo = new HashMap<>();
            providerInfo.put("name", repository.getName());
            providerInfo.put("XmlFile", repository.getXml());
            providerInfo.put("providerType", info.getProviderType());
            return providerInfo;
        }
        return Collections.emptyMap();
    }

    /**
     * Built-in providers get their URL from ProviderBase. Any other location builds the provider
     * without updating, so an XML entry whose md5 does not match queues a background download and
     * yields null. Only a Provider instance gives a URL, and a ProviderException also yields null.
     */
    public static String getProviderUrl(Context context, String provider) {
        RepositoryEntry item = RepositoryDao.getRepository(context, provider);
        if (item == null) {
            return null;
        }
        if (item.getType() == RepositoryEntry.Location.internal) {
            return ProviderBase.getBaseUrl(provider);
        } else {
            try {
                AccountProvider p = createProvider(context, provider, false);
                if (p instanceof Provider) {
                    return ((Provider) p).getUrl();
                }
            } catch (ProviderException ignore) {
            }
            return null;
        }
    }

    public static AccountProvider openProvider(Context context, String provider) throws ProviderException {
        return createProvider(context, provider, false);
    }

    /**
     * Returns null for an unknown provider. For an XML entry with a stale md5 it also returns null
     * when updateProvider is false, or when the freshly saved XML still fails the md5 check. Any
     * provider that is built is verified before it is returned.
     */
    public static AccountProvider createProvider(Context context, String provider, boolean updateProvider) throws ProviderException {
        AccountProvider accountProvider = null;
        final RepositoryEntry item = RepositoryDao.getRepository(context, provider);
        if (item == null) {
            return null;
        }
        switch (item.getType()) {
            case internal:
                accountProvider = ProviderFactory.create(context, provider);
                break;
            case assets:
                accountProvider = new ProviderRepository(context, provider, item.getXml());
                break;
            case xml:
                if (ProviderDao.isMd5Match(context, provider, item.getMd5())) {
                    accountProvider = new RemoteProvider(context, provider, item.getXml());
                } else if (updateProvider) {
                    // Downloads and stores the XML synchronously, then checks the md5 again
                    // against what was stored.
                    saveProviderXml(context, item);
                    if (ProviderDao.isMd5Match(context, provider, item.getMd5())) {
                        accountProvider = new RemoteProvider(context, provider, item.getXml());
                    }
                } else {
                    // Queues the download and returns null for now; a later call can find matching
                    // XML.
                    BackgroundExecutor.executor.execute(new DownloadProviderTask(context, provider));
                }
                break;
            case sd:
                accountProvider = new FileRepository(context, provider, item.getXml());
                break;
        }
        if (accountProvider != null) {
            accountProvider.verify();
        }
        return accountProvider;
    }

    /**
     * Any download or save failure becomes a ProviderException with the code "[09]".
     */
    private static void saveProviderXml(Context context, RepositoryEntry settings2) throws ProviderException {
        try {
            String xml = downloadProviderXml(context, settings2);
            ProviderDao.saveProvider(context, settings2.getId(), settings2.getMd5(), xml);
        } catch (Exception ex) {
            throw new ProviderException("[09]", ex);
        }
    }

    /**
     * An ImportException on the first fetch triggers one retry. A second failure, or any other
     * exception, propagates.
     */
    private static String downloadProviderXml(Context context, RepositoryEntry settings2) throws Exception {
        String xml;
        try {
            xml = fetchProviderXml(context, settings2);
        } catch (ImportException e) {
            xml = fetchProviderXml(context, settings2);
        }
        return xml;
    }

    private static String fetchProviderXml(Context context, RepositoryEntry settings2) throws Exception {
        return AppUtils.fetchPage(providerFilePath(context, settings2).toString());
    }

    /**
     * Builds base URL + repoId + "/providers/" + xml + ".xml". With repoId "main" and xml "bank",
     * the path ends in "main/providers/bank.xml". The base URL must supply its own trailing slash,
     * as the default does.
     */
    @NonNull
    private static StringBuilder providerFilePath(Context context, RepositoryEntry settings2) {
        return new StringBuilder(new RepoServer(context).getBaseUrl())
                .append(settings2.getRepoId()).append("/providers").append("/")
                .append(settings2.getXml()).append(".xml");
    }
}
