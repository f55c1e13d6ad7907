package org.melsavo.android.massengeschmack;

import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: a fresh process's static state, an account as Settings stores it, and
 * waiting on the main thread for answers that arrive from other threads.
 */
final class AppTestSupport {

    /**
     * Each test starts as a new process would: no backend yet and only the starter subscription.
     */
    static void newProcess() throws Exception {
        Field backend = MainActivity.class.getDeclaredField("backend");
        backend.setAccessible(true);
        backend.set(null, null);
        Field items = SubscriptionsAdapter.class.getDeclaredField("items");
        items.setAccessible(true);
        items.set(null, new ArrayList<Subscription>());
    }

    static void storeAccount(String baseUrl, String username, String password) {
        Context ctx = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putString("mgBaseUrl", baseUrl)
                .putString("mgUsername", username)
                .putString("mgPassword", password)
                .commit();
    }

    /**
     * The host's part: the phone binds the app's UPnP service; Robolectric binds none by itself, so
     * it is told which binder answers. Destroy the returned service at the end.
     */
    static ServiceController<AndroidUpnpServiceImpl> bindUpnpService() {
        ServiceController<AndroidUpnpServiceImpl> upnp = Robolectric.buildService(AndroidUpnpServiceImpl.class).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AndroidUpnpServiceImpl.class),
                upnp.get().onBind(null));
        return upnp;
    }

    /**
     * Runs the main looper, letting the clock go on as it does, until the condition holds, for at
     * most ten seconds.
     */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private AppTestSupport() {
    }
}
