package de.altaro.android.connector.parser;

import java.util.Map;

/**
 * Entity parser interface, responsible for parsing response body to a {@link Map} of String keys and values.
 */
public interface TypeParser {

    /**
     * Shared instance; it keeps no state, so one object serves every caller.
     */
    TypeParser EMPTY_PARSER = new EmptyTypeParser();

    Map<String, String> parseType();

}
