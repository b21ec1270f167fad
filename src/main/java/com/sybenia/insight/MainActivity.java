/*
 * Hosts a web portal in a full-screen WebView and connects it to the device: runtime permissions,
 * speakerphone routing, screen orientation, soft-keyboard height, deep links and managed
 * configuration. Startup runs two asynchronous jobs, a device-info lookup that fills
 * appVersionParam and a network probe that clears checkingNetwork, and whichever finishes second
 * calls showWebView to load and attach the page. Managed settings come from the LanriLor SDK on a
 * background thread or, failing that, from RestrictionsManager. loadMdmSettings folds them into
 * appConfigParam for the URL, and applyMdmSettings pushes them into the page once pageLoaded is
 * true. Native-to-page messages are sent by loading javascript: URLs that call window.notification
 * or window.notify.
 */
package com.sybenia.insight;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.SDKManager;
import com.jaredrummler.android.device.DeviceName;

import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Single activity whose fields are shared by lifecycle callbacks, WebView callbacks, broadcast
 * receivers and async task callbacks. Wherever the portal is reloaded, VIDEO_URL, appVersionParam
 * and appConfigParam are joined in that order.
 */
public class MainActivity extends Activity {
    /**
     * Name of the private SharedPreferences file read by both the version check and the
     * update-banner check.
     */
    private static final String PREFERENCES_KEY = "MyPref";
    /**
     * Epoch milliseconds of the last production-version lookup that returned a non-empty result.
     */
    private static final String LAST_CHECKED_FOR_NEW_VERSION_KEY = "LastChecked";
    /**
     * Epoch milliseconds when the installed version was first found to differ from production;
     * absent or 0 means no update is pending.
     */
    private static final String NEEDS_NEW_VERSION_DATE_KEY = "NewVersionDate";
    /**
     * Installed versionName at the last successful lookup; a mismatch with the running version
     * forces a new lookup.
     */
    private static final String LAST_CURRENT_VERSION_KEY = "LastVersion";
    private WebView webView;
    /**
     * Portal base URL; it serves as the prefix test for in-app navigation and for granting web
     * permissions, so other origins open externally or are denied.
     */
    private String VIDEO_URL = "https://video.portal.example/";
    private GetDeviceInfo getDeviceInfo;
    /**
     * Either empty or "&appConfig=" followed by the URL-encoded JSON of the managed settings;
     * written only by loadMdmSettings.
     */
    private String appConfigParam = "";
    /**
     * Empty until GetDeviceInfo finishes, then "?appVersion=" plus its result; checkNetwork's
     * callback shows the web view only once this is non-empty.
     */
    private String appVersionParam = "";
    private final String TAG = "Insight";
    private BroadcastReceiver restrictionsReceiver = null;
    private AudioManager audioManager;
    private BroadcastReceiver headPhonesReceiver = null;
    /**
     * Set by the first onPageFinished and never reset; it gates applyMdmSettings and the keyboard
     * notifications.
     */
    private Boolean pageLoaded = false;
    /**
     * Starts true so the device-info callback cannot show the web view before the network probe
     * reports; checkNetwork sets it again on each retry.
     */
    private Boolean checkingNetwork = true;
    private NetworkCheck networkCheck;
    /**
     * Last value passed to setAudioOutputType, reapplied when wired headphones are unplugged.
     */
    private String lastAudioOutput = "speaker";
    /**
     * Pending deep-link URL built by getQueryParameters; showWebView or onResume loads it and sets
     * it back to null.
     */
    private String urlWithParams = null;
    /**
     * True on screens whose diagonal is at least 6.5 inches; on those devices lockOrientation does
     * nothing.
     */
    private boolean alwaysSupportsLandscape = false;
    private Activity mActivity;
    private ViewGroup rootLayout;
    private Window mRootWindow;
    private Handler mHandler;
    /**
     * Managed settings as string pairs; null means none were found, and once it is non-null
     * loadMdmSettings keeps reusing it.
     */
    private Map<String, String> appRestrictions = null;
    private boolean keyboardListenersAttached = false;
    /**
     * Runs on every layout pass of rootLayout, comparing the root layout height with the window's
     * visible frame; any shortfall is treated as the soft keyboard and converted from pixels to dp
     * by dividing by density. Example: root 2000 px, visible 1200 px, density 2.5 gives (2000 -
     * 1200) / 2.5 = 320.
     */
    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Rect r = new Rect();
            mRootWindow.getDecorView().getWindowVisibleDisplayFrame(r);
            float visibleHeight = r.height();
            float rootLayoutHeight = MainActivity.this.rootLayout.getHeight();
            if(rootLayoutHeight == visibleHeight){
                MainActivity.this.onHideKeyboard();
            }else {
                DisplayMetrics metrics = new DisplayMetrics();
                MainActivity.this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                Log.d("LLS", "vh: "+visibleHeight+", rh: "+rootLayoutHeight+", ydpi: "+metrics.density);

                float keyboardHeight = (rootLayoutHeight - visibleHeight)/metrics.density;
                Log.d("LLS", "kh: "+keyboardHeight);
                // The int cast truncates, so 320.8 dp is reported as 320.
                MainActivity.this.onShowKeyboard((int)keyboardHeight);
            }
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        System.out.println("Environment URL: "+VIDEO_URL);
        System.out.println("Build Type: release");
        // The callback picks the next step from shared state. After the page has loaded it only
        // re-pushes managed settings. Before that, it shows the web view only if the network probe
        // has already finished; otherwise the probe's own callback does it.
        getDeviceInfo = new GetDeviceInfo() {
            @Override
            public void onPostExecute(String s) {
                appVersionParam = "?appVersion="+s;

                if (MainActivity.this.pageLoaded) {
                    MainActivity.this.applyMdmSettings();
                } else if (!checkingNetwork) {
                    showWebView();
                }
            }
        };
        // Started before super.onCreate so the lookup overlaps the rest of setup.
        getDeviceInfo.execute(this);
        super.onCreate(savedInstanceState);
        // Android requires requestFeature before setContentView adds content, so these two calls
        // must stay in this order.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        // Parses a deep link from the launch intent now. appConfigParam is still empty at this
        // point because loadMdmSettings runs at the end of onCreate.
        getQueryParameters(getIntent());
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Voice-communication mode is the mode the later setSpeakerphoneOn calls switch between
        // loudspeaker and earpiece or headset.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        mRootWindow = getWindow();
        mActivity = this;
        mHandler = new Handler();

