// Stand-in for Google Mobile Ads' AdRequest: a request carries no targeting here; ERROR_CODE_NO_FILL is the code
// every load in these stand-ins fails with.
package com.google.android.gms.ads;

public class AdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
