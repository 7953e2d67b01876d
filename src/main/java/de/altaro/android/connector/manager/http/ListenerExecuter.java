package de.altaro.android.connector.manager.http;

import de.dalrelor.logger.Level;
import de.altaro.android.connector.event.BaseEvent;
import de.altaro.android.connector.event.ConnectorEvent;
import de.altaro.android.connector.event.ConnectorListener;
import de.altaro.android.connector.parser.TypeParser;
import de.altaro.android.connector.parser.json.JsonTypeParser;
import de.altaro.android.connector.parser.xml.XmlTypeParser;
import de.altaro.android.internal.LogUtil;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

/**
 * Execute a method from the {@link ConnectorListener} list. This class specify
 * to execute the {@link ConnectorListener} method to handle an request.
 * e.g.: Call {@link ConnectorListener}.onPreExecute(<b>...</b>) on a
 * request.
 */
public class ListenerExecuter {
	/**
	 * Copy-on-write, so a listener may add or remove listeners during a callback, and the UI and
	 * background threads can iterate while another thread changes the list. Each loop sees a
	 * snapshot.
	 */
	private final List<ConnectorListener> listeners = new CopyOnWriteArrayList<ConnectorListener>();

	public List<ConnectorListener> getConnectorListener() {
		return listeners;
	}

	/**
	 * Append a {@link ConnectorListener} in the List.
	 *
	 * @param connectorListener
	 *            The {@link ConnectorListener} to add.
	 */
	public void add(ConnectorListener connectorListener) {
		// Duplicates are dropped by equals. A listener added twice is called once, and one remove
		// deletes it.
		if (!listeners.contains(connectorListener)) {
			listeners.add(connectorListener);
		}
	}

	/**
	 * Remove the {@link ConnectorListener} form the List.
	 *
	 * @param connectorListener
	 *            the {@link ConnectorListener} to delete.
	 */
	public void remove(ConnectorListener connectorListener) {
		listeners.remove(connectorListener);
	}

	public void onPreExecute(BaseEvent baseEvent) {
		for (final ConnectorListener listener : listeners) {
			listener.onPreExecute(baseEvent);
		}
	}

	public void onProgress() {
		for (final ConnectorListener listener : listeners) {
			listener.onProgress();
		}
	}

	public void onPostExecute(ConnectorEvent connectorEvent) {
		for (final ConnectorListener listener : listeners) {
			listener.onPostExecute(connectorEvent);
		}
	}


	/**
	 * Prepare to parse the Http response. If the http response empty the {@link TypeParser}-Object will defaulted to
	 * an empty {@link TypeParser}.
	 * 
	 * @return the {@link TypeParser} object.
	 * @throws IOException
	 *             if there is any error for getting the entity content.
	 */
	public TypeParser prepareParsing(ConnectorEvent connectorEvent) throws IOException {
		// Picks the parser by substring of the Content-Type. "application/json; charset=utf-8"
		// gives JSON and "text/xml" gives XML. JSON is checked first.
		TypeParser typeParser = null;
		String contentType = getContentType(connectorEvent);
		if (contentType != null) {
			LogUtil.log(Level.DEBUG, "Start parsing response with type: " + contentType);
			if (contentType.contains("json")) {
				typeParser = new JsonTypeParser(connectorEvent.getHttpResponseInputStream());
			} else if (contentType.contains("xml")) {
				typeParser = new XmlTypeParser(connectorEvent.getHttpResponseInputStream());
			}
		} else {
			contentType = "None";
		}
		// A missing or unknown type, e.g. "text/html", yields EMPTY_PARSER and error 3 instead of
		// an exception, so the caller still continues.
		if (typeParser == null) {
			typeParser = TypeParser.EMPTY_PARSER;
			connectorEvent.setError(3);
			connectorEvent.setErrorMessage("Could not parse the received Response of content type " + contentType);
			LogUtil.log(Level.DEBUG, "Could not parse the received Response of content type " + contentType);
		}
		return typeParser;
	}

	/**
	 * Returns null when the event, response, entity or Content-Type header is null. Each case
	 * except the null event is logged.
	 */
	private static String getContentType(ConnectorEvent connectorEvent) {
		String contentType = null;
		if (connectorEvent != null) {
			final HttpResponse httpResponse = connectorEvent.getHttpResponse();
			if (httpResponse == null) {
				LogUtil.log(Level.DEBUG, "Error while parsing Http response. HttpResponse is null");
			} else {
				final HttpEntity responseEntity = httpResponse.getEntity();
				if (responseEntity == null) {
					LogUtil.log(Level.DEBUG, "Error while parsing Http response. HttpResponse´s entity is null");
				} else {
					final Header responseHeader = responseEntity.getContentType();
					if (responseHeader != null) {
						contentType = responseHeader.getValue();
					} else {
						LogUtil.log(Level.DEBUG, "Error while parsing Http response. HttpResponse´s header is null");
					}
				}
			}
		}
		return contentType;
	}
}
