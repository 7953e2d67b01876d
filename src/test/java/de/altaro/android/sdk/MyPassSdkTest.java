/*
 * Robolectric tests that drive MyPassSdk through SdkFixture the way the app calls it. Each test
 * registers the device, calls an sdk method, and then waits for the connector event of that name
 * with fixture.await or polls with SdkFixture.idleUntil. It then checks the session or the
 * recorded web view events, driving a web view's client by hand where needed. The log upload goes
 * through the backend setting of WebserviceFactory, and the test reads the received zip from a
 * temporary folder.
 */
package de.altaro.android.sdk;

import android.webkit.WebView;

import de.altaro.android.connector.event.ConnectorEvent;
import de.altaro.android.sdk.event.WebViewEvent;
import de.dalrelor.logger.Level;
import de.dalrelor.logger.Log;
import de.caldetix.lokin.webservices.WebserviceFactory;

import java.io.File;
import java.io.FileInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The SDK's jobs through {@link MyPassSdk} as the app calls it, against the AppConnect/P4S stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MyPassSdkTest {

    @Rule
    public TemporaryFolder uploads = new TemporaryFolder();

    private SdkFixture fixture;

    @Before
    public void setUp() throws Exception {
        // Set before the fixture is built; the upload test later finds the received zip in this
        // folder.
        System.setProperty("lokin.stubs.uploads", uploads.getRoot().getPath());
        fixture = new SdkFixture(true);
    }

    @After
    public void tearDown() {
        fixture.close();
    }

    @Test
    public void registersDeviceAndGetsItsP4sUser() {
        fixture.registerDevice();

        assertTrue(fixture.session.isDeviceRegistered());
        assertNotNull(fixture.session.getRemId());
        assertNotNull(fixture.session.getP4sUserId());
    }

    @Test
    public void loginInWebViewMovesUserToOcbAndClosesWithTicket() throws Exception {
        fixture.registerDevice();

        // login returns the event that closed the login web view, whose parameters carry the
        // granting ticket.
        WebViewEvent close = fixture.login(SdkFixture.DEMO_EMAIL, SdkFixture.DEMO_PASSWORD);

        assertTrue(fixture.session.isUserLoggedIn());
        assertEquals(fixture.session.getGrantingTicketId(), close.getWebParams().get("grantingTicketId"));
        assertEquals("LOGIN_USER", close.getForm());
        assertTrue(fixture.session.isMoveToOcbSuccessfully());
        assertTrue(fixture.session.getAquiredProducts().isEmpty());
    }

    @Test
    public void loggedInUserGetsUserInfoAndSsoIdAndLogsOut() throws Exception {
        fixture.registerDevice();
        fixture.login(SdkFixture.DEMO_EMAIL, SdkFixture.DEMO_PASSWORD);

        // Each call is followed by await on its event name, which returns the ConnectorEvent that
        // ended it.
        fixture.sdk.callDataInfo();
        assertTrue(fixture.await("DATA_INFO").isSuccess());
        assertEquals("Anna", fixture.session.getUserInfo().firstName);
        fixture.sdk.callGetSsoId();
        ConnectorEvent ssoId = fixture.await("GET_SSOID");
        assertTrue(ssoId.isSuccess());
        assertTrue(ssoId.getTypeParams().get("ssoId").startsWith("sso-"));

        // The ticket is kept across logout and put back, so the next call presents it to the
        // server again; the server answers TICKET_INVALID and the session stays logged out.
        String ticket = fixture.session.getGrantingTicketId();
        fixture.sdk.callLogoutUser();
        assertTrue(fixture.await("LOGOUT_USER").isSuccess());
        assertFalse(fixture.session.isUserLoggedIn());
        // the ticket is gone on the server too
        fixture.session.setGrantingTicketId(ticket);
        fixture.sdk.callAcquiredProducts();
        assertEquals("TICKET_INVALID", fixture.await("ACQUIRED_PRODUCTS").getErrorMessage());
        assertFalse(fixture.session.isUserLoggedIn());
    }

    @Test
    public void registerWebViewIsClosedByCloseAndCancelUrls() throws Exception {
        fixture.registerDevice();

        fixture.sdk.callRegisterUser();
        // The web view opens later, so the test polls until an opened event exists.
        SdkFixture.idleUntil("register web view", () -> !fixture.opened.isEmpty());
        WebViewEvent open = fixture.opened.get(0);
        assertTrue(open.getUrl().contains("/html/register?cp=no&remId="));
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        // The client is told that the page started before any URL is checked, as a real WebView
        // would report it.
        open.getWebViewClient().onPageStarted(webView, open.getUrl(), null);

        assertTrue(open.getWebViewClient().shouldOverrideUrlLoading(webView, "close://"));
        assertTrue(open.getWebViewClient().shouldOverrideUrlLoading(webView, open.getUrl() + "#cancel"));

        assertEquals("REGISTER_USER", fixture.closed.get(0).getForm());
        assertFalse(fixture.closed.get(0).isError());
        assertEquals("User disabled PayWall.", fixture.closed.get(1).getMessage());
    }

    @Test
    public void printSubscriptionAndOfferPages() throws Exception {
        fixture.registerDevice();
        fixture.login(SdkFixture.DEMO_EMAIL, SdkFixture.DEMO_PASSWORD);

        fixture.sdk.callPrintSubscription("ABO-4711", "10115");
        assertTrue(fixture.await("PRINT_SUBSCRIPTION").isSuccess());
        fixture.sdk.callOfferPage();
        // Only the arrival of these events is awaited; their URLs are checked on the opened events
        // below.
        fixture.await("OFFERPAGE");
        fixture.sdk.callOfferPageProduct("lokin-plus-month");
        fixture.await("OFFERPAGE_PRODUCT");

        assertTrue(fixture.opened.get(0).getUrl().contains("/html/offerpage?"));
        assertTrue(fixture.opened.get(1).getUrl().contains("/html/payment-summary?"));
    }

    @Test
    public void trackingBatchIsSentWhenFullAndConfirmed() throws Exception {
        fixture.registerDevice();
        // A batch of two: the first event is only counted, and the second fills the batch and
        // sends it.
        fixture.session.setTrackMapCount(2);

        fixture.sdk.callTracking(new JSONObject().put("event", "open"));
        assertEquals("Tracking count: 1, size: 2", fixture.sdkEvents.get(0).getMessage());
        fixture.sdk.callTracking(new JSONObject().put("event", "close"));

        // After the server confirms, both the track map and the pending batch are empty.
        assertTrue(fixture.await("TRACKING").isSuccess());
        assertEquals(0, fixture.session.getTrackMap().length());
        assertTrue(fixture.session.getPendingTrackMap().isEmpty());
    }

    @Test
    public void uploadsZippedLogFilesToTheLogServer() throws Exception {
        fixture.registerDevice();
        // An ERROR entry gives the log file a line to look for in the uploaded zip.
        Log.log(Level.ERROR, "upload me");

        // the log server's address, through the backend setting
        System.setProperty(WebserviceFactory.BACKEND_PROPERTY, fixture.server.url());
        // true only starts the upload, so the test polls the folder; the property is cleared in
        // finally so later tests use the app's own URLs.
        try {
            assertTrue(fixture.sdk.uploadLogs());
            SdkFixture.idleUntil("log upload", () -> uploads.getRoot().list().length > 0);
        } finally {
            System.clearProperty(WebserviceFactory.BACKEND_PROPERTY);
        }
        // The received zip is named after the device's remId and holds the .log file with the
        // entry logged above.
        File zip = uploads.getRoot().listFiles()[0];
        assertTrue(zip.getName().startsWith(fixture.session.getRemId()));
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry entry = in.getNextEntry();
            assertTrue(entry.getName().endsWith(".log"));
            assertTrue(new String(readAll(in), "UTF-8").contains("upload me"));
        }
    }

    /**
     * Reads the current zip entry to its end, where read returns -1 and the loop stops.
     */
    private static byte[] readAll(ZipInputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
