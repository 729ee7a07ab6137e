/*
 * Exercises PreferencesActivity under Robolectric: each test launches the screen, taps preferences
 * by key, and checks the resulting settings, dialogs, toasts, started activities and analytics log
 * entries. launch runs the activity through setup and then idles the main looper, so work posted
 * during start-up, such as a fetch completion, has run before any assertion. launchWithExperiment
 * stores the Experiment_0001_WonaAd value before launching, so the launch-time fetch picks it up.
 * controller is kept so a test can pause and stop the activity.
 */
package com.cyrivo.tgcfFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/** The settings screen and what its taps do. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {
    /**
     * Set by launch and used by tests that drive later lifecycle steps.
     */
    private ActivityController<PreferencesActivity> controller;

    private PreferencesActivity launch() {
        controller = Robolectric.buildActivity(PreferencesActivity.class).setup();
        // Runs the work posted during start-up, including fetch completions, before the test looks
        // at the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private PreferencesActivity launchWithExperiment(String value) {
        // Must be set before launch, because the fetch copies the server values when its posted
        // task runs during launch.
        FirebaseRemoteConfig.getInstance().setServerValue("Experiment_0001_WonaAd", value);
        return launch();
    }

    private static void tap(PreferencesActivity activity, String key) {
        // Fires the preference's click handling as a tap would, then runs whatever that handling
        // posted to the main looper.
        activity.findPreference(key).performClick(activity.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    private static List<String> keys(PreferenceScreen screen) {
        List<String> keys = new ArrayList<>();
        // Lists only top-level keys in screen order; entries inside nested screens are not
        // included.
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            keys.add(screen.getPreference(i).getKey());
        }
        return keys;
    }

    private static void assertOpened(PreferencesActivity activity, String url) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Expects a VIEW intent whose data string is exactly the given URL.
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    @Test
    public void launcherStartShowsSettingsAndTracksTheSession() {
        PreferencesActivity activity = launch();

        List<String> keys = keys(activity.getPreferenceScreen());
        assertEquals("run_service", keys.get(0));
        assertEquals("preference_nextalarm", keys.get(keys.size() - 1));
        assertTrue(keys.contains("priv_key"));
        // Launch must log exactly these three Flurry entries in this order.
        assertEquals(List.of("init YOUR_FLURRY_API_KEY", "onStartSession YOUR_FLURRY_API_KEY",
                "logEvent 004 Start Preferences Activity"), logs("FlurryAgent"));

        ((CheckBoxPreference) activity.findPreference("run_service")).setChecked(false);
        // Checking the box off writes through to the default shared preferences that the service
        // reads.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("run_service", true));

        controller.pause().stop();
        // Pausing and stopping adds the session end as the fourth entry.
        assertEquals("onEndSession", logs("FlurryAgent").get(3));
    }

    @Test
    public void nestedScreenOpensWithTheActivitysBackground() {
        PreferencesActivity activity = launch();
        ColorDrawable activityBackground = new ColorDrawable(Color.DKGRAY);
        // A distinct background set on the activity lets the test check what the nested screen's
        // dialog receives.
        activity.getWindow().getDecorView().setBackground(activityBackground);
        PreferenceScreen notifications = (PreferenceScreen) activity.findPreference("notifications");
        tap(activity, "notifications");

        Drawable dialogBackground = notifications.getDialog().getWindow().getDecorView().getBackground();
        // The dialog gets a different drawable object with the same colour, not the activity's own
        // instance.
        assertNotSame(activityBackground, dialogBackground);
        assertEquals(Color.DKGRAY, ((ColorDrawable) dialogBackground).getColor());
    }

    @Test
    public void privacyPolicyShowsTheAssetAndDisagreeClosesTheScreen() throws Exception {
        PreferencesActivity activity = launch();
        String policy;
        try (InputStream in = activity.getAssets().open("PRIVACY.txt")) {
            // The delimiter "\\A" makes the whole stream one token, so the entire asset is read.
            policy = new Scanner(in).useDelimiter("\\A").next();
        }

        tap(activity, "priv_key");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.priv_title), shadowOf(dialog).getTitle().toString());
        assertEquals(policy, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button only closes the dialog; the activity keeps running.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        tap(activity, "priv_key");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fixNowResetsOffTheUiThreadBetweenTwoToasts() throws InterruptedException {
        PreferencesActivity activity = launch();
        tap(activity, "manual_fix_now");
        // The reset runs off the UI thread, so the loop keeps idling the main looper until three
        // toasts have been shown or about 5000 passes have gone by.
        for (int i = 0; i < 5000 && ShadowToast.shownToastCount() < 3; i++) {
            Thread.sleep(2);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(3, ShadowToast.shownToastCount());
        // The completion toast comes last, after the start and not-supported toasts.
        assertEquals(activity.getString(R.string.toast_reset_complete), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.toast_reset_start)));
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.app_not_supported)));
        assertTrue(logs("FlurryAgent").contains("logEvent 003 Manual Fix Now click"));
        // Index 1 is the click event; index 0 holds the experiment user property set at launch.
        assertTrue(logs("FirebaseAnalytics").get(1).contains("item_id=103"));
    }

    @Test
    public void nextAlarmOpensItsStorePageAndNeedsNoStoreApp() {
        PreferencesActivity activity = launch();
        tap(activity, "preference_nextalarm");

        assertOpened(activity, PreferencesActivity.NEXTALARM_URL);
        assertTrue(logs("FlurryAgent").contains("logEvent 002 Next Alarm Play Store launch"));
        assertTrue(logs("FirebaseAnalytics").get(1).contains("item_id=102"));

        // Once activities are checked, an intent that no activity resolves fails to start. The tap
        // still returns, so the activity copes with the missing store app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap(activity, "preference_nextalarm");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void textOnlyExperimentAddsTheWonaLinkLast() {
        PreferencesActivity activity = launchWithExperiment("TextOnly");

        List<String> keys = keys(activity.getPreferenceScreen());
        assertEquals("preference_wona", keys.get(keys.size() - 1));
        // TextOnly gives the link no widget layout.
        assertEquals(0, activity.findPreference("preference_wona").getWidgetLayoutResource());
        assertEquals("setUserProperty Experiment_0001_WonaAd=TextOnly", logs("FirebaseAnalytics").get(0));

        tap(activity, "preference_wona");
        assertOpened(activity, PreferencesActivity.WONA_URL);
        assertTrue(logs("FlurryAgent").contains("logEvent 202 WONA Play Store from TextOnly"));
        assertTrue(logs("FirebaseAnalytics").get(1).contains("item_id=101"));
    }

    @Test
    public void iconExperimentAddsTheWonaLinkWithItsIcon() {
        PreferencesActivity activity = launchWithExperiment("TextWithIcon");

        Preference wona = activity.findPreference("preference_wona");
        // TextWithIcon gives the link the wona_icon widget layout.
        assertEquals(R.layout.wona_icon, wona.getWidgetLayoutResource());
        tap(activity, "preference_wona");
        assertOpened(activity, PreferencesActivity.WONA_URL);
        assertTrue(logs("FlurryAgent").contains("logEvent 201 Exp1 WONA Play Store from Graphic"));
        assertTrue(logs("FirebaseAnalytics").get(1).contains("item_id=101"));
    }

    @Test
    public void defaultExperimentValueAddsNothing() {
        PreferencesActivity activity = launch();
        // Without a server value the experiment reads as None, and no link is added.
        assertNull(activity.findPreference("preference_wona"));
        assertEquals("setUserProperty Experiment_0001_WonaAd=None", logs("FirebaseAnalytics").get(0));
    }
}
