/*
 * Extends the request event with the HTTP response and the map produced by parsing its body;
 * success also needs a 200 status here.
 */
package de.altaro.android.connector.event;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpUriRequest;

public class ConnectorEvent extends BaseEvent {

	private HttpResponse httpResponse;
	/**
	 * Stays null until the channel stores the parsed result.
	 */
	private Map<String, String> typeParams;

	public ConnectorEvent(HttpUriRequest httpUriRequest, HttpResponse httpResponse, String form) {
		super(httpUriRequest, form);
		this.httpResponse = httpResponse;
	}

	public HttpResponse getHttpResponse() {
		return httpResponse;
	}

	public Map<String, String> getTypeParams() {
		return typeParams;
	}

	public void setTypeParams(Map<String, String> typeParams) {
		this.typeParams = typeParams;
	}

	/**
	 * Each call asks the entity for its content; a missing body is reported as IOException rather
	 * than returned as null.
	 */
	public InputStream getHttpResponseInputStream() throws IOException {
		HttpEntity mHttpEntify = getHttpResponse().getEntity();
		if (mHttpEntify != null) {
			return mHttpEntify.getContent();
		} else {
			throw new IOException("Entity is null");
		}
	}

	public int getStatusCode() {
		return getHttpResponse().getStatusLine().getStatusCode();
	}

	public String getStatusMessage() {
		return getHttpResponse().getStatusLine().getReasonPhrase();
	}


	/**
	 * Both checks must pass: a 201 response with error 0 is not a success, nor is a 200 whose
	 * parsing set an error.
	 */
	@Override
	public boolean isSuccess() {
		return getStatusCode() == HttpStatus.SC_OK && super.isSuccess();
	}

	@Override
	public boolean isError() {
		return getStatusCode() != HttpStatus.SC_OK || super.isError();
	}

	@Override
	public String toString() {
		return "ConnectorEvent" +
			super.toString() +
		    " {" +
		    "httpResponse=" + httpResponse +
		    ", typeParams=" + typeParams +
		    "} ";
	}
}
