/*
 * Checks push handling end to end without a network. deliver sends an intent as a broadcast,
 * expects it to start LibC2DMReceiver, and then runs that service's onHandleIntent itself. One
 * test shows which news payloads become a notification and what is saved about them. The other
 * follows registration at game start, the storing of the id that comes back, and unregistering
 * once the enable flag in preferences is 0.
 */
package com.velsavio.nativeJNI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.android.c2dm.C2DMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    // delivers as the library does: a broadcast to C2DMBroadcastReceiver, then the service it starts
    private void deliver(Intent intent) {
        mApp.sendBroadcast(intent.addCategory(mApp.getPackageName()));
        // Idling lets the receiver run and start the service; the started intent is then read back
        // rather than run by the system.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(mApp).getNextStartedService();
        assertEquals(LibC2DMReceiver.class.getName(), started.getComponent().getClassName());
        // onHandleIntent is called directly on the test thread, so its work is finished before
        // deliver returns.
        Robolectric.buildService(LibC2DMReceiver.class, started).create().get().onHandleIntent(started);
    }

    private void deliverNews(String payload) {
        deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("payload", payload));
    }

    @Test
    public void newsWithALinkIsNotifiedAndRecordedOtherwiseNothingShows() {
        NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // campaign_id arrives as the string "7" but is saved as the int 7.
        deliverNews("{\"aps\":{\"alert\":\"New level\"},\"newsfeed\":{\"campaign_id\":\"7\",\"link\":\"http://news.example/7\"}}");
        // The same id is looked up again at the end to show that nothing new was posted.
        Notification notification = shadowOf(manager).getNotification(37820);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("http://news.example/7", tap.getDataString());
        SharedPreferences notified = mApp.getSharedPreferences("NewsfeedPrefsNotified", 0);
        assertEquals("true", notified.getString("notified", null));
        assertEquals(7, notified.getInt("notified_id", 0));

        // Cleared so the final null check passes only if neither of the next two payloads posts
        // anything.
        manager.cancelAll();
        // A campaign without a link gives no notification, and neither does a payload that is not
        // JSON.
        deliverNews("{\"aps\":{\"alert\":\"New level\"},\"newsfeed\":{\"campaign_id\":\"8\"}}");
        deliverNews("not json");
        assertNull(shadowOf(manager).getNotification(37820));
    }

    @Test
    public void theGameRegistersAtStartAndUnregistersWhenDisabled() throws Exception {
        GameTest.startGame();
        Intent register = shadowOf(mApp).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
        assertEquals(LibC2DMReceiver.C2DM_SENDER, register.getStringExtra("sender"));

        // The registration answer takes the same receiver-then-service path as news.
        deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-42"));
        assertEquals("reg-42", C2DMessaging.getRegistrationId(mApp));

        // commit writes synchronously, so the refresh below already sees C2DM_ENABLE as 0.
        mApp.getSharedPreferences("NewsfeedPrefsC2DM", 0).edit().putInt("C2DM_ENABLE", 0).commit();
        LibC2DMReceiver.refreshAppC2DMRegistrationState(mApp);
        assertEquals("com.google.android.c2dm.intent.UNREGISTER", shadowOf(mApp).getNextStartedService().getAction());
    }
}
