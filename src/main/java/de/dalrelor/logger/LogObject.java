package de.dalrelor.logger;

import de.dalrelor.logger.internal.Constants;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One log entry: level, module, the place it was logged from, message and throwable. Tag, uid and level may be
 * left empty; {@link Log} fills them with its own values before the entry is written.
 */
public final class LogObject {


    private Level level;
    private String module;
    private String tag;
    private String uid;
    private String location = "";
    private String msg;
    private Throwable throwable;
    private final long time = System.currentTimeMillis();
    private final String thread = Thread.currentThread().getName();

    private LogObject() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    public String getTag() {
        return tag;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    /**
     * An entry without a level is loggable; it gets the logger's level later.
     */
    public boolean isLoggable() {
        return level == null || level.getLevel() >= Log.getLevel().getLevel();
    }

    public void ensureTag(String tag) {
        if (this.tag == null) {
            this.tag = tag;
        }
    }

    public void ensureUid(String uid) {
        if (this.uid == null) {
            this.uid = uid;
        }
    }

    public void ensureLevel(Level level) {
        if (this.level == null) {
            this.level = level;
        }
    }

    /**
     * The entry as one line in the columns of the pattern: SIMPLE has level, module, location and message; NORMAL
     * adds uid and time; FULL adds thread and tag as well.
     */
    public String getFormattedMsg(Pattern pattern) {
        switch (pattern) {
            case SIMPLE:
                return String.format(pattern.getPattern(), level, module, location, msg);
            case FULL:
                return String.format(pattern.getPattern(), level, uid, formatTime(), thread, tag, module, location, msg);
            case NORMAL:
            default:
                return String.format(pattern.getPattern(), level, uid, formatTime(), module, location, msg);
        }
    }

    private String formatTime() {
        return new SimpleDateFormat(Constants.Format.DATE_TIME_FORMAT, Locale.getDefault()).format(new Date(time));
    }

    public static final class Builder {

        private final LogObject logObject = new LogObject();

        public Builder withLevel(Level level) {
            logObject.level = level;
            return this;
        }

        public Builder withModule(String module) {
            logObject.module = module;
            return this;
        }

        /**
         * Takes class, method and line of the code that logs: the first frame outside {@link Log}, this class and
         * the modules' LogUtil wrappers.
         */
        public Builder fromStackTrace() {
            for (StackTraceElement element : new Throwable().getStackTrace()) {
                String className = element.getClassName();
                if (!className.equals(Log.class.getName()) && !className.startsWith(LogObject.class.getName())
                        && !className.endsWith(".LogUtil")) {
                    String simpleName = className.substring(className.lastIndexOf('.') + 1);
                    logObject.location = simpleName + "." + element.getMethodName() + ":" + element.getLineNumber();
                    break;
                }
            }
            return this;
        }

        public Builder withMsg(String msg) {
            logObject.msg = msg;
            return this;
        }

        public Builder withThrowable(Throwable throwable) {
            logObject.throwable = throwable;
            return this;
        }

        public LogObject build() {
            return logObject;
        }
    }
}
