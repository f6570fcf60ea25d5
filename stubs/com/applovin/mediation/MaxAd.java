// Stand-in for AppLovin MAX's MaxAd: a filled ad; none is ever filled here, so no object of it exists.
package com.applovin.mediation;

public interface MaxAd {
}
