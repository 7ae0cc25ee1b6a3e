/*
 * Activity that hosts the engine's GL view with a ClearRenderer, forwards pause and resume to that
 * view, and refreshes push registration at creation. Static fields hold the activity and the one
 * pending in-app request: product id, callback and self, with the answer reset to 0.
 * requestInAppPurchase relies on mContext having been set by onCreate.
 */
package com.velsavio.nativeJNI;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class cocojava extends Activity {

    public static boolean mCustomInApp = false;
    public static boolean mSTORE_PENDING_PURCHASES = false;

    public static String mProductId = null;
    public static int mInAppResponce = 0;
    public static int mInAppCallback = 0;
    public static int mInAppSelf = 0;

    public static Context mContext;
    protected ClearGLSurfaceView mGLView;
    public GoogleAnalyticsTracker googleTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// Stored statically so that the static requestInAppPurchase can reach the most recently
	// created activity.
	mContext = this;
	googleTracker = GoogleAnalyticsTracker.getInstance();

	mGLView = new ClearGLSurfaceView(this);
	// setRenderer starts the view's render thread and may be called only once per view.
	mGLView.setRenderer(new ClearRenderer());
	setContentView(mGLView);

	LibC2DMReceiver.refreshAppC2DMRegistrationState(this);
    }

    @Override
    protected void onPause() {
	super.onPause();
	// GLSurfaceView expects the activity to forward onPause and onResume so it can pause and
	// resume its render thread.
	mGLView.onPause();
    }

    @Override
    protected void onResume() {
	super.onResume();
	mGLView.onResume();
	// Runs after the GL view has resumed, as a hook for subclasses.
	onRealResume();
    }

    protected void onRealResume() {
    }

    // delegate: a game overrides it to hear each in-app answer
    public void inAppResponce(int responce, String productId) {
    }

    // called by the engine to buy an item; the answer comes back through CocoJNI.MsetInAppResponce
    public static void requestInAppPurchase(final String productId, int callback, int self, final boolean managed) {
	mProductId = productId;
	mInAppCallback = callback;
	mInAppSelf = self;
	// Cleared to 0 on each request, so no earlier request's answer is left in it.
	mInAppResponce = 0;
	// mContext must be an InAppActivity, or the cast throws ClassCastException; it is null before
	// any onCreate.
	final InAppActivity activity = (InAppActivity) mContext;
	// The purchase always starts on the UI thread, whatever thread calls this; managed chooses
	// requestPurchaseActManaged over requestPurchaseAct.
	activity.runOnUiThread(new Runnable() {
		public void run() {
		    if (managed) {
			activity.requestPurchaseActManaged(productId);
		    } else {
			activity.requestPurchaseAct(productId);
		    }
		}});
    }
}
