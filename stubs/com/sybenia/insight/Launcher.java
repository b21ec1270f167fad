package com.sybenia.insight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lanrilor.sdk.HubStandIn;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Duration;

/**
 * The start, not a test: plays the Android device that launches MainActivity, with Robolectric as
 * the device. It gives the device an ANDROID_ID, starts the stand-ins that were asked for, builds
 * MainActivity from the launcher intent or a deep link, runs the main looper on the device's
 * clock, and prints every URL and javascript: call that the WebView receives and every dialog
 * shown. Options:
 *   --offline              the portal and store stand-in is not running
 *   --store-version V      the store lists version V of the app (default 2.0.2)
 *   --hub FILE             the LanriLor hub stand-in is installed with FILE's custom-settings XML
 *   --seconds N            how long the device runs (default 8)
 *   LINK                   a deep link, e.g. insight://launch?id=7
 */
public class Launcher {

    public static void main(String[] args) {
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--offline")) {
                System.setProperty("launch.offline", "true");
            } else if (args[i].startsWith("--")) {
                System.setProperty("launch." + args[i].substring(2), args[++i]);
            } else {
                System.setProperty("launch.link", args[i]);
            }
        }
        Result result = new JUnitCore().run(Device.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = RecordingWebView.class)
    public static class Device {

        private int printedLoads = 0;
        private int printedDialogs = 0;

        @Test
        public void run() throws Exception {
            PortalStandIn portal = new PortalStandIn();
            portal.listVersion("com.sybenia.insight", System.getProperty("launch.store-version", "2.0.2"));
            if (System.getProperty("launch.offline") == null) {
                portal.start();
            }
            Application application = RuntimeEnvironment.getApplication();
            Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID,
                    String.format("%016x", new SecureRandom().nextLong()));
            String hubSettings = System.getProperty("launch.hub");
            if (hubSettings != null) {
                String xml = new String(Files.readAllBytes(Paths.get(hubSettings)), StandardCharsets.UTF_8);
                new HubStandIn(xml, "{\"profileGroups\":[]}").install(application);
            }
            String link = System.getProperty("launch.link");
            Intent intent = link == null
                    ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

            long seconds = Long.parseLong(System.getProperty("launch.seconds", "8"));
            for (int step = 0; step < seconds * 10; step++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                print(activity);
            }
            if (System.getProperty("launch.offline") == null) {
                portal.stop();
            }
        }

        private void print(MainActivity activity) {
            ViewGroup window = activity.findViewById(R.id.mwindow);
            if (window.getChildCount() > 0) {
                RecordingWebView webView = Shadow.extract((WebView) window.getChildAt(0));
                while (printedLoads < webView.loads.size()) {
                    System.out.println("WebView: " + webView.loads.get(printedLoads++));
                }
            }
            while (printedDialogs < ShadowDialog.getShownDialogs().size()) {
                Dialog dialog = ShadowDialog.getShownDialogs().get(printedDialogs++);
                ShadowAlertDialog alert = Shadow.extract(dialog);
                System.out.println("Dialog: " + alert.getTitle() + ": " + alert.getMessage());
            }
        }
    }
}
