// Stand-in for AppLovin MAX's MaxInterstitialAd: a load never fills, so the listener gets onAdLoadFailed (no fill,
// code 204) on the main looper, the ad is never ready and there is nothing to show.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;

public class MaxInterstitialAd {

    private static final int NO_FILL = 204;

    private final String adUnitId;
    private MaxAdListener listener;

    public MaxInterstitialAd(String adUnitId, Activity activity) {
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onAdLoadFailed(adUnitId, new MaxError(NO_FILL, "No Fill"));
        });
    }

    /** Ready only once an ad has loaded, which never happens here. */
    public boolean isReady() {
        return false;
    }

    /** No ad is ever ready, so there is nothing to show. */
    public void showAd(Activity activity) {
    }
}
