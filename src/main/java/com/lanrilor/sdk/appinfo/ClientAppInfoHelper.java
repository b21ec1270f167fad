/*
 * Writes a ClientAppInfo's six fields into a Bundle under fixed keys and rebuilds one from such a
 * Bundle, so the two methods round-trip each other.
 */
package com.lanrilor.sdk.appinfo;

import android.os.Bundle;

import com.lanrilor.sdk.ClientAppInfo;

/**
 * Carries a ClientAppInfo to and from the hub as a Bundle.
 */
public class ClientAppInfoHelper {

    /**
     * Both methods use these key strings, so renaming one changes what a Bundle from the other
     * side must carry.
     */
    private static final String STATE = "state";
    private static final String PATH = "path";
    private static final String PACKAGE = "package";
    private static final String VERSION = "version";
    private static final String REQUESTED_ACTION = "requestedAction";
    private static final String ELIGIBLE_ACTION = "eligibleAction";

    public static Bundle convertAppInfoToBundle(ClientAppInfo appInfo) {
        Bundle bundle = new Bundle();
        // State and both action fields go in as ints, matching the getInt reads when the Bundle is
        // turned back into an object.
        bundle.putInt(STATE, appInfo.getState());
        bundle.putString(PATH, appInfo.getAppPath());
        bundle.putString(PACKAGE, appInfo.getPackageName());
        bundle.putString(VERSION, appInfo.getVersion());
        bundle.putInt(REQUESTED_ACTION, appInfo.getRequestedAction());
        bundle.putInt(ELIGIBLE_ACTION, appInfo.getEligibleAction());
        return bundle;
    }

    /**
     * Returns null when the bundle is missing or names no package.
     */
    public static ClientAppInfo convertBundleToAppInfo(Bundle bundle) {
        if (bundle == null || bundle.getString(PACKAGE) == null) {
            return null;
        }
        // A missing state reads as NOT_AVAILABLE, while missing action keys read as 0 and missing
        // strings as null.
        return new ClientAppInfo(bundle.getInt(STATE, ClientAppInfo.ClientAppState.NOT_AVAILABLE),
                bundle.getString(PATH), bundle.getString(PACKAGE), bundle.getString(VERSION),
                bundle.getInt(REQUESTED_ACTION), bundle.getInt(ELIGIBLE_ACTION));
    }
}
