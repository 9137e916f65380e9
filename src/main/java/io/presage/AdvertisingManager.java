/*
 * Drives the ad and EULA flows. Each public request first checks that the SDK is started, then
 * queues work on one background thread, calls the web service and reports back to the app's
 * IADHandler or IEulaHandler through runnables posted to the main looper. The load, canShow and
 * show paths all go through syncAds, which posts an ad-sync request and keeps the parsed answer in
 * lastSyncResponse, reusing it for a configured number of seconds. parseAdSyncResponse points the
 * resources of campaigns already on disk at local files, precacheAds downloads and stores
 * campaigns, and the show paths hand a response to AdShower. Load and show requests are rate
 * limited by timestamp queues, and events reported back by AdShower are relayed through the
 * listener methods at the end.
 */
package io.presage;

import a.y;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.presage.ads.AdsSettings;
import io.presage.callback.AdListener;
import io.presage.content.AdShower;
import io.presage.content.AdSync;
import io.presage.core.CampaignFiles;
import io.presage.core.ResponseCallback;
import io.presage.core.SdkConfig;
import io.presage.helper.AdPackageHelper;
import io.presage.helper.NetworkHelper;
import io.presage.util.CacheLogger;
import io.presage.util.CampaignCache;
import io.presage.util.ExecutorProvider;
import io.presage.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both listener interfaces so the manager itself can be handed to AdShower and to
 * showEula and relay their events.
 */
public class AdvertisingManager implements IEulaHandler, AdListener
{
    public static final String TAG;
    /**
     * Counts from 1 across every thread it creates, giving names Advertising #1, Advertising #2
     * and so on.
     */
    private final ThreadFactory threadFactory;
    private CacheLogger logger;
    private Context context;
    private ExecutorService executor;
    private AdShower adShower;
    private Handler mainHandler;
    private IEulaHandler eulaHandler;
    private IADHandler adHandler;
    private AdSync adSyncCache;
    /**
     * Most recent parsed ad-sync answer. The show path and CanShowTask read it right after
     * syncAds, and it is reused until the sync interval passes.
     */
    private JSONObject lastSyncResponse;
    /**
     * Wall-clock milliseconds of the last attempt to reach the ad_sync endpoint.
     */
    private long lastSyncTime;
    private CampaignCache campaignCache;
    /**
     * Millisecond times of accepted load requests, oldest first; entries are added only while the
     * count is under the limit or the oldest has aged out.
     */
    private LinkedList<Long> loadTimestamps;
    private LinkedList<Long> showTimestamps;
    /**
     * Number of ads to ask for in the next sync; 0 means none set yet, which syncAds replaces with
     * the default.
     */
    private int adsToPrecache;
    /**
     * Optional campaign id, sent once with the next network sync and then cleared.
     */
    private String campaignToLoad;

    public AdvertisingManager(final Context context, final AdPackageHelper adPackageHelper) {
        super();
        this.threadFactory = new ThreadFactory() {
            private final AtomicInteger mCount = new AtomicInteger(1);

            @Override
            public Thread newThread(final Runnable r) {
                return new Thread(r, "Advertising #" + this.mCount.getAndIncrement());
            }
        };
        this.logger = new CacheLogger();
        // The application context is kept, so an activity passed in is not held alive by this
        // object.
        this.context = context.getApplicationContext();
        // One thread runs the tasks in order, so a load and a show never sync or read the shared
        // response at once.
        this.executor = Executors.newSingleThreadExecutor(this.threadFactory);
        // Callbacks to the app are posted here so they run on the main thread, whatever thread
        // finished the work.
        this.mainHandler = new Handler(Looper.getMainLooper());
        // AdShower receives this manager as an argument; the listener methods near the end relay
        // what it reports.
        this.adShower = new AdShower(this.context, SdkConfig.getInstance().getWebServices(), adPackageHelper, "ad", this, AdsSettings.get(this.context));
        this.campaignCache = new CampaignCache(this.context);
        this.loadTimestamps = new LinkedList<Long>();
        this.showTimestamps = new LinkedList<Long>();
        this.adsToPrecache = 0;
        this.campaignToLoad = null;
    }

    public CacheLogger getLogger() {
        return this.logger;
    }

