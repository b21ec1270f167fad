package com.lanrilor.sdk.profile;

import android.os.Handler;

import com.lanrilor.sdk.LanriLorSDKException;

import java.util.List;

/**
 * Settings can be looked up by profile group name or by the UUID assigned to each settings set,
 * and each lookup returns a list. Registering a configuration change listener may throw
 * LanriLorSDKException. The Handler overload takes the thread to register the listener against.
 */
public interface IBaseConfiguration {

    /**
     * Returns the SDK Profile
     * @return the SDK Profile object
     */
    Profile getSDKProfile();

    /**
     * Parses the SDK Profile from JSON into the SDK Profile configuration object
     * @param jsonRawSDKProfile Raw JSON SDK Profile
     * @return SDK Profile configuration object
     */
    Profile parseSDKProfile(String jsonRawSDKProfile);


    /**
     * Returns a list of Settings matching the given type
     * @param profileGroupName name of the settings for a profile group
     * @return List of Profile Settings
     */
    List<ProfileGroupSettings> getSettingsByType(String profileGroupName);


    /**
     * Returns a list of Settings matching the UUID assigned to the settings.
     * @param profileGroupId Uses the Settings UUID assigned to each set of settings for a profile group
     * @return List of Profile Settings
     */
    List<ProfileGroupSettings> getSettingsByUUID(String profileGroupId);

    /**
     * Register to receive listener when the configuration changes
     */
    void registerOnConfigurationChangeListener(IOnConfigurationChangeListener onConfigurationChangeListener)
            throws LanriLorSDKException;

    /**
     * Register to receive listener when the configuration changes
     * @param runOnThread to register against
     */
    void registerOnConfigurationChangeListener(IOnConfigurationChangeListener onConfigurationChangeListener,
                                               Handler runOnThread) throws LanriLorSDKException;

    /**
     * Unregisters a previously registered listener.
     */
    void unregisterOnConfigurationChangeListener(IOnConfigurationChangeListener onConfigurationChangeListener);
}
