package com.lanrilor.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.util.Log;

import com.lanrilor.sdk.profile.IBaseConfiguration;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The app's connection to the LanriLor MDM Hub, another app on the device whose service holds the
 * custom settings, the SDK profile and the app actions.
 */
public class SDKManager {

    private static final String TAG = "SDKManager";

    static final String HUB_PACKAGE = "com.lanrilor.hub";
    static final String HUB_SERVICE = "com.lanrilor.hub.SDKService";

    private static final long CONNECT_TIMEOUT_SECONDS = 5;

    private static ILanriLorSDKService lanriLorSDKService = null;

    private SDKManager() {
    }

    /**
     * Binds the hub's service and waits for it. The connection arrives on the main thread, so this
     * must be called off it. Throws SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE when the hub is not
     * installed or does not connect in time.
     */
    public static SDKManager init(Context context) throws LanriLorSDKException {
        final CountDownLatch connected = new CountDownLatch(1);
        final ILanriLorSDKService[] service = new ILanriLorSDKService[1];
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                if (binder != null) {
                    service[0] = ILanriLorSDKService.Stub.asInterface(binder);
                }
                connected.countDown();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                if (lanriLorSDKService == service[0]) {
                    lanriLorSDKService = null;
                }
            }
        };
        Intent intent = new Intent().setClassName(HUB_PACKAGE, HUB_SERVICE);
        try {
            if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                connected.await(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        lanriLorSDKService = service[0];
        if (lanriLorSDKService == null) {
            context.unbindService(connection);
            throw new LanriLorSDKException(SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
        return new SDKManager();
    }

    /**
     * Returns the hub's service, or null when none is bound.
     */
    public static ILanriLorSDKService getLanriLorSDKServiceInstance() {
        return lanriLorSDKService;
    }

    /**
     * Throws e as it is when it is a LanriLorSDKException, else a LanriLorSDKException with the
     * given code.
     */
    public static void throwAptLanriLorSDKException(Exception e, SDKStatusCode statusCode)
            throws LanriLorSDKException {
        if (e instanceof LanriLorSDKException) {
            throw (LanriLorSDKException) e;
        }
        LanriLorSDKException exception = new LanriLorSDKException(statusCode);
        exception.initCause(e);
        throw exception;
    }

    public String getCustomSettings() throws LanriLorSDKException {
        String customSettings = null;
        try {
            customSettings = connectedService().getCustomSettings();
        } catch (RemoteException e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
        return customSettings;
    }

    /**
     * The SDK profile from the hub, with the listeners that hear of its changes.
     */
    public IBaseConfiguration getSDKProfileManager() throws LanriLorSDKException {
        return SDKProfileManager.getInstance(this);
    }

    String getSDKProfileJSONString() throws LanriLorSDKException {
        String profile = null;
        try {
            profile = connectedService().getSDKProfile();
        } catch (RemoteException e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
        return profile;
    }

    /**
     * Asks the hub to report each change of the SDK profile, which then reaches
     * SDKProfileManager.updateSDKProfile on the main thread. False when the hub refuses.
     */
    boolean registerSDKProfileUpdateListener() throws LanriLorSDKException {
        ResultReceiver profileUpdateReceiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                try {
                    SDKProfileManager.getInstance(SDKManager.this).updateSDKProfile();
                } catch (LanriLorSDKException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        };
        boolean isRegistered = false;
        try {
            isRegistered = connectedService().registerSDKProfileUpdateListener(profileUpdateReceiver);
        } catch (RemoteException e) {
            throwAptLanriLorSDKException(e, SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
        return isRegistered;
    }

    private static ILanriLorSDKService connectedService() throws LanriLorSDKException {
        if (lanriLorSDKService == null) {
            throw new LanriLorSDKException(SDKStatusCode.SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE);
        }
        return lanriLorSDKService;
    }
}
