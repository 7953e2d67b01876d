/*
 * Zips the regular files of the logger's log folder into one temporary zip beside that folder and
 * POSTs it to a URL. It retries a fixed number of times with a pause between tries, and deletes
 * the zip after each run whatever the outcome. Scheduled and one-off uploads share one lazily
 * created single-thread executor, so on that thread they run one after another. The public methods
 * are synchronized on the class, which guards the shared executor and schedule fields. shutdown
 * discards the executor, and the next send or schedule creates a fresh one.
 */
package de.dalrelor.logger.internal.net;

import android.util.Log;

import de.dalrelor.logger.internal.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Uploads the log files: the log folder is zipped into {@value Constants.Local#TEMP_ZIP_NAME} next to it and the
 * zip is POSTed to the given URL, with up to {@value Constants.Time#NUMBER_OF_TRIALS_TO_SEND_LOG} tries. Uploads
 * run on a background thread, at once or on a schedule.
 */
public final class LogSender {

    /**
     * Created on first use by getExecutor and set back to null by shutdown; only touched under the
     * class lock.
     */
    private static ScheduledExecutorService executor;
    /**
     * The current fixed-rate task, kept so a new schedule or shutdown can stop it.
     */
    private static ScheduledFuture<?> scheduledUpload;

    private LogSender() {
    }

    /**
     * Uploads after delay ms and then every period ms, replacing an earlier schedule.
     */
    public static synchronized void scheduleFileUploads(String url, long delay, long period) {
        if (scheduledUpload != null) {
            // With false, an upload already in progress finishes; only its later runs are dropped.
            scheduledUpload.cancel(false);
        }
        // At a fixed rate, a run that takes longer than the period delays the next one instead of
        // overlapping it, and an unchecked exception escaping a run ends the schedule.
        scheduledUpload = getExecutor().scheduleAtFixedRate(new Upload(url), delay, period, TimeUnit.MILLISECONDS);
    }

    /**
     * Uploads once, at once.
     */
    public static synchronized void send(String url) {
        // On the single thread this waits behind any upload already running.
        getExecutor().execute(new Upload(url));
    }

    /**
     * Cancels the schedule and any upload not yet done.
     */
    public static synchronized void shutdown() {
        if (executor != null) {
            // Interrupts a running upload: a pause between tries then ends through the
            // InterruptedException branch, and the zip is still deleted.
            executor.shutdownNow();
        }
        executor = null;
        scheduledUpload = null;
    }

    /**
     * Only called from the synchronized methods, so two callers never create two executors.
     */
    private static ScheduledExecutorService getExecutor() {
        if (executor == null) {
            executor = Executors.newSingleThreadScheduledExecutor();
        }
        return executor;
    }

    private static final class Upload implements Runnable {

        private final String url;

        Upload(String url) {
            this.url = url;
        }

        @Override
        public void run() {
            File logDir = de.dalrelor.logger.Log.getLogDir();
            // listFiles gives null when the path is not a readable folder, which is handled like
            // an empty folder.
            File[] files = logDir == null ? null : logDir.listFiles();
            if (files == null || files.length == 0) {
                Log.w(Constants.TAG, "No log files to upload");
                return;
            }
            de.dalrelor.logger.Log.flush();
            // Outside the log folder, so the zip never shows up among the files to be zipped.
            File zip = new File(logDir.getParentFile(), Constants.Local.TEMP_ZIP_NAME);
            try {
                zip(files, zip);
                // No pause follows the last try: with three tries there are two pauses before the
                // warning.
                for (int trial = 1; trial <= Constants.Time.NUMBER_OF_TRIALS_TO_SEND_LOG; trial++) {
                    if (post(zip)) {
                        return;
                    }
                    if (trial < Constants.Time.NUMBER_OF_TRIALS_TO_SEND_LOG) {
                        Thread.sleep(Constants.Time.TIME_BEFORE_NEXT_TRY_TO_SEND_LOGS);
                    }
                }
                Log.w(Constants.TAG, "Log upload failed " + Constants.Time.NUMBER_OF_TRIALS_TO_SEND_LOG + " times");
            } catch (IOException e) {
                Log.e(Constants.TAG, "Cannot zip the log files", e);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the executor thread still sees the shutdown.
                Thread.currentThread().interrupt();
            } finally {
                zip.delete();
            }
        }

        /**
         * A flat zip of the regular files only, each stored under its bare name; subfolders are
         * skipped.
         */
        private static void zip(File[] files, File zip) throws IOException {
            byte[] buffer = new byte[8192];
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
                for (File file : files) {
                    if (file.isFile()) {
                        out.putNextEntry(new ZipEntry(file.getName()));
                        try (InputStream in = new FileInputStream(file)) {
                            for (int n; (n = in.read(buffer)) > 0; ) {
                                out.write(buffer, 0, n);
                            }
                        }
                        out.closeEntry();
                    }
                }
            }
        }

        /**
         * @return true when the server took the zip (HTTP 2xx)
         */
        private boolean post(File zip) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(Constants.Time.CONN_TIMEOUT);
                connection.setReadTimeout(Constants.Time.TCP_TIMEOUT);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/zip");
                connection.setFixedLengthStreamingMode((int) zip.length());
                try (OutputStream out = connection.getOutputStream(); InputStream in = new FileInputStream(zip)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
                // Non-2xx statuses don't throw; they return false like a network failure, so the
                // caller tries again.
                int status = connection.getResponseCode();
                Log.d(Constants.TAG, "Log upload to " + url + " answered " + status);
                return status >= 200 && status < 300;
            } catch (IOException e) {
                Log.w(Constants.TAG, "Log upload to " + url + " failed: " + e.getMessage());
                return false;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }
}
