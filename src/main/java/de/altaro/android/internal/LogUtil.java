package de.altaro.android.internal;

import de.dalrelor.logger.Level;
import de.dalrelor.logger.Log;

/**
 * Wrapper class for printing to console in the connector module.
 */
public class LogUtil {

    /**
     * Every message from this module is tagged with this name, so the connector's output can be
     * filtered apart from other modules.
     */
    public static final String MODULE = "CONNECTOR";

    private LogUtil() {
    }

    /**
     * Logs in specified level with specific message
     *
     * @param level   of log
     * @param message to print
     */
    public static void log(Level level, String message) {
        Log.log(level, MODULE, message);
    }

    /**
     * Logs in specified level with specific message and throwable object (printStackTrace of a {@link Throwable})
     *
     * @param level     of log
     * @param message   to print
     * @param throwable to print
     */
    public static void log(Level level, String message, Throwable throwable) {
        Log.log(level, MODULE, message, throwable);
    }

}
