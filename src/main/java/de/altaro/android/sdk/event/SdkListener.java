package de.altaro.android.sdk.event;

/**
 * Lifecycle callbacks that SdkListenerExecution forwards to every registered listener.
 */
public interface SdkListener {

	/** 
	 * Event sent to every registered SdkListener when the SDK is prepared.
	 */
	void prepareSdk(SdkEvent event);

	void openWebView(WebViewEvent webViewEvent);

	void pageStarted(WebViewEvent webViewEvent);

	void pageFinished(WebViewEvent webViewEvent);

	void closeWebView(WebViewEvent webViewEvent);

}
