/*
 * Owns one BufferedLogWriter that writes into a logs folder under a given app directory, and keeps
 * that folder pruned. At construction it opens the first file and runs one cleanup right away. It
 * also schedules a daily task at the next local midnight that starts a new file and deletes files
 * older than the retention window. Each write, flush or timer call does nothing unless the app
 * directory existed at construction and a writer was created.
 */
package de.dalrelor.logger.internal;

import android.util.Log;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class FileLogger {

    protected File logDir;

    private BufferedLogWriter bufferedLogWriter;
    private Timer timer;
    private int maxDaysToKeepLogs = 0;
    private boolean isDirValid = false;
    private int flushBufferPeriod;

    public FileLogger(File appDir, int maxDaysToKeepLogs, int flushBufferPeriod) {
        this.flushBufferPeriod = flushBufferPeriod;
        this.maxDaysToKeepLogs = maxDaysToKeepLogs;
        // Validity is decided once, here; a directory created later does not enable logging.
        if (appDir != null && appDir.exists() && appDir.isDirectory()) {
            isDirValid = true;
        }
        logDir = new File(appDir, Constants.Local.LOCAL_DIR_NAME);
        updateCurrentLogFile();
        configureTimer();
        LogUtils.clearOldLogs(logDir, this.maxDaysToKeepLogs);
    }

    /**
     * On an existing writer this starts a new file. On first use it builds the writer, which also
     * creates the logs folder.
     */
    private void updateCurrentLogFile() {
        if (bufferedLogWriter != null) {
            bufferedLogWriter.splitLogFile();
        } else {
            bufferedLogWriter = BufferedLogWriter.BUILDER()
                    .setLogDir(logDir)
                    .setFlushTimePeriod(flushBufferPeriod)
                    .setLogFileNameInterface(BufferedLogWriter.DATE_LOG_FILE_NAME)
                    .setMaxFileLength(Constants.Local.FILE_MAX_SIZE)
                    .create();

        }
    }

    private void configureTimer() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
        timer = new Timer();
        // Example: when called during any afternoon, this yields 00:00:00.001 of the following
        // day, and the task then repeats every 24 hours at a fixed rate.
        Calendar c = Calendar.getInstance(Locale.getDefault());
        c.add(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 1);

        final long period = Constants.Time.DAY;
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                Log.d(Constants.TAG, "run");
                updateCurrentLogFile();
                LogUtils.clearOldLogs(logDir, maxDaysToKeepLogs);
            }
        }, c.getTime(), period);
    }

    /**
     * A newline ends each message. An exception from append is caught, and the message goes to
     * logcat instead.
     */
    public void logToFile(String message) {
        if (isValid()) {
            try {
                bufferedLogWriter.append(message + "\n");
            } catch (Exception e) {
                Log.e(Constants.TAG, message);
            }
        }
    }

    public void flush() {
        if (isValid()) {
            bufferedLogWriter.flush();
        }
    }

    public void stopFlushTimer() {
        if (isValid()) {
            bufferedLogWriter.stopFlushTimer();
        }
    }

    public void restoreFlushTimer() {
        if (isValid()) {
            // restart the timer on the current log file, or start a new file if it is gone
            if (bufferedLogWriter.getCurrentLogFile().exists()) {
                bufferedLogWriter.startFlushTimer();
            } else {
                updateCurrentLogFile();
            }
        }
    }

    public boolean isValid() {
        return (isDirValid && bufferedLogWriter != null);
    }

    public File getLogDir() {
        return logDir;
    }

}
