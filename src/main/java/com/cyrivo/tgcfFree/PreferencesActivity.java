/*
 * Shows the free edition's settings screen and wires up its clickable entries. onCreate loads the
 * base and free preference XML at once, sets up Flurry, and starts an asynchronous Remote Config
 * fetch whose result may later append a promotional preference, either text-only or with an icon,
 * whose click logs the event and opens a store link. onResume attaches listeners to a second
 * promotion entry and to the manual reset entry, which runs ResetConnectionsTask to call
 * BCRService.flightModeOffThenOn off the UI thread. onStart and onStop bracket a Flurry session,
 * and each click is logged to both Flurry and Firebase Analytics.
 */
package com.cyrivo.tgcfFree;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.cyrivo.tgcf.BCRService;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

public class PreferencesActivity extends PreferenceActivity
{
    /**
     * These market: URIs are opened with ACTION_VIEW; if no installed app handles them,
     * startActivity throws, and every click listener here catches that and does nothing.
     */
    public static final String DONATE_URL = "market://details?id=com.cyrivo.tgcfDonate";
    public static final String NEXTALARM_URL = "market://details?id=com.cyrivo.nextalarmfree";
    public static final String WONA_URL = "market://details?id=com.pallasapps.whatsonnetflixaustralia";

    /**
     * Assigned in onCreate and read again inside the fetch completion callback, which runs after
     * onCreate has returned.
     */
    FirebaseRemoteConfig mRemoteConfig;

