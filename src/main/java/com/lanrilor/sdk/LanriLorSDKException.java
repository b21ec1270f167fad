package com.lanrilor.sdk;

public class LanriLorSDKException extends Exception {

    private final SDKStatusCode statusCode;

    public LanriLorSDKException(SDKStatusCode statusCode) {
        super(statusCode.name());
        this.statusCode = statusCode;
    }

    public SDKStatusCode getStatusCode() {
        return statusCode;
    }
}
