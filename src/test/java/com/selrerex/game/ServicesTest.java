/*
 * Tests two jobs the launcher does off its screens. The first test builds a Firebase message as a
 * raw Bundle and hands it straight to the messaging service twice: once before and once after the
 * notification permission is granted. It then reads the shown notification back from the shadow
 * notification manager. The second test registers the PlayStoreReferrer service, starts the
 * launcher twice through the harness, and checks the statistics the harness server recorded and
 * the second launcher's login URL.
 */
package com.selrerex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;
import com.selrerex.game.service.PushNotificationMessagingService;

import host.PlayStoreReferrer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 14 and 15: push notifications and the install referrer statistics. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    /**
     * setUp only creates the harness. Each test starts the launcher itself, if it needs one, so
     * that the referrer service can be registered first.
     */
    private LauncherHarness harness;

    @Before
    public void setUp() throws Exception {
        harness = new LauncherHarness();
    }

    @After
    public void tearDown() {
        harness.stop();
    }

    @Test
    public void pushNotificationIsShownOnItsChannelOnceAllowedAndOpensItsUrl() {
        Application app = RuntimeEnvironment.getApplication();
        Bundle push = new Bundle();
        // These are raw gcm.n.* keys, the form in which RemoteMessage carries a notification's
        // fields; url is a plain data entry.
        push.putString("gcm.n.e", "1");
        push.putString("gcm.n.title", "Event");
        push.putString("gcm.n.body", "Double rewards today");
        push.putString("gcm.n.android_channel_id", "event");
        push.putString("url", "https://news.example/event");
        // The service is created directly rather than through Firebase delivery, so
        // onMessageReceived runs on the test thread.
        PushNotificationMessagingService service = Robolectric.buildService(PushNotificationMessagingService.class).create().get();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        service.onMessageReceived(new RemoteMessage(push));
        // Nothing is posted while POST_NOTIFICATIONS is not granted.
        assertEquals(0, shadowOf(manager).size());

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        service.onMessageReceived(new RemoteMessage(push));
        assertNotNull(manager.getNotificationChannel("event"));
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("event", shown.getChannelId());
        assertEquals("Double rewards today", shown.extras.getString(Notification.EXTRA_TEXT));
        // The notification opens the message's url, which the content intent carries as its data.
        assertEquals("https://news.example/event", shadowOf(shown.contentIntent).getSavedIntent().getDataString());
    }

    @Test
    public void installReferrerIsSentOnceWithTheInstallStatistics() throws Exception {
        // The service is registered before the launcher starts, so it is in place when the
        // launcher asks for the referrer.
        PlayStoreReferrer.install(RuntimeEnvironment.getApplication(), "utm_source=test");
        harness.startReady();
        // The statistics go out on a background request, so the test polls until the server has
        // recorded one.
        LauncherHarness.waitFor(() -> harness.server.statistics.size() == 1);
        assertEquals("utm_source=test", harness.server.statistics.get(0).get("installReferrer"));
        // The test also waits until the launcher has saved that the referrer step ran, so the
        // restart below checks that saved flag rather than a race.
        LauncherHarness.waitFor(() -> LauncherHarness.launcherPrefs().getBoolean("GoogleReferrerInstallExecuted", false));

        // The first activity is destroyed before a second one starts against the same server and
        // preferences.
        harness.controller.pause().stop().destroy();
        LauncherActivity again = harness.startReady();
        // There is still one record: the second start sends no statistics again.
        assertEquals(1, harness.server.statistics.size());
        // the saved referrer goes on to the login page
        again.findViewById(R.id.authenticationButton).performClick();
        ViewGroup frame = again.findViewById(R.id.authenticationFrameLayout);
        String url = shadowOf((WebView) frame.getChildAt(0)).getLastLoadedUrl();
        // The saved referrer reaches the login URL encoded, with = written as %3D.
        assertTrue(url, url.contains("&install-referrer=utm_source%3Dtest"));
    }
}
