/*
 * Refreshes the stored repository catalog from the repository server, allowing one run at a time.
 * processRepo downloads the catalog and records each repo's id and md5. For each repo that
 * RepoWriter reports as changed, it downloads the provider list and stores the entries, counting
 * the created and updated ones for the listener. The update time is kept both in memory and in
 * AppSettings. isUpToDate accepts anything newer than 12 hours, and a failure backdates the time
 * so that a retry comes due sooner.
 */
package com.zalnodor.balance.core.repository;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.zalnodor.balance.R;
import com.zalnodor.balance.core.content.account.RepoWriter;
import com.zalnodor.balance.core.content.account.RepositoryDao;
import com.zalnodor.balance.core.model.KeyValue;
import com.zalnodor.balance.core.model.RepositoryEntry;
import com.zalnodor.balance.core.util.AppUtils;
import com.zalnodor.balance.core.util.ImportException;
import com.zalnodor.balance.util.AppContext;
import com.zalnodor.balance.util.AppSettings;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RepositoryUpdater {
    private static final String TAG = "RepositoryUpdater";
    /**
     * Set while processRepo runs; volatile so the unlocked early check in processRepo sees the
     * latest value.
     */
    private volatile boolean updating;
    /**
     * Reset at the start of each run and raised by parseProviders for each created or updated
     * entry.
     */
    private int changedCount;
    private long lastUpdate;
    private UpdateListener listener;

    /**
     * A lastUpdate of 0 means no update has been recorded in this process, so the stored date is
     * loaded when an application context exists. 43200 * 1000L is 43,200,000 ms.
     */
    public final synchronized boolean isUpToDate() {
        // After a start, the last update is the one stored in the settings.
        if (lastUpdate == 0 && AppContext.getAppContext() != null) {
            lastUpdate = AppSettings.getInstance(AppContext.getAppContext()).getMainRepositoryUpdateDate();
        }
        // Up to date for 12 hours.
        return System.currentTimeMillis() - this.lastUpdate < 43200 * 1000L;
    }

    public final synchronized boolean isUpdating() {
        return updating;
    }

    /**
     * Returns at once while a run is active. The flag is checked again and set under the class
     * lock, so two callers on one instance cannot both start. The listener gets onStart, then
     * onResult for each repo with changes, then onComplete or onError.
     */
    public final void processRepo(Context context, UpdateListener updateListener) {
        if (updating) {
            return;
        }
        synchronized (RepositoryUpdater.class) {
            if (updating) {
                return;
            }
            updating = true;
        }

        listener = updateListener;
        listener.onStart();

        changedCount = 0;

        try {
            // Fetches the catalog with one retry on ImportException; any failure falls to the
            // catch below, which calls onError.
            final String xmlSource = downloadCatalog(context);

            final ByteArrayInputStream inputStream = new ByteArrayInputStream(xmlSource.getBytes("UTF-8"));

            final DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();

            final Document doc = docBuilder.parse(inputStream);

            Element docElement = doc.getDocumentElement();

            // Every repo element must carry id and md5 attributes. A missing one makes
            // getNamedItem return null, and the NullPointerException ends the run through onError.
            NodeList repoList = docElement.getElementsByTagName("repo");
            if (repoList != null && repoList.getLength() > 0) {
                for (int i = 0; i < repoList.getLength(); i++) {
                    final Node item = repoList.item(i);
                    final NamedNodeMap attrs = item.getAttributes();
                    final String id = attrs.getNamedItem("id").getNodeValue();
                    final String md5 = attrs.getNamedItem("md5").getNodeValue();
                    final KeyValue keyValue = new KeyValue(id, md5);
                    final ContentValues cv = new ContentValues();
                    cv.put("repo_id", keyValue.getKey());
                    cv.put("md5", keyValue.getValue());
                    // A nonzero result from RepoWriter.write makes this repo's provider list
                    // download; zero skips it.
                    final int upsert = RepoWriter.write(context, keyValue.getKey(), cv);
                    if (upsert != 0) {
                        try {
                            try {
                                downloadRepo(context, keyValue);
                            } catch (ImportException e) {
                                //try twice
                                downloadRepo(context, keyValue);
                            }
                        } catch (Exception e) {
                            // The md5 is forgotten, so the next update fetches this repo again.
                            cv.putNull("md5");
                            RepoWriter.write(context, keyValue.getKey(), cv);
                            throw e;
                        }
                    }
                }
                // The SD card list is imported after the server repos, and only when every repo
                // download succeeded.
                RepositoryManager.importFromSdCard(context);
                lastUpdate = System.currentTimeMillis();
                AppSettings.getInstance(context).setMainRepositoryUpdateDate(context, lastUpdate);
                listener.onComplete(changedCount);
                updating = false;
            } else {
                // Backdates lastUpdate by 6 hours when the catalog has no repos, so the next try
                // comes 6 hours later.
                lastUpdate = System.currentTimeMillis() - 21600 * 1000L;
                AppSettings.getInstance(context).setMainRepositoryUpdateDate(context, lastUpdate);
                listener.onError();
                updating = false;
            }
        } catch (Exception e) {
            // Any exception, a failed repo download included, is backdated the same way. The
            // 12-hour window minus 6 hours means isUpToDate turns false again 6 hours from now.
            lastUpdate = System.currentTimeMillis() - 21600 * 1000L;
            AppSettings.getInstance(context).setMainRepositoryUpdateDate(context, lastUpdate);
            listener.onError();
        } finally {
            // Clears the flag on every path, including when a listener callback throws.
            updating = false;
        }
    }

    /**
     * Fetches base URL + repo id + ".xml"; for the id "main" that is "main.xml" under the base
     * URL.
     */
    private void downloadRepo(Context context, KeyValue keyValue) throws Exception {
        String url = new RepoServer(context).getBaseUrl() + keyValue.getKey() + ".xml";
        parseProviders(context, url, keyValue.getKey());
    }

    /**
     * One retry on ImportException; a second failure, or any other exception, propagates.
     */
    private String downloadCatalog(Context context) throws Exception {
        String xml;
        try {
            xml = fetchCatalogXml(context);
        } catch (ImportException e) {
            xml = fetchCatalogXml(context);
        }
        return xml;
    }

    private static String fetchCatalogXml(Context context) throws Exception {
        return AppUtils.fetchPage(new RepoServer(context).getCatalogUrl());
    }

    /**
     * A parse or insert error shows a toast, is logged and is rethrown. The providers already
     * inserted before the error are still reported through onResult.
     */
    private void parseProviders(Context context, String url, String repo) throws Exception {
        // A fetch failure here propagates before the try, so it shows no toast and calls no
        // onResult.
        final String xml = AppUtils.fetchPage(url);
        List<String> created = new ArrayList<>();
        List<String> updated = new ArrayList<>();
        try {
            List<RepositoryEntry> providers = RepositoryParser.parseString(xml);
            if (providers != null && !providers.isEmpty()) {
                for (RepositoryEntry pi : providers) {
                    // Entries without a type attribute are treated as downloaded XML providers,
                    // and every entry is tagged with the repo it came from.
                    if (pi.getType() == null) {
                        pi.setType(RepositoryEntry.Location.xml);
                    }
                    pi.setRepoId(repo);

                    int result = RepositoryDao.insert(context, pi);
                    // insert returns 1 for a created row and 2 for an updated row. Any other
                    // value counts as unchanged.
                    switch (result) {
                        case 1:
                            created.add(pi.getId());
                            changedCount++;
                            break;
                        case 2:
                            updated.add(pi.getId());
                            changedCount++;
                            break;
                        default:
                    }
                }
            }
        } catch (Exception e) {
            Toast.makeText(context, context.getString(R.string.repository_error), Toast.LENGTH_LONG).show();
            Log.e(TAG, e.getMessage(), e);
            throw e;
        } finally {
            if (!created.isEmpty() || !updated.isEmpty()) {
                listener.onResult(created, updated);
            }
        }
    }
}
