/*
 * Receives C2DM push messages, parses a JSON payload and shows a notification for those that carry
 * an alert. When the payload gives a link, the notification opens it. The no-link notification and
 * both message getters only log and return defaults; their log lines ask for them to be
 * overridden. refreshAppC2DMRegistrationState is static and registers or unregisters the app so
 * that registration follows the C2DM_ENABLE preference.
 */
package com.velsavio.nativeJNI;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.google.android.c2dm.C2DMBaseReceiver;
import com.google.android.c2dm.C2DMessaging;

import org.json.JSONException;
import org.json.JSONObject;

public class LibC2DMReceiver extends C2DMBaseReceiver {
    static final String TAG = "NewsfeedPush";
    
    public final static String C2DM_SENDER = "push-sender@example.com";
    public final static String GOOGLE_ACCOUNT_TYPE = "com.google";
    public static final String C2DM_MESSAGE_SYNC = "sync";
    public static final String C2DM_MESSAGE_EXTRA = "message";
    public static final String C2DM_ACCOUNT_EXTRA = "account_name";
    
    public LibC2DMReceiver() {
	super(C2DM_SENDER);
    }

    /**
     * Lets a subclass supply its own sender id instead of C2DM_SENDER.
     */
    public LibC2DMReceiver(String senderId) {
	super(senderId);
    }

    public void showNotification(Context localcontext, String message, int campaign_id) {
	Log.i("JAVAINFO", "C2DMReceiver::showNotification - OVERRIDE ME!!!");
    }

    public String getNotificationMessageAlert() {
	Log.i("JAVAINFO", "C2DMReceiver::showNotification - OVERRIDE ME!!!");
	return ("Velsavio News");
    }

    public String getNotificationMessage() {
	Log.i("JAVAINFO", "C2DMReceiver::showNotification - OVERRIDE ME!!!");
	return ("Velsavio News");
    }

    /**
     * Looks up a drawable named icon by name in the given context's package and posts an
     * auto-cancelling notification whose tap opens URL. It then records the campaign id in
     * NewsfeedPrefsNotified.
     */
    public void showNotificationURL(Context localcontext, String message, int campaign_id, String URL) {

	NotificationManager notifManager= (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

	int icon = localcontext.getResources().getIdentifier("icon", "drawable", localcontext.getPackageName());
	Notification note=new Notification(icon,
	   getNotificationMessageAlert(),
	   System.currentTimeMillis());

	Intent i=new Intent(Intent.ACTION_VIEW, Uri.parse(URL));
	PendingIntent pi=PendingIntent.getActivity(this, 0,
	   i, 0);

	note.setLatestEventInfo(this, getNotificationMessage(),
	   message, pi);
	note.defaults |= Notification.DEFAULT_LIGHTS;
	note.flags |= Notification.FLAG_AUTO_CANCEL;
	// A fixed id means each new notification replaces the previous one rather than stacking.
	notifManager.notify(37820, note);

	SharedPreferences settings = getSharedPreferences("NewsfeedPrefsNotified", MODE_PRIVATE);
	SharedPreferences.Editor editor = settings.edit();
	editor.putString("notified", "true");
	editor.putInt("notified_id", campaign_id);
	editor.commit();
	
    }


	@Override
	public void onRegistration(Context localcontext, String registrationId) {
		// C2DMessaging has stored the registration id already
	}

	@Override
	public void onError(Context localcontext, String errorId) {
		
	}

	@Override
	protected void onMessage(Context localcontext, Intent intent) {
		// The payload holds an aps object with an optional alert, and a newsfeed object with a
		// campaign_id string and an optional link.
		Log.i("Message", intent.getExtras().getString("payload"));
		try {
			JSONObject outer = new JSONObject(intent.getExtras().getString("payload"));
			if ( outer.getJSONObject("aps").has("alert") ) {
				Log.i("Message", outer.getJSONObject("aps").getString("alert"));
				// campaign_id is read as a string and parsed as an int; a missing newsfeed object
				// or missing id throws JSONException, which is caught below.
				int campaign_id = Integer.parseInt(outer.getJSONObject("newsfeed").getString("campaign_id"));
				String link = "";
				if ( outer.getJSONObject("newsfeed").has("link") ) {
					link = outer.getJSONObject("newsfeed").getString("link");
				}
				// An absent or empty link falls back to the plain notification.
				if ( link.length()>0 ) {
					showNotificationURL(localcontext, outer.getJSONObject("aps").getString("alert"), campaign_id, link);
				} else {
					showNotification(localcontext, outer.getJSONObject("aps").getString("alert"), campaign_id);
				}
			}
			
		} catch (JSONException e) {
			// A malformed payload is only logged, and no notification is shown.
			e.printStackTrace();
		} 

	}
	
	public static void refreshAppC2DMRegistrationState(Context ctx) {
		SharedPreferences settings = ctx.getSharedPreferences("NewsfeedPrefsC2DM", MODE_PRIVATE);
		// Defaults to 1, so push stays wanted unless C2DM_ENABLE was stored as 0.
		int set_enabled = settings.getInt("C2DM_ENABLE", 1); 
		boolean autoSyncDesired = set_enabled != 0;
		// An empty stored registration id counts as not registered.
		final boolean autoSyncEnabled = !C2DMessaging.getRegistrationId(ctx).equals("");
		// Acts only when wish and state differ; for example, C2DM_ENABLE 0 with a non-empty id
		// leads to unregister, and matching states do nothing.
		if (autoSyncEnabled != autoSyncDesired) {
			Log.i(TAG, "System-wide desirability for Newsfeed auto sync has changed; " +
					(autoSyncDesired ? "registering" : "unregistering") +
					" application with C2DM servers.");
			if (autoSyncDesired) {
				C2DMessaging.register(ctx, C2DM_SENDER);
			} else {
				C2DMessaging.unregister(ctx);
			}
		}
	}
}
