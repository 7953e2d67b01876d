package de.altaro.android.util;

/**
 * Entities which implements current interface can be validated
 */
public interface Validable {

    /**
     * Checks for validity some object using some rules
     * @return true if object is valid and false otherwise
     */
    boolean isValid();
}
