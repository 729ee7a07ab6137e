/*
 * Stand-in for Firebase Remote Config's settings (see FirebaseRemoteConfig): as the library's
 * defaults build them, developer mode off.
 */
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {
    public boolean isDeveloperModeEnabled() {
        return false;
    }

    public static class Builder {
        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
