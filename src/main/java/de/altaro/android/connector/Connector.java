/*
 * Process-wide entry point: one shared Connector lazily builds a WebManager and an
 * AndroidHttpChannel around a single ListenerExecuter. It then passes listener registration,
 * request start and header setup on to them. Call setContext before the first method that reaches
 * getWebManager, because the channel keeps the Context it was built with.
 */
package de.altaro.android.connector;

import android.content.Context;

import de.altaro.android.connector.event.ConnectorListener;
import de.altaro.android.connector.manager.WebManager;
import de.altaro.android.connector.manager.http.AndroidHttpChannel;
import de.altaro.android.connector.manager.http.HttpChannel;
import de.altaro.android.connector.manager.http.ListenerExecuter;

import java.util.List;

import org.apache.http.Header;

public final class Connector {
	private static final Connector CONNECTOR = new Connector();
	private WebManager webManager;
	private Context context;
	private static Header[] headers;


	private Connector() {
	}

	public static Connector getInstance() {
		return CONNECTOR;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public WebManager getWebManager() {
		if (webManager == null) {
			ListenerExecuter listenerExecuter = new ListenerExecuter();
			// The same executer goes to both channel and manager, so listeners added through the
			// manager hear the channel's events.
			HttpChannel httpChannel = new AndroidHttpChannel(listenerExecuter, context);
			webManager = new WebManager(listenerExecuter, httpChannel);
		}
		return webManager;
	}

	public List<ConnectorListener> getConnectorListener() {
		return getWebManager().getConnectorListener();
	}

	public void add(ConnectorListener connectorListener) {
		getWebManager().add(connectorListener);
	}

	public void remove(ConnectorListener connectorListener) {
		getWebManager().remove(connectorListener);
	}

	public HttpChannel executeHttp(String form) {
		return getWebManager().executeHttp(form);
	}

	/**
	 * These headers replace those on the channel and go on every later request; passing a null
	 * array makes the channel throw NullPointerException.
	 */
	public void setRequestHeaders(Header... headers) {
		Connector.headers = headers;
		getWebManager().getHttpChannel().setHeaders(Connector.headers);
	}

	@Override
	public String toString() {
		return "Connector{" +
		    "webManager=" + webManager +
		    '}';
	}
}