    /**
     * The "\\A" delimiter matches only at the start of input, so the first token is the whole
     * stream; an empty stream has no token and yields "". The caller closes the stream.
     */
    static String convertStreamToString(InputStream is)
    {
        Scanner s = new Scanner(is).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    /**
     * FlurryAgent.init runs in onCreate, which comes before onStart, so the session opened here is
     * already initialised; onStop ends it.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

        // log Start Preferences event
        FlurryAgent.logEvent("004 Start Preferences Activity");
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        FlurryAgent.onEndSession(this);
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);


        // Get Remote Config instance.
        mRemoteConfig = FirebaseRemoteConfig.getInstance();

        // A builder with nothing set gives the library's default settings, which the
        // developer-mode check below reads back.
        FirebaseRemoteConfigSettings remoteConfigSettings = new FirebaseRemoteConfigSettings.Builder().build();
        mRemoteConfig.setConfigSettings(remoteConfigSettings);

        // Sets default values to those defined in remote_config_defaults.xml
        mRemoteConfig.setDefaults(R.xml.remote_config_defaults);

        //cache expiration in seconds
        //default 12 hours (60 * 60 * 12)
        long cacheExpiration = 60*60*12;

        // If your app is using developer mode, cacheExpiration is set to 0, so each fetch will
        // retrieve values from the service.
        if (mRemoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled())
        {
            // Zero means every fetch goes to the service; otherwise values fetched within the last
            // 43200 seconds (60*60*12) can be served from cache.
            cacheExpiration = 0;
        }

        // fetch with the chosen cache expiration
        mRemoteConfig.fetch(cacheExpiration).addOnCompleteListener(this, new OnCompleteListener<Void>()
        {
            // Registered against this activity, so the listener is dropped if the activity stops
            // before the fetch ends. A failed fetch adds no preference and sets no user property,
            // so the screen keeps only the base and free entries.
            @Override
            public void onComplete(Task<Void> task)
            {
                if (task.isSuccessful())
                {
                    // Once the config is successfully fetched it must be activated before newly fetched
                    // values are returned.
                    mRemoteConfig.activateFetched();

                    //GET VALUE
                    boolean hasWona = false;            // is the WONA preference shown?
                    // Both flags matter only once hasWona turns true; they choose which click
                    // listener is attached below.
                    boolean wonaHasGraphic = true;      // is it shown with an icon?
                    // Only the two exact, case-sensitive values checked below add a preference;
                    // any other value leaves the screen unchanged.
                    String wonaad_rc = mRemoteConfig.getString("Experiment_0001_WonaAd");

                    //log user property for active experiment
                    FirebaseAnalytics.getInstance(getApplicationContext()).setUserProperty("Experiment_0001_WonaAd", wonaad_rc);

                    // Because equals is exact, at most one of these two branches can run for a
                    // given value.
                    if (wonaad_rc.equals("TextOnly"))
                    {
                        addPreferencesFromResource(R.xml.wonapreference);
                        hasWona = true;
                        wonaHasGraphic = false;
                    }

                    if (wonaad_rc.equals("TextWithIcon"))
                    {
                        addPreferencesFromResource(R.xml.wonapreference);
                        // The lookup works right after the XML is added because that resource
                        // defines the "preference_wona" key; the widget layout puts the icon in
                        // the row's widget area.
                        findPreference("preference_wona").setWidgetLayoutResource(R.layout.wona_icon);
                        hasWona = true;
                        wonaHasGraphic = true;
                    }

                    if(hasWona)
                    {
                        //get a reference and register callback so it works
                        Preference wonapref = findPreference("preference_wona");
                        // Guards against the XML not holding the key, so a missing entry skips the
                        // listener instead of throwing.
                        if (wonapref!=null)
                        {
                            //if graphic, log the click as coming from the graphic
                            if(wonaHasGraphic)
                            {
                                // The graphic and text listeners differ only in the Flurry event
                                // name ("201" versus "202"); both send the same Firebase event, so
                                // in Firebase the variant is told apart only by the user property
                                // set above.
                                wonapref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
                                {
                                    @Override
                                    public boolean onPreferenceClick(Preference preference)
                                    {
                                        // log WONA click on Image/graphic
                                        FlurryAgent.logEvent("201 Exp1 WONA Play Store from Graphic");

                                        //log Firebase event
                                        LogFirebaseWONAPlayStoreEvent();

                                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                                        browserIntent.setData(Uri.parse(WONA_URL));

                                        try
                                        {
                                            startActivity(browserIntent);
                                        } catch (Exception e)
                                        {
                                            // No market android; Do nothing.
                                        }

                                        // Returning true marks the click as handled, so no further
                                        // handling runs for this preference.
                                        return true;
                                    }
                                });
                            }
                            //else - just have a text only
                            else
                            {
                                wonapref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
                                {
                                    @Override
                                    public boolean onPreferenceClick(Preference preference)
                                    {
                                        // log WONA click on text only
                                        FlurryAgent.logEvent("202 WONA Play Store from TextOnly");

                                        //log Firebase event
                                        LogFirebaseWONAPlayStoreEvent();

                                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                                        browserIntent.setData(Uri.parse(WONA_URL));

                                        try
                                        {
                                            startActivity(browserIntent);
                                        }
                                        catch (Exception e)
                                        {
                                            // No market android; Do nothing.
                                        }

                                        return true;
                                    }
                                });
                            }
                        }
                    }
                }
            }
        });

        
        // Runs before onStart opens the Flurry session in the activity lifecycle.
        FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");
        
        // Order sets the on-screen order: base entries, then free-only ones, then any promotion
        // appended later by the fetch callback.
        addPreferencesFromResource(R.xml.preferences);

        //this shows only free preferences
        addPreferencesFromResource(R.xml.freepreferences);

        // show the privacy policy on click.
        Preference privacyPref = findPreference("priv_key");
        // Null when neither loaded XML defines "priv_key"; then no privacy dialog is wired.
        if (privacyPref != null)
        {
            privacyPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {

                    AssetManager aM = getAssets();

                    try {

                        // The asset is reopened on each click; setMessage reads it fully into a
                        // string before the stream is closed, so closing it before show is fine.
                        InputStream is = aM.open("PRIVACY.txt");

                         AlertDialog dialog = new AlertDialog.Builder(PreferencesActivity.this)
                                .setTitle(getString(R.string.priv_title))
                                .setMessage(convertStreamToString(is))
                                .setPositiveButton(R.string.agree, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i)
                                    {
                                        dialogInterface.dismiss();
                                    }
                                })
                                .setNegativeButton(R.string.disagree, new DialogInterface.OnClickListener()
                                {
                                    // Disagreeing closes the whole settings activity, not just the
                                    // dialog.
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // close the preferences on disagree
                                        finish();
                                    }
                                }) .create();
                        is.close();

                        dialog.show();
                    } catch (IOException e) {
                        // A missing or unreadable asset shows no dialog, only a stack trace, and
                        // the click still counts as handled.
                        e.printStackTrace();
                    }

                    return true;
                }
            });
        }
    }

    /**
     * All three helpers send a SELECT_CONTENT event with fixed values; they differ only in item id
     * ("101", "102", "103"), name and content type.
     */
    private void LogFirebaseWONAPlayStoreEvent()
    {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "101");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "WONA Play Store Launch");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Play Store Ad");

