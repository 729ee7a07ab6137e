package com.cyrivo.tgcfFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.preference.PreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {
    @Test
    public void launcherStartShowsTheSettingsScreen() {
        PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        PreferenceScreen screen = activity.getPreferenceScreen();
        assertNotNull(activity.findPreference("run_service"));
        assertEquals("preference_nextalarm", screen.getPreference(screen.getPreferenceCount() - 1).getKey());
    }
}
