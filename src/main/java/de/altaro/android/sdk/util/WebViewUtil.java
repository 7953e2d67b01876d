/*
 * Drives an in-app web login and purchase flow by reacting to the URLs a WebView loads.
 * onPageStarted feeds each URL to a small state machine that keeps the current and previous
 * WebFlowState. setupOverride matches intercepted URLs against fixed markers and routes them to
 * cancel, success, login, checkout, external-browser or close handlers. Most handlers end in
 * callCloseWebView, which stamps the event with the current state and passes it to the SDK
 * listener. When login is needed mid-purchase, the page URL is kept in static fields and the flow
 * resumes after authentication, optionally after an asynchronous move-to-OCB call.
 */
package de.altaro.android.sdk.util;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import de.dalrelor.logger.Level;
import de.altaro.android.billing.BillingProcess;
import de.altaro.android.billing.BillingProcessType;
import de.altaro.android.sdk.MyPassSdk;
import de.altaro.android.sdk.event.SdkEvent;
import de.altaro.android.sdk.event.WebViewEvent;
import de.altaro.android.sdk.internal.LogUtil;
import de.altaro.android.sdk.internal.UrlUtils;
import de.altaro.android.sdk.model.RestoreUrlObserver;
import de.altaro.android.sdk.model.Session;
import de.altaro.android.sdk.model.SessionState;

public class WebViewUtil {

    /**
     * URL saved for resuming after authentication: an offer page URL from createLoginUser or a
     * checkout URL from createCheckout; cleared once the flow resumes, fails or is cancelled.
     */
    private static String oldUrl;

    /**
     * Records which in-flow step started a login or register request (OFFER_PAGE or LOGIN);
     * resetState reads it to decide whether to keep the current state.
     */
    private static WebFlowState mInternalCallSource;

    /**
     * Updated by updateStateFromUrl and reset to START by resetState; every close event is stamped
     * with this value.
     */
    static WebFlowState mCurrentState = WebFlowState.START;

    /**
     * Holds the state before the last real transition; a URL that maps to NONE changes neither
     * field.
     */
    static WebFlowState mPrevioustState = WebFlowState.NONE;

    /**
     * SDK singleton captured when the class is first loaded; all handlers below share it.
     */
    private static MyPassSdk myPassSdk = MyPassSdk.getInstance();

    /**
     * @param url       Url was called from web view.
     * @param errorCode Error code send to observer.
     * @param message   Error message send to observer.
     */
    public static void closeWebWithError(String url, int errorCode, String message) {

        // The event carries the URL plus an error code and message; callCloseWebView stamps the
        // target state again before dispatch.
        WebViewEvent pWebViewEvent = new WebViewEvent(url);
        pWebViewEvent.setError(errorCode);
        pWebViewEvent.setMessage(message);
        pWebViewEvent.setTargetState(mCurrentState);

        callCloseWebView(pWebViewEvent);
    }

    /**
     * Check if history must be deleted after interact with web view.
     *
     * @param url from web view.
     * @return true if history must be deleted.
     */
    public static boolean shouldCleanWebViewHistory(String url) {
        // True only for an authentication success URL, the same case createAuthenticationSuccess
        // handles: "html/success" without "timestamp" and with a grantingTicketId parameter. A
        // paywall success URL, which carries "timestamp", returns false.
        boolean pHasCleanHistory = false;

        if (!TextUtils.isEmpty(url)) {
            if (url.contains("html/success") && !(url.contains("timestamp"))) {
                String pTgt = UrlUtils.getParameterFromUrl(url, "grantingTicketId");
                if ((pTgt != null)) {
                    pHasCleanHistory = true;
                }
            }
        }
        return pHasCleanHistory;

    }

    /**
     * Close WebView without any error message.
     *
     * @param url url was called from web view.
     */
    public static void closeWeb(String url) {

        // Unlike closeWebWithError, the event gets a form and message from
        // updateEventFromCurrentState when the state is LOGIN, REGISTER, REGISTER_SUCCESS or
        // OFFER_PAGE.
        WebViewEvent pWebViewEvent = new WebViewEvent(url);
        pWebViewEvent.setTargetState(mCurrentState);
        updateEventFromCurrentState(pWebViewEvent);
        callCloseWebView(pWebViewEvent);
    }

