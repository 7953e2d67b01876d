/*
 * Describes one request: the Apache request, its form name, and an error code plus message, where
 * code 0 means success and any other value means failure; the URI accessors read straight from the
 * request.
 */
package de.altaro.android.connector.event;

import org.apache.http.client.methods.HttpUriRequest;

public class BaseEvent {
	private String form;
	private HttpUriRequest httpUriRequest;
	private int error;
	private String errorMessage;

	public BaseEvent(HttpUriRequest httpUriRequest, String form) {
		error = 0;
		this.httpUriRequest = httpUriRequest;
		this.form = form;
	}

	public String getForm() {
		return form;
	}

	public int getError() {
		return error;
	}

	public void setError(int error) {
		this.error = error;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public HttpUriRequest getHttpUriRequest() {
		return httpUriRequest;
	}

	public String getHost() {
		return httpUriRequest.getURI().getHost();
	}

	public String getPath() {
		return httpUriRequest.getURI().getPath();
	}

	public String getRequestParams() {
		// Returns the decoded query part, or null when the URI has none.
		return httpUriRequest.getURI().getQuery();
	}

	public String getMethod() {
		return httpUriRequest.getMethod();
	}

	public String getUri() {
		// Concatenation turns the URI into text, and yields "null" if the request has no URI.
		return "" + httpUriRequest.getURI();
	}

	public boolean isSuccess() {
		return getError() == 0;
	}

	public boolean isError() {
		return getError() != 0;
	}

	@Override
	public String toString() {
		return "BaseEvent{" +
		    "form='" + form + '\'' +
		    ", httpUriRequest=" + httpUriRequest +
		    ", error=" + error +
		    ", errorMessage='" + errorMessage + '\'' +
		    '}';
	}
}
