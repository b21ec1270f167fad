/*
 * Builds the object a WebView exposes to JavaScript, where each annotated method forwards its call
 * unchanged to the MainActivity stored by get.
 */
package com.sybenia.insight;

import android.webkit.JavascriptInterface;

public class JavascriptMethods {
    static private MainActivity mActivity;

    public static Object get(MainActivity mainActivity) {
        // The field is static, so objects returned by earlier calls also forward to the activity
        // passed most recently.
        mActivity = mainActivity;

        return new Object() {
            @JavascriptInterface
            public void lockOrientation(String orientation) {
                mActivity.lockOrientation(orientation);
            }

            @JavascriptInterface
            public void setAudioOutputType(String audioOutputType) {
                mActivity.setAudioOutputType(audioOutputType);
            }

            @JavascriptInterface
            public void clickedUpdateAlert() {
                mActivity.clickedUpdateAlert();
            }

            @JavascriptInterface
            public void refreshWebView() { mActivity.refreshWebView(); }

        };
    }
}
