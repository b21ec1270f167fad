/*
 * Robolectric tests for the SDK side: binding the hub through SDKManager, taking app actions,
 * reading the SDK profile and hearing its changes, the analytics queue's JSON round trip,
 * notification channels and shared-device result codes. setUp makes service binds connect at once,
 * and idle() runs callbacks posted to the main looper, so each test drives the code step by step
 * on one thread.
 */
package com.lanrilor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.gson.Gson;
import com.lanrilor.sdk.ClientAppInfo.Action;
import com.lanrilor.sdk.ClientAppInfo.ClientAppState;
import com.lanrilor.sdk.appinfo.AppStatusListener;
import com.lanrilor.sdk.profile.AnalyticsEventQueue;
import com.lanrilor.sdk.profile.IBaseConfiguration;
import com.lanrilor.sdk.profile.IOnConfigurationChangeListener;
import com.lanrilor.sdk.shareddevice.SharedDeviceResultReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SdkTest {
    /**
     * Two groups: Branding (u1) with color and logo, and Passcode (u2) with length; the change
     * test swaps the color setting for another.
     */
    static final String PROFILE = "{\"profileGroups\":[{\"type\":\"Branding\",\"uniqueIdentifier\":\"u1\",\"settings\":"
            + "[{\"name\":\"color\",\"value\":\"red\"},{\"name\":\"logo\",\"value\":\"a.png\"}]},"
            + "{\"type\":\"Passcode\",\"uniqueIdentifier\":\"u2\",\"settings\":[{\"name\":\"length\",\"value\":\"6\"}]}]}";

    final Application context = RuntimeEnvironment.getApplication();
    final List<String> heard = new ArrayList<>();
    /**
     * Starts NOT_AVAILABLE with nothing requested and INSTALL as its only eligible action.
     */
    final ClientAppInfo notes = new ClientAppInfo(ClientAppState.NOT_AVAILABLE, "/apps/notes.apk", "com.example.notes", "1.0",
            Action.NONE, Action.INSTALL);
    final AppStatusListener listener = new AppStatusListener() {
        public void onSuccess(Bundle result) {
            // Reads notes' fields when the callback runs, so the recorded line shows the app info
            // as it stands once the hub's answer arrives.
            heard.add("success " + notes.getState() + " " + notes.getEligibleAction() + " " + notes.getRequestedAction());
        }

        public void onFailure(Bundle result) {
            heard.add("failure " + notes.getState());
        }
    };

    @Before
    public void setUp() {
        // bindService then calls onServiceConnected at once, so SDKManager.init, which waits on a
        // latch on this same thread, gets the service instead of timing out after five seconds.
        shadowOf(context).setBindServiceCallsOnServiceConnectedDirectly(true);
    }

    static void idle() {
        // Runs everything queued on the main looper, where ResultReceiver answers and profile
        // updates land.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void takeActionReachesTheHubAndRefreshesTheApp() throws Exception {
        // The first HubStandIn argument is the custom settings and the second the profile JSON;
        // install makes the hub's service bindable here.
        new HubStandIn(null, null).install(context);
        SDKManager.init(context);
        // UPDATE is not among notes' eligible actions, so takeAction returns false and no callback
        // follows; INSTALL is eligible and is sent.
        assertFalse(notes.takeAction(Action.UPDATE, listener));
        assertTrue(notes.takeAction(Action.INSTALL, listener));
        idle();
        // A single entry: the refused UPDATE produced none. The numbers are state, eligible action
        // and requested action read after the reply.
        assertEquals(Arrays.asList("success 3 4 0"), heard);
    }

    @Test
    public void actionsNeedEveryBitEligibleAHubAndAnActionItCanDo() throws Exception {
        // Eligibility is a bit mask; two bits are set here.
        notes.setEligibleAction(Action.INSTALL | Action.UPDATE);
        assertTrue(notes.isUpdateAvailable());
        // Every requested bit must be eligible, so INSTALL|UPDATE passes while UPDATE|REMOVE fails
        // on its REMOVE bit.
        assertTrue(notes.isActionAvailable(Action.INSTALL | Action.UPDATE));
        assertFalse(notes.isActionAvailable(Action.REMOVE));
        assertFalse(notes.isActionAvailable(Action.UPDATE | Action.REMOVE));

        try {
            // No hub is installed yet in this test, so init fails and its message is the status
            // code's name.
            SDKManager.init(context);
            fail();
        } catch (LanriLorSDKException e) {
            assertEquals("SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE", e.getMessage());
        }
        // The failed init left the static service null, so takeAction returns false rather than
        // throwing.
        assertFalse(notes.takeAction(Action.UPDATE, listener));

        new HubStandIn(null, null).install(context);
        SDKManager.init(context);
        notes.setEligibleAction(Action.MAX);
        // MAX is made eligible so the call is sent; the test expects the hub's answer to reach
        // onFailure.
        assertTrue(notes.takeAction(Action.MAX, listener));
        idle();
        assertEquals(Arrays.asList("failure -1"), heard);
    }

    @Test
    public void profileSettingsAndTheirChangesReachListeners() throws Exception {
        HubStandIn hub = new HubStandIn(null, PROFILE);
        hub.install(context);
        IBaseConfiguration configuration = SDKManager.init(context).getSDKProfileManager();
        // Lookup by type returns that group's settings and lookup by UUID the same list for its
        // group; an unknown type gives null.
        assertEquals(2, configuration.getSettingsByType("Branding").size());
        assertEquals(configuration.getSettingsByType("Passcode"), configuration.getSettingsByUUID("u2"));
        assertNull(configuration.getSettingsByType("Wifi"));

        final List<Map<String, Set<String>>> changes = new ArrayList<>();
        IOnConfigurationChangeListener changeListener = (profile, changedKeys) -> changes.add(changedKeys);
        configuration.registerOnConfigurationChangeListener(changeListener);
        // Sending an identical profile must not notify, because no group differs.
        hub.setProfile(PROFILE);
        idle();
        assertTrue(changes.isEmpty());
        // Swapping color for font changes only Branding, and the reported keys are the union of
        // its old and new setting names, unchanged logo included.
        hub.setProfile(PROFILE.replace("{\"name\":\"color\",\"value\":\"red\"}", "{\"name\":\"font\",\"value\":\"Sans\"}"));
        idle();
        assertEquals(Arrays.asList(Collections.singletonMap("Branding", new HashSet<>(Arrays.asList("color", "logo", "font")))),
                changes);
        // After unregistering, the change back to the first profile adds nothing.
        configuration.unregisterOnConfigurationChangeListener(changeListener);
        hub.setProfile(PROFILE);
        idle();
        assertEquals(1, changes.size());
    }

    @Test
    public void analyticsQueueCountsResetsAndRestoresFromItsJson() {
        AnalyticsEventQueue queue = new AnalyticsEventQueue();
        queue.queueAnalyticsEvent("launch", "1");
        queue.queueAnalyticsEvent("call", "video");
        assertEquals(2, queue.getCount());
        String json = new Gson().toJson(queue);
        // Serialising the queue rebuilt from the JSON gives the same JSON, so every field survives
        // the round trip.
        assertEquals(json, new Gson().toJson(AnalyticsEventQueue.formEventQueuefromJson(json)));
        queue.resetAnalyticsEventQueue();
        // Reset drops the list itself to null, and getCount still answers 0.
        assertNull(queue.getList());
        assertEquals(0, queue.getCount());
    }

    @Test
    public void analyticsJsonIsReadUpToItsFirstBadEvent() {
        // The second event lacks value and date; reading stops there, so the session id and only
        // the first event are kept and the third is lost as well.
        AnalyticsEventQueue queue = AnalyticsEventQueue.formEventQueuefromJson("{\"sessionUUID\":\"s\",\"analyticsEventQueue\":["
                + "{\"analyticsKey\":\"a\",\"analyticsValue\":\"1\",\"date\":5},{\"analyticsKey\":\"b\"},"
                + "{\"analyticsKey\":\"c\",\"analyticsValue\":\"3\",\"date\":7}]}");
        assertEquals("s", queue.getSessionUUID());
        assertEquals(1, queue.getCount());
        // An empty event array yields a null list rather than an empty one.
        assertNull(AnalyticsEventQueue.formEventQueuefromJson("{\"analyticsEventQueue\":[]}").getList());
    }

    @Test
    public void notificationChannelsAreCreatedAndDeleted() {
        AWNotificationChannelPostOManager channels = new AWNotificationChannelPostOManager(context);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Two ids are SDK framework channels and one is not; deleteAll must clear both SDK
        // channels, and after delete("other") no channel at all may remain.
        for (String id : new String[]{"sdk_framework_sso", "sdk_framework_admin", "other"}) {
            channels.createNotificationChannel(id, id, "about " + id, NotificationManager.IMPORTANCE_DEFAULT);
        }
        assertEquals("about other", manager.getNotificationChannel("other").getDescription());
        channels.deleteAll();
        assertNull(manager.getNotificationChannel("sdk_framework_sso"));
        assertNull(manager.getNotificationChannel("sdk_framework_admin"));
        channels.delete("other");
        assertTrue(manager.getNotificationChannels().isEmpty());
    }

    @Test
    public void sharedDeviceResultsReachTheCallbackByCode() {
        SharedDeviceResultReceiver receiver = new SharedDeviceResultReceiver(new SharedDeviceResultReceiver.ResultReceiverCallBack() {
            public void onSuccess(Bundle resultData) {
                heard.add("success");
            }

            public void onError(Bundle resultData) {
                heard.add("error");
            }
        });
        // Three codes are sent in order but exactly one success and then one error must follow, so
        // one of the codes reaches neither callback.
        for (int code : new int[]{200, 400, 500}) {
            receiver.send(code, null);
        }
        idle();
        assertEquals(Arrays.asList("success", "error"), heard);
    }
}
