// Stand-in for Google Play services common, com.google.android.gms.common.ConnectionResult (not served here).
package com.google.android.gms.common;

/**
 * Result codes of the Google Play services check.
 */
public class ConnectionResult {

    public static final int SUCCESS = 0;
}