    /**
     * Asks the ad_to_serve endpoint for one interstitial and shows it straight away, without the
     * sync and precache steps. The handler is stored before the start check so even the early
     * failure reaches it.
     */
    public void requestInterstitial(final IADHandler adHandler) {
        this.adHandler = adHandler;
        if (!SdkConfig.getInstance().isStarted() || this.executor == null) {
            this.notifyAdNotAvailable();
            return;
        }
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                final JSONObject deviceData = SdkConfig.getInstance().getWebServices().getPayloadBuilder().getDeviceData();
                final JSONObject contentJson = new JSONObject();
                try {
                    contentJson.put("type", "interstitial");
                    deviceData.put("content", contentJson);
                }
                catch (JSONException e) {
                    AdvertisingManager.this.notifyAdNotAvailable();
                    Logger.error("PresageAdvertising", "adToServe", e);
                    return;
                }
                final String url = SdkConfig.getInstance().getWebServices().getUrl("ad_to_serve");
                final y mediaType = SdkConfig.getInstance().getWebServices().getPayloadBuilder().getMediaType();
                SdkConfig.getInstance().getWebServices().setTimeout(SdkConfig.getInstance().getTimeout());
                // Success needs the response's first key to be ad. Another key, an empty object
                // (where keys().next() throws) or unparsable text all end in onAdNotAvailable.
                SdkConfig.getInstance().getWebServices().postAsync(url, mediaType, 1, deviceData.toString(), new ResponseCallback() {
                    @Override
                    public void onResponse(final String response) {
                        try {
                            final JSONObject servedAdsJSON = new JSONObject(response);
                            final String key = (String)servedAdsJSON.keys().next();
                            if (key.equals("ad")) {
                                AdvertisingManager.this.adShower.show(servedAdsJSON);
                            }
                            else {
                                AdvertisingManager.this.notifyAdNotAvailable();
                            }
                        }
                        catch (Exception e) {
                            Logger.error("PresageAdvertising", "adToServe onResponseReceived", e);
                            AdvertisingManager.this.notifyAdNotAvailable();
                        }
                    }

                    @Override
                    public void onError(final int code, final String message) {
                        AdvertisingManager.this.notifyAdNotAvailable();
                    }
                }, null);
            }
        });
    }

    /**
     * Same flow as requestInterstitial, but against the launch endpoint with content type eula.
     * The manager passes itself to showEula, so EULA events come back through onEulaFound and the
     * other forwarders.
     */
    public void requestEula(final IEulaHandler eulaHandler) {
        this.eulaHandler = eulaHandler;
        if (!SdkConfig.getInstance().isStarted() || this.executor == null) {
            this.notifyEulaNotFound();
            return;
        }
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                final JSONObject deviceData = SdkConfig.getInstance().getWebServices().getPayloadBuilder().getDeviceData();
                final JSONObject contentJson = new JSONObject();
                try {
                    contentJson.put("type", "eula");
                    deviceData.put("content", contentJson);
                }
                catch (JSONException e) {
                    AdvertisingManager.this.notifyAdNotAvailable();
                    Logger.error(AdvertisingManager.TAG, e.getMessage(), e);
                    return;
                }
                final String url = SdkConfig.getInstance().getWebServices().getUrl("launch");
                final y mediaType = SdkConfig.getInstance().getWebServices().getPayloadBuilder().getMediaType();
                SdkConfig.getInstance().getWebServices().setTimeout(SdkConfig.getInstance().getTimeout());
                SdkConfig.getInstance().getWebServices().postAsync(url, mediaType, 1, deviceData.toString(), new ResponseCallback() {
                    @Override
                    public void onResponse(final String response) {
                        try {
                            final JSONObject servedAdsJSON = new JSONObject(response);
                            final String key = (String)servedAdsJSON.keys().next();
                            if (key.equals("ad")) {
                                AdvertisingManager.this.adShower.showEula(servedAdsJSON, AdvertisingManager.this);
                            }
                            else {
                                AdvertisingManager.this.notifyEulaNotFound();
                            }
                        }
                        catch (Exception e) {
                            Logger.error(AdvertisingManager.TAG, e.getMessage(), e);
                            AdvertisingManager.this.notifyEulaNotFound();
                        }
                    }

                    @Override
                    public void onError(final int code, final String message) {
                        AdvertisingManager.this.notifyEulaNotFound();
                    }
                }, null);
            }
        });
    }

    /**
     * One-way launch ping with an empty content object. It runs on the shared ExecutorProvider
     * rather than this manager's queue, does not need executor to be set and ignores the answer.
     */
    public void sendLaunchEvent() {
        if (!SdkConfig.getInstance().isStarted()) {
            return;
        }
        ExecutorProvider.get().execute(new Runnable() {
            @Override
            public void run() {
                final JSONObject deviceData = SdkConfig.getInstance().getWebServices().getPayloadBuilder().getDeviceData();
                final JSONObject contentJson = new JSONObject();
                try {
                    deviceData.put("content", contentJson);
                }
                catch (JSONException e) {
                    Logger.error(AdvertisingManager.TAG, e.getMessage(), e);
                    return;
                }
                final String url = SdkConfig.getInstance().getWebServices().getUrl("launch");
                final y mediaType = SdkConfig.getInstance().getWebServices().getPayloadBuilder().getMediaType();
                SdkConfig.getInstance().getWebServices().setTimeout(SdkConfig.getInstance().getTimeout());
                SdkConfig.getInstance().getWebServices().postAsync(url, mediaType, 1, deviceData.toString(), new ResponseCallback() {
                    @Override
                    public void onResponse(final String response) {
                    }

                    @Override
                    public void onError(final int code, final String message) {
                    }
                }, null);
            }
        });
    }

    /**
     * Sends data_active yes to the presage endpoint. It is refused with only a log line unless the
     * SDK is started and the allowed methods include sendEulaAccepted.
     */
    public void acceptEula() {
        if (!SdkConfig.getInstance().isStarted() || this.executor == null) {
            Log.e("Presage", "Start first");
            return;
        }
        if (!SdkConfig.getInstance().getAllowedMethods().contains("sendEulaAccepted")) {
            Log.e("Presage", "You can't use sendEulaAccepted method! Contact support if needed.");
            return;
        }
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                final JSONObject json = SdkConfig.getInstance().getWebServices().getPayloadBuilder().getDeviceData();
                try {
                    final JSONObject content = new JSONObject();
                    content.put("data_active", "yes");
                    json.put("content", content);
                }
                catch (JSONException e) {
                    Log.e("Presage", "Error occurs when accepting EULA");
                    return;
                }
                if (json == null) {
                    Log.e("Presage", "Error occurs when accepting EULA");
                    return;
                }
                final String url = SdkConfig.getInstance().getWebServices().getUrl("presage");
                final y mediaType = SdkConfig.getInstance().getWebServices().getPayloadBuilder().getMediaType();
                SdkConfig.getInstance().getWebServices().postAsync(url, mediaType, 1, json.toString(), new ResponseCallback() {
                    @Override
                    public void onResponse(final String response) {
                        // Broadcasts the UPDATE_PROFIG action for any successful response, since
                        // the body is not inspected.
                        AdvertisingManager.this.context.sendBroadcast(new Intent("io.presage.receiver.action.UPDATE_PROFIG"));
                    }

                    @Override
                    public void onError(final int code, final String message) {
                        Log.e("Presage", "Error occurs when accepting EULA");
                    }
                }, null);
            }
        });
    }

    // Records a load request and reports whether the load limit for the current period is reached.
    private boolean isLoadThrottled() {
        // Example with period 60 and limit 3: loads at 0 s, 10 s and 20 s are recorded. One at 30
        // s sees 30 s < 60 s with 3 entries and is refused without being recorded. One at 65 s
        // finds the oldest entry 65 s old, drops it and records 65, leaving [10, 20, 65]. At most
        // one old entry is dropped per call.
        final long now = System.currentTimeMillis();
        final long period = SdkConfig.getInstance().getLoadPeriod();
        final int limit = SdkConfig.getInstance().getLoadLimit();
        if (this.loadTimestamps.size() == 0) {
            this.loadTimestamps.addLast(now);
            return false;
        }
        // Periods are in seconds, so they are scaled to milliseconds to compare with
        // currentTimeMillis.
        if (now - (long)this.loadTimestamps.getFirst() < 1000L * period) {
            if (this.loadTimestamps.size() >= limit) {
                return true;
            }
            this.loadTimestamps.addLast(now);
            return false;
        }
        else {
            this.loadTimestamps.pollFirst();
            this.loadTimestamps.addLast(now);
            return false;
        }
    }

    /**
     * Uses the default count from SdkConfig, subject to the same cap as load.
     */
    public void loadDefault(final IADHandler adHandler) {
        this.load(SdkConfig.getInstance().getDefaultAdsToPrecache(), adHandler);
    }

    /**
     * Syncs with type load and precaches the answer with callbacks on, so the handler hears
     * onAdLoaded, or onAdNotAvailable when there is nothing to cache. A count of 0 or less is
     * rejected with a warning and no callback.
     */
    public void load(final int adsToPrecache, final IADHandler adHandler) {
        if (adsToPrecache <= 0) {
            Logger.warn(AdvertisingManager.TAG, "load was called with adsToPrecache=" + adsToPrecache + ". Must be > 0");
            return;
        }
        // Capped at the configured maximum: with a maximum of 5, a request for 8 syncs for 5. The
        // count is saved even when the start check below then fails.
        this.adsToPrecache = ((adsToPrecache > SdkConfig.getInstance().getMaxAdsToPrecache()) ? SdkConfig.getInstance().getMaxAdsToPrecache() : adsToPrecache);
        this.adHandler = adHandler;
        if (!SdkConfig.getInstance().isStarted() || this.executor == null) {
            this.notifyAdNotAvailable();
            return;
        }
        // The throttle records this request before any work is queued, so a load that later fails
        // still counts against the limit. A refused load reports error code 3.
        if (this.isLoadThrottled()) {
            this.notifyAdError(3);
            return;
        }
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingManager.this.precacheAds(AdvertisingManager.this.syncAds(AdSyncType.LOAD), true);
                    AdvertisingManager.this.logger.log(new CacheLogger.Entry(CacheLogger.Type.LOAD));
                }
                catch (Exception e) {
                    Logger.error("PresageAdvertising", "load", e);
                    // Any failure in the sync, such as a network or JSON error, reports error code
                    // 0. The LOAD log entry is written only when no exception was thrown.
                    AdvertisingManager.this.notifyAdError(0);
                    return;
                }
            }
        });
    }

    /**
     * Blocks the caller until CanShowTask finishes or the configured timeout in seconds passes,
     * and logs the boolean it returns. An interrupt, an exception inside the task or a timeout
     * each give false and log false.
     */
    public boolean canShow() {
        if (!SdkConfig.getInstance().isStarted()) {
            return false;
        }
        try {
            final boolean result = new CanShowTask().execute(new Void[0]).get(SdkConfig.getInstance().getTimeout(), TimeUnit.SECONDS);
            this.logger.log(new CacheLogger.Entry(result));
            return result;
        }
        catch (InterruptedException e) {
            Logger.error("PresageAdvertising", "canShow", e);
            this.logger.log(new CacheLogger.Entry(false));
            return false;
        }
        catch (ExecutionException e2) {
            Logger.error("PresageAdvertising", "canShow", e2);
            this.logger.log(new CacheLogger.Entry(false));
            return false;
        }
        catch (TimeoutException e3) {
            Logger.error("PresageAdvertising", "canShow", e3);
            this.logger.log(new CacheLogger.Entry(false));
            return false;
        }
    }

    // Checks the show limit without recording a new show request.
    private boolean isShowThrottled() {
        // Same test as isShowRateLimited but read-only, so a check does not use up a show slot.
        // With limit 2 and period 60, entries at 0 s and 5 s make a check at 30 s return true,
        // while a check at 61 s returns false even though nothing is removed.
        final long now = System.currentTimeMillis();
        final long period = SdkConfig.getInstance().getShowPeriod();
        final int limit = SdkConfig.getInstance().getShowLimit();
        return this.showTimestamps.size() != 0 && (now - (long)this.showTimestamps.getFirst() < 1000L * period && this.showTimestamps.size() >= limit);
    }

    // Records a show request and reports whether the show limit for the current period is reached.
    private boolean isShowRateLimited() {
        final long now = System.currentTimeMillis();
        final long period = SdkConfig.getInstance().getShowPeriod();
        final int limit = SdkConfig.getInstance().getShowLimit();
        // Same window rules as isLoadThrottled, applied to showTimestamps.
        if (this.showTimestamps.size() == 0) {
            this.showTimestamps.addLast(now);
            return false;
        }
        if (now - (long)this.showTimestamps.getFirst() < 1000L * period) {
            if (this.showTimestamps.size() >= limit) {
                return true;
            }
            this.showTimestamps.addLast(now);
            return false;
        }
        else {
            this.showTimestamps.pollFirst();
            this.showTimestamps.addLast(now);
            return false;
        }
    }

    /**
     * Syncs with type show and decides from the first ad's campaign_id whether that campaign is in
     * the campaign cache. It then precaches the answer with callbacks off and either shows it or
     * reports onAdNotAvailable. Only the first ad is checked.
     */
    public void show(final IADHandler adHandler) {
        this.adHandler = adHandler;
        if (!SdkConfig.getInstance().isStarted() || this.executor == null) {
            this.notifyAdNotAvailable();
            return;
        }
        if (this.isShowRateLimited()) {
            this.notifyAdError(3);
            return;
        }
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    try {
                        AdvertisingManager.this.syncAds(AdSyncType.SHOW);
                        // A missing or empty ad array gives false without touching the cache. A
                        // missing campaign_id makes getString throw, which lands in the catch
                        // below and reports error code 0.
                        final boolean canShow = (AdvertisingManager.this.lastSyncResponse.has("ad") && AdvertisingManager.this.lastSyncResponse.getJSONArray("ad").length() != 0 && AdvertisingManager.this.lastSyncResponse.getJSONArray("ad").getJSONObject(0) != null && AdvertisingManager.this.lastSyncResponse.getJSONArray("ad").getJSONObject(0).getString("campaign_id") != null) ? AdvertisingManager.this.campaignCache.hasCampaign(AdvertisingManager.this.lastSyncResponse.getJSONArray("ad").getJSONObject(0).getString("campaign_id")) : false;
                        // Passing false keeps precacheAds from sending onAdLoaded or
                        // onAdNotAvailable here, though an exception inside it still reports
                        // onAdNotAvailable.
                        AdvertisingManager.this.precacheAds(AdvertisingManager.this.lastSyncResponse, false);
                        if (canShow) {
                            AdvertisingManager.this.showAd(AdvertisingManager.this.lastSyncResponse);
                        }
                        else {
                            AdvertisingManager.this.notifyAdNotAvailable();
                        }
                    }
                    catch (Exception e) {
                        Logger.error("PresageAdvertising", "show", e);
                        AdvertisingManager.this.notifyAdError(0);
                        return;
                    }
                }
                finally {
                    // Runs on every path, including the return inside the catch, so each show
                    // attempt that reaches the executor logs a SHOW entry; a logging failure is
                    // only warned about.
                    try {
                        AdvertisingManager.this.logger.log(new CacheLogger.Entry(CacheLogger.Type.SHOW));
                    }
                    catch (Exception e2) {
                        Logger.warn(AdvertisingManager.TAG, "Error during CacheLogger Feature");
                    }
                }
            }
        });
    }

    /**
     * Returns the parsed ad-sync answer, asking the server only when no answer is held or the held
     * one is older than the configured interval in seconds. The post is synchronous on the calling
     * thread. Within the interval the held answer is re-parsed from its own text, so campaigns
     * that reached the cache since the last call now get local file paths, and the result replaces
     * lastSyncResponse.
     */
    private JSONObject syncAds(final AdSyncType type) throws Exception {
        if (this.lastSyncResponse != null && System.currentTimeMillis() - this.lastSyncTime < 1000L * SdkConfig.getInstance().getAdSyncInterval()) {
            Logger.debug(AdvertisingManager.TAG, "lastAdSyncCall was " + (System.currentTimeMillis() - this.lastSyncTime) / 1000L + "s ago");
            return this.lastSyncResponse = this.parseAdSyncResponse(this.lastSyncResponse.toString());
        }
        // Stamped before the post, so if the post throws while an older answer is held, later
        // calls within the interval reuse that older answer instead of retrying.
        this.lastSyncTime = System.currentTimeMillis();
        // A sync that runs before any load uses the default count.
        if (this.adsToPrecache == 0) {
            this.adsToPrecache = SdkConfig.getInstance().getDefaultAdsToPrecache();
        }
        final JSONObject deviceData = SdkConfig.getInstance().getWebServices().getPayloadBuilder().getDeviceData();
        final JSONObject content = new JSONObject();
        content.put("ad_sync_type", type.toString());
        // Ids of campaigns already stored are sent as an array, empty when there are none.
        content.put("cached", this.getCachedCampaigns());
        content.put("ads_to_precache", this.adsToPrecache);
        if (this.campaignToLoad != null) {
            content.put("campaign_to_load", this.campaignToLoad);
        }
        deviceData.put("content", content);
        // Cleared as soon as it is copied into the payload, so it is sent once even if the post
        // below fails.
        this.campaignToLoad = null;
        final String url = SdkConfig.getInstance().getWebServices().getUrl("ad_sync");
        final y mediaType = SdkConfig.getInstance().getWebServices().getPayloadBuilder().getMediaType();
        SdkConfig.getInstance().getWebServices().setTimeout(SdkConfig.getInstance().getTimeout());
        final String rawAdSyncResponse = SdkConfig.getInstance().getWebServices().post(url, mediaType, 1, deviceData.toString()).f().d();
        // Replaced before parsing, because parseAdSyncResponse reads module folders from
        // adSyncCache and only builds one itself when none exists.
        this.adSyncCache = new AdSync(rawAdSyncResponse);
        this.lastSyncResponse = this.parseAdSyncResponse(rawAdSyncResponse);
        this.logger.onAdSync();
        return this.lastSyncResponse;
    }

    // Points the resources of already cached campaigns to their local files.
    private JSONObject parseAdSyncResponse(final String rawAdSyncResponse) throws JSONException {
        // Returns the answer unchanged when ad is missing or empty. Each ad needs a non-empty
        // campaign_id, otherwise the whole parse throws JSONException and the caller's error path
        // runs.
        final JSONObject jsonAdSyncResponse = new JSONObject(rawAdSyncResponse);
        if (this.campaignCache == null) {
            this.campaignCache = new CampaignCache(this.context);
        }
        if (this.adSyncCache == null) {
            this.adSyncCache = new AdSync(rawAdSyncResponse);
        }
        if (!jsonAdSyncResponse.has("ad") || jsonAdSyncResponse.getJSONArray("ad").length() == 0) {
            Logger.warn(AdvertisingManager.TAG, "ad key doesn't exist or is empty");
            return jsonAdSyncResponse;
        }
        // Replacements build up in this one string across iterations, so each later re-parse also
        // carries the paths rewritten for earlier campaigns.
        String rawAdSyncResponseCopy = rawAdSyncResponse;
        final JSONArray campaigns = jsonAdSyncResponse.getJSONArray("ad");
        for (int i = 0; i < campaigns.length(); ++i) {
            if (!campaigns.getJSONObject(i).has("campaign_id")) {
                throw new JSONException("campaign_id key in ad object doesn't exist");
            }
            final String uuid = campaigns.getJSONObject(i).getString("campaign_id");
            if (uuid.isEmpty()) {
                throw new JSONException("campaign_id key is null");
            }
            // A null or empty format means the campaign is not on disk yet, and its ad entry keeps
            // its remote URLs.
            final String adFormat = this.campaignCache.getAdFormat(uuid);
            if (adFormat == null || adFormat.isEmpty()) {
                Logger.info("prepareAdSyncResponse", "The campaign " + uuid + " isn't in the cache folder yet");
            }
            else {
                for (final CampaignFiles.FileRef ref : this.campaignCache.getFileReferences(this.adSyncCache.getModuleFolders(uuid), uuid, adFormat, false)) {
                    rawAdSyncResponseCopy = rawAdSyncResponseCopy.replace(ref.getUrl(), "file://" + ref.getFolder() + File.separator + ref.getFileName());
                }
                final JSONObject localJsonAdSyncResponse = new JSONObject(rawAdSyncResponseCopy);
                // The index lines up because string replacement does not change the order of the
                // ad array.
                jsonAdSyncResponse.getJSONArray("ad").put(i, localJsonAdSyncResponse.getJSONArray("ad").getJSONObject(i));
            }
        }
        return jsonAdSyncResponse;
    }

    /**
     * When the flag is false, neither the precache listener nor a missing or empty "cache" array
     * sends a callback. Campaigns are stored in either case.
     */
    private void precacheAds(final JSONObject parsedAdSyncResponse, final boolean canNotifyAdNotAvailable) {
        try {
            // A null answer, a missing cache key or an empty cache array skips downloading.
            if (parsedAdSyncResponse == null || !parsedAdSyncResponse.has("cache") || parsedAdSyncResponse.getJSONArray("cache").length() == 0) {
                if (canNotifyAdNotAvailable) {
                    this.notifyAdNotAvailable();
                }
            }
            else {
                this.adSyncCache.precache(this.context, new AdSync.PrecacheListener() {
                    @Override
                    public void onPrecached() {
                        if (canNotifyAdNotAvailable) {
                            AdvertisingManager.this.notifyAdLoaded();
                        }
                    }

                    @Override
                    public void onPrecacheFailed() {
                        if (canNotifyAdNotAvailable) {
                            AdvertisingManager.this.notifyAdNotAvailable();
                        }
                    }
                });
            }
            // Stores the campaigns held by adSyncCache, which comes from the latest network answer
            // rather than from parsedAdSyncResponse.
            this.campaignCache.store(this.adSyncCache.getCampaigns());
        }
        catch (Exception e) {
            // Any exception, including one from store, reports onAdNotAvailable whatever the flag
            // is.
            Logger.error("PresageAdvertising", "precacheAdsFromAdSync", e);
            this.notifyAdNotAvailable();
        }
    }

    /**
     * Hands the whole parsed answer to AdShower when it has at least one ad. A missing or empty ad
     * array reports onAdNotAvailable, and any thrown error reports code 0.
     */
    private void showAd(final JSONObject parsedAdSyncResponse) {
        try {
            if (!parsedAdSyncResponse.has("ad") || parsedAdSyncResponse.getJSONArray("ad").length() == 0) {
                this.notifyAdNotAvailable();
            }
            else {
                this.adShower.show(parsedAdSyncResponse);
            }
        }
        catch (Exception e) {
            Logger.error("PresageAdvertising", "showAdFromAdSync", e);
            this.notifyAdError(0);
        }
    }

    /**
     * Copies the cached campaign ids into a JSONArray for the sync payload; an empty list gives an
     * empty array.
     */
    private JSONArray getCachedCampaigns() {
        final JSONArray cachedCampaignsJSON = new JSONArray();
        final ArrayList<String> cachedCampaignsList = this.campaignCache.getCachedCampaigns();
        if (cachedCampaignsList.size() <= 0) {
            return cachedCampaignsJSON;
        }
        for (final String cachedCampagin : cachedCampaignsList) {
            cachedCampaignsJSON.put(cachedCampagin);
        }
        return cachedCampaignsJSON;
    }

    /**
     * Callbacks already posted still run, but they read the fields when they run and find null, so
     * nothing is delivered.
     */
    public void clearListeners() {
        this.adHandler = null;
        this.eulaHandler = null;
    }

    /**
     * Each notify method posts to the main looper and reads the handler field only when the
     * runnable runs. A callback therefore goes to whichever handler is set at that moment, which
     * may be one stored by a later request. Exceptions thrown by the app's handler are caught and
     * logged as a warning.
     */
    private void notifyAdNotAvailable() {
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (AdvertisingManager.this.adHandler != null) {
                            AdvertisingManager.this.adHandler.onAdNotAvailable();
                        }
                    }
                    catch (Exception e) {
                        Logger.warn(AdvertisingManager.TAG, "mIADHandler was NULL (onAdNotAvailable)");
                    }
                }
            });
        }
    }

    private void notifyAdAvailable() {
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (AdvertisingManager.this.adHandler != null) {
                            AdvertisingManager.this.adHandler.onAdAvailable();
                        }
                    }
                    catch (Exception e) {
                        Logger.warn(AdvertisingManager.TAG, "mIADHandler was NULL (onAdAvailable)");
                    }
                }
            });
        }
    }

    private void notifyAdLoaded() {
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (AdvertisingManager.this.adHandler != null) {
                            AdvertisingManager.this.adHandler.onAdLoaded();
                        }
                    }
                    catch (Exception e) {
                        Logger.warn(AdvertisingManager.TAG, "mIADHandler was NULL (onAdLoaded)");
                    }
                }
            });
        }
    }

    private void notifyAdClosed() {
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (AdvertisingManager.this.adHandler != null) {
                            AdvertisingManager.this.adHandler.onAdClosed();
                        }
                    }
                    catch (Exception e) {
                        Logger.warn(AdvertisingManager.TAG, "mIADHandler was NULL (onAdClosed)");
                    }
                }
            });
        }
    }

    private void notifyAdDisplayed() {
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (AdvertisingManager.this.adHandler != null) {
                            AdvertisingManager.this.adHandler.onAdDisplayed();
                        }
                    }
                    catch (Exception e) {
                        Logger.warn(AdvertisingManager.TAG, "mIADHandler was NULL (onAdDisplayed)");
                    }
                }
            });
        }
    }

    /**
     * Code 3 is sent for a throttled load or show, and 0 for failures while syncing, precaching or
     * showing.
     */
    private void notifyAdError(final int errorCode) {
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (AdvertisingManager.this.adHandler != null) {
                            AdvertisingManager.this.adHandler.onAdError(errorCode);
                        }
                    }
                    catch (Exception e) {
                        Logger.warn(AdvertisingManager.TAG, "mIADHandler was NULL (onAdError)");
                    }
                }
            });
        }
    }

    /**
     * EULA callbacks go to eulaHandler, which requestEula stores and ad requests leave alone.
     */
    private void notifyEulaFound() {
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (AdvertisingManager.this.eulaHandler != null) {
                            AdvertisingManager.this.eulaHandler.onEulaFound();
                        }
                    }
                    catch (Exception e) {
                        Logger.warn(AdvertisingManager.TAG, "mIEulaHandler was NULL (onEulaFound)");
                    }
                }
            });
        }
    }

    private void notifyEulaNotFound() {
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (AdvertisingManager.this.eulaHandler != null) {
                            AdvertisingManager.this.eulaHandler.onEulaNotFound();
                        }
                    }
                    catch (Exception e) {
                        Logger.warn(AdvertisingManager.TAG, "mIEulaHandler was NULL (onEulaNotFound)");
                    }
                }
            });
        }
    }

    private void notifyEulaClosed() {
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (AdvertisingManager.this.eulaHandler != null) {
                            AdvertisingManager.this.eulaHandler.onEulaClosed();
                        }
                    }
                    catch (Exception e) {
                        Logger.warn(AdvertisingManager.TAG, "mIEulaHandler was NULL (onEulaClosed)");
                    }
                }
            });
        }
    }

    /**
     * Events reported by AdShower are relayed to the app on the main thread; the EULA ones below
     * go to eulaHandler.
     */
    @Override
    public void onAvailable() {
        this.notifyAdAvailable();
    }

    @Override
    public void onNotAvailable() {
        this.notifyAdNotAvailable();
    }

    @Override
    public void onClosed() {
        this.notifyAdClosed();
    }

    @Override
    public void onDisplayed() {
        this.notifyAdDisplayed();
    }

    @Override
    public void onEulaFound() {
        this.notifyEulaFound();
    }

    @Override
    public void onEulaNotFound() {
        this.notifyEulaNotFound();
    }

    @Override
    public void onEulaClosed() {
        this.notifyEulaClosed();
    }

    static {
        TAG = "ChinGentsai";
    }

    /**
     * Runs the canShow check on an AsyncTask thread rather than on executor, so its syncAds call
     * is not ordered with tasks queued by load or show.
     */
    private class CanShowTask extends AsyncTask<Void, Void, Boolean>
    {
        protected Boolean checkCanShow(final Void... params) {
            try {
                // An offline device gives false before any sync is attempted.
                if (!NetworkHelper.isConnected(AdvertisingManager.this.context)) {
                    return false;
                }
                AdvertisingManager.this.syncAds(AdSyncType.CAN_SHOW);
                if (AdvertisingManager.this.executor != null) {
                    // Precaching is queued with callbacks off, so the check returns without
                    // waiting for downloads.
                    AdvertisingManager.this.executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                AdvertisingManager.this.precacheAds(AdvertisingManager.this.lastSyncResponse, false);
                            }
                            catch (Exception e) {
                                Logger.error("PresageAdvertising", "CanShowTask", e);
                            }
                        }
                    });
                }
                // Uses the read-only throttle check, so a true answer does not use up a show slot;
                // show records its own.
                if (AdvertisingManager.this.isShowThrottled()) {
                    return false;
                }
                if (AdvertisingManager.this.lastSyncResponse == null) {
                    return false;
                }
                if (!AdvertisingManager.this.lastSyncResponse.has("ad")) {
                    return false;
                }
                if (AdvertisingManager.this.lastSyncResponse.getJSONArray("ad").length() <= 0) {
                    return false;
                }
                // Every ad must have a non-null id and campaign_id and a ready campaign; a single
                // failing ad makes the whole answer false.
                for (int i = 0; i < AdvertisingManager.this.lastSyncResponse.getJSONArray("ad").length(); ++i) {
                    final JSONObject localAdObject = AdvertisingManager.this.lastSyncResponse.getJSONArray("ad").getJSONObject(i);
                    if (!localAdObject.has("id")) {
                        return false;
                    }
                    if (localAdObject.isNull("id")) {
                        return false;
                    }
                    if (!localAdObject.has("campaign_id")) {
                        return false;
                    }
                    if (localAdObject.isNull("campaign_id")) {
                        return false;
                    }
                    // Readiness is judged against the module files of the folders that adSyncCache
                    // lists for that campaign.
                    if (!AdvertisingManager.this.campaignCache.isCampaignReady(localAdObject.getString("campaign_id"), AdvertisingManager.this.campaignCache.getModuleFiles(AdvertisingManager.this.adSyncCache.getModuleFolders(localAdObject.getString("campaign_id"))))) {
                        return false;
                    }
                }
            }
            catch (Exception e) {
                // Any exception, such as a network failure in syncAds or a JSON type mismatch,
                // gives false.
                Logger.error("PresageAdvertising", "CanShowTask", e);
                return false;
            }
            return true;
        }

        @Override
        protected Boolean doInBackground(final Void... voids) {
            return this.checkCanShow(voids);
        }
    }

    /**
     * Each constant's label is sent as ad_sync_type, naming the call that triggered the sync.
     */
    private enum AdSyncType
    {
        LOAD("load"),
        CAN_SHOW("can_show"),
        SHOW("show");

        private final String label;

        private AdSyncType(final String label) {
            this.label = label;
        }

        @Override
        public final String toString() {
            return this.label;
        }
    }
}
