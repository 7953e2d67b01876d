package de.altaro.android.sdk;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.altaro.android.sdk.util.SdkUtil;
import de.altaro.android.sdk.util.WebViewUtil;

/**
 * The {@link WebViewClient} for the web views of the SDK (login, register, offer page, checkout): it hands each
 * URL to the web flow, reports page start and finish to the {@link de.altaro.android.sdk.event.SdkListener}s and
 * closes the web view on SSL and load errors.
 */
public class AndroidWebViewClient extends WebViewClient {

    /**
     * URLs of the web flow (success, cancel, checkout, close, ...) are handled by the SDK and not loaded.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return SdkUtil.setupWebViewOverride(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        WebViewUtil.onPageStarted(url);
        SdkUtil.createWebViewEvent(url, true);
    }

    /**
     * After a login success page the history is cleared, so going back does not return to the login form.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (WebViewUtil.shouldCleanWebViewHistory(url)) {
            view.clearHistory();
        }
        SdkUtil.createWebViewEvent(url, false);
    }

    /**
     * The page is not loaded (the handler cancels) and the web view is closed with error 5.
     */
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        super.onReceivedSslError(view, handler, error);
        WebViewUtil.closeWebWithError(error.getUrl(), 5, "SSL error: " + error);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        WebViewUtil.closeWebWithError(failingUrl, 6, "Default url error: " + errorCode + " " + description);
    }
}
