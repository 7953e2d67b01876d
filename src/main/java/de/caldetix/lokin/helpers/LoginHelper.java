/*
 * Hashes a string with MD5 and returns the digest as lowercase hex.
 */
package de.caldetix.lokin.helpers;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class LoginHelper {
  public final static String TAG = LoginHelper.class.getSimpleName();

  /**
   * Returns an md5 string from data
   *
   * @param str that's hashed
   */
  public static String md5(String str) {
    String digest = "";
    try {
      final MessageDigest messageDigest = MessageDigest.getInstance("MD5");
      // getBytes uses the platform default charset, so non-ASCII input is hashed in that encoding.
      messageDigest.update(str.getBytes());
      final byte[] messageDigest2 = messageDigest.digest();
      final StringBuilder hexString = new StringBuilder();
      for (final byte aMessageDigest2 : messageDigest2) {
        // Masking with 0xFF maps a negative byte into 0..255 before formatting: byte -1 gives ff,
        // and byte 10 gives a, padded to 0a. Each of the 16 bytes therefore adds exactly two
        // characters, 32 in all.
        String h = Integer.toHexString(0xFF & aMessageDigest2);
        while (h.length() < 2)
          h = "0" + h;
        hexString.append(h);
      }
      digest = hexString.toString();
    } catch (NoSuchAlgorithmException e) {
      // If MD5 is unavailable the error goes to LogHelper and the empty initial string is
      // returned.
      LogHelper.e(TAG, "md5 error", e);
    }
    return digest;
  }
}
