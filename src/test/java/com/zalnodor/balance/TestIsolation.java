package com.zalnodor.balance;

import android.content.Context;
import android.preference.PreferenceManager;

import com.zalnodor.balance.service.BackgroundExecutor;
import com.zalnodor.balance.util.AppSettings;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;

/**
 * Test helper, a JUnit rule that leaves nothing of a test to the next one: the background thread,
 * which outlives a test, has run all it was given when the test starts and when it ends; and
 * AppSettings' cached values (statics such as the selected tab, and the fields of its one
 * instance) are loaded again from emptied preferences when the test ends. The loaders' pool is
 * waited for too, so a screen's loader delivers its result within its own test.
 */
public class TestIsolation extends ExternalResource {

    protected final Context context = RuntimeEnvironment.getApplication();

    @Override
    protected void before() throws Throwable {
        drain();
    }

    @Override
    protected void after() {
        drain();
        // commit() rather than apply() ensures the preferences are empty before the next line
        // reloads the settings from them.
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
        AppSettings.getInstance(context).loadPreferences(context);
    }

    /** Waits until the background thread has run all it was given, then runs the main looper. */
    public void drain() {
        // Repeated so that work one side hands to the other during a round is drained in a later
        // round.
        for (int i = 0; i < 3; i++) {
            final CountDownLatch done = new CountDownLatch(1);
            // Per the class comment there is one background thread, so the latch counts down only
            // after everything queued before it has run.
            BackgroundExecutor.executor.execute(new Runnable() {
                @Override
                public void run() {
                    done.countDown();
                }
            });
            try {
                assertTrue("background work timed out", done.await(30, TimeUnit.SECONDS));
                // The loaders' pool is read by reflection from the support library's task class. A
                // missing class or field fails the test.
                ThreadPoolExecutor loaders = (ThreadPoolExecutor) Class.forName("android.support.v4.content.ModernAsyncTask")
                        .getField("THREAD_POOL_EXECUTOR").get(null);
                // This waits with no time limit until the pool is idle and its queue is empty.
                while (loaders.getActiveCount() > 0 || !loaders.getQueue().isEmpty()) {
                    Thread.sleep(10);
                }
            } catch (InterruptedException | ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper();
        }
    }
}
