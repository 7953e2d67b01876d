/*
 * Robolectric tests of the Log class: messages below the set level are dropped and appear under
 * Log.TAG in the shadow log, and the file log writes to its cache directory while removing both
 * old and unfamiliar log files from it.
 */
package de.dalrelor.logger;

import android.content.Context;

import de.dalrelor.logger.internal.Constants;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

    /**
     * Resets the static level so that later tests do not inherit WARN or the off setting.
     */
    @After
    public void tearDown() {
        Log.setLevel(Level.INFO);
    }

    @Test
    public void dropsMessagesBelowItsLevel() {
        Log.setLevel(Level.WARN);
        Log.log(Level.INFO, "TEST", "below the level");
        Log.log(Level.ERROR, "TEST", "above the level");
        // Settings.LogLevel.OFF
        Log.setLevel(100);
        Log.log(Level.ERROR, "TEST", "logging off");

        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag(Log.TAG);
        // INFO falls below WARN and logging is off for the last call, so only the ERROR message is
        // left.
        assertEquals(1, items.size());
        assertEquals(android.util.Log.ERROR, items.get(0).type);
        // The message carries the calling class and method.
        assertTrue(items.get(0).msg, items.get(0).msg.contains("LogTest.dropsMessagesBelowItsLevel"));
        assertTrue(items.get(0).msg.endsWith("above the level"));
    }

    @Test
    public void writesItsFileLogAndDeletesOldAndForeignLogFiles() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File logDir = new File(context.getExternalCacheDir(), Constants.Local.LOCAL_DIR_NAME);
        logDir.mkdirs();
        Date tenDaysAgo = new Date(System.currentTimeMillis() - 10 * Constants.Time.DAY);
        // A dated log ten days old and a file named outside the date pattern, both meant to be
        // deleted.
        Files.write(new File(logDir, Constants.Format.SIMPLE_DATE_TIME_FORMAT.format(tenDaysAgo) + ".log").toPath(), new byte[1]);
        Files.write(new File(logDir, "notes.log").toPath(), new byte[1]);

        Log.init(context, true);
        Log.log(Level.WARN, "TEST", "into the file");
        // Flushes before reading so the message is on disk.
        Log.flush();

        File[] files = Log.getLogDir().listFiles();
        assertEquals(logDir, Log.getLogDir());
        // A single file remains: both planted files are gone and the new log holds the message.
        assertEquals(1, files.length);
        assertTrue(new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8).contains("into the file"));
    }
}
