/*
 * Hands out a fresh AdFilters builder through a static factory method.
 */
package ads.builders;

import android.adservices.common.AdFilters;

public abstract class AdFiltersBuilders {
    public static AdFilters.Builder newAdFiltersBuilder() {
        return new AdFilters.Builder();
    }
}
