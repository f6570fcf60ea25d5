/*
 * Static factory that returns a new, empty FrequencyCapFilters builder for callers to configure.
 */
package ads.builders;

import android.adservices.common.FrequencyCapFilters;

public abstract class FrequencyCapFiltersBuilders {
    public static FrequencyCapFilters.Builder newFrequencyCapFiltersBuilder() {
        return new FrequencyCapFilters.Builder();
    }
}
