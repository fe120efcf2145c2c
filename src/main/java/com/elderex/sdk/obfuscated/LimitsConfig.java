package com.elderex.sdk.obfuscated;

/**
 * Limits configuration as parsed from JSON
 */
public class LimitsConfig {
    @Override
    public String toString() {
        // The format fixes the printed layout: the class name, then three labelled values.
        return String.format("(%s (max_events \"%s\") (max_events_period \"%s\") (success %s))", this
                .getClass().getName(), null, null, null);
    }

}
