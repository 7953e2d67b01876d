/*
 * Holds the data of one web-view step for listeners: the page URL, a form name, the client that
 * raised it, request parameters, an error code with a message, and the flow states it moves
 * between. The parameter map is created once, and only its contents change after that.
 */
package de.altaro.android.sdk.event;

import de.altaro.android.sdk.AndroidWebViewClient;
import de.altaro.android.sdk.util.WebFlowState;

import java.util.HashMap;
import java.util.Map;

public class WebViewEvent {

	private String form;
	private AndroidWebViewClient webViewClient;
	private String url;
	/**
	 * Final and created in each constructor, so getWebParams never returns null. setWebParams
	 * copies entries into it rather than keeping the caller's map.
	 */
	private final Map<String, String> webParams;
	/**
	 * Any nonzero value marks an error, because isError tests error != 0, so setError(0) clears
	 * it.
	 */
	private int error; //If is not 0 status error occurred
	private String message;

	private WebFlowState targetState;
	private WebFlowState previousState;

	public WebViewEvent() {
		webParams = new HashMap<>();
		error = 0;
	}

	public WebViewEvent(String url) {
		webParams = new HashMap<>();
		error = 0;
		setUrl(url);
	}

	public AndroidWebViewClient getWebViewClient() {
		return webViewClient;
	}

	public void setWebViewClient(AndroidWebViewClient webViewClient) {
		this.webViewClient = webViewClient;
	}

	public Map<String, String> getWebParams() {
		return webParams;
	}

	public void setWebParams(Map<String, String> webParams) {
		// Clearing first makes this a replace, not a merge. Passing the map from getWebParams
		// therefore empties it, because it is cleared before its own entries would be copied back.
		clearWebParams();
		this.webParams.putAll(webParams);
	}

	public void putWebParams(final String key, final String value) {
		webParams.put(key, value);
	}

	public void clearWebParams() {
		webParams.clear();
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getForm() {
		return form;
	}

	public void setForm(String form) {
		this.form = form;
	}

	public boolean isError() {
		return error != 0;
	}

	public void setError(int error) {
		this.error = error;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public WebFlowState getTargetState() {
		return targetState;
	}

	public void setTargetState(WebFlowState targetState) {
		this.targetState = targetState;
	}

	public WebFlowState getPreviousState() {
		return previousState;
	}

	public void setPreviousState(WebFlowState previousState) {
		this.previousState = previousState;
	}

	@Override
	public String toString() {
		// targetState and previousState are left out of this text.
		return "WebViewEvent{" +
				"form='" + form + '\'' +
				", webViewClient=" + webViewClient +
				", url='" + url + '\'' +
				", webParams=" + webParams +
				", error=" + error +
				", message='" + message + '\'' +
				'}';
	}

}
