/*
 * Base for receivers of billing answers: ResponseHandler posts each answer as a Runnable to
 * mHandler, so every abstract method runs on the thread of the Handler passed in here, with one
 * method for each kind of answer.
 */
package com.velsavio.nativeJNI;

import android.app.Activity;
import android.os.Handler;

public abstract class PurchaseObserver {

    final Handler mHandler;

    public PurchaseObserver(Activity activity, Handler handler) {
	mHandler = handler;
    }

    public abstract void onBillingSupported(boolean supported);

    public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
					       int quantity, long purchaseTime, String developerPayload);

    public abstract void onRequestPurchaseResponse(LibBillingService.RequestPurchase request,
						   Consts.ResponseCode responseCode);

    public abstract void onRestoreTransactionsResponse(LibBillingService.RestoreTransactions request,
						       Consts.ResponseCode responseCode);
}
