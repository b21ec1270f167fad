/*
 * Keeps a single SDK profile: it reads the profile JSON through SDKManager, parses it with Gson
 * into a Profile, and looks up group settings by type or unique identifier. Construction fetches
 * the profile first and then asks SDKManager to register for profile updates. updateSDKProfile
 * fetches and parses again, compares the result with the previous profile, and posts a map of
 * changed setting names to each listener on that listener's Handler. Listeners live in a static
 * WeakHashMap, so one held nowhere else can be dropped by garbage collection. Registration,
 * unregistration and updates are synchronized on the single instance.
 */
package com.lanrilor.sdk;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lanrilor.sdk.profile.IBaseConfiguration;
import com.lanrilor.sdk.profile.IOnConfigurationChangeListener;
import com.lanrilor.sdk.profile.Profile;
import com.lanrilor.sdk.profile.ProfileGroupSettings;
import com.lanrilor.sdk.profile.ProfileGroups;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

class SDKProfileManager implements IBaseConfiguration {

    private final String TAG = SDKProfileManager.class.getName();

    /**
     * Created on the first getInstance call. Later calls ignore their argument and return this
     * instance.
     */
    private static SDKProfileManager sdkProfileManager = null;

    /**
     * Static, but a new map is assigned in the constructor, which getInstance runs only once.
     */
    private static Map<IOnConfigurationChangeListener, Handler> listeners;

    private Profile profile;

    private Gson gson;

    private SDKManager sdkManager;

    private Handler mainHandler;

    static synchronized SDKProfileManager getInstance(SDKManager sdkManager) throws LanriLorSDKException {
        // If the constructor throws, nothing is stored and the next call tries again.
        if (sdkProfileManager == null)
            sdkProfileManager = new SDKProfileManager(sdkManager);

        return sdkProfileManager;
    }

    private SDKProfileManager(SDKManager sdkManager) throws LanriLorSDKException {
        listeners = new WeakHashMap<>();
        this.sdkManager = sdkManager;
        this.mainHandler = new Handler(Looper.getMainLooper());
        gson = new Gson();
        // If the fetch throws, registration is skipped and no instance is created.
        fetchSDKProfile();
        registerSDKProfileChangeListener();
    }

    private void registerSDKProfileChangeListener() throws LanriLorSDKException {
        boolean isSuccess = sdkManager.registerSDKProfileUpdateListener();
        // A false result is only logged. Construction still succeeds with the profile already
        // fetched.
        if (!isSuccess) {
            Log.e(TAG, "App not authorized to register for SDK ProfileUpdateListener");
        }
    }

