/*
 * Offers error, info and debug log calls taking a tag and a message; all bodies are empty, so
 * calls discard their arguments and produce no output.
 */
package de.caldetix.lokin.helpers;

public class LogHelper {
  
  public static void e(String TAG, String LOG) {
  }
  
  public static void e(String TAG, String LOG, Exception ex) {
  }
  
  public static void i(String TAG, String LOG) {
  }
  
  public static void d(String TAG, String LOG) {
  }
}
