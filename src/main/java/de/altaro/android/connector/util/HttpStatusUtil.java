package de.altaro.android.connector.util;

/**
 * Util class for specific HttpStatus codes
 */
public final class HttpStatusUtil {

    public static final int STATUS_200 = 200;
    public static final int STATUS_404 = 404;
    public static final int STATUS_500 = 500;

    private HttpStatusUtil(){};

}
