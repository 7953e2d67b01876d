/*
 * Two device categories, smartphone or tablet, as a plain enum.
 */
package de.altaro.android.sdk.model;

public enum DeviceClass {
	SMARTPHONE, TABLET
}
