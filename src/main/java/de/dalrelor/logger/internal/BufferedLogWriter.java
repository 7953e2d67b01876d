/*
 * Buffers log text in memory and writes it to a file in the log directory. Writes happen
 * periodically from a timer, and early from a background thread once the buffer grows past a tenth
 * of the file size limit. When buffered plus written text reaches that limit, the writer closes
 * the current file and continues in a new one named by a LogFileName, by default the current date
 * and time. Instances come only from the Builder, whose create method sets the naming and the
 * limit before opening the first file and starting the timer.
 */
package de.dalrelor.logger.internal;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Log writer that can split files if they are too big. It stores the messages in a buffer until a certain relatively small maximum size. Then the buffer gets
 * flushed into the current log file. This prevents strong memory usage, although it continuously flushes into a file.
 *
 */
public class BufferedLogWriter {

    /**
     * Names follow the dd-MM-yyyy_HH:mm:ss pattern plus .log. Two files started within the same
     * second get the same name, and because the writer opens in append mode the later one
     * continues the existing file.
     */
    public static LogFileName DATE_LOG_FILE_NAME = new LogFileName() {
        @Override
        public String getFileName() {
            Date date = new Date(System.currentTimeMillis());
            return Constants.Format.SIMPLE_DATE_TIME_FORMAT.format(date) + ".log";
        }
    };

    private StringBuffer mDataLog;
    private FileWriter mFileWriter;
    private Timer mTimer;
    private int flushTimePeriod;
    private File currentLogFile;
    private LogFileName logFileNameInterface;
    /**
     * Compared against buffered characters plus bytes already in the file, so the limit is
     * approximate.
     */
    private int maxFileLength = 1024 * 1024 * 1024 - 1; // around 1GB
    /**
     * setMaxFileLength keeps this at a tenth of maxFileLength; for example, 100000 gives 10000.
     */
    private int maxFlushLength = maxFileLength / 10; // 10% of total file size
    /**
     * Serialises the decision in append, so one thread at a time chooses between splitting and
     * flushing.
     */
    private final Object LOCK = new Object();

    /**
     * Creates the log directory if needed. No file is opened here; Builder.create does that after
     * the naming strategy is set.
     */
    private BufferedLogWriter(File logDir, int flushTimePeriod) {
        this.flushTimePeriod = flushTimePeriod;
        mDataLog = new StringBuffer();
        if (!logDir.exists()) {
            logDir.mkdirs();
        }
    }

    public static Builder BUILDER() {
        return new Builder();
    }

    private void setLogFileNameInterface(LogFileName logFileNameInterface) {
        this.logFileNameInterface = (logFileNameInterface == null) ? DATE_LOG_FILE_NAME : logFileNameInterface;
    }

    private File createLogFile(File logDir) {
        String logFileName = logFileNameInterface.getFileName();
        File logFile = new File(logDir, logFileName);
        return logFile;
    }

    /**
     * Append mode keeps earlier content of an existing file. Each call starts a new flush timer,
     * so any previous one has to be cancelled first, as splitLogFile does through close.
     */
    private synchronized void initFileWriter(File fileLog) throws IOException {
        currentLogFile = fileLog;
        mFileWriter = new FileWriter(fileLog, true);
        startFlushTimer();
    }

    /**
     * Appends without taking a lock and hands disk writes to a new thread, so the calling thread
     * does not write the buffer itself; splitting wins when both limits are passed. Example with a
     * 100000 limit: a 12000 character buffer and a 20000 byte file start a flush, while 5000
     * characters on top of a 95000 byte file start a split.
     */
    public void append(String message) {
        mDataLog.append(message);
        if (isDataSizeExceeded() || isFileSizeExceeded()) {
            synchronized (LOCK) {
                if (isFileSizeExceeded()) {
                    new Thread() {
                        @Override
                        public void run() {
                            splitLogFile();
                        }
                    }.start();
                } else if (isDataSizeExceeded()) {
                    new Thread() {
                        @Override
                        public void run() {
                            flush();

                        }
                    }.start();
                }
            }
        }
    }

