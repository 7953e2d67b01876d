/*
 * Fills a Region from a Jackson stream with the same key loop as RegionList__JsonHelper.
 * processSingleField sets the name, the teaser or the polygon, whose points come from
 * Vector2D__JsonHelper. It returns false for any other key, and parseFromJson then skips that
 * key's value.
 */
package de.caldetix.lokin.model.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.instagram.common.json.JsonHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class Region__JsonHelper implements JsonHelper<Region> {

    public static Region parseFromJson(JsonParser jp) throws IOException {
        Region instance = new Region();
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

    public static boolean processSingleField(Region instance, String fieldName, JsonParser jp) throws IOException {
        boolean z = true;
        String str = null;
        List<Vector2D> list;
        if ("name".equals(fieldName)) {
            // A JSON null leaves str null; any other scalar is taken as its text, so 5 becomes
            // "5".
            if (jp.getCurrentToken() != JsonToken.VALUE_NULL) {
                str = jp.getText();
            }
            instance.mRegionName = str;
        } else if ("teaser".equals(fieldName)) {
            if (jp.getCurrentToken() != JsonToken.VALUE_NULL) {
                str = jp.getText();
            }
            instance.mTeaserMessage = str;
        } else if ("polygon".equals(fieldName)) {
            if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
                list = new ArrayList<>();
                while (jp.nextToken() != JsonToken.END_ARRAY) {
                    Vector2D _item = Vector2D__JsonHelper.parseFromJson(jp);
                    // Points that are not objects come back null and are left out, so the polygon
                    // can be shorter than the array.
                    if (_item != null) {
                        list.add(_item);
                    }
                }
            } else {
                // Here too a non-array value sets the list to null.
                list = null;
            }
            instance.mPolygon = list;
        } else {
            z = false;
        }
        return z;
    }
}