    /**
     * Returns true when one branch handled the URL and false to leave it alone. Order matters
     * because markers overlap: "#cancel" wins over everything, and a success URL with "timestamp"
     * is a paywall success and must be tested before the plain "html/success" check. An
     * authentication success without a grantingTicketId is still reported as handled.
     */
    static boolean setupOverride(WebView pView, String url) {
        // Priority important
        if (url.contains("#cancel")) {
            setupCancel(url);
        } else if (url.contains("html/success") && url.contains("timestamp")) {
            createPaywallSuccess(url);
        } else if (url.contains("html/success")) {
            createAuthenticationSuccess(url);
        } else if (url.contains("http://login")) {
            createLoginUser(pView);
        } else if (url.contains("html/checkout")) {
            createCheckout(url);
        } else if (url.contains("extern://")) {
            createExternBrowser(pView, url, "extern://", "http://");
        } else if (url.contains("externs://")) {
            createExternBrowser(pView, url, "externs://", "https://");
        } else if (url.contains("target=browser")) { // we must always go inside de browser
            // Key and replacement are equal, so the URL is opened unchanged in the external
            // browser.
            createExternBrowser(pView, url, "target=browser", "target=browser");
        } else if (url.contains("html/failure")) {
            closeWebWithError(url, 8, "Failure in url flow.");
        } else if (url.contains("close://")) {
            closeWeb(url);
        } else {
            return false;
        }

        return true;
    }

    private static void setupCancel(String url) {
        // Dropping the saved URL means no pending checkout is resumed after a cancel.
        oldUrl = null;
        closeWebWithError(url, 7,
                "User disabled PayWall.");
    }

    private static void createPaywallSuccess(final String url) {

        // Refreshes the acquired products, then closes with articleNo and timestamp copied from
        // the query and form OFFERPAGE_PRODUCT.
        runAsync(new Runnable() {
            @Override
            public void run() {
                myPassSdk.callAcquiredProducts();
            }
        });
        WebViewEvent pWebViewEvent = new WebViewEvent(url);
        pWebViewEvent.putWebParams("articleNo", UrlUtils.getParameterFromUrl(url, "articleNo"));
        pWebViewEvent.putWebParams("timestamp", UrlUtils.getParameterFromUrl(url, "timestamp"));
        pWebViewEvent.setTargetState(mCurrentState);
        pWebViewEvent.setForm("OFFERPAGE_PRODUCT");
        callCloseWebView(pWebViewEvent);
    }

    private static void createAuthenticationSuccess(final String url) {
        // Nothing happens if the ticket parameter is missing.
        final String pTgt = UrlUtils.getParameterFromUrl(url, "grantingTicketId");
        if ((pTgt != null)) {
            LogUtil.log(Level.DEBUG, "Login successfully with grantingTicketId"); //$NON-NLS-1$

            // The ticket is stored in the session and persisted before any resume or close, so
            // later calls see a logged-in session.
            Session pSession = myPassSdk.getSession();
            pSession.setGrantingTicketId(pTgt);
            pSession.setState(SessionState.LOADED_USER_DATA);

            myPassSdk.saveSdk();

            // With no saved URL the web view closes, either directly or after a successful
            // move-to-OCB when the settings force it; with a saved URL
            // restoreUrlBeforeAuthentication takes over and nothing closes here.
            if(!restoreUrlBeforeAuthentication()) {

                if (myPassSdk.getSettings().isForceMoveToOcbAfterAuthentication()) {

                    startMoveToOcb(new RestoreUrlObserver.RestoreUrlInterface() {
                        @Override
                        public void onSuccess() {
                            closeWebViewWithTGT(url, pTgt);
                        }

                        @Override
                        public void onFail() {
                            closeWebWithError(url, 9,
                                    "MoveUserToOcb must be successfully, call after login/register user: <callMoveToOcb>");
                        }
                    });
                } else {
                    closeWebViewWithTGT(url, pTgt);
                }
            }

        }
    }

    private static void closeWebViewWithTGT(String url, String tgt) {
        WebViewEvent pWebViewEvent = new WebViewEvent(url);
        // Form and message are chosen from the current state, for example LOGIN gives
        // "LOGIN_USER"; the ticket is added as a web parameter.
        updateEventFromCurrentState(pWebViewEvent);
        pWebViewEvent.putWebParams("grantingTicketId", tgt);
        callCloseWebView(pWebViewEvent);
    }