    private boolean isDataSizeExceeded() {
        return (mDataLog.length() > maxFlushLength);
    }

    private boolean isFileSizeExceeded() {
        // Relies on currentLogFile, which is set only once a file writer has been opened.
        return (mDataLog.length() + getCurrentLogFile().length() >= maxFileLength);
    }

    /**
     * Closing first pushes buffered text into the old file and cancels its timer; the new file
     * goes in the same directory. If opening fails, the writer becomes null, after which flush
     * returns without writing and text stays in the buffer.
     */
    public synchronized void splitLogFile() {
        try {
            close();
            File newLogFile = createLogFile(currentLogFile.getParentFile());
            initFileWriter(newLogFile);
        } catch (IOException e) {
            mFileWriter = null;
            Log.e(Constants.TAG, e.getLocalizedMessage());
        }
    }

    public int length() {
        return mDataLog.length();
    }

    /**
     * Swaps the buffer out under its own lock, so appends can continue while the copied text is
     * written. On a write error the error is logged and that text is lost.
     */
    public synchronized void flush() {
        if (mFileWriter == null) {
            return;
        }
        String tempBuffer;
        synchronized (mDataLog) {
            tempBuffer = mDataLog.toString();
            mDataLog.setLength(0);
        }
        try {
            mFileWriter.write(tempBuffer);
            mFileWriter.flush();
        } catch (IOException e) {
            Log.e(Constants.TAG, e.getLocalizedMessage(), e);
        }
    }

    public synchronized void startFlushTimer() {
        mTimer = new Timer();
        // The first run comes after one period, then one every period, in milliseconds.
        mTimer.scheduleAtFixedRate(new FlushTimerTask(), flushTimePeriod, flushTimePeriod);
    }

    public synchronized void stopFlushTimer() {
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    /**
     * Flushes before closing so buffered text reaches the current file. The timer is cancelled
     * even when no writer was open.
     */
    protected synchronized void close() throws IOException {
        if (mFileWriter != null) {
            flush();
            mFileWriter.close();
        }
        stopFlushTimer();
    }

    protected File getCurrentLogFile() {
        return currentLogFile;
    }

    public void setMaxFileLength(int maxFileLength) {
        this.maxFileLength = maxFileLength;
        maxFlushLength = maxFileLength / 10;
    }

    private class FlushTimerTask extends TimerTask {

        @Override
        public void run() {
            flush();
        }
    }

    /**
     * Supplies the name for each new log file; it is called once per file, at creation or at a
     * split.
     */
    interface LogFileName {
        String getFileName();
    }

    static class Builder {
        private int maxFileLength = 1024 * 1024 * 1024 - 1; // around 1 GB
        private File logDir;
        private int flushTimePeriod;
        private LogFileName logFileNameInterface = null;

        public Builder setMaxFileLength(int maxFileLength) {
            this.maxFileLength = maxFileLength;
            return this;
        }

        public Builder setFlushTimePeriod(int flushTimePeriod) {
            this.flushTimePeriod = flushTimePeriod;
            return this;
        }

        public Builder setLogDir(File logDir) {
            this.logDir = logDir;
            return this;
        }

        public Builder setLogFileNameInterface(LogFileName logFileNameInterface) {
            this.logFileNameInterface = logFileNameInterface;
            return this;
        }

        /**
         * Order matters: the naming strategy and the limit must be in place before the first file
         * is named and opened. If opening fails, the error is logged and a writer with no open
         * file is still returned.
         */
        public BufferedLogWriter create() {
            BufferedLogWriter bufferedLogWriter = new BufferedLogWriter(logDir, flushTimePeriod);
            bufferedLogWriter.setLogFileNameInterface(logFileNameInterface);
            bufferedLogWriter.setMaxFileLength(maxFileLength);
            try {
                File logFile = bufferedLogWriter.createLogFile(logDir);
                bufferedLogWriter.initFileWriter(logFile);
            } catch (IOException e) {
                Log.e(Constants.TAG, e.getLocalizedMessage());
            }
            return bufferedLogWriter;
        }
    }
}
