// Stand-in for the Market's in-app billing service (not rebuilt here): it answers in-process.
// Billing is supported and it sells nothing: each purchase answers RESULT_USER_CANCELED.
// Only a test's own call to setSelling or setBillingSupported changes that.
package com.android.vending.billing;

public class MarketBillingService {

    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int PURCHASED = 0;

    public interface PurchaseListener {
	void onPurchaseStateChanged(String itemId, int purchaseState, long purchaseTime, String developerPayload);
    }

    private static boolean sSupported = true;
    private static boolean sSelling = false;

    public static void setBillingSupported(boolean supported) {
	sSupported = supported;
    }

    public static void setSelling(boolean selling) {
	sSelling = selling;
    }

    public int checkBillingSupported() {
	return sSupported ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    public int requestPurchase(String itemId, String developerPayload, PurchaseListener listener) {
	if (!sSupported) {
	    return RESULT_BILLING_UNAVAILABLE;
	}
	if (!sSelling) {
	    return RESULT_USER_CANCELED;
	}
	listener.onPurchaseStateChanged(itemId, PURCHASED, System.currentTimeMillis(), developerPayload);
	return RESULT_OK;
    }

    public int restoreTransactions() {
	return checkBillingSupported();
    }
}
