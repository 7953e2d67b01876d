/*
 * Reads one point's x and y from a Jackson stream, with the same key loop as the other helpers.
 * getValueAsDouble takes numbers as they are and parses numeric strings; for null or non-numeric
 * text it gives 0.0.
 */
package de.caldetix.lokin.model.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.instagram.common.json.JsonHelper;

import java.io.IOException;

public final class Vector2D__JsonHelper implements JsonHelper<Vector2D> {

    public static Vector2D parseFromJson(JsonParser jp) throws IOException {
        // A missing coordinate keeps its field default of 0.0, so {"x": 7} gives (7.0, 0.0).
        Vector2D instance = new Vector2D();
        if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
            jp.skipChildren();
            return null;
        }
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            jp.nextToken();
            processSingleField(instance, fieldName, jp);
            jp.skipChildren();
        }
        return instance;
    }

    public static boolean processSingleField(Vector2D instance, String fieldName, JsonParser jp) throws IOException {
        boolean z = true;
        if ("x".equals(fieldName)) {
            instance.mX = jp.getValueAsDouble();
        } else if ("y".equals(fieldName)) {
            instance.mY = jp.getValueAsDouble();
        } else {
            z = false;
        }
        return z;
    }
}
