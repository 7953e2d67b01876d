package de.altaro.android.billing.internal;

import de.dalrelor.logger.Level;
import de.dalrelor.logger.Log;

/**
 * Wraps {@link de.dalrelor.logger.Log} usage.
 */
public class LogUtil {

    /**
     * All log lines from this package carry this tag, so the billing output can be filtered in one
     * place.
     */
    public static final String MODULE = "BILLING";

    /**
     * Util class. Make sure not being able to create instances.
     */
    private LogUtil() {

    }

    /**
     * Logs the provided message on the appropriate level using the modules {@value #MODULE} tag
     *
     * @param level the level to use when logging
     * @param msg   the message to log
     */
    public static void log(final Level level, final String msg) {
        // Delegates without changing the level or the message.
        Log.log(level, MODULE, msg);
    }

    /**
     * Logs the provided message and an associated Throwable with its StackTrace on the appropriate level using the
     * modules {@value #MODULE} tag
     *
     * @param level     the level to use when logging
     * @param msg       the message to log
     * @param throwable the Exception to log
     */
    public static void log(final Level level, final String msg, final Throwable throwable) {
        Log.log(level, MODULE, msg, throwable);
    }

}
