/*
 * Checks the free edition's Wi-Fi drop handling under Robolectric: a Wi-Fi disconnect broadcast
 * must start BCRServiceFree, whose handler waits, resets the network, and then posts a
 * notification and reports the outcome. The handler blocks, so tests run it on a worker thread;
 * sleeping() reads that thread's top stack frame, and runUntil interrupts each Thread.sleep so
 * minute-long waits end in milliseconds. setUp leaves both networks disconnected, preferences are
 * written synchronously, and restoreSdk puts back SDK_INT after tests that fake an older release.
 * Results are read from notification id 1, toasts, the latest wake lock and log entries under the
 * FlurryAgent and FirebaseAnalytics tags.
 */
package com.cyrivo.tgcf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.cyrivo.tgcfFree.BCRServiceFree;
import com.cyrivo.tgcfFree.WifiReceiverFree;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** Wi-Fi drop detection, automatic reset, network reset and outcome analytics. */
@RunWith(RobolectricTestRunner.class)
public class AutoFixTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Read when JUnit builds the test instance, before any test overwrites SDK_INT with 19 or 16,
     * so restoreSdk can put back the real value.
     */
    private final int hostSdk = Build.VERSION.SDK_INT;
    private ShadowConnectivityManager connectivity;
    /**
     * Thread running the code under test; sleeping and runUntil inspect and interrupt it. Most
     * tests create it with start, but one test finds the IntentService's own thread instead.
     */
    private Thread worker;

    @Before
    public void setUp() {
        connectivity = shadowOf(app.getSystemService(ConnectivityManager.class));
        // Both networks start disconnected, so the service sees no data connection until a test
        // connects one.
        setConnected(ConnectivityManager.TYPE_MOBILE, false);
        setConnected(ConnectivityManager.TYPE_WIFI, false);
    }

    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", hostSdk);
    }

    private void setConnected(int type, boolean connected) {
        // Arguments are state, type, subtype 0, available, connected. Every network is marked
        // available, and only the flag decides whether it is connected.
        connectivity.setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                connected ? DetailedState.CONNECTED : DetailedState.DISCONNECTED, type, 0, true, connected));
    }

    private void setPref(String key, boolean value) {
        // commit writes synchronously, so the worker thread reads the new value as soon as this
        // returns.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, value).commit();
    }

    private static Intent wifiState(DetailedState state) {
        // The Wi-Fi NetworkInfo reports not connected whatever its state, so the receiver's
        // decision rests on the DetailedState alone.
        return new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true, false));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 5000 times with 2 ms sleeps, so a check fails after roughly ten seconds or
        // more. The final assertion re-evaluates the condition, so one that never holds fails with
        // "timed out".
        for (int i = 0; i < 5000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(2);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** True while the worker waits in Thread.sleep, the code's minute-long waits. */
    private boolean sleeping() {
        StackTraceElement[] stack = worker.getStackTrace();
        // An unstarted or finished thread has an empty stack. startsWith also matches a top frame
        // whose name extends "sleep", as some JDKs' Thread.sleep delegates to such a method.
        return stack.length > 0 && stack[0].getClassName().equals("java.lang.Thread")
                && stack[0].getMethodName().startsWith("sleep");
    }

    private void start(Runnable job) {
        // Each call replaces the previous worker, so sleeping and runUntil always target the
        // latest job.
        worker = new Thread(job);
        worker.start();
    }

    /** Cuts each of the worker's waits short until the condition holds. */
    private void runUntil(BooleanSupplier condition) throws InterruptedException {
        await(() -> {
            // The worker is interrupted only when it is found inside a sleep. Each poll can
            // therefore cut short one wait, and the condition is evaluated after that.
            if (sleeping()) {
                worker.interrupt();
            }
            return condition.getAsBoolean();
        });
    }

    private BCRServiceFree service() {
        // Creates the service without a start command, so tests call onHandleIntent themselves on
        // their own thread.
        return Robolectric.buildService(BCRServiceFree.class).create().get();
    }

    private Notification notification() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
    }

    private static String text(Notification notification) {
        // String.valueOf turns missing text into "null" instead of throwing, so a wrong
        // notification fails the comparison.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static boolean mainLooperHasWork() {
        // A main looper that is not idle has posted work waiting, such as a toast from the reset.
        return !shadowOf(Looper.getMainLooper()).isIdle();
    }

    @Test
    public void wifiDropStartsTheFreeService() {
        app.sendBroadcast(wifiState(DetailedState.DISCONNECTED));
        // The broadcast reaches the receiver only when the main looper runs its queue.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BCRServiceFree.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void noServiceWhenOffConnectedAbsentOrNotADrop() {
        WifiReceiverFree receiver = new WifiReceiverFree();

        // Four cases in turn: a CONNECTED state is not a drop, run_service off, mobile data
        // already connected, and no network info at all. None of them may start the service.
        receiver.onReceive(app, wifiState(DetailedState.CONNECTED));
        setPref("run_service", false);
        receiver.onReceive(app, wifiState(DetailedState.DISCONNECTED));
        setPref("run_service", true);
        setConnected(ConnectivityManager.TYPE_MOBILE, true);
        receiver.onReceive(app, wifiState(DetailedState.DISCONNECTED));
        connectivity.clearAllNetworks();
        receiver.onReceive(app, wifiState(DetailedState.DISCONNECTED));

        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void startedServiceResetsThenNotifiesFailureAndReportsIt() throws InterruptedException {
        // Takes a snapshot of the threads before the start command, so the new IntentService
        // worker can be told apart by its name and given to runUntil.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ServiceController<BCRServiceFree> controller = Robolectric.buildService(BCRServiceFree.class).create();
        controller.startCommand(0, 1);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().equals("IntentService[BCRService]")) {
                worker = thread;
            }
        }

        // Both networks stay down, so the reset cannot bring data back. The loop ends once the
        // wake lock has been taken and released and a notification is posted.
        runUntil(() -> ShadowPowerManager.getLatestWakeLock() != null
                && !ShadowPowerManager.getLatestWakeLock().isHeld() && notification() != null);
        controller.destroy();
        // Destroying the service and idling the main looper lets posted toasts run before they are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        Notification notification = notification();
        assertEquals("Failed - Reset network, but no 3G", text(notification));
        assertEquals("Failed - Reset network, but no 3G", String.valueOf(notification.tickerText));
        assertEquals("3G Connection Fix",
                String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals(R.drawable.notification24, notification.icon);
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // vibrate_notify was never set, so the notification carries no vibrate default.
        assertEquals(0, notification.defaults & Notification.DEFAULT_VIBRATE);
        // At the host SDK the network reset is expected to answer with the not-supported toast.
        assertEquals(app.getString(R.string.app_not_supported), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowLog.getLogsForTag("FlurryAgent").toString().contains("006 Failed auto connection reset"));
    }

    @Test
    public void nothingWhenSwitchedOffInFlightModeOrAlreadyOnMobileData() {
        BCRServiceFree service = service();

        // Three early exits: switched off, flight mode on, and mobile data already connected. Each
        // must return before any wake lock is taken.
        setPref("run_service", false);
        service.onHandleIntent(new Intent());
        setPref("run_service", true);
        Settings.System.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        service.onHandleIntent(new Intent());
        Settings.System.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        setConnected(ConnectivityManager.TYPE_MOBILE, true);
        service.onHandleIntent(new Intent());

        assertNull(ShadowPowerManager.getLatestWakeLock());
        assertNull(notification());
    }

    @Test
    public void callInProgressIsNotifiedWhenFailureNotificationsAreOn() throws InterruptedException {
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        BCRServiceFree service = service();

        // With failure_notifications off, a call in progress ends the run silently.
        setPref("failure_notifications", false);
        start(() -> service.onHandleIntent(new Intent()));
        runUntil(() -> !worker.isAlive());
        assertNull(notification());

        setPref("failure_notifications", true);
        start(() -> service.onHandleIntent(new Intent()));
        runUntil(() -> !worker.isAlive());
        assertTrue(text(notification()).startsWith("Detected call in progress."));
        // The wake lock is released, and an idle main looper shows that no reset toast was posted.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertFalse(mainLooperHasWork());
    }

    @Test
    public void noResetWhenMobileDataOrWifiComesBackDuringTheWait() throws InterruptedException {
        BCRServiceFree service = service();
        // For each network type the worker is caught in its first wait, the network comes back,
        // and the remaining waits are cut short. The network is disconnected again before the next
        // type.
        for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            start(() -> service.onHandleIntent(new Intent()));
            await(this::sleeping);
            setConnected(type, true);
            runUntil(() -> !worker.isAlive());
            setConnected(type, false);
        }

        assertFalse(mainLooperHasWork());
        assertNull(notification());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void forcedResetReadsSettingsAgainAndNotifiesSuccess() throws InterruptedException {
        // With force_reset on, the reset runs even though mobile data returns during the first
        // wait. It succeeds because mobile stays connected afterwards.
        setPref("force_reset", true);
        BCRServiceFree service = service();
        start(() -> service.onHandleIntent(new Intent()));
        await(this::sleeping);
        setConnected(ConnectivityManager.TYPE_MOBILE, true);
        worker.interrupt();
        // The reset posts its toast, then the second wait begins.
        await(() -> mainLooperHasWork() && sleeping());
        // Turned on only after the reset, so the vibrate default shows the settings are read again
        // before notifying.
        setPref("vibrate_notify", true);
        runUntil(() -> !worker.isAlive());

        Notification notification = notification();
        assertEquals("Success - Reset network, now have 3G", text(notification));
        assertTrue((notification.defaults & Notification.DEFAULT_VIBRATE) != 0);
        assertTrue(ShadowLog.getLogsForTag("FlurryAgent").toString().contains("005 Successful auto connection reset"));
    }

    @Test
    public void networkResetShowsNotSupportedAboveKitKatAndNothingInFlightMode() {
        BCRServiceFree service = service();

        // With flight mode on, the reset does nothing, not even a toast.
        Settings.System.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        service.flightModeOffThenOn(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ShadowToast.shownToastCount());

        Settings.System.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        service.flightModeOffThenOn(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.app_not_supported), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void networkResetTogglesMobileDataOnKitKat() throws InterruptedException {
        // Pretends to run on KitKat, where the reset toggles mobile data.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
        BCRServiceFree service = service();
        start(() -> service.flightModeOffThenOn(app));
        runUntil(() -> !worker.isAlive());
        shadowOf(Looper.getMainLooper()).idle();

        // This host has no hidden setMobileDataEnabled: both toggles fail and say so.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.no_change_network), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void networkResetTurnsFlightModeOnThenOffBeforeJellyBeanMr1() throws InterruptedException {
        // Pretends to run on Jelly Bean, where the reset toggles flight mode.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 16);
        List<Boolean> states = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records the state extra of each flight-mode broadcast in the order they were
                // sent.
                states.add(intent.getBooleanExtra("state", false));
            }
        }, new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED));

        BCRServiceFree service = service();
        start(() -> service.flightModeOffThenOn(app));
        runUntil(() -> !worker.isAlive());
        shadowOf(Looper.getMainLooper()).idle();

        // Flight mode is switched on and then off, so the device ends with flight mode off.
        assertEquals(List.of(true, false), states);
        assertFalse(service.isInFlightMode(app));

        // A device that refuses the protected broadcast when flight mode goes off.
        Context refusing = new ContextWrapper(app) {
            @Override
            public void sendBroadcast(Intent intent) {
                // Refuses only the broadcast that turns flight mode off.
                if (!intent.getBooleanExtra("state", true)) {
                    throw new SecurityException("protected broadcast");
                }
                super.sendBroadcast(intent);
            }
        };
        // One-element array so the lambda can report that flightModeOffThenOn returned normally
        // instead of ending the thread with the SecurityException.
        boolean[] returned = {false};
        start(() -> {
            service.flightModeOffThenOn(refusing);
            returned[0] = true;
        });
        runUntil(() -> !worker.isAlive());
        assertTrue(returned[0]);
        assertFalse(service.isInFlightMode(app));
    }

    @Test
    public void analyticsReportSuccessAndFailureWithDeviceParameters() {
        BCRServiceFree service = service();
        // Clears the log so that indices count only the two doAnalytics calls.
        ShadowLog.clear();
        service.doAnalytics(true);
        service.doAnalytics(false);

        List<String> flurry = new ArrayList<>();
        // Each call logs four Flurry entries, so indices 1 to 3 belong to the success report and 5
        // to 7 to the failure report.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
            flurry.add(item.msg);
        }
        assertEquals("onStartSession YOUR_FLURRY_API_KEY", flurry.get(1));
        assertTrue(flurry.get(2).startsWith("logEvent 005 Successful auto connection reset {"));
        assertTrue(flurry.get(2).contains("API Version=" + Build.VERSION.SDK_INT));
        assertTrue(flurry.get(2).contains("Model=" + Build.MODEL));
        assertEquals("onEndSession", flurry.get(3));
        assertTrue(flurry.get(6).startsWith("logEvent 006 Failed auto connection reset"));
        assertEquals("onEndSession", flurry.get(7));

        List<ShadowLog.LogItem> firebase = ShadowLog.getLogsForTag("FirebaseAnalytics");
        // The parameters print sorted by key, because the logged values pass through a TreeMap.
        assertEquals("logEvent select_content {content_type=Reset, item_id=105, item_name=Successful Auto Reconnect}",
                firebase.get(0).msg);
        assertEquals("logEvent select_content {content_type=Reset, item_id=106, item_name=Failed Auto Reconnect}",
                firebase.get(1).msg);
    }
}