    /**
     * Returns false only when no URL was saved. Otherwise the source is marked LOGIN, and the
     * saved URL is either reopened through createCheckout at once or, when move-to-OCB is forced
     * and has not yet succeeded, after that call via RestoreOfferpageAfterAuthentication.
     */
    private static boolean restoreUrlBeforeAuthentication() {
        boolean pIsRestoreUrl = true;
        if (TextUtils.isEmpty(oldUrl)) {
            pIsRestoreUrl = false;
        } else {
            mInternalCallSource = WebFlowState.LOGIN;
            if (myPassSdk.getSettings().isForceMoveToOcbAfterAuthentication()
                    && !myPassSdk.getSession().isMoveToOcbSuccessfully()) {
                startMoveToOcb(new RestoreOfferpageAfterAuthentication());
            } else {
                createCheckout(oldUrl);
                oldUrl = null;
            }
        }

        return pIsRestoreUrl;
    }

    private static void startMoveToOcb(RestoreUrlObserver.RestoreUrlInterface restoreUrlInterface) {
        // The observer is attached to the session data before the call is issued, so the result of
        // the move reaches the given callback.
        myPassSdk.getSession().getData().addObserver(new RestoreUrlObserver(restoreUrlInterface));
        callMoveToOcb();
    }

    private static void callMoveToOcb() {
        runAsync(new Runnable() {
            @Override
            public void run() {
                myPassSdk.callMoveToOcb();
            }
        });
    }

    private static void createLoginUser(WebView pView) {
        // Reads the page currently shown in the view, not the intercepted login URL, so an offer
        // page the user came from can be reopened after login.
        String url = pView.getUrl();
        if (url.contains("offerpage")) {
            oldUrl = url;
        }
        runAsync(new Runnable() {
            @Override
            public void run() {
                myPassSdk.callLoginUser();
            }
        });
    }

    private static void createCheckout(String url) {

        // Billing type comes from the query; see resolveBillingProcessFromUrl.
        BillingProcessType pBillingType = resolveBillingProcessFromUrl(url);

        boolean isLogin = MyPassSdk.isLoginMandatoryFor(pBillingType);

        if (isLogin) {
            LogUtil.log(Level.DEBUG,
                    "Login it\u00b4s mandatory for BillingProcess " + pBillingType + ". Opening login page");

            // Logged-out user on a login-mandatory type: the checkout URL is saved, the source
            // marked OFFER_PAGE, and registration started instead of the purchase. The checkout is
            // later replayed from oldUrl.
            if (!myPassSdk.getSession().isUserLoggedIn()) {

                oldUrl = url;

                // register user with webFlow
                mInternalCallSource = WebFlowState.OFFER_PAGE;
                runAsync(new Runnable() {
                    @Override
                    public void run() {
                        myPassSdk.callRegisterUser();
                    }
                });
                return;
            }
        }

        // A non-empty externalStoreId means a store purchase: the web view is closed first, then
        // the purchase starts. Without it the flow continues on the offer page.
        String pProductId = UrlUtils.getParameterFromUrl(url, "externalStoreId");
        if (!TextUtils.isEmpty(pProductId)) {
            closeWeb(url);
            boolean success = createExternalStore(pBillingType, pProductId);
            if (!success) {
                LogUtil.log(Level.WARN, "Could not resolve any billing process from the given URL: " + url);
                propagateBillingError(pBillingType, pProductId);
            }

        } else {
            createOfferPagePaywall(url);
        }
    }

    private static boolean createExternalStore(BillingProcessType billingType, String productId) {

        // A purchase starts only when the type resolved and the product id is non-empty; a type
        // with no registered process is only logged.
        if (BillingProcessType.UNSPECIFIED != billingType && !TextUtils.isEmpty(productId)) {
            BillingProcess pBillingProcess = MyPassSdk.getInstance().getBillingProcess(billingType);
            if (pBillingProcess != null) {
                startBillingProcess(pBillingProcess, productId);
            } else {
                LogUtil.log(Level.DEBUG,
                        "Could not resolve any billing process of type " + billingType + " in the sdk");
            }
        }

        return true;
    }

