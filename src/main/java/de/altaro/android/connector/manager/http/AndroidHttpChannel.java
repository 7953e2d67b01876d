/*
 * Sends GET, POST, PUT and DELETE requests through Apache HttpClient, either on the calling thread
 * or through an AsyncChannel task. Every request first checks connectivity; when offline,
 * listeners get one onPreExecute with an offline error and nothing is sent. When online, the
 * stored headers and timeout are applied, listeners hear onPreExecute, and the executer parses the
 * response into a map delivered with onPostExecute. POST and PUT bodies come from the stored JSON
 * string.
 */
package de.altaro.android.connector.manager.http;

import android.content.Context;

import de.dalrelor.logger.Level;
import de.altaro.android.connector.event.BaseEvent;
import de.altaro.android.connector.event.ConnectorEvent;
import de.altaro.android.connector.util.HttpErrorUtil;
import de.altaro.android.internal.LogUtil;

import java.io.IOException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Form, headers, timeout and proxy are instance state and apply to every later request until
 * replaced. A JSON string set is sent with the next POST or PUT only.
 */
public class AndroidHttpChannel implements HttpChannel {

	/**
	 * Shared with the manager, so all events go to the listeners registered there.
	 */
	private ListenerExecuter listenerExecuter;
	private String form;
	private String jsonString;
	/**
	 * Zero, the initial value, leaves the client's default connection timeout in place.
	 */
	private int timeout;
	private Header[] headers;
	private Context context;
	private HttpHost proxy;

