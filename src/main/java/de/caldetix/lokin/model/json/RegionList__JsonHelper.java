/*
 * Reads a RegionList from JSON with a Jackson streaming parser. The String overload makes a parser
 * and steps to its first token. The parser overload then walks the object's keys and hands each
 * value to processSingleField, which knows only "regions" and parses its elements with
 * Region__JsonHelper. A top-level value that is not an object gives null.
 */
package de.caldetix.lokin.model.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.instagram.common.json.JsonFactoryHolder;
import com.instagram.common.json.JsonHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class RegionList__JsonHelper implements JsonHelper<RegionList> {

    public static RegionList parseFromJson(JsonParser jp) throws IOException {
        RegionList instance = new RegionList();
        if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
            jp.skipChildren();
            return null;
        }
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            jp.nextToken();
            processSingleField(instance, fieldName, jp);
            // Skips any value left unread, such as an unknown key's object, so the next nextToken
            // reaches the following key.
            jp.skipChildren();
        }
        return instance;
    }

    public static boolean processSingleField(RegionList instance, String fieldName, JsonParser jp) throws IOException {
        boolean z = true;
        List<Region> list;
        if ("regions".equals(fieldName)) {
            if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
                list = new ArrayList<>();
                while (jp.nextToken() != JsonToken.END_ARRAY) {
                    Region _item = Region__JsonHelper.parseFromJson(jp);
                    if (_item != null) {
                        list.add(_item);
                    }
                }
            } else {
                // A non-array value such as null replaces the default empty list with null.
                list = null;
            }
            instance.mRegions = list;
        } else {
            z = false;
        }
        return z;
    }

    public static RegionList parseFromJson(String jsonString) throws IOException {
        JsonParser jp = JsonFactoryHolder.APP_FACTORY.createParser(jsonString);
        // Without this step the current token is null and parsing returns null.
        jp.nextToken();
        return parseFromJson(jp);
    }
}