    private static void propagateBillingError(BillingProcessType billingType, String productId) {

        SdkEvent pTempSdkEvent = new SdkEvent();
        pTempSdkEvent.setError(true);

        // Error code 11 for a missing product id, 13 for an unsupported or unregistered type. The
        // event goes to the listener's prepareSdk, then the purchase flow is started on the SDK's
        // default billing process.
        if (TextUtils.isEmpty(productId)) {
            pTempSdkEvent.setErrorCode(11);
            pTempSdkEvent.setMessage(
                    "The billing request does not contain the parameter" + "externalStoreId");
            LogUtil.log(Level.WARN,
                    "The billing request does not contain the parameter" + "externalStoreId"); //$NON-NLS-1$

        } else if (billingType == BillingProcessType.UNSPECIFIED) {
            pTempSdkEvent.setErrorCode(13);
            pTempSdkEvent
                    .setMessage("The selected billing process it\u00b4s not supported in the sdk.");
            LogUtil.log(Level.WARN,
                    "The selected billing process it\u00b4s not supported in the sdk."); //$NON-NLS-1$
        } else {
            pTempSdkEvent.setErrorCode(13);
            pTempSdkEvent.setMessage("The selected billing process it\u00b4s not setup in the sdk.");
            LogUtil.log(Level.WARN, "The selected billing process it\u00b4s not setup in the sdk."); //$NON-NLS-1$
        }

        myPassSdk.getSdkListenerExecution().prepareSdk(pTempSdkEvent);
        myPassSdk.getBillingProcess().startPurchaseFlow(productId);
    }

    private static void startBillingProcess(BillingProcess billingProcess, String productId) {

        if (billingProcess == null) {
            LogUtil.log(Level.ERROR, "Setup billing process. Process is null. Please create an instance.");
        } else {
            myPassSdk.getSession();

            // Session data is attached to the billing process before the purchase flow starts.
            SdkUtil.setP4sData(billingProcess);

            billingProcess.startPurchaseFlow(productId);
        }
    }

    private static void createOfferPagePaywall(String url) {
        // Without productId the general offer page is requested; with one, the source is marked
        // OFFER_PAGE_PRODUCT_SELECTED and that product page is requested.
        final String productId = UrlUtils.getParameterFromUrl(url, "productId");

        if (TextUtils.isEmpty(productId)) {
            callOfferPage();
        } else {
            mInternalCallSource = WebFlowState.OFFER_PAGE_PRODUCT_SELECTED;
            runAsync(new Runnable() {
                @Override
                public void run() {
                    myPassSdk.callOfferPageProduct(productId);
                }
            });
        }
    }

    private static void callCloseWebView(WebViewEvent webViewEvent) {
        // Overwrites any target state set earlier, so every dispatched event carries the state
        // current at close time.
        webViewEvent.setTargetState(mCurrentState);
        myPassSdk.getSdkListenerExecution().closeWebView(webViewEvent);
    }

    private static void createExternBrowser(WebView pView, String url, String key, String value) {
        final Intent pIntent = new Intent(android.content.Intent.ACTION_VIEW);
        // The rewritten URL is opened with ACTION_VIEW through the web view's own context.
        pIntent.setData(Uri.parse(url.replace(key, value)));
        pView.getContext().startActivity(pIntent);
    }

    public static void onPageStarted(String url) {
        updateStateFromUrl(url);
    }

    private static void updateStateFromUrl(String url) {
        WebFlowState newState = getStateFromUrl(url);

        // NONE means "no transition": both fields stay as they are and only the URL is logged.
        if (newState != WebFlowState.NONE) {
            mPrevioustState = mCurrentState;
            mCurrentState = newState;
            LogUtil.log(Level.INFO, "printState: " + mPrevioustState + "->" + mCurrentState); //$NON-NLS-1$
            LogUtil.log(Level.INFO, "Current url: " + url); //$NON-NLS-1$
        } else {
            LogUtil.log(Level.INFO, "Current url: " + url); //$NON-NLS-1$
        }
    }

