/*
 * Feeds URLs to SdkUtil.setupWebViewOverride and checks which ones the SDK takes over. Taken-over
 * URLs either close the web view through the SDK listeners or open an external browser. A
 * temporary listener records the close events, and the activity's shadow captures the browser
 * intent. WebViewUtil.shouldCleanWebViewHistory is checked on two success URLs.
 */
package de.altaro.android.sdk.util;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import de.altaro.android.sdk.MyPassSdk;
import de.altaro.android.sdk.event.SdkEvent;
import de.altaro.android.sdk.event.SdkListener;
import de.altaro.android.sdk.event.WebViewEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebViewUtilTest {

    @Test
    public void webFlowMarkersInUrlsAreTakenOverBySdk() {
        final List<WebViewEvent> closed = new ArrayList<>();
        SdkListener listener = new SdkListener() {
            public void prepareSdk(SdkEvent event) { }
            public void openWebView(WebViewEvent webViewEvent) { }
            public void pageStarted(WebViewEvent webViewEvent) { }
            public void pageFinished(WebViewEvent webViewEvent) { }
            public void closeWebView(WebViewEvent webViewEvent) {
                closed.add(webViewEvent);
            }
        };
        // The listener is added to the shared singleton, so the finally block removes it even when
        // an assertion fails; otherwise later tests in the same JVM would still feed it.
        MyPassSdk.getInstance().getSdkListenerExecution().add(listener);
        // The web view needs a real activity as its context so that the extern case can start an
        // activity visible through shadowOf(activity).
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView view = new WebView(activity);
        try {
            assertFalse(SdkUtil.setupWebViewOverride(view, "https://shop.example.org/page?a=b"));
            assertTrue(SdkUtil.setupWebViewOverride(view, "https://shop.example.org/offer#cancel"));
            assertTrue(SdkUtil.setupWebViewOverride(view, "https://shop.example.org/html/failure"));
            assertTrue(SdkUtil.setupWebViewOverride(view, "close://"));
            assertTrue(SdkUtil.setupWebViewOverride(view, "extern://example.org/help"));
        } finally {
            MyPassSdk.getInstance().getSdkListenerExecution().remove(listener);
        }

        assertEquals("User disabled PayWall.", closed.get(0).getMessage());
        assertEquals("Failure in url flow.", closed.get(1).getMessage());
        assertFalse(closed.get(2).isError());
        assertEquals(3, closed.size());
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The extern scheme is replaced by http before the URL is handed to the browser.
        assertEquals("http://example.org/help", browser.getDataString());
        // History is cleaned when grantingTicketId is the first query parameter of the success
        // URL, but not when a timestamp parameter comes before it.
        assertTrue(WebViewUtil.shouldCleanWebViewHistory("https://x.example.org/html/success?grantingTicketId=T"));
        assertFalse(WebViewUtil.shouldCleanWebViewHistory("https://x.example.org/html/success?timestamp=1&grantingTicketId=T"));
    }
}
