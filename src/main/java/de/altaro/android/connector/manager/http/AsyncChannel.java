/*
 * AsyncTask that sends one request off the UI thread and reports back. The constructor fires
 * onPreExecute, doInBackground executes and parses the response, and onPostExecute hands the
 * result to listeners. A send failure becomes a null result, which is reported by sending the
 * original start event again with the timeout error.
 */
package de.altaro.android.connector.manager.http;

import android.os.AsyncTask;

import de.dalrelor.logger.Level;
import de.altaro.android.connector.event.BaseEvent;
import de.altaro.android.connector.event.ConnectorEvent;
import de.altaro.android.connector.util.HttpErrorUtil;
import de.altaro.android.internal.LogUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

class AsyncChannel extends AsyncTask<HttpUriRequest, HttpResponse, ConnectorEvent> {

	private final ListenerExecuter listenerExecuter;
	/**
	 * The same event object listeners saw at the start; on failure it is changed and sent again.
	 */
	private BaseEvent baseEvent;

	public AsyncChannel(ListenerExecuter listenerExecuter, BaseEvent baseEvent) {
		this.listenerExecuter = listenerExecuter;
		this.baseEvent = baseEvent;
		this.listenerExecuter.onPreExecute(baseEvent);
	}

	@Override
	protected ConnectorEvent doInBackground(HttpUriRequest... mReq) {
		final HttpClient mClient = new DefaultHttpClient();
		ConnectorEvent connectorEvent;
		// Only the first request passed to execute is sent.
		final HttpUriRequest mRequest = mReq[0];
		try {
			final HttpResponse httpResponse = mClient.execute(mRequest);
			connectorEvent = new ConnectorEvent(mRequest, httpResponse, baseEvent.getForm());
			Map<String, String> response = parseResponse(connectorEvent);
			connectorEvent.setTypeParams(response);
		} catch (IOException mE) {
			LogUtil.log(Level.ERROR, "Error in http request: ", mE.fillInStackTrace());
			// Null signals a send failure to onPostExecute; parse failures instead keep the event
			// and set its error.
			connectorEvent = null;
		} finally {
			mClient.getConnectionManager().shutdown();
		}
		return connectorEvent;
	}

	private Map<String, String> parseResponse(ConnectorEvent connectorEvent) {
		Map<String, String> response;
		try {
			response = listenerExecuter.prepareParsing(connectorEvent).parseType();
		} catch (IOException ioe) {
			LogUtil.log(Level.DEBUG, "Error caught processing response: " + ioe.getMessage());
			connectorEvent.setError(HttpErrorUtil.ERROR_PROCESSING_RESPONSE);
			connectorEvent.setErrorMessage(ioe.getMessage());
			response = new HashMap<String, String>();
		}
		return response;
	}

	@Override
	protected void onPostExecute(ConnectorEvent connectorEvent) {
		// Runs on the UI thread, so listeners are called there.
		super.onPostExecute(connectorEvent);
		if (connectorEvent != null) {
			listenerExecuter.onPostExecute(connectorEvent);
		} else {
			this.baseEvent.setErrorMessage("Network issues, caused by transmitting data or timeout problems.");
			this.baseEvent.setError(HttpErrorUtil.ERROR_NETWORK_TIMEOUT);
			this.listenerExecuter.onPreExecute(this.baseEvent);
		}
	}

	@Override
	protected void onProgressUpdate(HttpResponse... values) {
		super.onProgressUpdate(values);
		// Passes the call on to the listeners; this runs only when publishProgress is called.
		listenerExecuter.onProgress();
	}

}
