// Stand-in for ig-json-parser's runtime interface com.instagram.common.json.JsonHelper (not served here):
// the marker the checked-in *__JsonHelper classes implement.
package com.instagram.common.json;

/**
 * Marks a class that parses and serializes {@code T} on Jackson's streaming API.
 */
public interface JsonHelper<T> {
}
