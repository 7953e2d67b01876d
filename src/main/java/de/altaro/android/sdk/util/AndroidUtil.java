package de.altaro.android.sdk.util;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import de.dalrelor.logger.Level;
import de.altaro.android.sdk.internal.LogUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * This is a static utility class used to make specific Android operations.
 *
 */
public final class AndroidUtil {

    private AndroidUtil() {
        // Exists only to defeat instantiation.
    }

    /**
     * Compute screen display inches.
     *
     * @param context Current Context
     * @param inches Screen inch length from which the device is treated as a tablet
     * @return screen inches
     */
    public static double screenInches(final Context context, final double inches) {
        WindowManager windowsManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();

        windowsManager.getDefaultDisplay().getMetrics(displayMetrics);

        // Inches per side are pixels divided by dots per inch, and the diagonal follows by
        // Pythagoras. For example, 1080 px at 420 dpi is about 2.57 in and 1920 px at 420 dpi is
        // about 4.57 in, giving a diagonal of about 5.24 in.
        double x = Math.pow(displayMetrics.widthPixels / displayMetrics.xdpi, 2);
        double y = Math.pow(displayMetrics.heightPixels / displayMetrics.ydpi, 2); 

        double screenInch = Math.sqrt(x + y);

        // The threshold is inclusive and only affects the log line. The diagonal is returned
        // either way.
        if (screenInch >= inches) {
            LogUtil.log(Level.DEBUG, "Android device: TABLET");
        } else {
            LogUtil.log(Level.DEBUG, "Android device: SMARTPHONE");
        }

        return screenInch;
    }

    /**
     * Generate md5 device id.
     *
     * @param prefix the prefix put in front of the hash
     * @param udid the device id to hash
     * @return the string
     */
    public static String generateDeviceIdMd5(String prefix, String udid) {

        String deviceIdMd5 = null;

        try {

            // MD5 gives 16 bytes, so the result is the prefix followed by 32 hex characters.
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(udid.getBytes());

            byte[] messageDigestString = messageDigest.digest();

            StringBuffer md5String = new StringBuffer();

            for (int i = 0; i < messageDigestString.length; i++) {
                // Masking with 0xFF turns negative bytes into 0..255, so byte -1 becomes "ff"
                // instead of sign-extended "ffffffff".
                String hexaDecimalString = Integer.toHexString(0xFF & messageDigestString[i]);
                // Pads values below 0x10, so 0x0a becomes "0a" and every byte takes exactly two
                // characters.
                if (hexaDecimalString.length() == 1) md5String.append('0');
                md5String.append(hexaDecimalString);
            }

            deviceIdMd5 = prefix + md5String.toString();

        } catch (NoSuchAlgorithmException e) {
            LogUtil.log(Level.ERROR, "NoSuchAlgorithmException in generateDeviceIdMd5", e);
            // When MD5 is unavailable the result is an empty string, without the prefix.
            deviceIdMd5 = "";
        }

        return deviceIdMd5;
    }

    /**
     * Generate android id.
     *
     * @param context the context
     * @return the string
     */
    public static String generateAndroidId(final Context context) {
        // The IMEI is preferred. The Android ID is used only when the IMEI is null or rejected,
        // and the result can still be null.
        String androidId = getImeiId(context);

        if (null == androidId) {
            androidId = getAndroidId(context);
        }

        return androidId;
    }

    /**
     * Get imei id.
     *
     * @param context the context
     * @return the string
     */
    private static String getImeiId(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        String deviceId = telephonyManager.getDeviceId();

        if (deviceId != null) {
            // All-digit IDs whose numeric value is zero are rejected. Digit strings too long for a
            // long throw NumberFormatException and are rejected as well.
            if (deviceId.matches("[0-9]*")) {
                try {
                    if (Long.parseLong(deviceId) == 0L) {
                        deviceId = null;
                    }
                } catch (NumberFormatException e) {
                    deviceId = null;
                }
            } else if (deviceId.contains("*")) {
                deviceId = null;
            }
        }

        LogUtil.log(Level.DEBUG, "Imei id: " + deviceId);
        return deviceId;
    }

    /**
     * Get android id.
     *
     * @param context the context
     * @return the string
     */
    private static String getAndroidId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // The listed value and empty IDs are both treated as absent, so the caller gets null.
        if("9774d56d682e549c".equals(androidId) || TextUtils.isEmpty(androidId)) {
            androidId = null;
        } else {
            LogUtil.log(Level.DEBUG, "Android id: " + androidId);
        }

        return androidId;
    }
}
