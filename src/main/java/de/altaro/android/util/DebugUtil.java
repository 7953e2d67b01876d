package de.altaro.android.util;

import java.util.Map;

/**
 * Formatting helpers for debug output.
 */
public final class DebugUtil {

    private DebugUtil() {
    }

    /**
     * One "key: value" line per entry; "null" for a null map.
     */
    public static String printMapV2(Map<String, String> map) {
        if (map == null) {
            return "null";
        }
        StringBuilder result = new StringBuilder("{");
        for (Map.Entry<String, String> entry : map.entrySet()) {
            result.append("\n  ").append(entry.getKey()).append(": ").append(entry.getValue());
        }
        return result.append(map.isEmpty() ? "}" : "\n}").toString();
    }
}
