/*
 * Static helpers that find the .log files in a folder and delete those whose names, read as a
 * timestamp, fall before the retention cutoff.
 */
package de.dalrelor.logger.internal;

import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public class LogUtils {

    private LogUtils() {
    }

    /**
     * Files whose names do not parse as a date are deleted too; other errors are logged and the
     * loop goes on. Example with 7 days: the cutoff is now minus 7 days, so a file named for 8
     * days ago is removed and one for 6 days ago is kept.
     */
    public static void clearOldLogs(final File logDir, final int maxDaysToKeepLogs) {
        File[] logFiles = getLogFiles(logDir);
        if (logFiles == null) {
            return;
        }
        for (File file : logFiles) {
            String dateString = file.getName().replace(Constants.Local.LOG_FILE_EXTENSIONS, "");
            try {
                Date date = Constants.Format.SIMPLE_DATE_TIME_FORMAT.parse(dateString);
                Calendar calParsed = Calendar.getInstance();
                calParsed.setTime(date);
                Calendar calBorderDate = Calendar.getInstance();
                calBorderDate.setTime(getBorderDateForOldLogs(maxDaysToKeepLogs));
                if (calParsed.before(calBorderDate)) {
                    file.delete();
                }
            } catch (ParseException e) {
                file.delete();
            } catch (Exception e) {
                Log.e(Constants.TAG, Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Subtracts whole calendar days from the current moment and keeps the time of day.
     */
    private static Date getBorderDateForOldLogs(final int maxDaysToKeepLogs) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -maxDaysToKeepLogs);
        return calendar.getTime();
    }

    /**
     * Returns null when the folder does not exist or cannot be read, which clearOldLogs treats as
     * nothing to do.
     */
    public static File[] getLogFiles(final File logDir) {
        return logDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.endsWith(Constants.Local.LOG_FILE_EXTENSIONS);
            }
        });
    }

}
