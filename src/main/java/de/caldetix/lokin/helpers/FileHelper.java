package de.caldetix.lokin.helpers;

import android.content.Context;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

/**
 * The JSON cache: the config files SplashActivity downloads are kept as files in the app's cache
 * folder, written and read with Gson. A file that no download brings (such as netiquette.json)
 * ships with the app in its assets and is read from there while the cache has no copy.
 */
public class FileHelper {

    private static final String TAG = "FileHelper";

    /**
     * Writes the object as JSON to the cache file, replacing it. A failed write is only logged.
     */
    public static void saveJsonToCache(Context context, Object object, String file) {
        File target = new File(context.getCacheDir(), file);
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(target), StandardCharsets.UTF_8)) {
            new Gson().toJson(object, writer);
        } catch (IOException e) {
            LogHelper.e(TAG, "could not write " + file, e);
        }
    }

    /**
     * Reads the cache file (or the bundled file of that name) into the type, or returns null when
     * there is neither.
     */
    public static <T> T loadJsonFromCache(String file, Context context, Type type) {
        String json = loadJsonStringFromCache(file, context);
        if (json == null) {
            return null;
        }
        return new Gson().fromJson(json, type);
    }

    /**
     * The text of the cache file, else of the bundled file of that name, else null.
     */
    public static String loadJsonStringFromCache(String file, Context context) {
        File cached = new File(context.getCacheDir(), file);
        try {
            if (cached.exists()) {
                return read(new FileInputStream(cached));
            }
            return read(context.getAssets().open(file));
        } catch (IOException e) {
            return null;
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
