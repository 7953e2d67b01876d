package de.dalrelor.logger;

/**
 * Log levels, ordered by their priority value (the values of {@link android.util.Log} where there is one). A
 * message is logged when its priority is at least the one of {@link Log#getLevel()}.
 */
public enum Level {

    VERBOSE(android.util.Log.VERBOSE),

    DEBUG(android.util.Log.DEBUG),

    INFO(android.util.Log.INFO),

    WARN(android.util.Log.WARN),

    ERROR(android.util.Log.ERROR),

    /**
     * Personal data. It has the priority of INFO and is written only while the logger logs sensitive output
     * (debug builds).
     */
    SENSITIVE(android.util.Log.INFO),

    /**
     * Threshold only: above every message level, so nothing is logged.
     */
    OFF(100);

    private final int level;

    Level(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }

    /**
     * The first level whose priority is at least the given one, e.g. 4 gives INFO and 100 gives OFF. Values above
     * OFF give OFF as well.
     */
    public static Level fromInt(int level) {
        for (Level value : values()) {
            if (value.level >= level) {
                return value;
            }
        }
        return OFF;
    }
}
