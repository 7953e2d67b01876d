/*
 * Default listener that logs each request URI before sending and the parsed response map
 * afterwards; error reports delivered through onPreExecute are logged as requests too.
 */
package de.altaro.android.connector.event;

import de.dalrelor.logger.Level;
import de.altaro.android.internal.LogUtil;

public class BaseConnectorListener implements ConnectorListener {

	@Override
	public void onPreExecute(BaseEvent baseEvent) {
		LogUtil.log(Level.DEBUG, "Request: " + baseEvent.getUri());
	}

	@Override
	public void onProgress() {
	}

	@Override
	public void onPostExecute(ConnectorEvent connectorEvent) {
		LogUtil.log(Level.DEBUG, "Response: " + connectorEvent.getTypeParams());
	}
}
