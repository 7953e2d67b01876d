package de.altaro.android.sdk;

import android.content.Context;
import android.webkit.WebView;

import de.altaro.android.connector.event.BaseEvent;
import de.altaro.android.connector.event.ConnectorEvent;
import de.altaro.android.connector.event.ConnectorListener;
import de.altaro.android.sdk.event.SdkEvent;
import de.altaro.android.sdk.event.SdkListener;
import de.altaro.android.sdk.event.WebViewEvent;
import de.altaro.android.sdk.model.Session;
import de.altaro.android.sdk.util.AndroidUtil;
import de.caldetix.lokin.managers.MyPassManager;
import de.caldetix.lokin.stubs.StubServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * The SDK set up as the app sets it up (MyPassManager.init), against the stand-in server, with listeners that
 * record what the SDK reports.
 */
public final class SdkFixture implements ConnectorListener, SdkListener {

    public static final String DEMO_EMAIL = "anna.berger@example.org";
    public static final String DEMO_PASSWORD = "lokin";

    public final StubServer server;
    public final MyPassSdk sdk = MyPassSdk.getInstance();
    public final Session session;
    public final List<ConnectorEvent> answers = new CopyOnWriteArrayList<>();
    public final List<SdkEvent> sdkEvents = new CopyOnWriteArrayList<>();
    public final List<WebViewEvent> opened = new CopyOnWriteArrayList<>();
    public final List<WebViewEvent> closed = new CopyOnWriteArrayList<>();
    private final List<BaseEvent> failures = new CopyOnWriteArrayList<>();

    public SdkFixture(boolean fileLogs) throws IOException {
        server = StubServer.start(0);
        Context context = RuntimeEnvironment.getApplication();
        sdk.initSdk(context, fileLogs);
        session = sdk.getSession();
        String udid = UUID.randomUUID().toString();
        session.setOsType("android");
        session.setOsName("Android");
        session.setAppId("lokin-test");
        session.setBaseURL(server.url() + "/secure.altaro.de/appconnect-3.0");
        session.setServiceId("lokin");
        session.setUdid(udid);
        session.setDeviceId(AndroidUtil.generateDeviceIdMd5("m-", udid));
        session.setP4sUrl(server.url() + "/p4s-live.wefind.de/iphone-push/v2");
        session.setP4sCustomerId("lokin-customer");
        Map<String, String> loginParams = new HashMap<>();
        loginParams.put("cp", "no");
        session.setRegisterParameters(loginParams);
        session.setLoginParameters(loginParams);
        sdk.saveSdk();
        // the SDK alone: an app test run before in this JVM leaves the app's MyPassManager listening
        sdk.getConnector().remove(MyPassManager.getInstance());
        sdk.getConnector().add(this);
        sdk.getSdkListenerExecution().add(this);
    }

    /** Only listens to the SDK as the app has set it up (against the backend setting's server). */
    public SdkFixture() {
        server = null;
        session = sdk.getSession();
        sdk.getConnector().add(this);
        sdk.getSdkListenerExecution().add(this);
    }

    public void close() {
        sdk.getConnector().remove(this);
        sdk.getSdkListenerExecution().remove(this);
        if (server != null) {
            server.stop();
        }
    }

    /** Runs the main looper until the condition holds (background requests are real threads). */
    public static void idleUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next answer of the form, taken off the list. */
    public ConnectorEvent await(final String form) {
        idleUntil("answer " + form + " (failures: " + failures + ")", () -> find(form) != null);
        ConnectorEvent answer = find(form);
        answers.remove(answer);
        return answer;
    }

    private ConnectorEvent find(String form) {
        for (ConnectorEvent answer : answers) {
            if (form.equals(answer.getForm())) {
                return answer;
            }
        }
        return null;
    }

    /** Registers the device and makes its initial P4S subscription. */
    public void registerDevice() {
        sdk.callRegisterDevice();
        assertTrue(await("REGISTER_DEVICE").isSuccess());
        sdk.callInitialSubscription();
        assertTrue(await("INIT_SUB").isSuccess());
    }

    /**
     * Signs in as the web view would: opens the login URL, sends the login form and hands the success URL the
     * stand-in redirects to to the SDK's web view client, then waits until the SDK has moved the user to OCB, read
     * the acquired products and closed the web view.
     */
    public WebViewEvent login(String email, String password) throws IOException {
        sdk.callLoginUser();
        return signInWebView(email, password);
    }

    /** The web view part of {@link #login}, for a login URL already asked for. */
    public WebViewEvent signInWebView(String email, String password) throws IOException {
        idleUntil("login web view", () -> !opened.isEmpty());
        WebViewEvent open = opened.remove(0);
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        open.getWebViewClient().onPageStarted(webView, open.getUrl(), null);
        String successUrl = submit(open.getUrl() + "&email=" + URLEncoder.encode(email, "UTF-8")
                + "&password=" + URLEncoder.encode(password, "UTF-8"));
        assertTrue(open.getWebViewClient().shouldOverrideUrlLoading(webView, successUrl));
        idleUntil("web view closed", () -> !closed.isEmpty());
        assertTrue(await("MOVE_TO_OCB").isSuccess());
        assertTrue(await("ACQUIRED_PRODUCTS").isSuccess());
        return closed.remove(0);
    }

    /** GETs the page without following a redirect and returns where it redirects to. */
    public static String submit(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        String location = connection.getHeaderField("Location");
        connection.disconnect();
        return location;
    }

    @Override
    public void onPreExecute(BaseEvent baseEvent) {
        if (baseEvent.isError()) {
            failures.add(baseEvent);
        }
    }

    @Override
    public void onProgress() {
    }

    @Override
    public void onPostExecute(ConnectorEvent connectorEvent) {
        answers.add(connectorEvent);
    }

    @Override
    public void prepareSdk(SdkEvent event) {
        sdkEvents.add(event);
    }

    @Override
    public void openWebView(WebViewEvent webViewEvent) {
        opened.add(webViewEvent);
    }

    @Override
    public void pageStarted(WebViewEvent webViewEvent) {
    }

    @Override
    public void pageFinished(WebViewEvent webViewEvent) {
    }

    @Override
    public void closeWebView(WebViewEvent webViewEvent) {
        closed.add(webViewEvent);
    }
}
