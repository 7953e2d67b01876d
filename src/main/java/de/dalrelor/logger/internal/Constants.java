/*
 * Shared logger constants: the logcat tag, time spans in milliseconds, the date formats used to
 * name and age log files, and local file names with a size limit.
 */
package de.dalrelor.logger.internal;

import java.text.SimpleDateFormat;
import java.util.Locale;

public interface Constants {

    String TAG = "LOGGER";

    interface Time {
        /**
         * 24 * 60 * 60 * 1000 milliseconds, used as the period of the daily file rotation.
         */
        long DAY = 86400000;
        int HOUR = 60 * 60 * 1000;
        int MINUTE = 60 * 1000;
        int SECOND = 1000;
        int TCP_TIMEOUT = 30 * SECOND;
        int CONN_TIMEOUT = MINUTE;
        int NUMBER_OF_TRIALS_TO_SEND_LOG = 3;
        int TIME_BEFORE_NEXT_TRY_TO_SEND_LOGS = 20 * SECOND;
    }

    interface Format {
        String DATE_FORMAT = "dd-MM-yyyy";
        String DATE_TIME_FORMAT = DATE_FORMAT + "_HH:mm:ss";
        /**
         * Log file names are both written and parsed with this pattern, so changing it makes
         * clearOldLogs delete existing files it can no longer parse.
         */
        SimpleDateFormat SIMPLE_DATE_TIME_FORMAT = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.getDefault());
        SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
    }

    interface Local {
        String TEMP_ZIP_NAME = "log.zip";
        String LOCAL_DIR_NAME = "logs";
        String LOG_FILE_EXTENSIONS = ".log";
        String ZIP_EXT = ".zip";
        /**
         * FileLogger passes this as the writer's file limit, which gives a flush threshold of
         * 10000.
         */
        int FILE_MAX_SIZE = 100000;
    }
}
