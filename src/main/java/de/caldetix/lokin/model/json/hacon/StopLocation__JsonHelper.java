/*
 * Converts StopLocation to and from JSON with Jackson's streaming API, in the same shape as
 * StationFinder__JsonHelper. parseFromJson checks for an object, then for each field name steps to
 * its value, lets processSingleField set the matching member and skips any nested value left
 * unread. Unrecognised keys fall through to the final branch and are ignored, so extra fields in
 * the input do not stop parsing. Serialisation always writes the four numbers and only the strings
 * that are non-null.
 */
package de.caldetix.lokin.model.json.hacon;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.instagram.common.json.JsonFactoryHolder;
import com.instagram.common.json.JsonHelper;

import java.io.IOException;
import java.io.StringWriter;

public final class StopLocation__JsonHelper implements JsonHelper<StopLocation> {
    public static StopLocation parseFromJson(JsonParser jp) throws IOException {
        StopLocation instance = new StopLocation();
        // Returns null for any non-object value; StationFinder__JsonHelper relies on this to drop
        // bad array elements.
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

    public static boolean processSingleField(StopLocation instance, String fieldName, JsonParser jp) throws IOException {
        boolean z = true;
        // str starts null and only one branch runs per call, so a JSON null under a string key
        // stores null in that member.
        String str = null;
        if ("name".equals(fieldName)) {
            if (jp.getCurrentToken() != JsonToken.VALUE_NULL) {
                // getText returns the text of any scalar token, so a number under "name" is kept
                // in its textual form.
                str = jp.getText();
            }
            instance.mStationName = str;
        } else if ("lon".equals(fieldName)) {
            // getValueAsDouble gives 0.0 for values it cannot convert, such as a non-numeric
            // string, instead of throwing.
            instance.mLongitude = jp.getValueAsDouble();
        } else if ("lat".equals(fieldName)) {
            instance.mLatitude = jp.getValueAsDouble();
        } else if ("id".equals(fieldName)) {
            // getValueAsInt likewise gives 0 for values it cannot convert.
            instance.mStationId = jp.getValueAsInt();
        } else if ("eventid".equals(fieldName)) {
            instance.mEventId = jp.getValueAsInt();
        } else if ("fedstate".equals(fieldName)) {
            if (jp.getCurrentToken() != JsonToken.VALUE_NULL) {
                str = jp.getText();
            }
            instance.mFedState = str;
        } else if ("country".equals(fieldName)) {
            if (jp.getCurrentToken() != JsonToken.VALUE_NULL) {
                str = jp.getText();
            }
            instance.mCountryCode = str;
        } else {
            z = false;
        }
        return z;
    }

    public static StopLocation parseFromJson(String jsonString) throws IOException {
        JsonParser jp = JsonFactoryHolder.APP_FACTORY.createParser(jsonString);
        jp.nextToken();
        return parseFromJson(jp);
    }

    public static void serializeToJson(JsonGenerator g, StopLocation object, boolean writeStartAndEnd) throws IOException {
        if (writeStartAndEnd) {
            g.writeStartObject();
        }
        if (object.mStationName != null) {
            g.writeStringField("name", object.mStationName);
        }
        // The numbers are written even when zero, so an object that never had an id still emits
        // "id":0.
        g.writeNumberField("lon", object.mLongitude);
        g.writeNumberField("lat", object.mLatitude);
        g.writeNumberField("id", object.mStationId);
        g.writeNumberField("eventid", object.mEventId);
        if (object.mFedState != null) {
            g.writeStringField("fedstate", object.mFedState);
        }
        if (object.mCountryCode != null) {
            g.writeStringField("country", object.mCountryCode);
        }
        if (writeStartAndEnd) {
            g.writeEndObject();
        }
    }

    /**
     * Builds a complete JSON object string; closing the generator flushes its buffer before the
     * writer is read.
     */
    public static String serializeToJson(StopLocation object) throws IOException {
        StringWriter sw = new StringWriter();
        JsonGenerator g = JsonFactoryHolder.APP_FACTORY.createGenerator(sw);
        serializeToJson(g, object, true);
        g.close();
        return sw.toString();
    }
}
