// Stand-in for ig-json-parser's runtime class com.instagram.common.json.JsonFactoryHolder (not served here):
// the one Jackson JsonFactory the *__JsonHelper classes create their parsers and generators from.
package com.instagram.common.json;

import com.fasterxml.jackson.core.JsonFactory;

/**
 * Holds the app's shared Jackson {@link JsonFactory}.
 */
public class JsonFactoryHolder {

    public static final JsonFactory APP_FACTORY = new JsonFactory();
}
