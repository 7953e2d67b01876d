package de.caldetix.lokin.helpers;

import java.security.SecureRandom;

/**
 * Values of the DB single sign-on: the hsso hashes and the transaction number of a request.
 */
public class DbSsoHelper {

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * The md5 of the text as lowercase hex.
     */
    public static String md5(String text) {
        return LoginHelper.md5(text);
    }

    /**
     * A new transaction number: the current time in milliseconds followed by four random digits,
     * so that two requests of the same moment differ.
     */
    public static String generateTrn() {
        return System.currentTimeMillis() + String.format("%04d", RANDOM.nextInt(10000));
    }
}
