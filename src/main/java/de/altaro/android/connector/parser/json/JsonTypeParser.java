/*
 * Reads a whole response stream into one string when constructed, then turns that string's
 * top-level JSON object into a map of keys to string values. Construction fails with an
 * IOException on blank content, so parseType only ever sees text with more than whitespace.
 */
package de.altaro.android.connector.parser.json;

import android.text.TextUtils;

import de.dalrelor.logger.Level;
import de.altaro.android.connector.parser.TypeParser;
import de.altaro.android.internal.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonTypeParser implements TypeParser {
    /**
     * Holds the stream's lines joined with no separators, because readLine drops line terminators;
     * set once by readEntity.
     */
    private String json;

    public JsonTypeParser(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        readEntity(bufferedReader);
    }

    public JsonTypeParser(InputStream inputStream, String encoding) throws IOException {
        // A null or empty encoding falls back to the platform default charset, the same as the
        // one-argument constructor.
        if (!TextUtils.isEmpty(encoding)) {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, encoding));
            readEntity(bufferedReader);
        } else {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            readEntity(bufferedReader);
        }
    }

    private void readEntity(BufferedReader bufferedReader) throws IOException {
        StringBuilder response = new StringBuilder();
        String line;
        while ((line = bufferedReader.readLine()) != null) {
            response.append(line);
        }
        json = response.toString();
        // Trimming first means a body of only spaces or line breaks also counts as empty.
        if (TextUtils.isEmpty(json.trim())) {
            throw new IOException("Response is empty");
        }
    }

    @Override
    public Map<String, String> parseType() {
        Map<String, String> jsonParams = new HashMap<>();
        JSONTokener jsonTokener = new JSONTokener(json);
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(jsonTokener);
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // Concatenating with an empty string turns nested objects and arrays into their
                // JSON text and numbers or booleans into plain text; a JSON null becomes "null".
                String value = jsonObject.get(key) + "";
                jsonParams.put(key, value);
            }
        } catch (JSONException e) {
            // If the text is not a JSON object the constructor fails before any key is read, so
            // the returned map is empty.
            LogUtil.log(Level.ERROR, "Json error during executing.", e);
        }
        return jsonParams;
    }

    public String getJson() {
        return json;
    }

    @Override
    public String toString() {
        return "JsonTypeParser{" +
                "json='" + json + '\'' +
                '}';
    }
}
