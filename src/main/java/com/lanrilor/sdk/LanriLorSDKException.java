/*
 * Checked SDK failure whose message is the status code's name.
 */
package com.lanrilor.sdk;

public class LanriLorSDKException extends Exception {

    public LanriLorSDKException(SDKStatusCode statusCode) {
        super(statusCode.name());
    }
}
