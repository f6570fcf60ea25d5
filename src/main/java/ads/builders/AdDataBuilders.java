/*
 * Hands out a fresh AdData builder through a static factory method.
 */
package ads.builders;

import android.adservices.common.AdData;

public abstract class AdDataBuilders {
    public static AdData.Builder newAdDataBuilder() {
        return new AdData.Builder();
    }
}
