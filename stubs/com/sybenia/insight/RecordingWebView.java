package com.sybenia.insight;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Part of the device that the launcher plays, not of the app: the WebView, which records every
 * URL and javascript: call that it is given. As a real WebView, it runs a javascript: call in the
 * current page, leaving the page's URL as it is, and reports each page URL as started and
 * finished on the main looper.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {

    public final List<String> loads = Collections.synchronizedList(new ArrayList<String>());

    @Implementation
    @Override
    protected void loadUrl(final String url) {
        loads.add(url);
        if (url.startsWith("javascript:")) {
            return;
        }
        performSuccessfulPageLoadClientCallbacks();
        super.loadUrl(url);
    }
}