	public AndroidHttpChannel(ListenerExecuter listenerExecuter, Context context) {
		this.timeout = 0;
		this.listenerExecuter = listenerExecuter;
		this.context = context;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void get(String uri) {
		executeType(new HttpGet(uri));
	}

	@Override
	public void getAsync(String uri) {
		executeTypeAsync(new HttpGet(uri));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void post(String uri) {
		// The body is attached only when a JSON string is pending; building it clears the string,
		// so a second post without another setJsonString sends no body.
		HttpPost httpPost = new HttpPost(uri);
		if (jsonString != null) {
			httpPost.setEntity(createJsonEntity());
		}
		executeType(httpPost);
	}

	@Override
	public void postAsync(String uri) {
		HttpPost httpPost = new HttpPost(uri);
		if (jsonString != null) {
			httpPost.setEntity(createJsonEntity());
		}
		executeTypeAsync(httpPost);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void put(String uri) {
		HttpPut httpPut = new HttpPut(uri);
		if (jsonString != null) {
			httpPut.setEntity(createJsonEntity());
		}
		executeType(httpPut);
	}

	@Override
	public void putAsync(String uri) {
		HttpPut httpPut = new HttpPut(uri);
		if (jsonString != null) {
			httpPut.setEntity(createJsonEntity());
		}
		executeTypeAsync(httpPut);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void delete(String uri) {
		executeType(new HttpDelete(uri));
	}

	@Override
	public void deleteAsync(String uri) {
		executeTypeAsync(new HttpDelete(uri));
	}

	@Override
	public void setForm(String form) {
		this.form = form;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setProxy(String ip, int port) {
		// Applied only by the synchronous path; the asynchronous task builds its own client
		// without it.
		this.proxy = new HttpHost(ip, port);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setJsonString(String jsonString) {
		this.jsonString = jsonString;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setConnectionTimeout(int timeout) {
		this.timeout = timeout;
	}

	@Override
	public void setHeaders(Header... headers) {
		// A null array is refused here; before the first call the field itself is still null.
		if (headers == null) {
			throw new NullPointerException("Header list cant be null");
		}
		this.headers = headers;
	}

	/**
	 * Create an synchronous http connection and process the result.
	 * 
	 * @param mReq
	 *            The {@link HttpUriRequest} to determine what GET, PUT, POST, DELETE
	 */
	private void executeType(HttpUriRequest mReq) {
		if (!HttpErrorUtil.isOnline(context)) {
			// When offline, the request is never executed and no onPostExecute follows.
			checkNetworkAndPreExecute(mReq);
		} else {
			// Headers and timeout go onto the request itself before the client is created, so they
			// travel with it.
			updateRequestHeaders(mReq);
			checkTimeout(mReq.getParams());
			LogUtil.log(Level.DEBUG, "Start http synchronously operation for method: " + form);
			// Listeners hear onPreExecute on the calling thread before the request blocks.
			listenerExecuter.onPreExecute(new BaseEvent(mReq, form));
			HttpResponse mResponse = null;
			// A new client is made for each call; its connection manager is shut down in finally
			// on both success and failure.
			final HttpClient mClient = new DefaultHttpClient();
			try {
				if (proxy != null) {
					mClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
				}
				mResponse = mClient.execute(mReq);
				ConnectorEvent connectorEvent = new ConnectorEvent(mReq, mResponse, form);
				// Parsing happens before onPostExecute, so listeners get the map and any parse
				// error on the same event.
				Map<String, String> response = parseResponse(connectorEvent);
				connectorEvent.setTypeParams(response);
				listenerExecuter.onPostExecute(connectorEvent);
			} catch (IOException mE) {
				// A send failure is logged and reported to the listeners through onPreExecute with
				// error 2, as the asynchronous channel does.
				LogUtil.log(Level.ERROR, "IOException in executeType", mE);
				BaseEvent errorEvent = new BaseEvent(mReq, form);
				errorEvent.setErrorMessage("Network issues, caused by transmitting data or timeout problems.");
				errorEvent.setError(HttpErrorUtil.ERROR_NETWORK_TIMEOUT);
				listenerExecuter.onPreExecute(errorEvent);
			} finally {
				mClient.getConnectionManager().shutdown();
			}
		}
	}

	/**
	 * Turns the response into a map through the executer's parser. An IOException from reading or
	 * parsing marks the event with the processing error and returns an empty map, so onPostExecute
	 * still fires; an unrecognised content type is flagged by prepareParsing instead.
	 */
	private Map<String, String> parseResponse(ConnectorEvent connectorEvent) {
		Map<String, String> response;
		try {
			response = listenerExecuter.prepareParsing(connectorEvent).parseType();
		} catch (IOException ioe) {
			LogUtil.log(Level.DEBUG, "Error caught processing http response: " + ioe.getMessage());
			connectorEvent.setError(HttpErrorUtil.ERROR_PROCESSING_RESPONSE);
			connectorEvent.setErrorMessage(ioe.getMessage());
			response = new HashMap<String, String>();
		}
		return response;
	}

	/**
	 * Create an asynchronously http connection wrapped in an AsyncTask.
	 * 
	 * @param mReq
	 *            The {@link HttpUriRequest} to determine what GET, PUT, POST, DELETE
	 */
	private void executeTypeAsync(HttpUriRequest mReq) {
		if (!HttpErrorUtil.isOnline(context)) {
			checkNetworkAndPreExecute(mReq);
		} else {
			updateRequestHeaders(mReq);
			checkTimeout(mReq.getParams());
			LogUtil.log(Level.DEBUG, "Start http asynchronously operation for method: " + form);
			// The AsyncChannel constructor fires onPreExecute at once, before the task starts;
			// AsyncTask requires execute to be called from the UI thread.
			new AsyncChannel(listenerExecuter, new BaseEvent(mReq, form)).execute(mReq);
		}
	}

	private void updateRequestHeaders(HttpUriRequest mReq) {
		mReq.setHeaders(getHeaders());
	}

	private Header[] getHeaders() {
		return headers;
	}

	@SuppressWarnings("CharsetObjectCanBeUsed")
	private StringEntity createJsonEntity() {
		StringEntity mStringEntity = null;
		try {
			// Encodes as UTF-16 and labels the content type to match, e.g. ten ASCII characters
			// become 22 bytes: a 2-byte byte order mark plus 2 bytes per character.
			mStringEntity = new StringEntity(jsonString, "UTF-16");
			mStringEntity.setContentType("application/json;charset=UTF-16");
			// The string is cleared only after the entity is built; if the charset is rejected,
			// the method logs, returns null and the string stays pending.
			jsonString = null;
		} catch (UnsupportedCharsetException mE) {
			LogUtil.log(Level.ERROR, "UnsupportedCharsetException in createJsonEntity", mE);
		}
		return mStringEntity;
	}

	private void checkNetworkAndPreExecute(HttpUriRequest mReq) {
		LogUtil.log(Level.ERROR, "Network is not available.");
		final BaseEvent baseEvent = new BaseEvent(mReq, form);
		baseEvent.setError(HttpErrorUtil.ERROR_NETWORK_OFFLINE);
		baseEvent.setErrorMessage("Network is not available.");
		listenerExecuter.onPreExecute(baseEvent);
	}

	private void checkTimeout(HttpParams mReqParams) {
		// Values of zero or below are ignored, e.g. setConnectionTimeout(5000) sets a 5000 ms
		// connect timeout while -1 keeps the default.
		if (this.timeout > 0) {
			HttpConnectionParams.setConnectionTimeout(mReqParams, this.timeout);
		}
	}

}
