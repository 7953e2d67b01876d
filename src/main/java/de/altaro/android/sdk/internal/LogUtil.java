/*
 * Writes log lines to the logger under the fixed module tag "SDK". It also triggers an upload of
 * file logs, either once or on a schedule, to a URI built from the current session.
 */
package de.altaro.android.sdk.internal;

import de.dalrelor.logger.Level;
import de.dalrelor.logger.Log;
import de.altaro.android.connector.parser.UriParser;
import de.altaro.android.sdk.MyPassSdk;

public class LogUtil {

	public static final String MODULE = "SDK";

	private LogUtil() {
	}


	public static void log(Level level, String msg) {
		Log.log(level, MODULE, msg);
	}

	public static void log(Level level, String msg, Throwable throwable) {
		Log.log(level, MODULE, msg, throwable);
	}

	/**
	 * Automatic schedule send of Logs to server.
	 */
	public static boolean scheduleUploadLogs(long delay, long period) {
		// The result only reports whether file logging is on. It is true even when no upload URI
		// could be built and so nothing is scheduled.
		boolean status = false;
		if (Log.isFileLoggingEnabled()) {
			UriParser uri = UriBuilder.createSendLogsUri(MyPassSdk.getInstance().getSession());
			if (uri != null) {
				Log.scheduleFileUpload(uri.getUrl(), delay, period);
			}
			status = true;
		}
		return status;
	}

	public static boolean scheduleUploadLogs() {
		// Passes 60 * 1000 = 60000 as both the initial delay and the repeat period.
		return scheduleUploadLogs(60 * 1000, 60 * 1000);
	}

	public static boolean uploadLogs() {
		boolean status = false;
		if (Log.isFileLoggingEnabled()) {
			UriParser uri = UriBuilder.createSendLogsUri(MyPassSdk.getInstance().getSession());
			if (uri != null) {
				Log.uploadFile(uri.getUrl());
			}
			status = true;
		}
		return status;
	}
}
