package de.altaro.android.sdk.event;

/**
 * Event sent to the {@link SdkListener}s through prepareSdk: an SDK error (with its error code and message) or a
 * notice such as the tracking progress (no error, message only).
 */
public class SdkEvent {

	private boolean error;
	private int errorCode;
	private String message;

	public boolean isError() {
		return error;
	}

	public void setError(boolean error) {
		this.error = error;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		return "SdkEvent{" +
				"error=" + error +
				", errorCode=" + errorCode +
				", message='" + message + '\'' +
				'}';
	}
}