    /**
     * Checks run in order and the first match wins, so a URL containing both "register" and
     * "login" counts as register. Several results depend on the current state: a "register" URL
     * without "remId" moves REGISTER to REGISTER_SUCCESS, then to NONE (state kept), and from any
     * other state starts REGISTER. Repeated "passwordrecovery" URLs go PASSWORD_CHANGE,
     * PASSWORD_CHANGE_SUCCESS, then PASSWORD_CHANGE again.
     */
    private static WebFlowState getStateFromUrl(String url) {
        WebFlowState pNewState = WebFlowState.NONE;

        if (url.startsWith("https://www.facebook.com") || url.startsWith("https://m.facebook.com")) { //$NON-NLS-1$
            pNewState = WebFlowState.FACEBOOK_LOGIN;
        } else if (url.contains("register")) { //$NON-NLS-1$
            if (url.contains("remId")) { //$NON-NLS-1$
                pNewState = WebFlowState.REGISTER;
            } else if (mCurrentState == WebFlowState.REGISTER) {
                pNewState = WebFlowState.REGISTER_SUCCESS;
            } else if (mCurrentState == WebFlowState.REGISTER_SUCCESS) {
                pNewState = WebFlowState.NONE;
            } else {
                pNewState = WebFlowState.REGISTER;
            }
        } else if (url.contains("login")) { //$NON-NLS-1$
            // Facebook login redirect back with "code" and "state" keeps the current state
            if (mCurrentState == WebFlowState.FACEBOOK_LOGIN && url.contains("code") && url.contains("state")) {
                // A login URL with "code" and "state" seen during FACEBOOK_LOGIN maps to NONE, so
                // the state stays FACEBOOK_LOGIN.
                pNewState = WebFlowState.NONE;
            } else {
                pNewState = WebFlowState.LOGIN;
            }

        } else if (url.contains("passwordrecovery")) {
            if (mCurrentState == WebFlowState.PASSWORD_CHANGE) {
                pNewState = WebFlowState.PASSWORD_CHANGE_SUCCESS;
            } else {
                pNewState = WebFlowState.PASSWORD_CHANGE;
            }
        } else if (url.contains("offerpage")
                && mCurrentState != WebFlowState.OFFER_PAGE) { //$NON-NLS-1$
            // An "offerpage" URL while already in OFFER_PAGE falls through to the checks below, so
            // it can still become a product, payment or external shop state.
            pNewState = WebFlowState.OFFER_PAGE;
        } else if (url.contains("ASAG")) { //$NON-NLS-1$
            // when a product has been selected
            pNewState = WebFlowState.OFFER_PAGE_PRODUCT_SELECTED;
        } else if (url.contains("ocb-payment-types")) { //$NON-NLS-1$
            // Must be tested before "payment-types", which is a substring of "ocb-payment-types".
            pNewState = WebFlowState.PAYMENT_TYPE_SUGGESTED;
        } else if (url.contains("payment-types")) { //$NON-NLS-1$
            pNewState = WebFlowState.PAYMENT_TYPE_SELECTION;
        } else if (url.contains("payment-summary")) { //$NON-NLS-1$
            pNewState = WebFlowState.PAYMENT_SUMMARY;
        } else if (url.contains("externalStoreId")) { //$NON-NLS-1$
            pNewState = WebFlowState.EXTERNAL_SHOP;
        }

        return pNewState;
    }

    /**
     * Clears the internal call source if the target state was requested from
     * inside the web flow, otherwise resets the current state to START.
     *
     * @param targetState target state to be mapped.
     */
    static void resetState(WebFlowState targetState) {
        // REGISTER with source OFFER_PAGE matches the registration started by createCheckout;
        // OFFER_PAGE with source LOGIN matches the resume in restoreUrlBeforeAuthentication. In
        // both cases only the source is cleared and the flow state is kept.
        if (targetState == WebFlowState.REGISTER && mInternalCallSource == WebFlowState.OFFER_PAGE) {
            mInternalCallSource = WebFlowState.NONE;
        } else if (targetState == WebFlowState.OFFER_PAGE && mInternalCallSource == WebFlowState.LOGIN) {
            mInternalCallSource = WebFlowState.NONE;
        } else {
            mCurrentState = WebFlowState.START;
        }
    }

    public static WebFlowState getCurrentWebFlowState() {
        return mCurrentState;
    }

    public static WebFlowState getPrevioustWebFlowState() {
        return mPrevioustState;
    }

