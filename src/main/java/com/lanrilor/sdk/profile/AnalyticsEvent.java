package com.lanrilor.sdk.profile;

/**
 * One SDK analytics event; its field names are those of the queue's JSON form.
 */
public class AnalyticsEvent {

    private final String analyticsKey;
    private final String analyticsValue;
    private long date;

    public AnalyticsEvent(String analyticsKey, String analyticsValue) {
        this.analyticsKey = analyticsKey;
        this.analyticsValue = analyticsValue;
        this.date = System.currentTimeMillis();
    }

    public void setDate(long date) {
        this.date = date;
    }
}
