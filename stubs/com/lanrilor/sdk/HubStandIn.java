package com.lanrilor.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.lanrilor.sdk.appinfo.ClientAppInfoHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the LanriLor MDM Hub, another app on the device that can't be had here. It serves
 * the hub's SDK service inside the Robolectric device: it holds the custom-settings XML and the
 * profile JSON that it is given, reports a new profile to the registered receivers, and carries
 * out app actions, answering 200 with the app's new state or 400 for an action it can't do.
 */
public class HubStandIn extends ILanriLorSDKService.Stub {

    private final String customSettings;
    private String profile;
    private final List<ResultReceiver> profileReceivers = new ArrayList<>();

    public HubStandIn(String customSettings, String profile) {
        this.customSettings = customSettings;
        this.profile = profile;
    }

    /** Installs the hub into the Robolectric device, where SDKManager.init binds it. */
    public void install(Application application) {
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(SDKManager.HUB_PACKAGE, SDKManager.HUB_SERVICE), this);
    }

    /** Changes the profile and reports the change to every registered receiver. */
    public synchronized void setProfile(String profile) {
        this.profile = profile;
        for (ResultReceiver receiver : profileReceivers) {
            receiver.send(ClientAppInfo.SUCCESS_CODE, null);
        }
    }

    @Override
    public String getCustomSettings() {
        return customSettings;
    }

    @Override
    public synchronized String getSDKProfile() {
        return profile;
    }

    @Override
    public synchronized boolean registerSDKProfileUpdateListener(ResultReceiver receiver) {
        return profileReceivers.add(receiver);
    }

    /** Installing or updating leaves the app installed and removable; removing makes it installable. */
    @Override
    public boolean takeApplicationAction(Bundle appInfo, ResultReceiver receiver) {
        ClientAppInfo app = ClientAppInfoHelper.convertBundleToAppInfo(appInfo);
        if (app == null) {
            return false;
        }
        int action = app.getRequestedAction();
        if (action == ClientAppInfo.Action.INSTALL || action == ClientAppInfo.Action.UPDATE) {
            app.setState(ClientAppInfo.ClientAppState.INSTALLED);
            app.setEligibleAction(ClientAppInfo.Action.REMOVE);
        } else if (action == ClientAppInfo.Action.REMOVE) {
            app.setState(ClientAppInfo.ClientAppState.NOT_AVAILABLE);
            app.setEligibleAction(ClientAppInfo.Action.INSTALL);
        } else {
            receiver.send(ClientAppInfo.FAILURE_CODE, appInfo);
            return true;
        }
        app.setRequestedAction(ClientAppInfo.Action.NONE);
        receiver.send(ClientAppInfo.SUCCESS_CODE, ClientAppInfoHelper.convertAppInfoToBundle(app));
        return true;
    }
}
