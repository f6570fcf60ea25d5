// Stand-in for Google Mobile Ads' FullScreenContentCallback: events of a shown full-screen ad (never shown here, as
// none is ever filled).
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {}
    public void onAdFailedToShowFullScreenContent(AdError error) {}
    public void onAdShowedFullScreenContent() {}
}
