/*
 * Returns a per-installation login identifier kept in the private preferences file named package
 * name plus ".shadow". On the first call it is generated as a 14-digit local timestamp followed by
 * 22 random characters and then stored. Every later call returns the stored value unchanged.
 */
package de.caldetix.lokin.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class ShadowLoginHelper {

    private static final String SHARED_POSTFIX = "shadow_login";

    public static String getShadowUDID(Context appContext) {
        final SharedPreferences sharedPrefs = appContext.getSharedPreferences(appContext.getPackageName() + ".shadow", Context.MODE_PRIVATE);
        String shadowLogin = sharedPrefs.getString(SHARED_POSTFIX, null);
        if (shadowLogin == null) {

            final StringBuilder queryBuilder = new StringBuilder();

            // The "yyyyMMddHHmmss" pattern gives 14 digits, so a generated identifier is 36
            // characters long.
            final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
            queryBuilder.append(dateFormatter.format(new Date()));

            final Random r = new SecureRandom();
            // The 59 characters in this set are drawn uniformly by SecureRandom.nextInt(n), one
            // per loop pass.
            final String possibleChars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvz";
            final int n = possibleChars.length();
            for (int i = 0; i < 22; i++) {
                queryBuilder.append(possibleChars.charAt(r.nextInt(n)));
            }

            shadowLogin = queryBuilder.toString();
            // Storing the value makes it stable across calls and restarts. apply() persists it
            // asynchronously, while the returned string is available immediately.
            sharedPrefs.edit().putString(SHARED_POSTFIX, shadowLogin).apply();
        }

        return shadowLogin;
    }
}