        // Remote web-content debugging is on only when the app is built debuggable.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        webView = new WebView(this);

        webView.setHorizontalScrollBarEnabled(false);
        // Events with more than one pointer are consumed here, so the WebView never sees pinch
        // gestures. For a single pointer, the x of each move, up and cancel event is pinned to the
        // down position, and returning false still lets the WebView handle the now vertical-only
        // gesture.
        webView.setOnTouchListener(new View.OnTouchListener(){
            float m_downX;
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getPointerCount() > 1) {
                    //Multi touch detected
                    return true;
                }

                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // save the x
                        m_downX = event.getX();
                    }
                    break;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_MOVE: {
                        // set x so that it doesn't move
                        event.setLocation(m_downX, event.getY());
                    }
                    break;
                }

                return false;
            }
        });
        webView.addJavascriptInterface(JavascriptMethods.get(this), "CallAndroid");

        WebSettings webSettings = webView.getSettings();

        String userAgent = webSettings.getUserAgentString();
        Log.d("TEST", "user agent: " + userAgent);

        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSaveFormData(false);
        //Caching disabled
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        //Set to accept zoom
        webSettings.setSupportZoom(true);
        // Lets portal audio and video start without a user tap on API 18 and later.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        }
        // Keeps app links inside the WebView and hands mail, phone and
        // external links to other apps.
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if(url.startsWith("mailto:")) {
                    String mail = url.substring(7);
                    Log.d("LLS", mail);
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("*/*");
                    i.putExtra(Intent.EXTRA_EMAIL, new String[]{mail});
                    // The intent is started only when some app can handle ACTION_SEND; otherwise
                    // the link is dropped and still reported as handled.
                    if (i.resolveActivity(getPackageManager()) != null) {
                       startActivity(i);
                    }
                    return true;
                } else if (url.startsWith("tel:")) {
                    Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        Log.d("LLS", "no app for " + url);
                    }
                    return true;
                }else if (!url.startsWith(VIDEO_URL)) {
                    // launch external links in device browser
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        Log.d("LLS", "no app for " + url);
                    }
                    // After the link is handed off, the WebView is sent back to the portal start
                    // page with the version and config parameters.
                    view.loadUrl(VIDEO_URL+appVersionParam+appConfigParam);

                    return true;
                } else {
                    return false;
                }
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                MainActivity.this.pageLoaded = true;

                // Compares view.getUrl(), not url. An exact match with the bare base URL means the
                // page loaded without parameters, so it is reloaded with them and the device setup
                // below waits for that second load.
                if (view.getUrl().equals(VIDEO_URL)) {
                    view.loadUrl( VIDEO_URL + appVersionParam + appConfigParam);
                } else {
                    // Settings are pushed here only once the version parameter exists; otherwise
                    // GetDeviceInfo's callback pushes them, since pageLoaded is already true by
                    // then.
                    if (appVersionParam != "") {
                        applyMdmSettings();
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // With wired headphones present the speakerphone is turned off and the
                            // page is told the loudspeaker option is unavailable; without them the
                            // reverse.
                            if (isHeadphonesPlugged()) {
                                audioManager.setSpeakerphoneOn(false);
                                webView.loadUrl("javascript:window.notification('setDeviceSupportsSpeaker', false);");
                            } else {
                                audioManager.setSpeakerphoneOn(true);
                                webView.loadUrl("javascript:window.notification('setDeviceSupportsSpeaker', true);");
                            }

                            DeviceName.DeviceInfo deviceInfo = DeviceName.getDeviceInfo(MainActivity.this);
                            // Sends a semicolon-separated string of the shell version, the Android
                            // release, and the manufacturer plus marketing name.
                            webView.loadUrl("javascript:window.notification('setCanisterVersion', 'Android 2.0.2;" + Build.VERSION.RELEASE  + ";" +  deviceInfo.manufacturer + " " + deviceInfo.marketName + ";');");

                        }
                    });
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(request.getOrigin().toString().startsWith(VIDEO_URL)) {
                             request.grant(request.getResources());
                        } else {
                            request.deny();
                        }
                    }
                });
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Null or foreign origins are refused, and the refusal is not retained.
                if (origin == null || !origin.startsWith(VIDEO_URL)) {
                    callback.invoke(origin, false, false);
                    return;
                }
                // The system prompt is asynchronous and callback.invoke runs straight after it
                // without waiting. Results for request code 0 skip the rationale dialog, which
                // handles only code 100. The false third argument means the grant is not retained.
                if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_DENIED)
                    ActivityCompat.requestPermissions(MainActivity.this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
                callback.invoke(origin, true, false);
            }
        });

        // Starts the network probe; its callback and GetDeviceInfo's callback decide between them
        // which one calls showWebView.
        checkNetwork();

        ensurePermissionsAreGranted();

        listenForHeadphonePlugIn();
        // Large screens may rotate freely; all other screens start locked to portrait.
        alwaysSupportsLandscape = determineIfAlwaysSupportsLandscape();
        if (alwaysSupportsLandscape) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Checks the version in SharedPreferences now; the update banner itself is decided later
        // in applyMdmSettings.
        determineIfNewVersionIsAvailable();
        // The LanriLor SDK is initialised off the main thread. On success its XML settings replace
        // appRestrictions. parseXMLString never returns null, so from then on RestrictionsManager
        // is never read again. On failure, the call below falls back to RestrictionsManager.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    System.out.println("attempting to initialize LanriLor");
                    SDKManager sdkManager = SDKManager.init(getApplicationContext());
                    Log.d(TAG, "LanriLor SDK Connected custom settings: " + sdkManager.getCustomSettings());

                    final Map<String, String> lanriLorRestrictions = parseXMLString(sdkManager.getCustomSettings());
                    System.out.println("lanriLorRestrictions: " + lanriLorRestrictions);
                    // The settings are taken on the main thread, which alone reads and writes them.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            appRestrictions = lanriLorRestrictions;
                            loadMdmSettings();
                        }
                    });
                } catch (LanriLorSDKException ex) {
                    // On failure appRestrictions keeps whatever loadMdmSettings read from
                    // RestrictionsManager.
                    Log.d(TAG, "LanriLor SDK Connection Problem. Please make sure LanriLor MDM Hub is installed: " + ex);
                }
            }
        }).start();
        // This runs at once on the main thread, before the LanriLor thread's settings are taken.
        loadMdmSettings();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("LLS", "onNewIntent");
        // Only rebuilds urlWithParams; onResume, which follows when the activity returns to the
        // front, loads it.
        getQueryParameters(intent);
    }

    @Override
    protected void onDestroy() {
        // The headphone receiver was registered in onCreate, so it is removed in the matching
        // onDestroy.
        removeListenForHeadphonePlugIn();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("LLS", "onResume");
        // A new restrictions receiver is registered on every resume and unregistered in onPause,
        // so it listens only while the activity is in the foreground.
        listenForMdmChanges();
        // While the network probe is still running, the pending link is left for showWebView to
        // load.
        if(!checkingNetwork) {

            if(urlWithParams != null) {
                Log.d("LLS", "Using urlWithParams: "+ urlWithParams);
                webView.loadUrl(urlWithParams);
                urlWithParams = null;
            } else {
                Log.d("LLS", "urlWithParams is null");
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (restrictionsReceiver != null) {
            unregisterReceiver(restrictionsReceiver);
        }
    }

    /**
     * Collects pairs from the key and value attributes of any start tag, whatever the element
     * name; for example, an element with key="devicename" and value="Lobby 1" gives devicename ->
     * Lobby 1. Tags lacking either attribute are skipped, and the first occurrence of a repeated
     * key wins. A parse or I/O error ends parsing and returns the pairs gathered so far, so the
     * result is never null.
     */
    private Map<String, String> parseXMLString(String xmlString) {
        final String KEY_TAG = "key";
        final String VALUE_TAG = "value";
        //Set Variables
        Map<String, String> restrictions = new HashMap<String, String>();
        try {
            //Get xml parser
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // With namespace awareness, getAttributeName returns the local name, so a prefixed key
            // attribute still matches "key".
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            //Set xml string
            xpp.setInput(new StringReader(xmlString));

            //Get xml event type
            int eventType = xpp.getEventType();

            //Will stay true until End Document
            boolean processXML = true;
            //While not end of document or end xml
            while (processXML) {
                if (eventType == XmlPullParser.START_DOCUMENT) {
                    Log.d(TAG, "Start document");
                } else if (eventType == XmlPullParser.START_TAG) {
                    Log.d(TAG, "Start tag " + xpp.getName());
                    String keyString = "", valueString = "";
                    //Read attributes
                    for (int i = 0; i < xpp.getAttributeCount(); i++) {
                        Log.d(TAG, xpp.getAttributeName(i) + "->" + xpp.getAttributeValue(i));
                        String name = xpp.getAttributeName(i);
                        switch (name) {
                            case KEY_TAG:
                                keyString = xpp.getAttributeValue(i);
                                break;
                            case VALUE_TAG:
                                valueString = xpp.getAttributeValue(i);
                                break;
                        }
                    }
                    //If both attributes were found and stored
                    if (keyString != "" && valueString != "") {
                        boolean keyExists = restrictions.containsKey(keyString);
                        if (!keyExists) {
                            //Add stored attributes
                            restrictions.put(keyString, valueString);
                        }
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    Log.d(TAG, "End tag " + xpp.getName());
                } else if (eventType == XmlPullParser.TEXT) {
                    Log.d(TAG, "Text " + xpp.getText());
                }
                //If document is end then stop
                if (eventType == XmlPullParser.END_DOCUMENT) {
                    Log.d(TAG, "End document");
                    // END_DOCUMENT is checked before next() is called, so the parser is never
                    // advanced past the end.
                    processXML = false;
                } else {
                    eventType = xpp.next();
                }
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return restrictions;
    }

    /**
     * Turns a deep link into a portal URL, keeping its query and appending the version and config
     * parameters. The "?" of appVersionParam becomes "&" because the link's query already opens
     * with "?". Example: host "launch", query "?room=5", appVersionParam "?appVersion=3.1" gives
     * VIDEO_URL + "launch?room=5&appVersion=3.1" + appConfigParam.
     */
    private void getQueryParameters(Intent intent) {
        Uri data = intent.getData();

        if(data != null) {
            Log.d("LLS", "Data: " + data.toString());

            String dataStr = data.toString();
            int queryIndex = dataStr.indexOf('?');
            if(queryIndex != -1) {
                if(data.getHost().equals("launch")) {
                    urlWithParams = VIDEO_URL + "launch" + dataStr.substring(queryIndex) + appVersionParam.replace("?", "&") + appConfigParam;
                } else if(data.getHost().equals("request")) {
                    urlWithParams = VIDEO_URL + "request" + dataStr.substring(queryIndex) + appVersionParam.replace("?", "&") + appConfigParam;
                } else {
                    // Any other host keeps only the query, appended straight to the base URL.
                    urlWithParams = VIDEO_URL + dataStr.substring(queryIndex) + appVersionParam.replace("?", "&") + appConfigParam;
                }
                Log.d("LLS", urlWithParams);
            } else if(data.getHost().equals("launch")) {
                urlWithParams = VIDEO_URL + "launch";
            }
        }

    }
    /**
     * Records in SharedPreferences whether the store has a newer version than the one installed.
     * needsToDisplayNeedsUpdateMessage reads that record later.
     */
    private void determineIfNewVersionIsAvailable() {
        Context context = getApplicationContext();
        SharedPreferences sharedPref = context.getSharedPreferences(
                PREFERENCES_KEY, Context.MODE_PRIVATE);

        String lastVersion = sharedPref.getString(LAST_CURRENT_VERSION_KEY, "");
        // A missing key gives 0, the epoch, so on a first run the elapsed time is counted from
        // 1970 and is always more than one day.
        Date lastChecked = new Date(sharedPref.getLong(LAST_CHECKED_FOR_NEW_VERSION_KEY, 0));
        long needsNewVersionDate = sharedPref.getLong(NEEDS_NEW_VERSION_DATE_KEY, 0);
        final Date today = new Date(System.currentTimeMillis());

        long lastCheckedDiff = today.getTime() - lastChecked.getTime();
        // DAYS.convert truncates, so 47 hours counts as 1 day and 23 hours as 0.
        long difference = TimeUnit.DAYS.convert(lastCheckedDiff, TimeUnit.MILLISECONDS);

        String version;
        try {
            version = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;

            // A lookup is needed when the installed version differs from the stored one, or when
            // no update is pending and at least one whole day has passed.
            boolean needsCheck = !lastVersion.equals(version);
            if (!needsCheck) {
                needsCheck = needsNewVersionDate == 0 && difference > 0;
            }

            if (needsCheck) {
                final SharedPreferences.Editor editor = sharedPref.edit();
                // The production lookup itself starts only when the stored version is empty or
                // differs from the installed one.
                if (lastVersion.equals("") || !lastVersion.equals(version)) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            new GetProductionVersion() {
                                @Override
                                protected void onPostExecute(String productionVersion) {
                                    super.onPostExecute(productionVersion);
                                    // An empty result records nothing, so the next launch tries
                                    // again.
                                    if (!productionVersion.equals("")) {
                                        editor.putLong(LAST_CHECKED_FOR_NEW_VERSION_KEY, today.getTime());
                                        editor.putString(LAST_CURRENT_VERSION_KEY, version);
                                        if (!productionVersion.equals(version)) {
                                            // Marks today as the day the update became pending;
                                            // needsToDisplayNeedsUpdateMessage counts from this.
                                            editor.putLong(NEEDS_NEW_VERSION_DATE_KEY, today.getTime());
                                        } else if (sharedPref.contains(NEEDS_NEW_VERSION_DATE_KEY)) {
                                            editor.remove(NEEDS_NEW_VERSION_DATE_KEY);
                                        }

                                        // commit writes synchronously, so the stored values are in
                                        // place before this callback returns.
                                        editor.commit();
                                    }
                                }

                            }.execute("com.sybenia.insight");
                        }
                    });
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * True only once five whole days have passed since the pending-update date; truncation means 4
     * days 23 hours gives 4 and returns false.
     */
    private boolean needsToDisplayNeedsUpdateMessage() {
        Context context = getApplicationContext();
        SharedPreferences sharedPref = context.getSharedPreferences(
                PREFERENCES_KEY, Context.MODE_PRIVATE);
        if(sharedPref.contains(NEEDS_NEW_VERSION_DATE_KEY)) {
            long lastVersionDateCheck = sharedPref.getLong(NEEDS_NEW_VERSION_DATE_KEY, 0);
            if(lastVersionDateCheck != 0) {
                Date needsNewVersionDate = new Date(lastVersionDateCheck);
                final Date today = new Date(System.currentTimeMillis());

                long needsNewVersionDateDiff = today.getTime() - needsNewVersionDate.getTime();
                long difference = TimeUnit.DAYS.convert(needsNewVersionDateDiff, TimeUnit.MILLISECONDS);

                return difference >= 5;
            }
        }
        return false;
    }

    /**
     * Computes the physical width and height in inches from pixels and dpi, then compares the
     * squared diagonal with 6.5 squared. Example: 2.7 by 5.9 inches gives 7.29 + 34.81 = 42.10,
     * below 42.25, so the device stays in portrait.
     */
    private boolean determineIfAlwaysSupportsLandscape () {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        float ht = dm.heightPixels / dm.ydpi, wd = dm.widthPixels / dm.xdpi;
        // Screen diagonal of at least 6.5 inches
        return wd*wd + ht*ht >= 42.25;
    }

    /**
     * Requests camera and microphone together under code 100 if either is missing;
     * onRequestPermissionsResult reacts to that code.
     */
    private void ensurePermissionsAreGranted () {
        String[] permissions = { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        boolean haveAllPermissions = true;
        for(int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(this, permissions[i])
                    == PackageManager.PERMISSION_DENIED) {
                haveAllPermissions = false;
            }
        }

        if (!haveAllPermissions) {
            ActivityCompat.requestPermissions(MainActivity.this,
                    permissions, 100);
        }
    }

    /**
     * Re-asks only for the denied permissions under code 101, which onRequestPermissionsResult
     * does not act on, so the explanation dialog appears at most once per code-100 request.
     */
    private void showPermissionsRationaleAndReAsk(final String[] permissions) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage("The InSight app must access the camera and microphone on this device to support video interpretation services. The permission prompts will ask for these permissions.\n\nThe prompts use the word \u201crecord\u201d to ask for camera and mic access. No calls are ever recorded.");

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ActivityCompat.requestPermissions(MainActivity.this.mActivity,
                        permissions, 101);
            }
        });

        builder.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        boolean allGranted = true;
        ArrayList<String> deniedPermissions = new ArrayList<String>();
        for(int g = 0; g < grantResults.length; g++) {
            if(grantResults[g] == PackageManager.PERMISSION_DENIED) {
                deniedPermissions.add(permissions[g]);
                allGranted = false;
            }
        }

        if(!allGranted) {
            if (requestCode == 100) {
                showPermissionsRationaleAndReAsk(deniedPermissions.toArray(new String[deniedPermissions.size()]));
            }
        }
    }

    /**
     * Loads the pending deep link if one exists, otherwise the base URL with parameters. It then
     * places the WebView full-size in the mwindow layout and starts keyboard tracking.
     */
    private void showWebView() {
        webView.loadUrl(urlWithParams == null ? VIDEO_URL + appVersionParam + appConfigParam : urlWithParams);
        urlWithParams = null;

        RelativeLayout relativeLayout = findViewById(R.id.mwindow);
        ViewGroup.MarginLayoutParams marginParam = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        RelativeLayout.LayoutParams rlParam = new RelativeLayout.LayoutParams(marginParam);
        rlParam.setMargins(0,0,0,0);
        webView.setLayoutParams( rlParam );
        relativeLayout.addView(webView, marginParam);
        // Must follow addView because attachKeyboardListeners assigns rootLayout, which the layout
        // listener reads.
        attachKeyboardListeners();
    }

    /**
     * Marks a probe as running and starts NetworkCheck against the portal URL. The result goes
     * back to the UI thread, where a success shows the web view and a failure shows a retry alert.
     */
    private void checkNetwork() {
        Log.d("LLS", "checkNetwork");
        checkingNetwork = true;
        runOnUiThread(new Runnable() {
            public void run() {
                networkCheck = new NetworkCheck() {
                    @Override
                    public void onDone(final Boolean connected) {
                        try {
                            // Cancels the finished task; any exception from the cancel is ignored.
                            networkCheck.cancel(true);
                        } catch(Exception e) {

                        }
                        MainActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                Log.d("LLS", "onDone: "+connected);
                                checkingNetwork = false;
                                if (connected) {
                                    // If connected but the version is not known yet, nothing
                                    // happens here; GetDeviceInfo's callback shows the web view
                                    // because checkingNetwork is now false.
                                    if (!MainActivity.this.appVersionParam.equals("")) {
                                        showWebView();
                                    }
                                } else {
                                    alertForNetwork();
                                }
                            }
                        });
                    }
                };
                networkCheck.execute(VIDEO_URL);
            }
        });
    }

    private void alertForNetwork() {
        AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
        alertDialog.setTitle("Connect Failed");
        alertDialog.setMessage("Please check your internet connection.");
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // OK starts a fresh probe, so the alert reappears until a probe succeeds.
                        checkNetwork();
                    }
                });
        alertDialog.show();
    }

    /**
     * On smaller screens, an empty string frees rotation and "portrait" or "landscape" locks it;
     * any other value is ignored.
     */
    public void lockOrientation (String direction) {
        if(!alwaysSupportsLandscape) {
            if (direction.isEmpty()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            } else if (direction.equals("portrait")) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else if (direction.equals("landscape")) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
    }

    public void refreshWebView() {
        // The load is posted to the UI thread because WebView must be used there, so this method
        // can be called from any thread.
        runOnUiThread(new Runnable() {
            public void run() {
                webView.loadUrl(VIDEO_URL+appVersionParam+appConfigParam);
            }
        });
    }

    /**
     * Only "speaker" turns the speakerphone on; "headset" and any other value turn it off. The
     * value is kept so an unplug can restore it.
     */
    public void setAudioOutputType(String newValue) {
        if (newValue.equals("speaker")) {
            audioManager.setSpeakerphoneOn(true);
        } else if (newValue.equals("headset")) {
            audioManager.setSpeakerphoneOn(false);
        } else {
            audioManager.setSpeakerphoneOn(false);
        }

        lastAudioOutput = newValue;
    }

    public void clickedUpdateAlert() {

        AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
        alertDialog.setTitle("Open InSight in the App Store?");
        alertDialog.setMessage("View InSight on the App Store?");

        // Both buttons share this listener, and only the positive button opens the app's store
        // listing page.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(which == DialogInterface.BUTTON_POSITIVE) {
                    final String appPackageName = "com.sybenia.insight";
                    String url = "https://play.google.com/store/apps/details?id=" + appPackageName + "&hl=en";
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        Log.d("LLS", "no app for " + url);
                    }
                }
            }
        };

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", dialogClickListener);
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", dialogClickListener);
        alertDialog.show();
    }

    /**
     * Until the page has loaded, the call is retried every 1000 ms with the same height; each
     * layout pass that detects the keyboard can add its own retry.
     */
    protected void onShowKeyboard(final int keyboardHeight) {
        Log.d("LLS", "show keyboard");
        if(!pageLoaded) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onShowKeyboard(keyboardHeight);
                }
            }, 1000);
        } else {
            webView.loadUrl("javascript:window.notify('KeyboardWillShow', " + keyboardHeight + ");");
        }


    }

    /**
     * Uses the same 1000 ms retry as onShowKeyboard until the page has loaded.
     */
    protected void onHideKeyboard() {
        Log.d("LLS", "hide keyboard");
        if(!pageLoaded) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onHideKeyboard();
                }
            }, 1000);
        } else {
            webView.loadUrl("javascript:window.notify('KeyboardWillHide');");
        }

    }

    /**
     * The flag keeps repeated showWebView calls from registering the layout listener twice.
     */
    protected void attachKeyboardListeners() {
        if (keyboardListenersAttached) {
            return;
        }

        rootLayout = findViewById(R.id.mwindow);
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
        keyboardListenersAttached = true;
    }

    /**
     * Replaces "[AndroidID]" with the last 15 characters of ANDROID_ID, or the whole ID when it is
     * 15 characters or shorter. Replaces "[AndroidIDn]" with the last n characters, with n capped
     * at the ID length. Example: with a 16-character ID, "Room-[AndroidID4]" becomes "Room-" plus
     * its last 4 characters.
     */
    private String replaceInstanceOfAndroidID(String incoming) {
        String searchString = "[AndroidID]";
        String androidID = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        int androidIdLength = androidID.length();

        int max = (androidIdLength > 15) ? (androidIdLength - 15) : 0;
        incoming = incoming.replace(searchString, androidID.substring(max));

        Pattern pattern = Pattern.compile("\\[AndroidID([0-9]+)\\]");
        Matcher matcher = pattern.matcher(incoming);
        while (matcher.find()) {
            String match = matcher.group();
            // Keeps only the digits of the match, so "[AndroidID12]" gives 12.
            int digit = Integer.parseInt(match.replaceAll("\\D+",""));


            if (digit < 0) {
                digit = 0;
            } else if ( digit > androidIdLength) {
                digit = androidIdLength;
            }
            // replace swaps every copy of this token in the string, not only the one just found.
            incoming = incoming.replace(match, androidID.substring(androidIdLength-digit));
        }
        return incoming;

    }

    /**
     * Sends each managed setting to the page, or a default when the key is missing, then the
     * update-banner flag and, when possible, the auto-authentication call. Values are inserted
     * unquoted as JavaScript expressions, so the string "true" arrives as the boolean true.
     */
    private void applyMdmSettings() {
        if (!this.pageLoaded) {
            return;
        }

        Log.e("LLS", "MDM setting applied");
        if (appRestrictions != null) {
            runOnUiThread(new Runnable() {
                public void run() {
                    String authenticationCode = null;
                    String deviceName = null;

                    if(MainActivity.this.appRestrictions.containsKey("authenticationcode")) {
                        authenticationCode = MainActivity.this.appRestrictions.get("authenticationcode");
                    }
                    if(MainActivity.this.appRestrictions.containsKey("devicename")) {
                        deviceName = MainActivity.this.replaceInstanceOfAndroidID(MainActivity.this.appRestrictions.get("devicename"));
                    }

                    if(MainActivity.this.appRestrictions.containsKey("displaySettings")) {
                        MainActivity.this.webView.loadUrl("javascript:window.notification('setDisplaySettingsInApp'," + MainActivity.this.appRestrictions.get("displaySettings") + ");");
                    } else {
                        MainActivity.this.webView.loadUrl("javascript:window.notification('setDisplaySettingsInApp', false);");
                    }

                    if(MainActivity.this.appRestrictions.containsKey("showsettings")) {
                        MainActivity.this.webView.loadUrl("javascript:window.notification('setShowSettings'," + MainActivity.this.appRestrictions.get("showsettings") + ");");
                    } else {
                        MainActivity.this.webView.loadUrl("javascript:window.notification('setShowSettings', true);");
                    }

                    if(MainActivity.this.appRestrictions.containsKey("showdeviceconfig")) {
                        MainActivity.this.webView.loadUrl("javascript:window.notification('setShowDeviceConfig'," + MainActivity.this.appRestrictions.get("showdeviceconfig") + ");");
                    } else {
                        MainActivity.this.webView.loadUrl("javascript:window.notification('setShowDeviceConfig', true);");
                    }

                    if(MainActivity.this.appRestrictions.containsKey("rememberAuth")) {
                        MainActivity.this.webView.loadUrl("javascript:window.notification('setRememberAuth'," + MainActivity.this.appRestrictions.get("rememberAuth") + ");");
                    } else {
                        MainActivity.this.webView.loadUrl("javascript:window.notification('setRememberAuth', true);");
                    }

                    if(MainActivity.this.appRestrictions.containsKey("disableCallSurveys")) {
                        MainActivity.this.webView.loadUrl("javascript:window.notification('setDisableCallSurveys'," + MainActivity.this.appRestrictions.get("disableCallSurveys") + ");");
                    } else {
                        MainActivity.this.webView.loadUrl("javascript:window.notification('setDisableCallSurveys', false);");
                    }

                    if(MainActivity.this.appRestrictions.containsKey("autoHideControls")) {
                        MainActivity.this.webView.loadUrl("javascript:window.notification('setAutoHideControls'," + MainActivity.this.appRestrictions.get("autoHideControls") + ");");
                    } else {
                        MainActivity.this.webView.loadUrl("javascript:window.notification('setAutoHideControls', false);");
                    }

                    if(MainActivity.this.needsToDisplayNeedsUpdateMessage()) {
                        MainActivity.this.webView.loadUrl("javascript:window.notification('setAppNeedsUpdate', true);");
                    } else {
                        MainActivity.this.webView.loadUrl("javascript:window.notification('setAppNeedsUpdate', false);");
                    }

                    // Authentication is attempted only when both the code and the device name are
                    // configured; the code is upper-cased first.
                    if(authenticationCode != null && deviceName != null) {
                        // Escape backslashes and quotes so the values stay inside the JS string literals
                        String safeCode = authenticationCode.toUpperCase().replace("\\", "\\\\").replace("'", "\\'");
                        String safeName = deviceName.replace("\\", "\\\\").replace("'", "\\'");
                        MainActivity.this.webView.loadUrl("javascript:window.notification('authDeviceIfNotAuthed','" + safeCode + "','" + safeName + "');");
                    }
                }
            });
        } else {
            // Without managed settings, the page gets the same defaults as the branch above, plus
            // setDefaultToVideo false.
            runOnUiThread(new Runnable() {
                public void run() {
                    MainActivity.this.webView.loadUrl("javascript:window.notification('setDisplaySettingsInApp', false);");
                    MainActivity.this.webView.loadUrl("javascript:window.notification('setShowSettings', true);");
                    MainActivity.this.webView.loadUrl("javascript:window.notification('setShowDeviceConfig', true);");
                    MainActivity.this.webView.loadUrl("javascript:window.notification('setDefaultToVideo', false);");
                    MainActivity.this.webView.loadUrl("javascript:window.notification('setRememberAuth', true);");
                    MainActivity.this.webView.loadUrl("javascript:window.notification('setDisableCallSurveys', false);");
                    MainActivity.this.webView.loadUrl("javascript:window.notification('setAutoHideControls', false);");

                    if(MainActivity.this.needsToDisplayNeedsUpdateMessage()) {
                        MainActivity.this.webView.loadUrl("javascript:window.notification('setAppNeedsUpdate', true);");
                    } else {
                        MainActivity.this.webView.loadUrl("javascript:window.notification('setAppNeedsUpdate', false);");
                    }
                }
            });
        }
    }

    /**
     * Builds appConfigParam from the current settings map, or first fills the map from
     * RestrictionsManager when it is null, then re-pushes the settings if the page has loaded.
     * Example: {"showsettings":"false"} encodes to
     * "&appConfig=%7B%22showsettings%22%3A%22false%22%7D".
     */
    private void loadMdmSettings() {

        if(appRestrictions != null) {
            JSONObject jsonObject = new JSONObject(appRestrictions);
            try {
                appConfigParam = "&appConfig=" + URLEncoder.encode(jsonObject.toString(), "UTF-8");
            } catch (Exception e) {
                // UTF-8 is always available, so this unencoded fallback only satisfies the checked
                // exception.
                appConfigParam = "&appConfig=" + jsonObject.toString();
            }

        } else {
            final RestrictionsManager restrictionsManager = (RestrictionsManager) getSystemService(Context.RESTRICTIONS_SERVICE);
            Bundle restrictions = restrictionsManager.getApplicationRestrictions();
            if (restrictions != null) {
                Log.e("LLS", "MDM settings found!: " + appRestrictions);
                Iterator<String> i = restrictions.keySet().iterator();
                appRestrictions = new HashMap<String, String>();
                while (i.hasNext()) {
                    String key = i.next();
                    Object value = restrictions.get(key);
                    Log.d("LLS",key);
                    // Only String and Boolean entries are kept; booleans become "true" or "false",
                    // and other types such as integers or bundles are dropped.
                    if(value instanceof String) {
                        appRestrictions.put(key, (String)value);
                    } else if (value instanceof Boolean) {
                        String boolString = (boolean)value ? "true" : "false";
                        appRestrictions.put(key, boolString);
                    }

                }
                // A bundle with no usable entries leaves the map null and appConfigParam
                // unchanged, so the next call reads RestrictionsManager again.
                if(appRestrictions.isEmpty()) {
                    appRestrictions = null;
                } else {
                    JSONObject jsonObject = new JSONObject(appRestrictions);
                    try {
                        appConfigParam = "&appConfig=" + URLEncoder.encode(jsonObject.toString(), "UTF-8");
                    } catch (Exception e) {
                        appConfigParam = "&appConfig=" + jsonObject.toString();
                    }
                }
            }

        }

        if (this.pageLoaded) {
            applyMdmSettings();
        }
    }

    /**
     * On API 23 and later, scans all audio devices for wired headphones or a wired headset;
     * Bluetooth outputs do not count. Older releases use isWiredHeadsetOn.
     */
    private boolean isHeadphonesPlugged() {
        boolean isPlugged = false;

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_ALL);
            for (AudioDeviceInfo device: devices) {

                if (device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                    isPlugged = true;
                    break;
                }
            }
        } else {
            isPlugged = audioManager.isWiredHeadsetOn();
        }

        return isPlugged;
    }

    /**
     * Each broadcast reruns loadMdmSettings; once the map is non-null, that call re-encodes the
     * existing map rather than reading the manager again.
     */
    private void listenForMdmChanges() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED);
        restrictionsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Read the application restrictions
                loadMdmSettings();
            }
        };
        // Register for broadcast changes.
        registerReceiver(restrictionsReceiver, filter);
    }

    private void listenForHeadphonePlugIn() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        headPhonesReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (!action.equals(Intent.ACTION_HEADSET_PLUG)) {
                    return;
                }

                // A state extra of 1 means plugged in; a missing extra defaults to 0 and is
                // treated as unplugged.
                int state = intent.getIntExtra("state", 0);
                boolean hasHeadPhones = state == 1;
                int hasMic = intent.getIntExtra("microphone", 0);

                if (hasHeadPhones) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            MainActivity.this.webView.loadUrl("javascript:window.notification('setDeviceSupportsSpeaker', false);");
                        }
                    });
                    audioManager.setSpeakerphoneOn(false);
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            MainActivity.this.webView.loadUrl("javascript:window.notification('setDeviceSupportsSpeaker', true);");
                        }
                    });
                    // On unplug, the last output the page chose is restored rather than forcing
                    // the speaker on.
                    setAudioOutputType(lastAudioOutput);
                }
            }
        };

        // Register for broadcast changes.
        registerReceiver(headPhonesReceiver, filter);
    }

    protected void removeListenForHeadphonePlugIn() {
        if (this.headPhonesReceiver != null) {
            unregisterReceiver(this.headPhonesReceiver);
            // Setting the field to null makes a second call a no-op, so the receiver is not
            // unregistered twice.
            this.headPhonesReceiver = null;
        }
    }

}
