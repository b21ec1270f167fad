package com.lanrilor.sdk.appinfo;

import android.os.Bundle;

/**
 * Hears the result of ClientAppInfo.takeAction; the bundle carries the app's info from the hub.
 */
public interface AppStatusListener {

    void onSuccess(Bundle resultData);

    void onFailure(Bundle resultData);
}
