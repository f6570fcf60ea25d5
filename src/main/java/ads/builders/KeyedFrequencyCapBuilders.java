/*
 * Static factory that passes the hit count, interval and lock duration unchanged into a new
 * KeyedFrequencyCap builder.
 */
package ads.builders;

import android.adservices.common.KeyedFrequencyCap;

import java.time.Duration;

public abstract class KeyedFrequencyCapBuilders {
    public static KeyedFrequencyCap.Builder newKeyedFrequencyCapBuilder(int hitCount, int interval, Duration lockDuration) {
        return new KeyedFrequencyCap.Builder(hitCount, interval, lockDuration);
    }
}
