package com.velsavio.nativeJNI;

public class Consts {

    // the order gives the codes that the Market answers with
    public enum ResponseCode {
	RESULT_OK,
	RESULT_USER_CANCELED,
	RESULT_SERVICE_UNAVAILABLE,
	RESULT_BILLING_UNAVAILABLE,
	RESULT_ITEM_UNAVAILABLE,
	RESULT_DEVELOPER_ERROR,
	RESULT_ERROR
    }

    /**
     * Looked up by ordinal, so this order sets the state numbers: PURCHASED is 0.
     */
    public enum PurchaseState {
	PURCHASED,
	CANCELED,
	REFUNDED
    }
}
