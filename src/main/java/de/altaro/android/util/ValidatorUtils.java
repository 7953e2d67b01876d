package de.altaro.android.util;

import android.text.TextUtils;

public class ValidatorUtils {

    /**
     * Checks is array contains empty or null elements
     *
     * @param args values for check
     * @return true if array is null or contains at least one empty, blank or null element and false otherwise
     */
    public static boolean containEmptyString(final String... args) {

        // A null array counts as containing an empty string, but an empty array returns false.
        boolean result = args == null;

        if (!result) {
            for (String currentParam : args) {
                // isEmpty runs first so trim is never called on null; whitespace-only values such
                // as " " count as empty.
                if (TextUtils.isEmpty(currentParam) || TextUtils.isEmpty(currentParam.trim())) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Checks is array contains negative elements
     *
     * @param args values for check
     * @return true if array is null or contains at least one negative element and false otherwise
     */
    public static boolean containNegativeValue(final Number... args) {

        boolean result = args == null;

        if (!result) {
            for (Number currentParam : args) {
                // longValue truncates toward zero, so -0.5 gives 0 and is not counted as negative.
                if (currentParam.longValue() < 0) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

}
