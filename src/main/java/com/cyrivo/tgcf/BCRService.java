/*
 * Watches for a lost mobile-data link and tries to restore it. The service runs one intent at a
 * time on a background worker thread. It reads the user's preferences into fields and skips all
 * work when the service is switched off or airplane mode is on. If mobile data is down, it holds a
 * partial wake lock, waits a minute and checks again. If the link is still down (or a forced reset
 * is set), and no call is active and Wi-Fi hasn't come back, it resets the mobile link by a route
 * that depends on the API level. It then waits another minute and posts a notification with the
 * result, as the preferences allow.
 */
package com.cyrivo.tgcf;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class BCRService extends IntentService{
	/**
	 * Gates every Log.d call in this class; it is static and not final, so one assignment changes
	 * logging for all instances.
	 */
	public static boolean DEBUG = false;
	public Context mContext;
	public NotificationManager mNotificationManager;
	/**
	 * Preference-backed flags, all written only by getPrefs, which must run before doAllTheWork
	 * reads them.
	 */
	private boolean mIsRunService;
	private boolean mIsNotifyOnFailure;
	private boolean mIsNotifyOnSuccess;
	private boolean mIsVibrate;
	private boolean mIsForceReset;

	/**
	 * Reads from the default SharedPreferences; a missing key falls back to the literal default,
	 * so a fresh install runs the service with both notification kinds on, vibration off and no
	 * forced reset.
	 */
	private void getPrefs(Context myContext) {
		SharedPreferences sharedPrefs;

		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(myContext);
		mIsRunService = sharedPrefs.getBoolean("run_service", true);
		mIsNotifyOnFailure = sharedPrefs.getBoolean("failure_notifications",
				true);
		mIsNotifyOnSuccess = sharedPrefs
				.getBoolean("success_notifications", true);
		mIsVibrate = sharedPrefs.getBoolean("vibrate_notify", false);
		mIsForceReset = sharedPrefs.getBoolean("force_reset", false);
	}

	public BCRService() {
		super("BCRService");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (DEBUG) Log.d("BCRService","bcrService");

		// Preferences are re-read on every intent, so a changed switch takes effect at the next
		// start without restarting the service.
		getPrefs(this);

		// Both conditions must hold: the service enabled and airplane mode off; otherwise the
		// intent is dropped silently.
		if (mIsRunService) {
			if( !isInFlightMode(this))		
				doAllTheWork(this, intent);
		}
	}

	public void doAllTheWork(Context myContext, Intent intent) {
		if (DEBUG) Log.d("BCRService", "intent=" + intent);

		if (!isThreeGConnectionActive(myContext)) {
			if (DEBUG) Log.d("BCRService","3G Connection is not active, do stuff");

			if (DEBUG) Log.d("BCRService","about to acquire wakelock");
			// A partial wake lock keeps the CPU running through the two one-minute sleeps even
			// with the screen off; it is released at the end of this branch.
			PowerManager pm = (PowerManager) myContext
					.getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					"BCRService");
			wl.acquire();
			
			if (DEBUG) Log.d("BCRService", "Packet data enabled, about to sleep 60s");
			try {
				// 60 * 1000 = 60000 ms, giving the mobile link a minute to return by itself; the
				// recheck below resets only if it did not.
				Thread.sleep(60 * 1000);
			} catch (InterruptedException e) {
				// An interrupt only prints the trace and the checks continue early.
				e.printStackTrace();
			}
			if (DEBUG) Log.d("BCRService", "done sleeping");

			// Do not reset the network while a call is in progress.
			if (!isCallActive(myContext)) {
				if (DEBUG) Log.d("BCRService", "No calls active, can reset if needed");
				// With force_reset on, the reset goes ahead even when mobile data reconnected
				// during the wait.
				if (!isThreeGConnectionActive(myContext) || mIsForceReset) {
					if (DEBUG) Log.d("BCRService", "3G Connection is not active");

					// Wi-Fi coming back during the wait makes a reset unnecessary, so nothing more
					// is done.
					if (isWifiConnectionActive(myContext)) {
						if (DEBUG) Log.d("BCRService", "Wifi Connection is active again, do nothing");
					} else {
						if (DEBUG) Log.d("BCRService", "No wifi Connection active again");

						if (DEBUG) Log.d("BCRService", "reset network connection now!");
						// On API levels above KitKat this only shows a toast, yet the wait and the
						// success or failure report below still run.
						flightModeOffThenOn(myContext);

						// Sleep some more, then go ahead and check 3G status
						// again.
						if (DEBUG) Log.d("BCRService", "done resetting network, now sleep 60s");

						try {
							Thread.sleep(60 * 1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (DEBUG) Log.d("BCRService", "done sleeping, should have 3G now");
						// Preferences are re-read after the waits so notification switches changed
						// in the meantime are honoured.
						getPrefs(myContext);
						if (!isThreeGConnectionActive(myContext)) {
							if (DEBUG) Log.d("BCRService", "Failed! no 3G");
							// doAnalytics is empty, so this call has no effect.
							doAnalytics(false);
							if(mIsNotifyOnFailure){
								doNotification(myContext,
									"Failed - Reset network, but no 3G");
							} else {
								if (DEBUG) Log.d("BCRService", "Notifications turned off");
							}
						} else {
							if (DEBUG) Log.d("BCRService", "Success! 3G active");
							doAnalytics(true);
							if(mIsNotifyOnSuccess){
								doNotification(myContext,
									"Success - Reset network, now have 3G");
							} else {
								if (DEBUG) Log.d("BCRService", "Notifications turned off");
							}
						}
					}
				} else {
					if (DEBUG) Log.d("BCRService", "3G Connection is active");
				}
			} else {
				if (DEBUG) Log.d("BCRService", "Call is active, notify no reset occured");
				
				// A skipped reset due to a call is reported under the failure-notification switch.
				if(mIsNotifyOnFailure){
					doNotification(myContext, "Detected call in progress. Did not reset network, toggle flight mode manually now to attempt to regain 3G.");
				}
			}
			if (DEBUG) Log.d("BCRService", "about to release wakelock");
			wl.release();
		}
		else {
			if (DEBUG) Log.d("BCRService", "3G is already active, do nothing");
		}
	}

	/*
	 * Resets the mobile connection by toggling mobile data or flight mode,
	 * depending on the API level.
	 */
	public void flightModeOffThenOn(Context context) {
		boolean isFlightMode;
		
		final Context myContext = context;

		// AIRPLANE_MODE_ON holds 1 when on; a missing value defaults to 0, which reads as off.
		isFlightMode = Settings.System.getInt(
				context.getContentResolver(),
				Settings.Global.AIRPLANE_MODE_ON, 0) == 1;
		if (DEBUG) Log.d("BCRService", "FlightMode is: " + isFlightMode);

		// Nothing is toggled while already in airplane mode.
		if (!isFlightMode) {
			// Picks the reset route by API level: above 19 only a toast, 17 to 19 (for example 18)
			// toggles mobile data, below 17 toggles airplane mode.
			if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
				// onHandleIntent runs on a worker thread, so the toast is posted to the main
				// looper to be shown.
				Handler handler = new Handler(Looper.getMainLooper());
				
				handler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(myContext, R.string.app_not_supported, Toast.LENGTH_SHORT).show();
							}
				});	
			} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				// Data off, a 5000 ms pause, then data on again; each call shows its own toast if
				// reflection fails.
				toggleMobileData(context, false);

				if (DEBUG) Log.d("BCRService", "Data toggle mode activated, sleep 5 seconds");
				try {
					Thread.sleep(5 * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (DEBUG) Log.d("BCRService", "Data toggle done sleeping for 5 seconds");


				toggleMobileData(context, true);
			} else {
				// Airplane mode on, a 5000 ms pause, then off, so the radio restarts.
				turnOnFlightMode(context);

				if (DEBUG) Log.d("BCRService", "Flight mode activated, sleep 5 seconds");
				try {
					Thread.sleep(5 * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (DEBUG) Log.d("BCRService", "done sleeping for 5 seconds");

				turnOffFlightMode(context);
			}			
		}
	}

	
	public void doAnalytics(boolean fixed) {
		/* Hook for tracking reset results; currently does nothing. */
	}
	
	/**
	 * Writes the setting first, then broadcasts ACTION_AIRPLANE_MODE_CHANGED with state false; a
	 * SecurityException from the broadcast leaves only the setting changed.
	 */
	public void turnOffFlightMode(Context context) {
		Settings.System.putInt(
				context.getContentResolver(),
				Settings.Global.AIRPLANE_MODE_ON, 0);
		if (DEBUG) Log.d("BCRService","About to set flight mode off now");
		Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		intent.putExtra("state", false);
		// A SecurityException from this broadcast is ignored, as when turning flight mode on.
		try {
			context.sendBroadcast(intent);
		} catch (SecurityException e) {
			if (DEBUG) Log.d("BCRService", "Flight mode sendBroadcast security exception");
		}
		if (DEBUG) Log.d("BCRService", "Flight mode should be off");
	}

	/**
	 * Mirror of turnOffFlightMode that writes 1 and broadcasts state true.
	 */
	public void turnOnFlightMode(Context context) {
		Settings.System.putInt(
				context.getContentResolver(),
				Settings.Global.AIRPLANE_MODE_ON, 1);
		if (DEBUG) Log.d("BCRService", "About to set flight mode on now");
		Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		intent.putExtra("state", true);
		try {
			context.sendBroadcast(intent);
		} catch (SecurityException e) {
			if (DEBUG) Log.d("BCRService", "Flight mode sendBroadcast security exception");
		}
		if (DEBUG) Log.d("BCRService", "Flight mode should be on");
	}

	public boolean isThreeGConnectionActive(Context myContext) {
		ConnectivityManager cm;
		NetworkInfo ni;

		cm = (ConnectivityManager) myContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		ni = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		// Reports the connected state of the TYPE_MOBILE network as returned by
		// ConnectivityManager.
		return ni.isConnected();
	}

	public boolean isWifiConnectionActive(Context myContext) {
		ConnectivityManager cm;
		NetworkInfo ni;

		cm = (ConnectivityManager) myContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		return ni.isConnected();
	}

	public boolean isCallActive(Context myContext) {
		TelephonyManager tm;

		tm = (TelephonyManager) myContext
				.getSystemService(Context.TELEPHONY_SERVICE);

		// Ringing or off-hook both count as active; only CALL_STATE_IDLE means no call.
		return tm.getCallState() != TelephonyManager.CALL_STATE_IDLE;
	}

	/*
	 * Return true if phone is in AirplaneMode
	 */
	public boolean isInFlightMode(Context context) {
		boolean isFlightMode;
		
		isFlightMode = Settings.System.getInt(
				context.getContentResolver(),
				Settings.Global.AIRPLANE_MODE_ON, 0) == 1;
		if (DEBUG) Log.d("BCRService", "FlightMode is: " + isFlightMode);

		if(isFlightMode)
		return true;
		
		return false;
	}

	/*
	 * Toggles mobile data through reflection on the ConnectivityManager's
	 * internal service; shows a toast if that fails.
	 */
	public void toggleMobileData(Context context, boolean enabled) {
		
		// Final copy so the anonymous Runnable below can capture the context.
		final Context myContext = context;
		try {
			final ConnectivityManager conman = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Reflection chain: read the private mService field of the ConnectivityManager, then
			// find setMobileDataEnabled(boolean) on that object's runtime class and invoke it.
			final Class<?> conmanClass = Class.forName(conman.getClass()
					.getName());
			final Field iConnectivityManagerField = conmanClass
					.getDeclaredField("mService");
			iConnectivityManagerField.setAccessible(true);
			final Object iConnectivityManager = iConnectivityManagerField
					.get(conman);
			final Class<?> iConnectivityManagerClass = Class
					.forName(iConnectivityManager.getClass().getName());
			final Method setMobileDataEnabledMethod = iConnectivityManagerClass
					.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
			setMobileDataEnabledMethod.setAccessible(true);

			setMobileDataEnabledMethod.invoke(iConnectivityManager, enabled);
		} catch (Exception e) {
			e.printStackTrace();
			
			Handler handler = new Handler(Looper.getMainLooper());
			
			handler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(myContext.getApplicationContext(), myContext.getResources().getString(R.string.no_change_network), Toast.LENGTH_SHORT).show();
				}
			});			
		}
	}

	// Shows a notification about the service's status.
	public void doNotification(Context context, String title) {
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager nm = (NotificationManager) getSystemService(ns);

		int icon = R.drawable.notification24;
		CharSequence tickerText = title;

		long when = System.currentTimeMillis();
		// Built with the legacy constructor, then converted through recoverBuilder so the title,
		// text and tap intent can be set.
		Notification notification = new Notification(icon, tickerText, when);

		if (mIsVibrate) {
			// Adds vibration to the notification's default behaviours only when the preference is
			// on.
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		} else {
			if (DEBUG) Log.d("BCRService","Vibrate turned off");
		}

		// Remove this notification when it is tapped
		notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;

		CharSequence contentTitle = "3G Connection Fix";
		CharSequence contentText = title;

		// Tapping the notification opens this package's launcher activity.
		Intent notificationIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);
		notification = Notification.Builder.recoverBuilder(context, notification)
				.setContentTitle(contentTitle).setContentText(contentText)
				.setContentIntent(contentIntent).build();

		// The fixed id 1 makes each new notification replace the previous one instead of stacking.
		nm.notify(1, notification);
	}
}
