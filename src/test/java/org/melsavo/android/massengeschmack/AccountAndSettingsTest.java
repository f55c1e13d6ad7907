/*
 * Checks, under Robolectric, what MainActivity does without an account, how the settings screen
 * summarizes and follows preferences, and the options menu. Each test first resets static state
 * through AppTestSupport.newProcess, then writes the default SharedPreferences directly, as the
 * settings screen would, before building the activity, so the activity reads them as it starts.
 * The menu test also starts an ApiServer and stops it in a finally block.
 */
package org.melsavo.android.massengeschmack;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;
import android.content.SharedPreferences;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.melsavo.android.massengeschmack.standin.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * First start without an account, the settings screen, the menu.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountAndSettingsTest {

    @Before
    public void setUp() throws Exception {
        // Clears MainActivity's static backend and SubscriptionsAdapter's static items, so nothing
        // loaded by an earlier test in the same JVM reaches this one.
        AppTestSupport.newProcess();
    }

    @Test
    public void firstStartWithoutAccountOpensSettingsThenCloses() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        // With no credentials stored, the activity toasts that an account is needed and starts
        // SettingsActivity, but does not finish, so the user can come back to it.
        assertEquals(activity.getString(R.string.accountNeeded), ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(activity.isFinishing());

        // back from settings, still without credentials (blank counts as none)
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("mgUsername", "  ").commit();
        // Pause then resume plays the return from Settings; resume checks the credentials again,
        // and since a username of only spaces still counts as missing, the activity now finishes.
        controller.pause().resume();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsShowAccountAndFollowSwitches() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Written before the activity is built, so the fragment's first summaries come from these
        // stored values.
        prefs.edit().putString("mgUsername", "alice").putString("mgPassword", "secret")
                .putBoolean("enableDlna", false).putBoolean("enableAlternateVideoPlayer", true).commit();

        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity activity = controller.get();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);

        assertEquals("alice", fragment.findPreference("mgUsername").getSummary());
        // The username is shown as its own summary, while the password is masked.
        assertEquals("******", fragment.findPreference("mgPassword").getSummary());
        Preference dlna = fragment.findPreference("enableDlna");
        Preference alternate = fragment.findPreference("enableAlternateVideoPlayer");
        // Each switch's summary follows its state: DLNA off gives the disabled text, the alternate
        // player on gives the alternate player text.
        assertEquals(activity.getString(R.string.dlna_play_disabled), dlna.getSummary());
        assertEquals(activity.getString(R.string.use_alternate_player), alternate.getSummary());

        ((TwoStatePreference) dlna).setChecked(true);
        ((TwoStatePreference) alternate).setChecked(false);
        // Flipping the switches changes the summaries at once, and setChecked also stores the
        // value, which the last assert reads back from the preferences.
        assertEquals(activity.getString(R.string.dlna_play_enabled), dlna.getSummary());
        assertEquals(activity.getString(R.string.use_opengl_player), alternate.getSummary());
        assertTrue(prefs.getBoolean("enableDlna", false));

        // rotated: the system builds the screen again, and it still follows the switches
        controller.recreate();
        // After recreate the fragment is looked up again from the new activity's fragment manager,
        // since the old reference belongs to the destroyed instance.
        fragment = (PreferenceFragment) controller.get().getFragmentManager().findFragmentById(android.R.id.content);
        assertEquals(activity.getString(R.string.dlna_play_enabled), fragment.findPreference("enableDlna").getSummary());
        // Writing the preference directly, not through the switch, checks that the recreated
        // fragment still listens to preference changes.
        prefs.edit().putBoolean("enableDlna", false).commit();
        assertEquals(activity.getString(R.string.dlna_play_disabled), fragment.findPreference("enableDlna").getSummary());
    }

    @Test
    public void menuOpensSettingsAndHidesDeviceSelectorWithoutDlna() throws Exception {
        // Port 0 lets the server take a free port; baseUrl then carries that port.
        ApiServer api = new ApiServer(0, new File(ApiServer.DATA_FILE)).start();
        try {
            AppTestSupport.storeAccount(api.baseUrl(), "demo", "demo-password");
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putBoolean("enableDlna", false).commit();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Runs the tasks posted to the main looper, so the menu and the DLNA decision are in
            // place before the asserts.
            shadowOf(Looper.getMainLooper()).idle();

            // With enableDlna false, no device selector button is created and the activity holds
            // no DLNA subsystem.
            assertNull(activity.findViewById(R.id.device_selector_button));
            assertNull(activity.getDlnaSubsystem());

            // Runs the activity's options-item handling for the settings entry, which must start
            // SettingsActivity.
            shadowOf(activity).clickMenuItem(R.id.action_settings);
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        } finally {
            // In finally, so a failed assertion does not leave the server running for later tests.
            api.stop();
        }
    }
}
