/*
 * Holds shared numeric error codes and messages for network failures, and checks whether the
 * device currently has a network connection.
 */
package de.altaro.android.connector.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import de.dalrelor.logger.Level;
import de.altaro.android.internal.LogUtil;

/**
 * Util class for default error codes, responsible for http error codes
 */
public final class HttpErrorUtil {
    /**
     * Codes start at 0 for success and rise by one for each failure kind.
     */
    public static final int ERROR_OK = 0;
    public static final int ERROR_NETWORK_OFFLINE = 1;
    public static final int ERROR_NETWORK_TIMEOUT = 2;
    public static final int ERROR_PROCESSING_RESPONSE = 3;

    public static final String NETWORK_OFFLINE = "Network is not available.";
    public static final String NETWORK_TIMEOUT =
            "Network issues, caused by transmitting data or timeout problems.";

    /**
     * Private so the class is only used through its static members.
     */
    private HttpErrorUtil(){};

    /**
     * Check network availability
     *
     * @return true - if network is available
     */

    public static boolean isOnline(Context context) {
        boolean connected = false;
        // A null context logs an error and reports offline rather than throwing.
        if (context == null) {
            LogUtil.log(Level.ERROR, "Context cannot be null, pass in through Connector class.");
        } else {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            // With no active network the info is null; a network that is still connecting already
            // counts as online.
            if (netInfo != null && netInfo.isConnectedOrConnecting()) {
                connected = true;
            }
        }
        return connected;
    }

}
