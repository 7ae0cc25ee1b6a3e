/*
 * Static relay between LibBillingService and a single registered PurchaseObserver. register
 * replaces any earlier observer. Each response method reads the observer once into a local and
 * posts a Runnable to that observer's Handler; when no observer is registered, the answer is
 * dropped. purchaseResponse first stores a PURCHASED item in PurchaseDatabase, whether or not
 * anyone is listening.
 */
package com.velsavio.nativeJNI;

import android.content.Context;

// hands the Market's answers to the registered observer, on the UI thread through its Handler
public class ResponseHandler {

    private static PurchaseObserver sPurchaseObserver;

    public static synchronized void register(PurchaseObserver observer) {
	sPurchaseObserver = observer;
    }

    public static synchronized void unregister(PurchaseObserver observer) {
	// The comparison is by identity, so an observer that was already replaced cannot clear its
	// successor.
	if (sPurchaseObserver == observer) {
	    sPurchaseObserver = null;
	}
    }

    private static void post(PurchaseObserver observer, Runnable call) {
	if (observer != null) {
	    observer.mHandler.post(call);
	}
    }

    public static void checkBillingSupportedResponse(final boolean supported) {
	// Copying the observer into a final local means the Runnable calls the same observer that post
	// checked for null, even if unregister runs before the Runnable does.
	final PurchaseObserver observer = sPurchaseObserver;
	post(observer, new Runnable() {
		public void run() {
		    observer.onBillingSupported(supported);
		}});
    }

    public static void responseCodeReceived(final LibBillingService.RequestPurchase request,
					    final Consts.ResponseCode responseCode) {
	final PurchaseObserver observer = sPurchaseObserver;
	post(observer, new Runnable() {
		public void run() {
		    observer.onRequestPurchaseResponse(request, responseCode);
		}});
    }

    public static void responseCodeReceived(final LibBillingService.RestoreTransactions request,
					    final Consts.ResponseCode responseCode) {
	final PurchaseObserver observer = sPurchaseObserver;
	post(observer, new Runnable() {
		public void run() {
		    observer.onRestoreTransactionsResponse(request, responseCode);
		}});
    }

    public static void purchaseResponse(Context context, final Consts.PurchaseState purchaseState,
					final String productId, final int quantity,
					final long purchaseTime, final String developerPayload) {
	if (purchaseState == Consts.PurchaseState.PURCHASED) {
	    // The row is written on the calling thread before anything is posted.
	    PurchaseDatabase db = new PurchaseDatabase(context);
	    db.insertPurchasedItem(productId);
	    // Each PURCHASED answer opens and closes its own helper.
	    db.close();
	}
	final PurchaseObserver observer = sPurchaseObserver;
	post(observer, new Runnable() {
		public void run() {
		    observer.onPurchaseStateChange(purchaseState, productId, quantity, purchaseTime, developerPayload);
		}});
    }
}
