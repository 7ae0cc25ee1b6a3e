/*
 * Connects the game to MarketBillingService once setContext has built it. Each request returns
 * false while there is no service, either before setContext or after unbind. Otherwise it calls
 * the service and hands the numeric answer to ResponseHandler as a Consts enum. Passing this to
 * requestPurchase makes the service report state changes back through onPurchaseStateChanged.
 */
package com.velsavio.nativeJNI;

import android.content.Context;

import com.android.vending.billing.MarketBillingService;

public class LibBillingService implements MarketBillingService.PurchaseListener {

    public static class RequestPurchase {
    }

    public static class RestoreTransactions {
    }

    private Context mContext;
    private MarketBillingService mService;

    public void setContext(Context context) {
	mContext = context;
	mService = new MarketBillingService();
    }

    public boolean checkBillingSupported() {
	if (mService == null) {
	    return false;
	}
	ResponseHandler.checkBillingSupportedResponse(
	    mService.checkBillingSupported() == MarketBillingService.RESULT_OK);
	// True only means the question was asked; whether billing is supported reaches the observer
	// through ResponseHandler.
	return true;
    }

    public boolean requestPurchase(String productId, String developerPayload) {
	if (mService == null) {
	    return false;
	}
	int responseCode = mService.requestPurchase(productId, developerPayload, this);
	// The answer is used as an ordinal of Consts.ResponseCode, so it must lie in 0 to 6; for
	// example, 1 becomes RESULT_USER_CANCELED.
	ResponseHandler.responseCodeReceived(new RequestPurchase(), Consts.ResponseCode.values()[responseCode]);
	return true;
    }

    public boolean restoreTransactions() {
	if (mService == null) {
	    return false;
	}
	int responseCode = mService.restoreTransactions();
	ResponseHandler.responseCodeReceived(new RestoreTransactions(), Consts.ResponseCode.values()[responseCode]);
	return true;
    }

    public void onPurchaseStateChanged(String itemId, int purchaseState, long purchaseTime, String developerPayload) {
	// Every change is reported with quantity 1, and purchaseState indexes Consts.PurchaseState, so
	// 0 gives PURCHASED.
	ResponseHandler.purchaseResponse(mContext, Consts.PurchaseState.values()[purchaseState],
					 itemId, 1, purchaseTime, developerPayload);
    }

    public void unbind() {
	mService = null;
    }
}
