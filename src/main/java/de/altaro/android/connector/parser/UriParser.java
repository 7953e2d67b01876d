package de.altaro.android.connector.parser;

import android.net.Uri;
import android.text.TextUtils;

import de.dalrelor.logger.Level;
import de.altaro.android.internal.LogUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Helper class for creating REST API calls. Using DSL approach to specify path, parameters and other required
 * arguments.
 */
public final class UriParser {

    public static final String BASE_URL = "BaseUrl";

    private final Uri.Builder uriBuilder;
    private final Set<String> requiredItems;
    private Set<String> failedItems;

    /**
     * Initialize UriParser with base Url. An empty or null base url results in an empty {@link Uri}.
     *
     * @param baseUrl of request
     */
    public UriParser(String baseUrl) {
        this(baseUrl, null);
    }

    /**
     * With this constructor one can specify, what fields are required for processing
     *
     * @param baseUrl     of request
     * @param requiredSet, required fields needed for processing
     */
    public UriParser(String baseUrl, Set<String> requiredSet) {
        if (TextUtils.isEmpty(baseUrl)) {
            uriBuilder = Uri.EMPTY.buildUpon();
        } else {
            uriBuilder = Uri.parse(baseUrl).buildUpon();
        }

        if (requiredSet == null) {   // If no required set is passed, then everything is allowed
            requiredItems = Collections.emptySet();
            failedItems = Collections.emptySet();
        } else {
            requiredItems = new HashSet<>(requiredSet);
            failedItems = new HashSet<>(requiredSet);
        }
        // Runs after the sets exist, so the base URL counts as a required item like any other.
        validate(BASE_URL, baseUrl);
    }

    /**
     * Set path of the request
     *
     * @param path to be added
     */
    @Deprecated
    public void setPath(String path) {
        // No validation happens here. appendEncodedPath does not encode, so the path must already
        // be encoded.
        uriBuilder.appendEncodedPath(path);
    }

    /**
     * Append path of the request
     *
     * @param pathName  name of this path, for validation it should be defined as required field in {@link
     *                  UriParser#UriParser(String, Set)} constructor
     * @param pathValue to be added
     */
    public void appendPath(String pathName, String pathValue) {
        validate(pathName, pathValue);
        // The value is appended as given (not encoded), so the caller must encode it.
        uriBuilder.appendEncodedPath(pathValue);
    }

    /**
     * Append path value at the end of request without validation.
     *
     * @param pathValue to append at the end
     */
    public void appendPath(String pathValue) {
        uriBuilder.appendEncodedPath(pathValue);
    }

    /**
     * Append query parameter to {@link Uri.Builder}. The parameter is validated if it was defined as required field
     * in {@link UriParser#UriParser(String, Set)} constructor.
     *
     * @param key   of parameter
     * @param value of parameter
     */
    public void addParameter(String key, String value) {
        validate(key, value);
        // appendQueryParameter encodes both the key and the value. Only the value is checked by
        // validate.
        uriBuilder.appendQueryParameter(key, value);
    }

    /**
     * Only keys in the required set are tracked, and the last value given for a key decides its
     * state. For example, addParameter("id", " ") leaves "id" failed; a later addParameter("id",
     * "5") removes it. The isEmpty check comes first so that a null value is never trimmed.
     */
    private void validate(String key, String value) {
        if (!requiredItems.isEmpty() && requiredItems.contains(key)) {
            if(TextUtils.isEmpty(value) || TextUtils.isEmpty(value.trim())) {
                failedItems.add(key);
                LogUtil.log(Level.WARN, "Validating parameter FAILED: " + key + "->" + value);
            } else {
                failedItems.remove(key);
            }
        }
    }

    /**
     * Get build url and pass it to other class
     *
     * @return {@link Uri} of request
     */
    public Uri getUri() {
        return uriBuilder.build();
    }

    /**
     * Get url as string
     *
     * @return url as String
     */
    public String getUrl() {
        return uriBuilder.build().toString();
    }

    /**
     * Get validation result
     *
     * @return true - if validation was successful, otherwise - false.
     */
    public boolean validate() {
        // True when the parser was created without a required set, or when every required key has
        // last been given a non-blank value.
        return failedItems.isEmpty();
    }

    /**
     * Get validation result
     * Can be used for debugging purposes if validation fails.
     *
     * @return Set of string, that didn't pass validation
     */
    public Set<String> getValidationResult() {
        // Returns a copy, so changing the result does not change the validation state.
        return new HashSet<>(failedItems);
    }

    @Override
    public String toString() {
        return "UriParser{" +
                "uriBuilder=" + uriBuilder +
                '}';
    }

    /**
     * Helper class to initialize {@link HashSet} for {@link UriParser#UriParser(String, Set)} method.
     */
    public static class StringSet extends HashSet<String> {
        /**
         * Initialize set with strings parameters. {@param firstItem} followed by {@param remainingItems} will be added
         * to initialized set.
         *
         * @return initialized {@link Set} java collection
         */
        public static Set<String> of(String firstItem, String... remainingItems) {
            // Duplicates among the arguments collapse into one entry because this is a set.
            Set<String> set = new HashSet<>();
            set.add(firstItem);
            Collections.addAll(set, remainingItems);
            return set;
        }
    }
}
