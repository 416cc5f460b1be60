package com.elletia;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.AsyncTask;

import com.elletia.network.sync.db.CustomContentProvider;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Method;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The Application in every Robolectric test (Robolectric uses "Test" + the manifest's application
 * class when it exists). It is the real ElleTia, and after each test it clears the singletons
 * ElleTia set up, so the next test starts them afresh.
 */
public class TestElleTia extends ElleTia implements TestLifecycleApplication {

    /**
     * A device grants the normal permissions of the manifest at install, Robolectric grants none;
     * Parse watches the network only when it holds this one.
     */
    @Override
    public void onCreate() {
        // A device grants the manifest's normal permissions at install and Robolectric grants
        // none; Parse watches the network only when it holds ACCESS_NETWORK_STATE.
        shadowOf(this).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET);
        // Facebook's SDK looks for Google's advertising id service in the background; Robolectric
        // would bind it with a null binder, which the SDK does not survive.
        shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // A device creates the manifest's provider as the process starts, before any model class
        // reads CustomContentProvider's statics (their initialisers rely on that order);
        // Robolectric would create it only on first use.
        getContentResolver().acquireContentProviderClient(CustomContentProvider.CONTENT_AUTHORITY).release();
        // Runs last, so the permissions, the unbindable action and the created provider are all in
        // place before ElleTia's own set-up uses them.
        super.onCreate();
    }

    /**
     * Nothing to do before a test; all clean-up is in afterTest.
     */
    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    /**
     * The background work (AsyncTask) that the test's screens started ends within the test, so
     * that a late result reaches no screen of the next test, after Parse is reset.
     */
    @Override
    public void afterTest(Method method) {
        // The cast holds because AsyncTask's THREAD_POOL_EXECUTOR is a ThreadPoolExecutor.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        try {
            // Both running and queued tasks must be gone, since a queued task would start after
            // the reset. Idling the looper meanwhile delivers their onPostExecute within this
            // test.
            TestSupport.idleUntil(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty(), 30000);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // Only after the pool is empty, so no task meets Parse half-reset.
        TestSupport.resetParse();
        // Lets the next test's ElleTia initialize the singleton afresh.
        ImageLoader.getInstance().destroy();
    }
}
