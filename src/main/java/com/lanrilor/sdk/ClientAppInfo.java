/*
 * Holds one client app's install state, its version, path and package, and its eligible and
 * requested actions as bit masks, and sends action requests to the SDK service. takeAction checks
 * the action against the eligible mask and records it as requested. It then builds a Bundle from
 * this object through ClientAppInfoHelper and passes the Bundle and this instance's ResultReceiver
 * to the service returned by SDKManager. Results come back on the main thread through the inner
 * receiver. On success it refreshes state and eligible actions from the returned Bundle, then
 * calls the listener stored by the latest handleAction call.
 */
package com.lanrilor.sdk;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Log;

import com.lanrilor.sdk.appinfo.AppStatusListener;
import com.lanrilor.sdk.appinfo.ClientAppInfoHelper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ClientAppInfo {

    public static final int SUCCESS_CODE = 200;

    public static final int FAILURE_CODE = 400;

    private static final String TAG = "ClientAppInfo";

    private int state = ClientAppState.NOT_AVAILABLE;
    private int eligibleAction = Action.NONE;
    private int requestedAction = Action.NONE;

    /**
     * equals and hashCode call packageName's methods without a null check, unlike appPath and
     * version, so packageName must not be null when they run.
     */
    private String packageName = "";
    private String appPath = "";
    private String version = "";
    private AppStatusListener statusListener = null;
    private ResultReceiver resultReceiver;

    public ClientAppInfo(int state, final String path, final String appPackage, final String version,
                         int requestedAction, int eligibleActions) {
        this.state = state;
        this.appPath = path;
        this.packageName = appPackage;
        this.version = version;
        this.requestedAction = requestedAction;
        this.eligibleAction = eligibleActions;
        // The Handler is bound to the main looper, so onReceiveResult runs on the main thread
        // whichever thread built this object.
        this.resultReceiver = new ClientInfoReceiver(new Handler(Looper.getMainLooper()));
    }

    public ClientAppInfo(final Context context, int state, final String path, final String appPackage, final String version) {
        // Both masks start as NONE, so isActionAvailable returns false for every nonzero action
        // until setEligibleAction is called.
        this(state, path, appPackage, version, Action.NONE, Action.NONE);
    }

    /**
     * The listener and the receiver are compared too, and each constructor creates its own
     * receiver, so matching app data alone does not make two instances equal.
     */
    @Override
    public boolean equals(final Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;

        final ClientAppInfo appInfo = (ClientAppInfo) object;

        if (state != appInfo.state) return false;
        if (eligibleAction != appInfo.eligibleAction) return false;
        if (requestedAction != appInfo.requestedAction) return false;
        if (!packageName.equals(appInfo.packageName)) return false;
        if (appPath != null ? !appPath.equals(appInfo.appPath) : appInfo.appPath != null)
            return false;
        if (version != null ? !version.equals(appInfo.version) : appInfo.version != null)
            return false;

        if (statusListener != null ? !statusListener.equals(appInfo.statusListener) : appInfo.statusListener != null)
            return false;

        return resultReceiver != null ? resultReceiver.equals(appInfo.resultReceiver) : appInfo.resultReceiver == null;

    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals with the usual multiplier of 31, and a null field
        // adds 0, so equal objects get equal hashes.
        int result = state;
        result = 31 * result + eligibleAction;
        result = 31 * result + requestedAction;
        result = 31 * result + packageName.hashCode();
        result = 31 * result + (appPath != null ? appPath.hashCode() : 0);
        result = 31 * result + (version != null ? version.hashCode() : 0);
        result = 31 * result + (statusListener != null ? statusListener.hashCode() : 0);
        result = 31 * result + (resultReceiver != null ? resultReceiver.hashCode() : 0);
        return result;
    }

    public boolean isActionAvailable(int action) {
        // True only when every bit of action is set in eligibleAction. With eligibleAction 3
        // (INSTALL|UPDATE): action 2 gives 3&2=2, true; action 4 gives 0, false; action 6 gives 2,
        // not 6, false. Action 0 is always true.
        return (action == (eligibleAction & action));
    }

    public boolean isUpdateAvailable() {
        return isActionAvailable(Action.UPDATE);
    }

    public boolean takeAction(int action, AppStatusListener statusListener) {
        boolean isActionTaken = false;
        if (isActionAvailable(action)) {
            // Set before the Bundle is built from this object. It stays set if the call fails and
            // is cleared only by a successful result.
            this.requestedAction = action;
            Log.d(TAG, " ClientAppInfo.class : takeAction() " + this.requestedAction);
            Bundle appInfoBundle = ClientAppInfoHelper.convertAppInfoToBundle(this);
            try {
                isActionTaken = handleAction(appInfoBundle, statusListener);
            } catch (LanriLorSDKException e) {
                Log.e(TAG, e.getMessage());
            }
        }
        return isActionTaken;
    }

    private boolean handleAction(Bundle appInfoBundle, AppStatusListener statusListener)
            throws LanriLorSDKException {
        // The listener is stored before the service lookup, so it is replaced even when the
        // service is unavailable. A result still pending from an earlier request goes to this
        // newest listener.
        this.statusListener = statusListener;
        boolean isActionTaken = false;
        ILanriLorSDKService lanriLorSDKService = SDKManager.getLanriLorSDKServiceInstance();

        if (lanriLorSDKService == null) return isActionTaken;

        Log.d(TAG, " ClientAppInfo.class : handleAction() ");
        try {
            // The boolean only says the service accepted the request. The outcome arrives later
            // through resultReceiver.
            isActionTaken = lanriLorSDKService.takeApplicationAction(appInfoBundle, resultReceiver);
        } catch (Exception e) {
            // Any service error is rethrown as an LanriLorSDKException. takeAction logs it.
            SDKManager.throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
        return isActionTaken;
    }


    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getAppPath() {
        return appPath;
    }

    public void setAppPath(String appPath) {
        this.appPath = appPath;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getRequestedAction() {
        return requestedAction;
    }

    public void setRequestedAction(int requestedAction) {
        this.requestedAction = requestedAction;
    }

    public int getEligibleAction() {
        return eligibleAction;
    }

    public void setEligibleAction(final int operations) {
        this.eligibleAction = operations;
    }

    public AppStatusListener getStatusListener() {
        return statusListener;
    }

    public void setStatusListener(AppStatusListener statusListener) {
        this.statusListener = statusListener;
    }

    public ResultReceiver getResultReceiver() {
        return resultReceiver;
    }

    /**
     * Package-private. A receiver set here is what getResultReceiver returns and what later
     * takeAction calls pass to the service.
     */
    void setResultReceiver(ResultReceiver receiver) {
        resultReceiver = receiver;
    }

    @Override
    public String toString() {
        return "ClientAppInfo{" +
                "state=" + state +
                ", eligibleAction=" + eligibleAction +
                ", requestedAction=" + requestedAction +
                ", packageName='" + packageName + '\'' +
                ", appPath='" + appPath + '\'' +
                ", version='" + version + '\'' +
                ", statusListener=" + statusListener +
                ", resultReceiver=" + resultReceiver +
                '}';
    }

    /**
     * NOT_AVAILABLE is the field default before a constructor sets a state.
     */
    public interface ClientAppState {

        int DOWNLOAD_IN_PROGRESS = 0;
        int DOWNLOADED = 1;
        int INSTALLATION_IN_PROGRESS = 2;
        int INSTALLED = 3;
        int FAILED = 4;
        int CANCELLED = 5;
        int NOT_AVAILABLE = -1;

        @Retention(RetentionPolicy.SOURCE)
        @interface Values {
        }
    }

    /**
     * Values are distinct powers of two so they can be OR-ed into eligibleAction. MAX, 7, is
     * 1|2|4, all three bits set.
     */
    public interface Action {
        int NONE = 0;
        int INSTALL = 1;
        int UPDATE = 2;
        int REMOVE = 4;
        int MAX = 7;

        @Retention(RetentionPolicy.SOURCE)
        @interface Values {
        }
    }

    /**
     * A non-static inner class, so it updates the outer instance's state, eligibleAction and
     * requestedAction directly.
     */
    private class ClientInfoReceiver extends ResultReceiver {

        ClientInfoReceiver(final Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(final int resultCode, final Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);

            //Resultcode represents status and data carries updated ClientAppInfo
            Log.d(TAG, " onReceiveResult - resultCode : " + resultCode);

            // Returning here also skips the state refresh, so a success result with no listener
            // leaves the fields unchanged.
            if (statusListener == null) return;

            // Only 200 and 400 reach a callback. Any other code is logged and dropped.
            if (resultCode == SUCCESS_CODE) {
                // The fields are refreshed before onSuccess, so a listener reading the getters
                // sees the new state.
                invalidateStateAndAction(resultData);
                statusListener.onSuccess(resultData);
            }

            if (resultCode == FAILURE_CODE)
                statusListener.onFailure(resultData);
        }

        private void invalidateStateAndAction(Bundle resultData) {
            ClientAppInfo clientAppInfo = ClientAppInfoHelper.convertBundleToAppInfo(resultData);
            // If the Bundle does not convert, every field is left as it was. Only state and
            // eligibleAction are copied, and requestedAction goes back to NONE.
            if (clientAppInfo != null) {
                requestedAction = Action.NONE;
                state = clientAppInfo.state;
                eligibleAction = clientAppInfo.eligibleAction;
            }
        }
    }
}