    private static BillingProcessType resolveBillingProcessFromUrl(String url) {
        // An explicit externalStoreType is compared case-insensitively, so "amazon" gives AMAZON;
        // an unknown value such as "foo" gives UNSPECIFIED without looking at externalStoreId.
        // Without the type, "com.amazon.item" gives AMAZON, any other non-empty id gives
        // GOOGLE_PLAY, and no id gives UNSPECIFIED.
        Uri uri = Uri.parse(url);
        String pType = uri.getQueryParameter("externalStoreType");

        BillingProcessType pBillingType = BillingProcessType.UNSPECIFIED;
        if (pType != null && !TextUtils.isEmpty(pType)) {
            if (pType.equalsIgnoreCase(BillingProcessType.GOOGLE_PLAY.name())) {
                pBillingType = BillingProcessType.GOOGLE_PLAY;
            } else if (pType.equalsIgnoreCase(BillingProcessType.AMAZON.name())) {
                pBillingType = BillingProcessType.AMAZON;
            } else if (pType.equalsIgnoreCase(BillingProcessType.IPX.name())) {
                pBillingType = BillingProcessType.IPX;
            }
        } else {
            // fallback without "externalStoreType": derive the type from "externalStoreId"
            String externalStoreId = uri.getQueryParameter("externalStoreId");
            if (!TextUtils.isEmpty(externalStoreId)) {
                if (externalStoreId.contains("amazon")) {
                    pBillingType = BillingProcessType.AMAZON;
                } else {
                    pBillingType = BillingProcessType.GOOGLE_PLAY;
                }
            } else {
                // no external store id set -> unsupported billing process type
                pBillingType = BillingProcessType.UNSPECIFIED;
            }
        }

        return pBillingType;
    }

    /**
     * A null event is ignored. For states other than LOGIN, REGISTER, REGISTER_SUCCESS and
     * OFFER_PAGE it returns early, so the event keeps its form, message and target state.
     */
    private static void updateEventFromCurrentState(WebViewEvent webViewEvent) {
        if (webViewEvent != null) {
            if (mCurrentState == WebFlowState.LOGIN) {
                webViewEvent.setForm("LOGIN_USER");
                webViewEvent.setMessage("User logged in successfully");
            } else if (mCurrentState == WebFlowState.REGISTER || mCurrentState == WebFlowState.REGISTER_SUCCESS) {
                webViewEvent.setForm("REGISTER_USER");
                webViewEvent.setMessage("User registered successfully");
            } else if (mCurrentState == WebFlowState.OFFER_PAGE) {
                webViewEvent.setForm("OFFERPAGE");
            } else {
                return;
            }
            webViewEvent.setTargetState(mCurrentState);
        }
    }

    /**
     * Runs the task on the calling thread with the settings' async flag set to true. If the flag
     * was false it is set only for the call and set back to false afterwards, so the caller's
     * setting is kept.
     */
    static void runAsync(Runnable runnable) {
        if (runnable != null) {
            if (MyPassSdk.getInstance().getSettings().isCommunicationTypeAsync()) {
                runnable.run();
            } else {
                MyPassSdk.getInstance().getSettings().setCommunicationTypeAsync(true);
                runnable.run();
                MyPassSdk.getInstance().getSettings().setCommunicationTypeAsync(false);
            }
        }
    }

    private static void callOfferPage() {
        runAsync(new Runnable() {
            @Override
            public void run() {
                myPassSdk.callOfferPage();
            }
        });
    }

    /**
     * Resume callback for a forced move-to-OCB that ran after login when a URL was saved.
     */
    private static class RestoreOfferpageAfterAuthentication implements RestoreUrlObserver.RestoreUrlInterface {
        @Override
        public void onSuccess() {
            // A saved checkout URL is replayed; a saved offer page or any other URL only reopens
            // the offer page. The saved URL is cleared afterwards.
            if (!TextUtils.isEmpty(oldUrl) && oldUrl.contains("html/checkout")) {
                createCheckout(oldUrl);
            } else {
                callOfferPage();
            }
            oldUrl = null;
        }

        @Override
        public void onFail() {
            // The URL is copied before the field is cleared so the error event still carries it.
            String pUrl = oldUrl;
            oldUrl = null;
            closeWebWithError(pUrl, 9,
                    "MoveUserToOcb must be successfully, call after login/register user: <callMoveToOcb>");
        }
    }
}
