/*
 * Helpers for URL strings: read one query parameter, replace the first '?' with given text, and
 * build an encoded query suffix from a map; they share no state.
 */
package de.altaro.android.sdk.internal;

import android.net.Uri;
import android.text.TextUtils;

import de.dalrelor.logger.Level;

import java.util.Map;

public class UrlUtils {
    public static String getParameterFromUrl(String url, String parameterName) {
        Uri uri = Uri.parse(url);
        String parameter = uri.getQueryParameter(parameterName);
        // A missing value and a blank value both become null.
        if (parameter == null || TextUtils.isEmpty(parameter.trim())) {
            LogUtil.log(Level.INFO, "Cannot be parsed" +
                    ", parameterName does not exist: <" + parameterName + "> from url <" + url + ">");
            parameter = null;
        }
        return parameter;
    }

    public static String splitUrl(String urlParam, String generatedStr){
        // Splits at the first '?' only and drops it: splitUrl("a?b=1", "X") gives "aXb=1", and a
        // URL with no '?' comes back unchanged.
        final String[] splitUrl = urlParam.split("\\?", 2);
        return splitUrl.length == 2 ? splitUrl[0] + generatedStr + splitUrl[1] : urlParam;
    }

    public static String appendUrlParams(Map<String, String> customParams) {
        StringBuilder customParamsUrl = new StringBuilder();
        customParamsUrl.append("?");
        for(Map.Entry<String, String> entry : customParams.entrySet()) {
            // Each pair ends with '&', so {k=v} yields "?k=v&" and an empty map yields just "?".
            customParamsUrl.append(Uri.encode(entry.getKey())).append("=").append(Uri.encode(entry.getValue())).append("&");
        }
        return customParamsUrl.toString();
    }
}
