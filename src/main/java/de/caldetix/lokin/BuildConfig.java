package de.caldetix.lokin;

/**
 * Build constants of the app, written by hand as the Maven build has no generator for them.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final boolean IS_MULTIPOSTING = false;
}
