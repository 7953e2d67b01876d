package de.altaro.android.connector.parser;

import java.util.HashMap;
import java.util.Map;

/**
 * Empty Type parser is using as placeholder and initialized at {@link TypeParser#EMPTY_PARSER}
 */
public final class EmptyTypeParser implements TypeParser {
    EmptyTypeParser() {
    }

    @Override
    public Map<String, String> parseType() {
        // A new mutable map on every call, so a caller can add entries without affecting other
        // users of the shared instance.
        return new HashMap<>();
    }
}
