// Stand-in for Google Mobile Ads' InitializationStatus: the callers only receive it; no mediation adapters exist here.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
