/*
 * Starts the reset service when Wi-Fi drops and mobile data isn't connected. On each Wi-Fi
 * network-state broadcast it reads the run_service preference and inspects the attached
 * NetworkInfo. Only a DISCONNECTED state can lead to action: if the service is enabled and the
 * mobile network exists but is not connected, it starts BCRService. A CONNECTED state is only
 * logged.
 */
package com.cyrivo.tgcf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.util.Log;

public class WifiReceiver extends BroadcastReceiver {

    /**
     * Filled by getPrefs at the start of every onReceive; defaults to true when the key is
     * missing.
     */
    private boolean mIsRunService;
    public static boolean DEBUG = false;

    private void getPrefs(Context context) {
        SharedPreferences sharedPrefs;

        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        mIsRunService = sharedPrefs.getBoolean("run_service", true);
    }

    /**
     * Public and non-final, so a subclass can override it to start a different service.
     */
    public Class<?> getServiceClass() {
        return BCRService.class;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        String action;

        action = intent.getAction();

        getPrefs(context);

        if (DEBUG) Log.d("WifiReceiver", "intent=" + intent);

        // Any other action is ignored.
        if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
            NetworkInfo networkInfo;

            networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

            if (DEBUG) Log.d("WifiReceiver", "network state change - detailedState=" + networkInfo.getDetailedState() + ": " + networkInfo.toString());

            if (networkInfo.getDetailedState() == NetworkInfo.DetailedState.DISCONNECTED) {
                if (DEBUG) Log.d("WifiReceiver", "Detected Disconnect");

                if (!mIsRunService) {
                    if (DEBUG) Log.d("WifiReceiver", "Don't run the service as not enabled");
                } else {

                    ConnectivityManager connman;

                    connman = (ConnectivityManager) context
                            .getSystemService(Context.CONNECTIVITY_SERVICE);

                    try {
                        NetworkInfo mNetwork;

                        // A null result, as on a device without mobile networking, starts nothing.
                        mNetwork = connman.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                        if (DEBUG) Log.d("WifiReceiver", "Checking if already on 3G");

                        if (mNetwork != null) {
                            if (!mNetwork.isConnected()) {
                                if (DEBUG) Log.d("WifiReceiver", "no 3G, startService to reset network");

                                // The service then does its own one-minute wait and rechecks, so a
                                // short Wi-Fi dropout may end without any reset.
                                context.startService(new Intent(context, getServiceClass()));
                            } else {
                                if (DEBUG) Log.d("WifiReceiver", "Already on 3G, no need to startService");
                            }
                        }
                    } catch (SecurityException se) {
                        // Without network-state permission, getNetworkInfo throws; the receiver
                        // then returns without starting the service.
                        if (DEBUG) Log.d("WifiReceiver", "SecurityException on getNetworkInfo");
                    }
                }
            } else if (networkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                if (DEBUG) Log.d("WifiReceiver", "Detected a connect");
            }
        }
    }
}
