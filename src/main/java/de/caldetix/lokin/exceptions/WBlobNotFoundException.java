/*
 * Checked exception with no members of its own; only its type carries meaning.
 */
package de.caldetix.lokin.exceptions;

public class WBlobNotFoundException extends Exception {
}
