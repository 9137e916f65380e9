/*
 * Sets up the application process when it starts: notification channels, the global context,
 * fonts, image loading, analytics, surveys and the provider repository. It recomputes the
 * registration flag from the stored activation code and the carrier flag from the SIM operator. It
 * runs one-time work after a version upgrade and starts the ad SDK only for unregistered users. It
 * also keeps a process-wide count of activities through static methods.
 */
package com.zalnodor.balance;

import android.app.ActivityManager;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import com.apptentive.android.sdk.Apptentive;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreSettings;
import com.my.tracker.MyTracker;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.zalnodor.balance.core.repository.RepositoryUpdater;
import com.zalnodor.balance.core.sync.RepositorySync;
import com.zalnodor.balance.core.util.ActivationCodes;
import com.zalnodor.balance.notification.NotificationChannels;
import com.zalnodor.balance.service.ReportThrottle;
import com.zalnodor.balance.service.UpdateScheduler;
import com.zalnodor.balance.util.AccountPrefs;
import com.zalnodor.balance.util.AppContext;
import com.zalnodor.balance.util.AppSettings;
import com.zalnodor.balance.util.ProviderIds;
import com.yandex.metrica.YandexMetrica;

import io.presage.Presage;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class BalanceApplication extends BaseApplication {

	private RepositoryUpdater repository;

	private Tracker tracker;
	/**
	 * Changed only by the static methods below, with no synchronization and no lower bound.
	 */
	private static int activityCount = 0;

	@Override
	public void onCreate() {
		super.onCreate();

		// Create the channels
		NotificationChannels notificationChannels = new NotificationChannels();
		notificationChannels.createChannels(this);

		AppContext.setAppContext(this);

		CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
				.setDefaultFontPath("fonts/Roboto-Regular.ttf")
				.setFontAttrId(R.attr.fontPath)
				.build()
		);

		// Allows up to 5 download threads with the newest requests served first. Memory holds one
		// cached size per image, and disk cache files are named by the MD5 of the image URI.
		ImageLoaderConfiguration imageConfig = new ImageLoaderConfiguration.Builder(
				getApplicationContext())
				.threadPoolSize(5)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.build();
		ImageLoader.getInstance().init(imageConfig);



        tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.analytics);

		repository = new RepositoryUpdater();

		// Initializing the AppMetrica SDK.
		YandexMetrica.activate(this, "YOUR_APPMETRICA_API_KEY");
		YandexMetrica.enableActivityAutoTracking(this);

		// if database is empty - fill it
		boolean repositoryFilled = RepositorySync.isRepositoryFilled(this);
		// An empty repository is filled, then updated with force set to true, followed by a sync
		// request. A filled but outdated repository gets an update with force false.
		if (!repositoryFilled) {
            RepositorySync.fillRepository(this);
			RepositorySync.updateRepository(getBaseContext(), true);
			RepositorySync.requestSync(getBaseContext());
		} else if (!repository.isUpToDate()) {
			RepositorySync.updateRepository(getBaseContext(), false);
		}

		// update registration status
		AppSettings.setProBuild(getPackageName());

		// This uses the same test as the About screen: only result 1 from checkActivationKey sets
		// the flag, and any other result clears it on every start.
		AppSettings.getInstance(this).setFirstFlag(
                ActivationCodes.checkActivationKey(this, AppSettings.getInstance(this).getActivationCode()) == 1);

		// check for SIM card update
		String curSimOperator = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getSimOperator();
        AppSettings.setSecondFlag(ProviderIds.isMainProvider(curSimOperator));

        // check for new version of Balance
		final int lastRunVersion = AccountPrefs.getLastRunVersion(this);

		// Stays 0 if the package lookup fails, which keeps the upgrade block below from running
		// for any stored version that is not negative.
		int versionCode = 0;
		try {
			versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}

        // Runs once per upgrade: storing the new version code makes later starts skip this block
        // until versionCode grows again.
        if (lastRunVersion < versionCode) {
            new ReportThrottle(this).resetReport();
			UpdateScheduler.runAccountSync(this);
			AccountPrefs.setLastRunVersion(this, versionCode);
        }


        // configure Firestore in processes other than the main one
        try {
            int myPid = android.os.Process.myPid();
            ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            // Finds this process by its pid; when the process name is not the package name,
            // Firestore is configured without local persistence. Any failure here, including a
            // null process list, is ignored.
            for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {

                if (processInfo != null && processInfo.pid == myPid &&
                        !"com.zalnodor.balance".equalsIgnoreCase(processInfo.processName)) {

                    FirebaseFirestore firebase = FirebaseFirestore.getInstance();
                    FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder()
                            .setPersistenceEnabled(false)
                            .build();
                    firebase.setFirestoreSettings(settings);

                }
            }
        } catch (Exception e) {}


		// The ad SDK starts only when neither the first flag nor isSupported is set.
		if (!AppSettings.getInstance(this).isFirstFlag() && !AppSettings.isSupported()) {
			Presage.getInstance().setContext(this);
			Presage.getInstance().start();
		}

		MyTracker.createTracker(getString(R.string.my_tracker_api_key), this);
		MyTracker.initTracker();

		Apptentive.register(this, getString(R.string.apptentive_app_key), getString(R.string.apptentive_app_signature));
		Apptentive.setOnSurveyFinishedListener(new SurveyDoneListener(this));
	}

	public final RepositoryUpdater getRepository() {
		return repository;
	}

	/**
	 * Returns the tracker built in onCreate from R.xml.analytics.
	 */
	public final synchronized Tracker getTracker() {
		return tracker;
	}

	public static int getActivityCount() {
		return activityCount;
	}

	public static void incrementActivityCount() {
		activityCount++;
	}

	public static void decrementActivityCount() {
		activityCount--;
	}
}
