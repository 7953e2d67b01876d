/*
 * Lifecycle states of a session, in the order Session moves through them.
 */
package de.altaro.android.sdk.model;

public enum SessionState
{
    CREATED,
    REGISTERED_DEVICE,
    USER_LOGGED_IN,
    LOADED_USER_DATA
}
