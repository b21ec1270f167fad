/*
 * Robolectric tests of the main activity with the RecordingWebView shadow: the network check
 * before the portal page appears, the version and device string in its URL, deep links, routing of
 * links from the page, script calls both ways, audio output and headsets, permission prompts,
 * store version tracking in preferences, orientation by screen size, keyboard height, receiver
 * lifetimes and managed or hub configuration. The activity's checks run on other threads, so run()
 * sleeps in real time while advancing the main looper in 100 ms steps, and await() repeats that
 * until a condition holds. setUp fixes the Android ID, lists version 2.0.2 for the app, clears
 * restrictions and starts the portal server.
 */
package com.sybenia.insight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanrilor.sdk.HubStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowRestrictionsManager;

import java.net.URLDecoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class MainActivityTest {
    /**
     * Base URL every portal page is expected to start with.
     */
    static final String PORTAL = "https://video.portal.example/";
    /**
     * URL-encoded "Android 2.0.2;", with space as %20 and semicolon as %3B, which opens the query
     * of the default portal page.
     */
    static final String APP_VERSION = "?appVersion=Android%202.0.2%3B";

    final PortalStandIn portal = new PortalStandIn();
    boolean portalRunning;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // With the listed version equal to the one in APP_VERSION, the page is told no update is
        // needed unless a test lists another.
        portal.listVersion("com.sybenia.insight", "2.0.2");
        // Clears managed restrictions so each test starts from the defaults.
        restrict(null);
        startPortal();
    }

    @After
    public void tearDown() {
        // Tests that stop the portal clear this flag so it is not stopped twice.
        if (portalRunning) {
            portal.stop();
        }
    }

    void startPortal() throws Exception {
        portal.start();
        portalRunning = true;
    }

    MainActivity start(Intent intent) throws InterruptedException {
        // setup() runs create, start and resume before the wait.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // Waits for either outcome of the network check: the WebView attached or the failure alert
        // shown.
        await(() -> webView() != null || ShadowAlertDialog.getLatestAlertDialog() != null);
        return activity;
    }

    /** Runs the device until the network check has shown its result, then a little longer for the page. */
    static void await(BooleanSupplier checked) throws InterruptedException {
        // At most 100 polls of 100 ms, about 10 s, then it goes on without failing; the extra 500
        // ms lets page loads and script calls that follow the page settle.
        for (int step = 0; step < 100 && !checked.getAsBoolean(); step++) {
            run(100);
        }
        run(500);
    }

    /** Runs the device's main looper for this long, in step with real time for the background work. */
    static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            // The real sleep lets background threads progress, and idleFor then runs main-looper
            // tasks due in the same 100 ms; steps round up, so run(250) takes three steps, 300 ms.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    WebView webView() {
        ViewGroup window = activity.findViewById(R.id.mwindow);
        // mwindow holds the WebView only once the network check has passed, so an empty container
        // means no page yet.
        return window.getChildCount() == 0 ? null : (WebView) window.getChildAt(0);
    }

    List<String> loads() {
        // The shadow keeps every URL passed to loadUrl, javascript: calls included, in the order
        // they were made.
        return ((RecordingWebView) Shadow.extract(webView())).loads;
    }

    String lastLoad() {
        return loads().get(loads().size() - 1);
    }

    static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    @Test
    public void startShowsThePortalWithTheDeviceStringAfterTheNetworkCheck() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class, launcher()).setup();
        activity = controller.get();
        // run(1900) is 19 steps, just under the 2 s by which the check must report.
        run(1900);
        assertNull("the check reports after 2 s", webView());
        await(() -> webView() != null);

        assertTrue(webView().getUrl().startsWith(PORTAL + APP_VERSION));
        // At start, code 100 asks for camera and microphone together.
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // The headset receiver is registered at start; pauseAndDestroyUnregisterTheReceivers shows
        // it stays until destroy.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(Intent.ACTION_HEADSET_PLUG)));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void withoutNetworkTheAlertsOkChecksAgain() throws Exception {
        // With the portal down the check fails and only the alert appears.
        portal.stop();
        portalRunning = false;
        start(launcher());
        assertNull(webView());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Connect Failed", shadowOf(alert).getTitle());

        startPortal();
        // OK on the alert runs the check again, which now succeeds since the portal is back.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> webView() != null);
        assertTrue(webView().getUrl().startsWith(PORTAL + APP_VERSION));
    }

    @Test
    public void deviceStringNamesTheMarketNameUrlEncoded() {
        ShadowBuild.setDevice("oriole");
        ShadowBuild.setModel("Pixel 6");
        ShadowBuild.setManufacturer("Google");
        // Called directly on this thread; the string begins with the app version and OS release,
        // each field followed by an encoded semicolon, and ends with the encoded model name.
        String device = new GetDeviceInfo().doInBackground(RuntimeEnvironment.getApplication());
        assertTrue(device, device.startsWith("Android%202.0.2%3B" + Build.VERSION.RELEASE + "%3B"));
        assertTrue(device, device.endsWith("%20Pixel%206%3B"));
    }

    @Test
    public void deepLinkAtColdStartOpensItsPortalPage() throws Exception {
        // A deep link at cold start loads its path and query under the portal without the version
        // parameters; a later link through onNewIntent gets &appVersion appended.
        start(link("insight://launch?id=7"));
        assertEquals(PORTAL + "launch?id=7", webView().getUrl());
        controller.pause().newIntent(link("insight://request?id=8")).resume();
        assertTrue(webView().getUrl().startsWith(PORTAL + "request?id=8&appVersion=Android%202.0.2%3B"));
    }

    @Test
    public void deepLinkForms() throws Exception {
        start(launcher());
        // The default page's query with '?' turned into '&', so it can follow a link that already
        // has its own query.
        String params = webView().getUrl().substring(PORTAL.length()).replace('?', '&');
        // launch and request keep their path, call drops its path and keeps the query, and a link
        // with no query falls back to the bare launch page with no parameters.
        String[][] forms = {
                {"insight://launch?id=7", PORTAL + "launch?id=7" + params},
                {"insight://request?id=7", PORTAL + "request?id=7" + params},
                {"insight://call?id=7", PORTAL + "?id=7" + params},
                {"insight://launch", PORTAL + "launch"},
                {"insight://request", PORTAL + "launch"}};
        for (String[] form : forms) {
            // Each form must resolve to exactly one activity, so the manifest filter accepts it,
            // while a host-less insight: link must match none.
            assertEquals(form[0], 1, activity.getPackageManager().queryIntentActivities(link(form[0]), 0).size());
            // pause, newIntent, resume replays how a running activity receives a link.
            controller.pause().newIntent(link(form[0])).resume();
            assertEquals(form[0], form[1], webView().getUrl());
        }
        assertTrue(activity.getPackageManager().queryIntentActivities(link("insight:?x=3"), 0).isEmpty());
    }

    @Test
    public void pageLinksGoToMailPhoneBrowserOrStayInThePortal() throws Exception {
        start(launcher());
        WebView view = webView();
        WebViewClient client = shadowOf(view).getWebViewClient();
        ShadowActivity shadow = shadowOf(activity);
        shadow.clearNextStartedActivities();

        assertTrue(client.shouldOverrideUrlLoading(view, "mailto:desk@example.org"));
        assertNull("no mail app, nothing started", shadow.getNextStartedActivity());
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "org.example.mail";
        mailApp.activityInfo.name = "Mail";
        // Registering a mail app makes the send intent resolvable, and the address travels in
        // EXTRA_EMAIL.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("*/*"), mailApp);
        assertTrue(client.shouldOverrideUrlLoading(view, "mailto:desk@example.org"));
        assertEquals("desk@example.org", shadow.getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // checkActivities(true) makes startActivity throw when nothing resolves, so tel: and an
        // unknown scheme are consumed with nothing started; with it off, the dial intent goes out.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue("no dialer", client.shouldOverrideUrlLoading(view, "tel:5550100"));
        assertTrue("no app for the scheme", client.shouldOverrideUrlLoading(view, "meet://room/7"));
        assertNull(shadow.getNextStartedActivity());
        shadowOf(activity.getApplication()).checkActivities(false);
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:5550100"));
        Intent dial = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5550100", dial.getDataString());

        String page = view.getUrl();
        int loaded = loads().size();
        // A link off the portal opens in an outside browser, and the WebView's next load is the
        // current page again.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://example.org/help"));
        assertEquals("https://example.org/help", shadow.getNextStartedActivity().getDataString());
        assertEquals(page, loads().get(loaded));

        // Portal URLs return false, so the WebView loads them itself.
        assertFalse(client.shouldOverrideUrlLoading(view, PORTAL + "calls"));
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void finishedPageGetsItsParametersSpeakerSupportAndVersion() throws Exception {
        start(launcher());
        String page = webView().getUrl();
        // Once the page finishes, it is told about speaker support and gets the version string:
        // app version, OS release, then manufacturer and model, both robolectric here.
        assertTrue(loads().contains("javascript:window.notification('setDeviceSupportsSpeaker', true);"));
        assertTrue(loads().contains("javascript:window.notification('setCanisterVersion', 'Android 2.0.2;"
                + Build.VERSION.RELEASE + ";robolectric robolectric;');"));
        // Loading the bare portal URL ends on the full page with its parameters again.
        webView().loadUrl(PORTAL);
        run(100);
        assertEquals(page, webView().getUrl());
    }

    @Test
    public void pageScriptCallsReachTheActivity() throws Exception {
        start(launcher());
        // CallAndroid is the name the page's scripts call; the methods are reached by reflection,
        // by name, as the page reaches them.
        Object page = shadowOf(webView()).getJavascriptInterface("CallAndroid");
        page.getClass().getMethod("lockOrientation", String.class).invoke(page, "landscape");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        page.getClass().getMethod("setAudioOutputType", String.class).invoke(page, "headset");
        assertFalse(activity.getSystemService(AudioManager.class).isSpeakerphoneOn());
        String url = webView().getUrl();
        webView().loadUrl(PORTAL + "calls");
        // refreshWebView returns to the start URL rather than reloading the page shown.
        page.getClass().getMethod("refreshWebView").invoke(page);
        assertEquals(url, webView().getUrl());

        // The update alert's OK opens the store's details page for this package.
        page.getClass().getMethod("clickedUpdateAlert").invoke(page);
        shadowOf(activity).clearNextStartedActivities();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://play.google.com/store/apps/details?id=com.sybenia.insight&hl=en",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void headphonesToggleSpeakerSupportAndRestoreTheChosenOutput() throws Exception {
        start(launcher());
        AudioManager audio = activity.getSystemService(AudioManager.class);
        // The output chosen before plugging in must come back after unplugging: headset leaves the
        // speaker off, speaker turns it on again.
        String[] outputs = {"headset", "speaker"};
        for (String output : outputs) {
            activity.setAudioOutputType(output);
            // state 1 means plugged in: the page hears no speaker support and the speakerphone is
            // forced off.
            activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("javascript:window.notification('setDeviceSupportsSpeaker', false);", lastLoad());
            assertFalse(audio.isSpeakerphoneOn());
            activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("javascript:window.notification('setDeviceSupportsSpeaker', true);", lastLoad());
            assertEquals(output.equals("speaker"), audio.isSpeakerphoneOn());
        }
    }

    @Test
    public void deniedFirstAskShowsTheRationaleWhoseOkAsksAgainOnce() throws Exception {
        start(launcher());
        // Code 100 with the camera denied shows the rationale; its OK asks once more, for the
        // camera only, under code 101.
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Arrays.asList(Manifest.permission.CAMERA),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        // A denial under code 101 shows no further dialog, so the user is asked at most twice.
        int shown = ShadowDialog.getShownDialogs().size();
        activity.onRequestPermissionsResult(101, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void onlyThePortalOriginIsGrantedCameraMicAndLocation() throws Exception {
        start(launcher());
        WebChromeClient chrome = shadowOf(webView()).getWebChromeClient();
        final List<String> answers = new ArrayList<>();
        // The portal origin is granted the requested resource and location, not retained; any
        // other origin is denied both.
        for (final String origin : new String[]{PORTAL, "https://elsewhere.example/"}) {
            chrome.onPermissionRequest(new PermissionRequest() {
                public Uri getOrigin() { return Uri.parse(origin); }
                public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
                public void grant(String[] resources) { answers.add("grant " + origin + " " + resources[0]); }
                public void deny() { answers.add("deny " + origin); }
            });
            chrome.onGeolocationPermissionsShowPrompt(origin, new GeolocationPermissions.Callback() {
                public void invoke(String o, boolean allow, boolean retain) { answers.add(o + " " + allow + " " + retain); }
            });
        }
        assertEquals(Arrays.asList("grant " + PORTAL + " " + PermissionRequest.RESOURCE_VIDEO_CAPTURE,
                PORTAL + " true false", "deny https://elsewhere.example/", "https://elsewhere.example/ false false"), answers);
        assertEquals(0, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void newStoreVersionAsksForTheUpdateAfterFiveWholeDays() throws Exception {
        // Listing 2.0.3 makes the store differ from the app, so the time of the mismatch is
        // recorded while the page still hears no update is needed.
        portal.listVersion("com.sybenia.insight", "2.0.3");
        start(launcher());
        SharedPreferences preferences = activity.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        assertEquals("2.0.2", preferences.getString("LastVersion", ""));
        long mismatch = preferences.getLong("NewVersionDate", 0);
        assertTrue(mismatch > 0);
        assertTrue(loads().contains("javascript:window.notification('setAppNeedsUpdate', false);"));

        long day = Duration.ofDays(1).toMillis();
        // Five days is 432,000,000 ms; one minute short still says false and exactly five days
        // says true, so the threshold includes the fifth full day.
        long[][] ages = {{5 * day - 60000, 0}, {5 * day, 1}};
        for (long[] age : ages) {
            // Moving the recorded time back ages the mismatch without waiting, and refreshWebView
            // runs the check again.
            preferences.edit().putLong("NewVersionDate", mismatch - age[0]).commit();
            activity.refreshWebView();
            run(100);
            assertTrue(loads().contains("javascript:window.notification('setAppNeedsUpdate', " + (age[1] == 1) + ");"));
            loads().clear();
        }
    }

    @Test
    public void storedVersionFollowsTheStoreAndStaysWhenItIsUnreachable() throws Exception {
        SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        // A stale version and mismatch time are replaced and removed once the store is reachable
        // and lists the app's version.
        preferences.edit().putString("LastVersion", "2.0.1").putLong("NewVersionDate", 1L).commit();
        start(launcher());
        assertEquals("2.0.2", preferences.getString("LastVersion", ""));
        assertFalse(preferences.contains("NewVersionDate"));

        preferences.edit().clear().commit();
        // With the portal down nothing at all is written to the preferences.
        portal.stop();
        portalRunning = false;
        start(launcher());
        assertTrue(preferences.getAll().isEmpty());
    }

    @Test
    public void screensOfSixAndAHalfInchesRotateFreely() throws Exception {
        // At mdpi, 400 by 960 dp is 2.5 by 6 inches, a diagonal of √(6.25 + 36) = 6.5 inches,
        // which rotates freely; at 399 dp the diagonal is about 6.498 and it stays portrait.
        RuntimeEnvironment.setQualifiers("w400dp-h960dp-mdpi");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED,
                Robolectric.buildActivity(MainActivity.class, launcher()).setup().get().getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("w399dp-h960dp-mdpi");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
                Robolectric.buildActivity(MainActivity.class, launcher()).setup().get().getRequestedOrientation());
        // 2.5 s passes the 2 s at which the checks of both activities report.
        run(2500);
    }

    @Test
    public void keyboardHeightReachesThePageInDpOnceItHasLoaded() throws Exception {
        // xxhdpi has density 3, so pixel heights are divided by 3 before they reach the page.
        RuntimeEnvironment.setQualifiers("xxhdpi");
        controller = Robolectric.buildActivity(MainActivity.class, launcher()).setup();
        activity = controller.get();
        // This value is sent as given, and only once the page has loaded.
        activity.onShowKeyboard(100);
        await(() -> webView() != null);
        run(1000);
        assertTrue(loads().contains("javascript:window.notify('KeyboardWillShow', 100);"));

        ViewGroup window = activity.findViewById(R.id.mwindow);
        int height = window.getHeight();
        // A 960 px height change between layouts is reported as 960 / 3 = 320; going back to the
        // first height reports the keyboard hidden.
        window.layout(0, 0, window.getWidth(), height + 960);
        window.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals("javascript:window.notify('KeyboardWillShow', 320);", lastLoad());
        window.layout(0, 0, window.getWidth(), height);
        window.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals("javascript:window.notify('KeyboardWillHide');", lastLoad());
    }

    @Test
    public void pauseAndDestroyUnregisterTheReceivers() throws Exception {
        start(launcher());
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        Intent restrictionsChanged = new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED);
        Intent headset = new Intent(Intent.ACTION_HEADSET_PLUG);
        assertTrue(application.hasReceiverForIntent(restrictionsChanged));
        // The restrictions receiver goes away at pause, while the headset receiver stays until
        // destroy.
        controller.pause();
        assertFalse(application.hasReceiverForIntent(restrictionsChanged));
        assertTrue(application.hasReceiverForIntent(headset));
        controller.stop().destroy();
        assertFalse(application.hasReceiverForIntent(headset));
    }

    /**
     * What the page is told for each setting when no configuration supplies it; configured values
     * are sent without the space after the comma, and the tests match each form exactly.
     */
    static final List<String> DEFAULTS = Arrays.asList(
            "javascript:window.notification('setDisplaySettingsInApp', false);",
            "javascript:window.notification('setShowSettings', true);",
            "javascript:window.notification('setShowDeviceConfig', true);",
            "javascript:window.notification('setRememberAuth', true);",
            "javascript:window.notification('setDisableCallSurveys', false);",
            "javascript:window.notification('setAutoHideControls', false);",
            "javascript:window.notification('setAppNeedsUpdate', false);");

    /**
     * Sets the bundle the restrictions manager hands the activity on this and later reads.
     */
    static void restrict(Bundle restrictions) {
        ShadowRestrictionsManager manager = Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(Context.RESTRICTIONS_SERVICE));
        manager.setApplicationRestrictions(restrictions);
    }

    @Test
    public void managedConfigurationReachesTheUrlsAndThePage() throws Exception {
        Bundle restrictions = new Bundle();
        restrictions.putBoolean("displaySettings", true);
        restrictions.putBoolean("showsettings", false);
        restrictions.putBoolean("showdeviceconfig", false);
        restrictions.putBoolean("rememberAuth", false);
        restrictions.putBoolean("disableCallSurveys", true);
        restrictions.putBoolean("autoHideControls", true);
        // The quote checks escaping: the page receives the code uppercased with the quote
        // backslash-escaped.
        restrictions.putString("authenticationcode", "ab'12");
        // [AndroidID4] becomes the id's last four characters, and [AndroidID99], longer than the
        // id, the whole id.
        restrictions.putString("devicename", "Desk [AndroidID] [AndroidID4] [AndroidID99]");
        // Only known keys are passed on; this int key appears in neither the URL nor the page
        // calls.
        restrictions.putInt("ignored", 3);
        restrict(restrictions);
        start(launcher());

        // appConfig carries the configuration as URL-encoded JSON with every value as a string, so
        // false arrives quoted.
        assertTrue(webView().getUrl().contains("&appConfig=%7B"));
        assertTrue(webView().getUrl().contains("%22showsettings%22%3A%22false%22"));
        assertFalse(webView().getUrl().contains("ignored"));
        // Loads 1 to 8 follow the page load at index 0 in this fixed order, ending with the auth
        // call.
        assertEquals(Arrays.asList(
                "javascript:window.notification('setDisplaySettingsInApp',true);",
                "javascript:window.notification('setShowSettings',false);",
                "javascript:window.notification('setShowDeviceConfig',false);",
                "javascript:window.notification('setRememberAuth',false);",
                "javascript:window.notification('setDisableCallSurveys',true);",
                "javascript:window.notification('setAutoHideControls',true);",
                "javascript:window.notification('setAppNeedsUpdate', false);",
                "javascript:window.notification('authDeviceIfNotAuthed','AB\\'12','Desk 123456789abcdef cdef 0123456789abcdef');"),
                loads().subList(1, 9));
    }

    @Test
    public void absentSettingsGetDefaultsAndTheChangeBroadcastReloadsThem() throws Exception {
        start(launcher());
        // Without any configuration the URL gets no appConfig parameter.
        assertFalse(webView().getUrl().contains("appConfig"));
        assertTrue(loads().containsAll(DEFAULTS));
        assertTrue(loads().contains("javascript:window.notification('setDefaultToVideo', false);"));

        Bundle restrictions = new Bundle();
        restrictions.putString("authenticationcode", "ab12");
        restrict(restrictions);
        loads().clear();
        // With only an authentication code and no device name no auth call is made, so the
        // broadcast re-sends just the seven defaults; the URL changes only on the next refresh.
        activity.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DEFAULTS, loads());
        activity.refreshWebView();
        assertTrue(webView().getUrl().endsWith("&appConfig=%7B%22authenticationcode%22%3A%22ab12%22%7D"));
    }

    @Test
    public void hubSettingsReachTheUrlsAndThePage() throws Exception {
        // Each element's key and value attributes become settings, reaching the URL and the page
        // as managed ones do.
        new HubStandIn("<settings><setting key=\"showsettings\" value=\"false\"/><setting key=\"authenticationcode\" value=\"ab12\"/>"
                + "<setting key=\"devicename\" value=\"Desk [AndroidID4]\"/></settings>", null).install(RuntimeEnvironment.getApplication());
        start(launcher());
        assertTrue(webView().getUrl().contains("%22authenticationcode%22%3A%22ab12%22"));
        assertTrue(loads().contains("javascript:window.notification('setShowSettings',false);"));
        assertTrue(loads().contains("javascript:window.notification('authDeviceIfNotAuthed','AB12','Desk cdef');"));
    }

    @Test
    public void hubSettingsKeepTheFirstOfEachKeyWithAValueUpToAParseError() throws Exception {
        // Duplicate keys keep the first, elements missing key or value are skipped, and the
        // unclosed element at the end leaves the three keys read before it.
        new HubStandIn("<s><a key=\"showsettings\" value=\"false\"/><a key=\"showsettings\" value=\"true\"/><a key=\"rememberAuth\"/>"
                + "<a value=\"x\"/><a key=\"devicename\" value=\"Desk\"/><a key=\"authenticationcode\" value=\"ab12\"/><broken</s>", null)
                .install(RuntimeEnvironment.getApplication());
        start(launcher());
        String url = webView().getUrl();
        // Cuts after "&appConfig=", 11 characters, and decodes it to read the JSON back.
        JSONObject config = new JSONObject(URLDecoder.decode(url.substring(url.indexOf("&appConfig=") + 11), "UTF-8"));
        assertEquals(3, config.length());
        assertEquals("false", config.getString("showsettings"));
        assertEquals("Desk", config.getString("devicename"));
        assertTrue(loads().contains("javascript:window.notification('setShowSettings',false);"));
        // rememberAuth had no value, so the page gets the default.
        assertTrue(loads().contains("javascript:window.notification('setRememberAuth', true);"));
        assertTrue(loads().contains("javascript:window.notification('authDeviceIfNotAuthed','AB12','Desk');"));
    }
}
