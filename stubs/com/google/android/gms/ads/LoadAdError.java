// Stand-in for Google Mobile Ads' LoadAdError: the error a failed ad load reports (here always no fill).
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }

    /** Stand-in only (not in the real API): the error every load gets, as there is no ad server to fill one. */
    public static LoadAdError noFill() {
        return new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.", "com.google.android.gms.ads");
    }
}
