/*
 * Wires in-app billing into the cocojava activity. Unless cocojava.mCustomInApp is set, onCreate
 * builds the billing service, a purchase database and an observer registered with ResponseHandler,
 * then asks whether billing is supported. The observer's callbacks set mBillingSupported and
 * collect purchased ids in mOwnedItems. They also turn each purchase response into a code of 1, 0
 * or -1, bump per-product counters in shared preferences and pass the code to native code through
 * CocoJNI on the GL thread. Both purchase request methods are gated on mBillingSupported, so a
 * request reaches the service only after onBillingSupported(true).
 */
package com.velsavio.nativeJNI;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class InAppActivity extends cocojava implements DialogInterface.OnDismissListener {

    private enum Managed { MANAGED, UNMANAGED }
    
    private static final String TAG = "Velsavio";

    private static final String LOG_TEXT_KEY = "Velsavio_LOG_TEXT";
    /**
     * Preference flag written once a restore-transactions request succeeds; restoreDatabase keeps
     * asking for a restore until it is true.
     */
    private static final String DB_INITIALIZED = "db_initialized";

    private static final int DIALOG_CANNOT_CONNECT_ID = 1;
    private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;

    private LibBillingService mBillingService;
    private PurchaseDatabase mPurchaseDatabase;

    private Handler mHandler;
    private VelsavioPurchaseObserver mVelsavioPurchaseObserver;
    /**
     * Product ids known to be purchased; onPurchaseStateChange and the background load add to it,
     * and no code shown removes entries.
     */
    private Set<String> mOwnedItems = new HashSet<String>();
    private String mPayloadContents = null;

    /**
     * Stays false until the observer reports support, so earlier purchase requests only show the
     * not-supported dialog.
     */
    private boolean mBillingSupported = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

	// With a custom in-app implementation none of the billing objects are created and they stay
	// null, which onDestroy checks for.
	if ( !cocojava.mCustomInApp ) {
	    mHandler = new Handler();
	    mVelsavioPurchaseObserver = new VelsavioPurchaseObserver(mHandler);
	    mBillingService = new LibBillingService();
	    mBillingService.setContext(this);
	    
	    mPurchaseDatabase = new PurchaseDatabase(this);
	    
	    ResponseHandler.register(mVelsavioPurchaseObserver);
	    
	    // A false return shows the cannot-connect dialog; a support answer is handled in the
	    // observer's onBillingSupported.
	    if (!mBillingService.checkBillingSupported()) {
		showDialog(DIALOG_CANNOT_CONNECT_ID);
	    }
	}
    }

    @Override
    protected void onStart() {
	super.onStart();
	if ( !cocojava.mCustomInApp ) {
	    // Registering in onStart pairs with the unregister in onStop, so the observer gets
	    // callbacks while the activity is started.
	    ResponseHandler.register(mVelsavioPurchaseObserver);
	}
    }

    /**
     * Reloads owned items on each real resume; the load only adds to mOwnedItems and never clears
     * it.
     */
    protected void onRealResume() {
	super.onRealResume();
	if (!cocojava.mCustomInApp) {
	    initializeOwnedItems();
	}
    }

    @Override
    protected void onStop() {
	super.onStop();
	ResponseHandler.unregister(mVelsavioPurchaseObserver);
    }

    @Override
    protected void onDestroy() {
	super.onDestroy();
	// billing objects are not created when a custom in-app implementation is used
	if (mPurchaseDatabase != null) {
	    mPurchaseDatabase.close();
	}
	if (mBillingService != null) {
	    mBillingService.unbind();
	}
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
	super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
	// Both dialogs report dismissal to onDismiss, which forwards the pending purchase result.
	switch (id) {
	case DIALOG_CANNOT_CONNECT_ID: {
	    Dialog dialog = createDialog("Can't connect to Market",
				"This app cannot connect to Market.");
	    dialog.setOnDismissListener(this);
	    return dialog;
	}
	case DIALOG_BILLING_NOT_SUPPORTED_ID: {
	    Dialog dialog = createDialog("Can't make purchases",
				"The Market billing service is not available at this time.  " +
				"You can continue to use this app but you won't be able to make purchases.");
	    dialog.setOnDismissListener(this);
	    return dialog;
	}
	default:
	    return null;
	}
    }

    /**
     * Builds a warning dialog that cannot be cancelled by back; OK just closes it, and the second
     * button opens a localized help page with ACTION_VIEW.
     */
    private Dialog createDialog(String title, String message) {
	String helpUrl = replaceLanguageAndRegion("http://market.android.com/support/bin/answer.py?answer=1050566&hl=%lang%&dl=%region%");

	final Uri helpUri = Uri.parse(helpUrl);

	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	builder.setTitle(title)
	.setIcon(android.R.drawable.stat_sys_warning)
	.setMessage(message)
	.setCancelable(false)
	.setPositiveButton(android.R.string.ok, null)
	.setNegativeButton("Learn more", new DialogInterface.OnClickListener() {
		
		public void onClick(DialogInterface dialog, int which) {
		    Intent intent = new Intent(Intent.ACTION_VIEW, helpUri);
		    startActivity(intent);
		}
	});
	    
	return builder.create();
    }

    private String replaceLanguageAndRegion(String str) {
	
	
	// Fills the tokens from the default locale, lowercased; for a French-Canada locale, %lang%
	// becomes fr and %region% becomes ca. Strings without either token come back unchanged.
	if (str.contains("%lang%") || str.contains("%region%")) {
	    Locale locale = Locale.getDefault();

	    str = str.replace("%lang%", locale.getLanguage().toLowerCase());
	    str = str.replace("%region%", locale.getCountry().toLowerCase());
	}

	return str;
    }

    private void restoreDatabase() {
	// getPreferences keeps a file private to this activity, separate from the named INAPP_*
	// preference files.
	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	boolean initialized = prefs.getBoolean(DB_INITIALIZED, false);
	if (!initialized) {
	    mBillingService.restoreTransactions();
	    Log.i("InAppActivity", "restoring transations");
	} 
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
	// Dismissing a dialog reports the current mInAppResponce for the pending product, first to the
	// Java delegate and then to native code on the GL thread. Nothing is reported when no product
	// is pending.
	if ( mProductId != null ) {

	    inAppResponce(mInAppResponce, mProductId); // call dismiss delegate

	    mGLView.queueEvent(new Runnable() {
		    public void run() {
			CocoJNI.MsetInAppResponce(mInAppResponce, mInAppCallback, mInAppSelf, mProductId);
		    }});
	}
    }
    
    private class VelsavioPurchaseObserver extends PurchaseObserver {
	public VelsavioPurchaseObserver(Handler handler) {
	    super(InAppActivity.this, handler);
	}

	@Override
	public void onBillingSupported(boolean supported) {
	    // Support triggers a restore of past transactions, at most until DB_INITIALIZED is set;
	    // lack of support shows the not-supported dialog.
	    if (supported) {
		restoreDatabase();
		mBillingSupported = true;
	    } else {
		showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
		mBillingSupported = false;
	    }
	}

	@Override
	public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
					  int quantity, long purchaseTime, String developerPayload) {
	    // Only PURCHASED adds an id; other states leave mOwnedItems as it is.
	    if (purchaseState == Consts.PurchaseState.PURCHASED) {
		mOwnedItems.add(itemId);
	    }
	}

	@Override
	public void onRequestPurchaseResponse(LibBillingService.RequestPurchase request, Consts.ResponseCode responseCode) {

	    // RESULT_OK maps to 1, user cancel to -1 and every other code to 0; the same value goes to
	    // the delegate and to native code.
	    if (responseCode == Consts.ResponseCode.RESULT_OK) {
		mInAppResponce = 1;
	    } else if ( responseCode == Consts.ResponseCode.RESULT_USER_CANCELED ){
		mInAppResponce = -1;
	    } else {
		mInAppResponce = 0;
	    }

	    inAppResponce(mInAppResponce, mProductId); // call responce delegate

	    if ( mInAppResponce == 1 ) { // store only valid purchases
		// When pending purchases are stored, a separate INAPP_PURCHASED_TEMP counter is bumped as
		// well.
		if ( mSTORE_PENDING_PURCHASES ) {
		    SharedPreferences settingsT = mContext.getSharedPreferences("INAPP_PURCHASED_TEMP", MODE_PRIVATE); 
		    int amountT = settingsT.getInt(cocojava.mProductId, 0);
		    amountT++;
		    SharedPreferences.Editor editorT = settingsT.edit();
		    editorT.putInt(cocojava.mProductId, amountT);
		    editorT.commit();
		}

		// Each successful response adds one per product id, so a product bought twice reads 2 here
		// and in INAPP_PURCHASED_HISTORY; commit writes synchronously.
		SharedPreferences settings = mContext.getSharedPreferences("INAPP_PURCHASED", MODE_PRIVATE);
		int amount = settings.getInt(mProductId, 0);
		amount++;
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(mProductId, amount);
		editor.commit();

		SharedPreferences settingsH = mContext.getSharedPreferences("INAPP_PURCHASED_HISTORY", MODE_PRIVATE); 
		int amountH = settingsH.getInt(mProductId, 0);
		amountH++;
		SharedPreferences.Editor editorH = settingsH.edit();
		editorH.putInt(mProductId, amountH);
		editorH.commit();

		((cocojava)mContext).googleTracker.trackEvent("BuyEvents", "Bought", mProductId, 1);
		((cocojava)mContext).googleTracker.dispatch();

	    }

	    // Runs for every response code, so native code also learns of cancels (-1) and failures
	    // (0).
	    mGLView.queueEvent(new Runnable() {
		    public void run() {
			CocoJNI.MsetInAppResponce(mInAppResponce, mInAppCallback, mInAppSelf, mProductId);
		    }});
    	}

	@Override
	public void onRestoreTransactionsResponse(LibBillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
	    // Only RESULT_OK sets the flag, so a failed restore is asked for again on the next support
	    // callback.
	    if (responseCode == Consts.ResponseCode.RESULT_OK) {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(DB_INITIALIZED, true);
		edit.commit();
	    }
	}
    }

    private void initializeOwnedItems() {
	    // The database query runs on a new thread to keep it off the caller's thread.
	    new Thread(new Runnable() {
		    public void run() {
			doInitializeOwnedItems();
		    }
		}).start();
    }

    private void doInitializeOwnedItems() {
	Cursor cursor = mPurchaseDatabase.queryAllPurchasedItems();
	// A null cursor leaves mOwnedItems unchanged.
	if (cursor == null) {
	    return;
	}
	
	final Set<String> ownedItems = new HashSet<String>();
	try {
	    // Product ids are read from the _id column. If the column is missing this throws, and the
	    // finally block still closes the cursor.
	    int productIdCol = cursor.getColumnIndexOrThrow("_id");
	    while (cursor.moveToNext()) {
		String productId = cursor.getString(productIdCol);
		ownedItems.add(productId);
	    }
	} finally {
	    cursor.close();
	}

	// We will add the set of owned items in a new Runnable that runs on
	// the UI thread so that we don't need to synchronize access to
	// mOwnedItems.
	mHandler.post(new Runnable() {
		public void run() {
		    mOwnedItems.addAll(ownedItems);
		}
	    });
    }

    /**
     * Products already in mOwnedItems are answered locally with code 1 and counted in
     * INAPP_PURCHASED_OWNED instead of starting a new purchase. Other products go to the billing
     * service.
     */
    public void requestPurchaseActManaged(String productId) {
	if ( !mBillingSupported ) {
	    showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
	} else {
	    if ( mOwnedItems.contains(productId) ){
		Log.i(TAG, "already bought: " + productId );
		mInAppResponce = 1;
		inAppResponce(mInAppResponce, mProductId); // call responce delegate

		SharedPreferences settings = mContext.getSharedPreferences("INAPP_PURCHASED_OWNED", MODE_PRIVATE);
		int amount = settings.getInt(mProductId, 0);
		amount++;
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(mProductId, amount);
		editor.commit();
		mGLView.queueEvent(new Runnable() {
			public void run() {
			    CocoJNI.MsetInAppResponce(mInAppResponce, mInAppCallback, mInAppSelf, mProductId);
			}});

	    } else {
		Log.d(TAG, "buying: " + productId);
		// A false return from requestPurchase shows the not-supported dialog, and no response code
		// is sent in that case.
		if (!mBillingService.requestPurchase(productId, null)) {
		    showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
		}
	    }
	}
    }

    /**
     * Reflects only what mOwnedItems holds so far; until the background load has posted its
     * results, this can return 0 for an owned product.
     */
    public int isPurchaseReallyOwned(String productId) {
	return mOwnedItems.contains(productId) ? 1 : 0;
    }

    /**
     * Unlike the managed variant, this never consults mOwnedItems and always asks the billing
     * service.
     */
    public void requestPurchaseAct(String productId) {
	if ( !mBillingSupported ) {
	    showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
	} else {
	    Log.d(TAG, "buying: " + productId);
	    if (!mBillingService.requestPurchase(productId, null)) {
		showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
	    }
	}
    }
}
