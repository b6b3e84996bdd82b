/*
 * Gson fills the private statUrl field by its name; validate is false when the field is missing or
 * empty.
 */
package com.am.analytics.configs;

/**
 * The am_analytics_config.txt asset, read with Gson: where the events are sent.
 */
public class AMAnalytics {

    private String statUrl;

    public String getStatUrl() {
        return statUrl;
    }

    public boolean validate() {
        return statUrl != null && statUrl.length() > 0;
    }
}
