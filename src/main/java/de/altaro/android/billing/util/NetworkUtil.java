/*
 * Tells whether the active network is a mobile one that is also connected, getting the active
 * NetworkInfo from ConnectivityManager through getNetworkInfo. A null Context is logged and
 * treated like having no active network, so the check returns false.
 */
package de.altaro.android.billing.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import de.dalrelor.logger.Level;
import de.altaro.android.internal.LogUtil;

public class NetworkUtil
{
  public static boolean isMobileNetworkConnected(Context context)
  {
    boolean connected = true;
    NetworkInfo networkInfo = getNetworkInfo(context);
    if (networkInfo != null)
    {
      int networkType = networkInfo.getType();
      boolean isMobileNetwork;
      // Any of the four mobile types counts as mobile; Wi-Fi or any other type makes the result
      // false even when that network is connected.
      if (networkType != ConnectivityManager.TYPE_MOBILE
          && networkType != ConnectivityManager.TYPE_MOBILE_SUPL
          && networkType != ConnectivityManager.TYPE_MOBILE_DUN
          && networkType != ConnectivityManager.TYPE_MOBILE_HIPRI)
      {
        isMobileNetwork = false;
      }
      else
      {
        isMobileNetwork = true;
      }
      if ((!isMobileNetwork) || (!networkInfo.isConnected())) {
        connected = false;
      }
      return connected;
    }
    // Reached when there is no active network or the context was null.
    return false;
  }

  private static NetworkInfo getNetworkInfo(Context context)
  {
    NetworkInfo networkInfo;
    if (context == null) {

        LogUtil.log(Level.ERROR, "Context cannot be null.");

      networkInfo = null;
    }
    else
    {
      ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
      networkInfo = connectivityManager.getActiveNetworkInfo();
    }
    return networkInfo;
  }
}
