package de.altaro.android.sdk;

import de.dalrelor.logger.Level;
import de.dalrelor.logger.Log;
import de.altaro.android.sdk.internal.LogUtil;

import java.util.EnumSet;

/**
 * User Settings, singleton.
 */
public class Settings {

    private static Settings instance = null;
    private final EnumSet<LoginConstraints> mLoginConstraints =
            EnumSet.of(LoginConstraints.GOOGLE_PLAY_FORCED_ON, LoginConstraints.AMAZON_FORCED_ON);
    /**
     * volatile so that a change made on one thread is seen by commands started on other threads.
     */
    private volatile boolean mAsyncCommunication = true;
    private volatile boolean forceMoveToOcbAfterAuthentication = true;

    /**
     * Disabling instantiation
     */
    private Settings() {
    }

    /**
     * Main getter. Retrieve instance or create a new one.
     *
     * @return instance
     */
    static synchronized Settings getInstance() {
        // Lazy creation. Later calls always return the same object once it exists.
        if (instance == null) {
            instance = new Settings();
        }
        return instance;
    }

    /**
     * Sets the log level to show what is in the LOG
     */
    public void setLogLevel(LogLevel logLevel) {
        Log.setLevel(logLevel.getLevel());
    }

    /**
     * Retrieves the set log level
     *
     * @return return log level
     */
    public int getLogLevel() {
        return Log.getLevel().getLevel();
    }


    /**
     * Constraints initialized for login service calls. The given set replaces the existing one; missing Google Play
     * or Amazon constraints default to forced on.
     *
     * @return copy of the current constraints
     */
    public EnumSet<LoginConstraints> setLoginConstraints(EnumSet<LoginConstraints> loginConstraints) {
        if (loginConstraints == null) {
            LogUtil.log(Level.WARN, "Null constraint set given. Nothing was changed");
        } else {
            // Runs before the comparison and the copy. An ON and OFF pair for the same service
            // throws IllegalArgumentException while the current constraints are still unchanged.
            // Missing entries are also added to the caller's own set. For example,
            // {GOOGLE_PLAY_FORCED_OFF} becomes {GOOGLE_PLAY_FORCED_OFF, AMAZON_FORCED_ON}, and an
            // empty set becomes the initial default.
            validateLoginConstraints(loginConstraints);
            if (mLoginConstraints.equals(loginConstraints)) {
                LogUtil.log(Level.DEBUG, "Setting LoginConstraint set, but no change made. Given setup matches with th" +
                        "" +
                        " e old one: " + mLoginConstraints);
            } else {
                LogUtil.log(Level.DEBUG, "Setting LoginConstraint from: " + mLoginConstraints + " to: " +
                        loginConstraints);
                // The same EnumSet instance is updated in place, so holders of
                // getLoginConstraints() see the new values.
                mLoginConstraints.clear();
                mLoginConstraints.addAll(loginConstraints);
            }
        }
        // A copy, so the caller cannot change the stored constraints through the returned set.
        return EnumSet.copyOf(mLoginConstraints);
    }

    private void validateLoginConstraints(EnumSet<LoginConstraints> loginConstraints) {
        if (loginConstraints.contains(LoginConstraints.GOOGLE_PLAY_FORCED_OFF)
                && loginConstraints.contains(LoginConstraints.GOOGLE_PLAY_FORCED_ON)) {
            LogUtil.log(Level.WARN, "Enabling forced Login for this service ..." + loginConstraints);
            throw new IllegalArgumentException("Error occurred while setting up the login constraints. Got ON and " +
                    "OFF feature for Google Play Service.");
        }

        if (loginConstraints.contains(LoginConstraints.AMAZON_FORCED_OFF)
                && loginConstraints.contains(LoginConstraints.AMAZON_FORCED_ON)) {
            LogUtil.log(Level.WARN, "Enabling forced Login for this service ..." + loginConstraints);
            throw new IllegalArgumentException("Error occurred while setting up the login constraints. Got ON and " +
                    "OFF feature for Amazon Service.");
        }

        // Each service ends up with exactly one of ON or OFF, and ON is the default when neither
        // is given.
        if (!loginConstraints.contains(LoginConstraints.GOOGLE_PLAY_FORCED_OFF)
                && !loginConstraints.contains(LoginConstraints.GOOGLE_PLAY_FORCED_ON)) {
            loginConstraints.add(LoginConstraints.GOOGLE_PLAY_FORCED_ON);
        }
        if (!loginConstraints.contains(LoginConstraints.AMAZON_FORCED_ON)
                && !loginConstraints.contains(LoginConstraints.AMAZON_FORCED_OFF)) {
            loginConstraints.add(LoginConstraints.AMAZON_FORCED_ON);
        }
    }

    EnumSet<LoginConstraints> getLoginConstraints() {
        // Returns the live internal set, not a copy. Changes made through it take effect directly
        // and skip validation.
        return mLoginConstraints;
    }


    /**
     * Enabling / disabling communication with server asynchron or not. Will effect all commands invoked after setting.
     *
     * @param asynchronousCommunication, true == asynchron communicating
     */
    public void setCommunicationTypeAsync(boolean asynchronousCommunication) {
        mAsyncCommunication = asynchronousCommunication;
    }

    /**
     * Indicator for getting user setting about communication type with server / oauth provider
     *
     * @return true == processing is done separeted from calling thread
     */
    public boolean isCommunicationTypeAsync() {
        return mAsyncCommunication;
    }

    public boolean isForceMoveToOcbAfterAuthentication() {
        return forceMoveToOcbAfterAuthentication;
    }

    public void setForceMoveToOcbAfterAuthentication(boolean forceMoveToOcbAfterAuthentication) {
        this.forceMoveToOcbAfterAuthentication = forceMoveToOcbAfterAuthentication;
    }

    /**
     * Acceptable log values
     */
    public enum LogLevel {
        /**
         * OFF uses 100, which is above android.util.Log.ERROR (6), so no message reaches it.
         */
        DEBUG(android.util.Log.DEBUG), INFO(android.util.Log.INFO), WARN(android.util.Log.WARN), ERROR(android.util
                .Log.ERROR), OFF(100);

        int level = 0;

        LogLevel(int level) {
            this.level = level;
        }

        int getLevel() {
            return level;
        }

    }

    /**
     * Constraints for login calls
     */
    public enum LoginConstraints {
        GOOGLE_PLAY_FORCED_ON,
        GOOGLE_PLAY_FORCED_OFF,
        AMAZON_FORCED_ON,
        AMAZON_FORCED_OFF
    }

}
