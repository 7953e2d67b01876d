/*
 * Three format strings for log lines, with 4, 6 and 8 columns; %-Ns pads a value left-aligned to N
 * characters.
 */
package de.dalrelor.logger;

public enum Pattern {

    SIMPLE("%-10s | %-25s | %-25s | %s"),

    NORMAL("%-10s [%s] [%-19s] | %-25s | %-25s | %s"),

    FULL("%-10s [%s] [%-19s] | %-8s | %-30s | %-25s | %-25s | %s");

    private final String pattern;

    Pattern(String pattern) {
        this.pattern = pattern;
    }

    public String getPattern() {
        return pattern;
    }
}
