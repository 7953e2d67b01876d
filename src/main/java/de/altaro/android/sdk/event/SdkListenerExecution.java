/*
 * Passes each SDK lifecycle event to every registered SdkListener, one after another on the
 * caller's thread and in registration order. All listeners share one list: add skips duplicates
 * and remove drops one match.
 */
package de.altaro.android.sdk.event;

import java.util.ArrayList;
import java.util.List;

public class SdkListenerExecution {
	/**
	 * Listeners are compared by equals, so add ignores one that is already present. A listener
	 * that adds or removes listeners while it is being notified changes the list that the dispatch
	 * loop is iterating.
	 */
	private final List<SdkListener> listeners = new ArrayList<>();

	/**
	 * Returns the live list itself, so changes made through it skip the duplicate check in add.
	 */
	public List<SdkListener> getSdkListener() {
		return listeners;
	}

	public void add(SdkListener sdkListener) {
		if (!listeners.contains(sdkListener)) {
			listeners.add(sdkListener);
		}
	}

	public void remove(SdkListener sdkListener) {
		listeners.remove(sdkListener);
	}

	public void prepareSdk(SdkEvent sdkEvent) {
		for (SdkListener listener : listeners) {
			listener.prepareSdk(sdkEvent);
		}
	}

	public void openWebView(WebViewEvent webViewEvent) {
		for (SdkListener listener : listeners) {
			listener.openWebView(webViewEvent);
		}
	}

	public void pageStarted(WebViewEvent webViewEvent) {
		for (SdkListener sdkListener : listeners) {
			sdkListener.pageStarted(webViewEvent);
		}
	}

	public void pageFinished(WebViewEvent webViewEvent) {
		for (SdkListener sdkListener : listeners) {
			sdkListener.pageFinished(webViewEvent);
		}
	}

	public void closeWebView(WebViewEvent webViewEvent) {
		for (SdkListener listener : listeners) {
			listener.closeWebView(webViewEvent);
		}
	}

	@Override
	public String toString() {
		return "SdkListenerExecution{" +
				"listeners=" + listeners +
				'}';
	}
}