        FirebaseAnalytics.getInstance(getApplicationContext()).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    private void LogFirebaseNextAlarmPlayStoreEvent()
    {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "102");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Next Alarm Play Store Launch");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Play Store Ad");

        FirebaseAnalytics.getInstance(getApplicationContext()).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    private void LogFirebaseResetNow()
    {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "103");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Reset Now");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Reset");

        FirebaseAnalytics.getInstance(getApplicationContext()).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    //give nested preference screens the activity's background
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
    {
        // The superclass runs first so that a nested PreferenceScreen has already created its
        // dialog before getDialog is checked.
        super.onPreferenceTreeClick(preferenceScreen, preference);
        if (preference != null)
        {
            if (preference instanceof PreferenceScreen)
            {
                // newDrawable gives the nested dialog its own drawable built from the activity's
                // background state instead of sharing one Drawable object. The method returns
                // false whatever the superclass returned.
                if (((PreferenceScreen) preference).getDialog() != null)
                {
                    ((PreferenceScreen) preference).getDialog().getWindow().getDecorView().setBackgroundDrawable(this.getWindow().getDecorView().getBackground().getConstantState().newDrawable());
                }
            }
        }
        return false;
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();
    }

	@Override
	public void onResume()
	{
        // Listeners are set again on each resume; setOnPreferenceClickListener replaces the
        // earlier one, so repeated resumes don't stack handlers.
        super.onResume();

		// add callbacks
		Preference pna = findPreference("preference_nextalarm");
		// Null when the loaded XML has no "preference_nextalarm" key, in which case nothing is
		// wired.
		if (pna!=null)
		{
			pna.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					// log event
    				FlurryAgent.logEvent("002 Next Alarm Play Store launch");

                    //log Firebase event
                    LogFirebaseNextAlarmPlayStoreEvent();

					Intent browserIntent = new Intent(Intent.ACTION_VIEW);
					browserIntent.setData(Uri.parse(NEXTALARM_URL));
					
					try
					{
						startActivity(browserIntent);
					}
					catch (Exception e)
					{
						// No market android; Do nothing.
					}
					
					return true;
				}
			});
		}

        Preference pfn = findPreference("manual_fix_now");
        // The start toast is shown before the reset is queued, and the completion toast comes from
        // the task's onPostExecute.
        if (pfn!=null)
        {
            pfn.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    // log event
                    FlurryAgent.logEvent("003 Manual Fix Now click");

                    //log Firebase event
                    LogFirebaseResetNow();

                    //show toast
                    Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.toast_reset_start), Toast.LENGTH_SHORT).show();

                    //do reset
                    runOnUiThread(new Runnable() {

                        public void run() {
                            // Click listeners already run on the UI thread, so this Runnable runs
                            // at once and execute is called from the UI thread, as AsyncTask
                            // requires.
                            new ResetConnectionsTask().execute();
                        }

                    });

                    return true;
                }
            });
        }
	}

    /**
     * doInBackground runs on a worker thread and onPostExecute runs back on the UI thread; every
     * press starts a new task instance.
     */
    private class ResetConnectionsTask extends
            AsyncTask<Void, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {

            //do reset
            BCRService bcrs = new BCRService();
            // A plain BCRService object is built with new just to call this method, passing the
            // activity's base context. The method always returns true, so the result carries no
            // outcome.
            bcrs.flightModeOffThenOn(PreferencesActivity.this.getBaseContext());

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // The result is not checked, so the completion toast appears whenever the background
            // call returns.
            Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.toast_reset_complete), Toast.LENGTH_SHORT).show();
        }
    }
}
