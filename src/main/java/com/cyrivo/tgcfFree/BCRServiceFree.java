/*
 * Extends the shared service with analytics reporting: doAnalytics records the outcome of an
 * automatic connection reset, success or failure, in both Flurry and Firebase Analytics. It
 * gathers device build details into a parameter map, opens a Flurry session, logs one of two
 * Flurry events with those details, calls the matching private Firebase helper, and then ends the
 * session. The two Firebase helpers send the same SELECT_CONTENT event and differ only in item id
 * and name.
 */
package com.cyrivo.tgcfFree;

import android.os.Build;
import android.os.Bundle;

import com.flurry.android.FlurryAgent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.cyrivo.tgcf.BCRService;

import java.util.HashMap;
import java.util.Map;

public class BCRServiceFree extends BCRService {

    @Override
    public void doAnalytics(boolean success) {
        // The map goes only to the Flurry event; the Firebase events carry their own fixed bundles
        // and no device details.
        Map<String, String> paramMap = new HashMap<>();

        paramMap.put("API Version", String.valueOf(Build.VERSION.SDK_INT));
        paramMap.put("Build Version", Build.VERSION.RELEASE);
        paramMap.put("Brand", Build.BRAND);
        paramMap.put("Display", Build.DISPLAY);
        paramMap.put("Model", Build.MODEL);
        paramMap.put("Product", Build.PRODUCT);
        paramMap.put("Kernel", System.getProperty("os.version"));

        // Init and session start both run on every call, so each outcome is logged inside its own
        // session, which the onEndSession call at the end closes.
        FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

        if (success) {
            FlurryAgent.logEvent("005 Successful auto connection reset", paramMap);
            LogFirebaseSuccessfulAutoReconnect();
        } else {
            FlurryAgent.logEvent("006 Failed auto connection reset", paramMap);
            LogFirebaseFailedAutoReconnect();
        }

        FlurryAgent.onEndSession(this);
    }

    /**
     * Sends item id "105" with content type "Reset"; the failure helper below sends "106" with the
     * same content type.
     */
    private void LogFirebaseSuccessfulAutoReconnect() {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "105");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Successful Auto Reconnect");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Reset");

        FirebaseAnalytics.getInstance(getApplicationContext()).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    private void LogFirebaseFailedAutoReconnect() {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "106");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Failed Auto Reconnect");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Reset");

        FirebaseAnalytics.getInstance(getApplicationContext()).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }
}