    private void fetchSDKProfile() throws LanriLorSDKException {
        if (sdkManager == null) throw new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_MANAGER_MUST_INIT_FIRST);
        String profileString = sdkManager.getSDKProfileJSONString();
        profile = parseSDKProfile(profileString);
    }

    @Override
    public List<ProfileGroupSettings> getSettingsByType(String groupType) {
        List<ProfileGroups> types = profile.getProfileGroups();
        // Linear scan that returns the first group whose type matches, or null if none does.
        for (ProfileGroups eachType : types) {
            if (eachType.getType().equals(groupType)) {
                return eachType.getSettings();
            }
        }

        return null;
    }

    @Override
    public Profile getSDKProfile() {
        return profile;
    }

    @Override
    public List<ProfileGroupSettings> getSettingsByUUID(String uuid) {
        List<ProfileGroups> uuids = profile.getProfileGroups();
        // Same scan as getSettingsByType, but it matches on each group's unique identifier.
        for (ProfileGroups eachType : uuids) {
            if (eachType.getUniqueIdentifier().equals(uuid)) {
                return eachType.getSettings();
            }
        }

        return null;
    }

    @Override
    public Profile parseSDKProfile(String profileString) {
        return gson.fromJson(profileString, Profile.class);
    }

    @Override
    public synchronized void registerOnConfigurationChangeListener(IOnConfigurationChangeListener configurationChangeListener) throws LanriLorSDKException {
        if (configurationChangeListener == null) {
            throw new LanriLorSDKException(SDKStatusCode.SDK_RES_INVALID_ARGUMENT);
        }

        // The listener is the map key, so registering it again replaces its Handler instead of
        // adding a second entry.
        listeners.put(configurationChangeListener, mainHandler);
    }

    @Override
    public synchronized void registerOnConfigurationChangeListener(IOnConfigurationChangeListener configurationChangeListener, Handler handler) throws LanriLorSDKException {
        if (configurationChangeListener == null || handler == null) {
            throw new LanriLorSDKException(SDKStatusCode.SDK_RES_INVALID_ARGUMENT);
        }

        listeners.put(configurationChangeListener, handler);
    }

    @Override
    public synchronized void unregisterOnConfigurationChangeListener(IOnConfigurationChangeListener configurationChangeListener) {
        if (configurationChangeListener == null) {
            // A null listener is ignored here, while the register methods reject it with an
            // exception.
            return;
        }
        listeners.remove(configurationChangeListener);
    }

    synchronized void updateSDKProfile() throws LanriLorSDKException {
        final Profile oldProfile = profile;

        String jsonProfile = sdkManager.getSDKProfileJSONString();
        // The field is replaced before the comparison, so lookups see the new profile even when no
        // listener is told.
        profile = parseSDKProfile(jsonProfile);

        if (shouldNotify(oldProfile, profile)) {
            final Map<String, Set<String>> changedKeys = findChangedKeys(oldProfile, profile);
            // The toString forms can differ while no group differs by equals, and then the map is
            // empty and nothing is posted.
            if (changedKeys.size() > 0) {
                for (final IOnConfigurationChangeListener listener : listeners.keySet()) {
                    listeners.get(listener).post(new Runnable() {
                        @Override
                        public void run() {
                            // Reads the profile field when the Runnable runs, not a value copied
                            // here, so it sees whatever profile is current at that moment.
                            listener.onConfigurationChanged(profile, changedKeys);
                        }
                    });
                }
            }
        }
    }

    private boolean shouldNotify(final Profile oldProfile, final Profile newSDKProfile) {
        // Profiles are compared by toString, so a change that does not alter toString sends no
        // notification.
        if (listeners.size() <= 0 || oldProfile == null || newSDKProfile == null
                || oldProfile.toString().equals(newSDKProfile.toString())) {
            return false;
        }
        return true;
    }

    private Map<String, Set<String>> findChangedKeys(final Profile oldProfile, final Profile newSDKProfile) {

        final Map<String, Set<String>> changedKeys = new HashMap<String, Set<String>>();

        List<ProfileGroups> newSDKProfileGroup = new LinkedList<>(newSDKProfile.getProfileGroups());
        List<ProfileGroups> oldSDKProfileGroup = new LinkedList<>(oldProfile.getProfileGroups());

        List<ProfileGroups> unchangedSDKProfile = new LinkedList<>(newSDKProfileGroup);
        // Groups present in both profiles, by ProfileGroups.equals, are removed from both lists,
        // leaving only groups that were removed, added or changed.
        unchangedSDKProfile.retainAll(oldSDKProfileGroup);

        newSDKProfileGroup.removeAll(unchangedSDKProfile);
        oldSDKProfileGroup.removeAll(unchangedSDKProfile);

        for (ProfileGroups group : oldSDKProfileGroup) {
            changedKeys.put(group.getType(), ProfileGroupSettings.getNames(group.getSettings()));
        }
        // A changed group appears in both leftover lists, so its names are merged under one type.
        // For example, old [A, B] and new [A, B'] with B and B' both of type "wifi" give {"wifi":
        // names from B plus names from B'}.
        for (ProfileGroups groups : newSDKProfileGroup) {
            String type = groups.getType();
            List<ProfileGroupSettings> profileGroupSettings = groups.getSettings();
            if (changedKeys.get(groups.getType()) != null) {
                changedKeys.get(groups.getType()).addAll(ProfileGroupSettings.getNames(profileGroupSettings));
            } else {
                changedKeys.put(type, ProfileGroupSettings.getNames(profileGroupSettings));
            }
        }
        return changedKeys;
    }
}
