// Stand-in for AppLovin's AppLovinPrivacySettings: the user's consent answer is kept in the app's preferences, as
// the real SDK keeps it.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {

    public static void setHasUserConsent(boolean hasUserConsent, Context context) {
        context.getSharedPreferences("applovin_privacy_stand_in", Context.MODE_PRIVATE)
                .edit().putBoolean("has_user_consent", hasUserConsent).apply();
    }
}
