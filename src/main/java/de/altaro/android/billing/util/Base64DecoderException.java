package de.altaro.android.billing.util;

/**
 * Exception thrown when encountering an invalid Base64 input character.
 */
public class Base64DecoderException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * This is a checked exception, so callers of the decoder must handle malformed input
     * explicitly.
     */
    public Base64DecoderException(String s) {
        super(s);
    }
}
