/*
 * Callbacks the channels invoke before a request, on progress and after a response.
 */
package de.altaro.android.connector.event;

public interface ConnectorListener {
    
    void onPreExecute(BaseEvent baseEvent);

    void onProgress();

    void onPostExecute(ConnectorEvent connectorEvent);
}
