/*
 * Builds a WebView sized to fill a LinearLayout parent and loads the given HTML string into it as
 * UTF-8 text/html. The view is returned without being attached to any parent.
 */
package de.caldetix.lokin.helpers;

import android.content.Context;
import android.support.annotation.NonNull;
import android.webkit.WebView;
import android.widget.LinearLayout;

public class InfoHelper {
  
  @NonNull
  public static WebView getWebViewForHtml(Context context,String html) {
    WebView webView = new WebView(context);
    webView.setLayoutParams(new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
    
    return webView;
  }
  
}
