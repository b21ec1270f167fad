package com.lanrilor.sdk;

import android.os.Bundle;
import android.os.ResultReceiver;

/**
 * The LanriLor MDM Hub's service, bound by SDKManager.
 */
interface ILanriLorSDKService {
    /** The custom settings as XML elements with key and value attributes. */
    String getCustomSettings();

    /** The SDK profile as JSON. */
    String getSDKProfile();

    /** The receiver is sent a result each time the SDK profile changes; false when refused. */
    boolean registerSDKProfileUpdateListener(in ResultReceiver receiver);

    /** The action's result, with the app's new state, is sent to the receiver. */
    boolean takeApplicationAction(in Bundle appInfo, in ResultReceiver receiver);
}
