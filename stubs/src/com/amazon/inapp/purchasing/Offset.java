/*
 * Stand-in for Amazon In-App Purchasing v1 (in-app-purchasing-1.0.3.jar, not served here): where a purchase
 * updates request starts.
 */
package com.amazon.inapp.purchasing;

public final class Offset {

    public static final Offset BEGINNING = new Offset();

    private Offset() {
    }
}
