/*
 * Holds the SDK version string as one compile-time constant.
 */
package de.altaro.android.sdk.util;

public class Version {
    public static final String MY_PASS_SDK = "2.4.0.181";
}
