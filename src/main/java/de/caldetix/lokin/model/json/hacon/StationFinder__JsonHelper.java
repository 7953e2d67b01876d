/*
 * Reads and writes a StationFinder as JSON with Jackson's streaming parser and generator.
 * parseFromJson expects the parser to sit on the object's opening token. It walks field by field,
 * hands each value to processSingleField, then skips any nested content left unread so the loop
 * resumes at the next field name. Only "stations" is recognised, and StopLocation__JsonHelper
 * handles each of its elements; serialisation mirrors this and writes the list only when it is
 * non-null.
 */
package de.caldetix.lokin.model.json.hacon;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.instagram.common.json.JsonFactoryHolder;
import com.instagram.common.json.JsonHelper;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public final class StationFinder__JsonHelper  implements JsonHelper<StationFinder> {

    public static StationFinder parseFromJson(JsonParser jp) throws IOException {
        StationFinder instance = new StationFinder();
        // A non-object value, such as a bare array or null, is skipped whole and yields null
        // rather than a partly filled instance.
        if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
            jp.skipChildren();
            return null;
        }
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            jp.nextToken();
            processSingleField(instance, fieldName, jp);
            // For an unknown field whose value is an object or array, this moves past its closing
            // token; for scalars and arrays already consumed it does nothing.
            jp.skipChildren();
        }
        return instance;
    }

    /**
     * Returns whether the name was recognised, though parseFromJson ignores the result.
     * Precondition: the parser sits on the field's value token.
     */
    public static boolean processSingleField(StationFinder instance, String fieldName, JsonParser jp) throws IOException {
        boolean z = true;
        List<StopLocation> list;
        if ("stations".equals(fieldName)) {
            if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
                list = new ArrayList<>();
                while (jp.nextToken() != JsonToken.END_ARRAY) {
                    StopLocation _item = StopLocation__JsonHelper.parseFromJson(jp);
                    // Elements that are not objects come back null and are dropped, so the list
                    // can be shorter than the JSON array.
                    if (_item != null) {
                        list.add(_item);
                    }
                }
            } else {
                // Any non-array value, including JSON null, replaces the default empty list with
                // null.
                list = null;
            }
            instance.mLocationList = list;
        } else {
            z = false;
        }
        return z;
    }

    public static StationFinder parseFromJson(String jsonString) throws IOException {
        JsonParser jp = JsonFactoryHolder.APP_FACTORY.createParser(jsonString);
        // Advances to the first token so the overload below sees START_OBJECT; without this the
        // current token is null and the result is null.
        jp.nextToken();
        return parseFromJson(jp);
    }

    /**
     * Passing false lets a caller write the field into an object it has already opened. Null
     * elements are skipped, and a null list omits the "stations" key entirely.
     */
    public static void serializeToJson(JsonGenerator g, StationFinder object, boolean writeStartAndEnd) throws IOException {
        if (writeStartAndEnd) {
            g.writeStartObject();
        }
        if (object.mLocationList != null) {
            g.writeFieldName("stations");
            g.writeStartArray();
            for (StopLocation element : object.mLocationList) {
                if (element != null) {
                    StopLocation__JsonHelper.serializeToJson(g, element, true);
                }
            }
            g.writeEndArray();
        }
        if (writeStartAndEnd) {
            g.writeEndObject();
        }
    }

    public static String serializeToJson(StationFinder object) throws IOException {
        StringWriter sw = new StringWriter();
        JsonGenerator g = JsonFactoryHolder.APP_FACTORY.createGenerator(sw);
        serializeToJson(g, object, true);
        // Closing flushes the generator's buffered output into the StringWriter, so the string is
        // complete before it is read.
        g.close();
        return sw.toString();
    }
}
