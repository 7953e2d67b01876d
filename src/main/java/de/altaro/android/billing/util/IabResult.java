/*
 * Pairs a billing response code with a readable message that the constructor builds from
 * IabHelper.getResponseDesc. Success means the code equals RESULT_OK (0). Every other code,
 * including ones not listed here, counts as failure.
 */
package de.altaro.android.billing.util;

public class IabResult {

	/* * Success. */
	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;
	public static final int RESULT_BILLING_UNAVAILABLE = 3;
	public static final int RESULT_ITEM_UNAVAILABLE = 4;
	public static final int RESULT_DEVELOPER_ERROR = 5;
	public static final int RESULT_ERROR = 6;
	public static final int RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int RESULT_ITEM_NOT_OWNED = 8;

	private int mResponse;
	private String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		// A null or blank message is replaced by the description alone. Otherwise the description
		// is appended, so "timeout" with code 6 becomes "timeout (response: <description of 6>)".
		if (message == null || message.trim().length() == 0) {
			mMessage = IabHelper.getResponseDesc(response);
		} else {
			mMessage = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
		}
	}

	public String getMessage() {
		return mMessage;
	}

	public boolean isSuccess() {
		return mResponse == RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	public int getResponseCode() {
		return mResponse;
	}

    @Override
    public String toString() {
        return "IabResult{" +
                "mResponse=" + mResponse +
                ", mMessage='" + mMessage + '\'' +
                '}';
    }
}
