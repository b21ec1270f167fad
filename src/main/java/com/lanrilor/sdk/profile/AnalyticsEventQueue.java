package com.lanrilor.sdk.profile;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to capture SDK analytics events
 */
public class AnalyticsEventQueue {
    private static final String TAG = AnalyticsEventQueue.class.getSimpleName();
    private List<AnalyticsEvent> analyticsEventQueue = null;


    private static UUID uuid = null;
    private String sessionUUID;
    private String bundleId;
    private String bundleName;
    private String bundleVersion;

    /**
     * Constructor
     */
    public AnalyticsEventQueue() {
        // sessionUUID is still null here, so every instance draws a new random UUID into the
        // static field shared by all instances and keeps its string.
        if (sessionUUID == null) {
            uuid = UUID.randomUUID();
        }
        sessionUUID = uuid.toString();
    }

    /**
     * Add SDK analytics event
     * @param analyticsKey - Analytics key
     * @param analyticsValue - Analytics Value
     * @return true if key/value added to the analytics event queue
     */
    public boolean queueAnalyticsEvent(String analyticsKey, String analyticsValue){
        boolean queued = false;
        // The list is created on first add, including the first add after a reset, so this method
        // always returns true.
        if(this.analyticsEventQueue == null){
            analyticsEventQueue = new ArrayList<>();
        }

            if(this.analyticsEventQueue != null){
                this.analyticsEventQueue.add(new AnalyticsEvent(analyticsKey, analyticsValue));
                queued = true;
            }
        return queued;
    }

    /**
     * Reset analytics queue to remove existing events from queue
     * @return true for success.
     */
    public boolean resetAnalyticsEventQueue(){
        // This drops the list rather than clearing it, so a list already returned by getList keeps
        // its events.
        this.analyticsEventQueue = null;
        return true;
    }

    /**
     * Returns analytics queue
     */
    public List<AnalyticsEvent> getList() {
        // Returns null before the first event is queued and after a reset.
        return analyticsEventQueue;
    }

    /**
     * Return count of the analytics queue
     * @return - queue size
     */
    public int getCount(){
        // The list is null before the first event is queued and after a reset, which counts as 0.
        return this.analyticsEventQueue == null ? 0 : this.analyticsEventQueue.size();
    }


    /**
     * @return - session id
     */
    public String getSessionUUID() {
        return sessionUUID;
    }

    public String getBundleId() {
        return bundleId;
    }
    public void setBundleId(String bundleId) {
        this.bundleId = bundleId;
    }

    public String getBundleVersion() {
        return bundleVersion;
    }
    public void setBundleVersion(String bundleVersion) {
        this.bundleVersion = bundleVersion;
    }

    public String getBundleName() {
        return bundleName;
    }
    public void setBundleName(String bundleName) {
        this.bundleName = bundleName;
    }

    public void setSessionUUID(String sessionUUID) {
        this.sessionUUID = sessionUUID;
    }

    private boolean queueAnalyticsEvent(AnalyticsEvent analyticsEvent){
        boolean queued = false;
        if(this.analyticsEventQueue == null){
            analyticsEventQueue = new ArrayList<>();
        }

        if(this.analyticsEventQueue != null){
            this.analyticsEventQueue.add(analyticsEvent);
            queued = true;
        }
        return queued;
    }


    /**
     * Parse json string back into an analytics event queue
     * @param jsonString - serialized queue
     * @return the restored queue, with whatever was parsed before an error
     */
    public static AnalyticsEventQueue formEventQueuefromJson(String jsonString){
        AnalyticsEventQueue analyticsEventQueue = new AnalyticsEventQueue();
        try {
            JSONObject jsonObj = new JSONObject(jsonString);
            // This replaces the UUID the constructor drew. If the key is missing, the catch
            // returns an empty queue with that fresh UUID.
            analyticsEventQueue.setSessionUUID(jsonObj.getString("sessionUUID"));

            JSONArray queue = jsonObj.optJSONArray("analyticsEventQueue");
            if(queue != null) {
                if (queue.length() > 0) {
                    // A malformed entry ends the loop, so events before it are kept and later ones
                    // are lost. Bundle fields are not read back.
                    for (int i = 0; i < queue.length(); i++) {
                        JSONObject object = queue.getJSONObject(i);
                        String analyticsKey = object.getString("analyticsKey");
                        String analyticsValue = object.getString("analyticsValue");
                        long date = object.getLong("date");
                        AnalyticsEvent event = new AnalyticsEvent(analyticsKey, analyticsValue);
                        event.setDate(date);
                        analyticsEventQueue.queueAnalyticsEvent(event);
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error parsing the json string back to analyticsEventQueue object. " + e);
            return analyticsEventQueue;
        }
        return analyticsEventQueue;
    }
}
