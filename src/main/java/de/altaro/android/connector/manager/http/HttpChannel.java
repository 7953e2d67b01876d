package de.altaro.android.connector.manager.http;

import org.apache.http.Header;

/**
 * Each call reports through the listeners and returns nothing. The setters change state that
 * applies to every later call on the same instance.
 */
public interface HttpChannel {
    /**
     * Create an synchronous http get connection.
     *
     * @param uri
     *            {@link String} represents the uri to request.
     */
    void get(String uri);

    /**
     * Create an asynchronous http get connection.
     *
     * @param uri
     *            {@link String} represents the uri to request.
     */
    void getAsync(String uri);

    /**
     * Create an synchronous http post connection.
     *
     * @param uri
     *            {@link String} represents the uri to request.
     */
    void post(String uri);

    /**
     * Create an asynchronous http post connection.
     *
     * @param uri
     *            {@link String} represents the uri to request.
     */
    void postAsync(String uri);

    /**
     * Create an synchronous http put connection.
     *
     * @param uri
     *            {@link String} represents the uri to request.
     */
    void put(String uri);

    /**
     * Create an asynchronous http put connection.
     *
     * @param uri
     *            {@link String} represents the uri to request.
     */
    void putAsync(String uri);

    /**
     * Create an synchronous http delete connection.
     *
     * @param uri
     *            {@link String} represents the uri to request.
     */
    void delete(String uri);

    /**
     * Create an asynchronous http delete connection.
     *
     * @param uri
     *            {@link String} represents the uri to request.
     */
    void deleteAsync(String uri);

    /**
     * Assign an identification name for the request.
     *
     * @param form
     *            {@link String} represents a identification for the request.
     */
    void setForm(String form);

    /**
     * Routes later requests through the given host and port. Only the synchronous methods of
     * AndroidHttpChannel use it.
     */
    void setProxy(String ip, int port);
    
    /**
     * Assign a json {@link String} for the request, which is not for one of GET,
     * DELETE method.
     * 
     * @param json
     *            {@link String} represents a json String for the request.
     */
    void setJsonString(String json);

    /**
     * Assign an connection timeout for the request.
     * 
     * @param millis
     *            the connection timeout in milli seconds for the request.
     */
    void setConnectionTimeout(int millis);

    /**
     * Replaces the headers sent with every later request. AndroidHttpChannel rejects null.
     */
    void setHeaders(Header... headers);
}
