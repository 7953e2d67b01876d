/*
 * Holds the HTTP channel and the listener executer, and passes listener changes and request setup
 * on to them.
 */
package de.altaro.android.connector.manager;

import android.annotation.TargetApi;
import android.os.StrictMode;

import de.dalrelor.logger.Level;
import de.altaro.android.connector.event.BaseConnectorListener;
import de.altaro.android.connector.event.ConnectorListener;
import de.altaro.android.connector.manager.http.HttpChannel;
import de.altaro.android.connector.manager.http.ListenerExecuter;
import de.altaro.android.internal.LogUtil;

import java.util.List;

public class WebManager {
	private final ListenerExecuter listenerExecuter;
	private HttpChannel httpChannel;

	public WebManager(ListenerExecuter listenerExecuter, HttpChannel httpChannel) {
		this.listenerExecuter = listenerExecuter;
		// Every manager starts with a logging listener; a listener equal to one already registered
		// is not added again.
		this.listenerExecuter.add(new BaseConnectorListener());
		this.httpChannel = httpChannel;
	}

	/**
	 * Stores the form on the shared channel and returns it, so the caller then picks the method,
	 * e.g. executeHttp("login").get(uri). The form stays set for later requests until it is
	 * changed.
	 */
	public HttpChannel executeHttp(String form) {
		httpChannel.setForm(form);
		return httpChannel;
	}

	/**
	 * A replacement channel reports to whatever executer it was created with, not necessarily this
	 * one.
	 */
	public void setHttpChannel(HttpChannel httpChannel) {
		this.httpChannel = httpChannel;
	}

	public HttpChannel getHttpChannel() {
		return httpChannel;
	}

	public List<ConnectorListener> getConnectorListener() {
		return listenerExecuter.getConnectorListener();
	}

	public void add(ConnectorListener connectorListener) {
		listenerExecuter.add(connectorListener);
	}

	public void remove(ConnectorListener connectorListener) {
		listenerExecuter.remove(connectorListener);
	}

	/**
	 * Permit network task from the ui thread.
	 */
	@TargetApi(9)
	public void permitThreadPolicy() {
		// Only the calling thread's policy changes, so that thread can then run the synchronous
		// channel methods.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		LogUtil.log(Level.DEBUG, "Permit thread policy enabled.");

	}

	@Override
    public String toString() {
	    return "WebManager{" +
	        "listenerExecuter=" + listenerExecuter +
	        ", httpChannel=" + httpChannel +
	        '}';
    }
}
