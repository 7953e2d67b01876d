/*
 * Tests how SdkUtil.setupConnector turns the status, code and state parameters of a
 * PRINT_SUBSCRIPTION answer into an error flag and message. The error path also ends the session
 * when the state is TICKET_INVALID.
 */
package de.altaro.android.sdk.util;

import de.altaro.android.connector.event.ConnectorEvent;
import de.altaro.android.sdk.MyPassSdk;
import de.altaro.android.sdk.model.Session;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SdkUtilTest {

    @Test
    public void errorStatusOrStateMakesAnAnswerAnErrorWithItsMessage() {
        // The singleton is initialised with the Robolectric application before its session is read
        // and filled.
        MyPassSdk.getInstance().initSdk(RuntimeEnvironment.getApplication());
        Session session = MyPassSdk.getInstance().getSession();
        // With a udid, rem id and granting ticket the session counts as logged in, which the
        // assertion after the non-error cases confirms.
        session.setUdid("udid");
        session.setRemId("rem");
        session.setGrantingTicketId("tgt");

        assertNull(errorOf("status", "ok"));
        assertEquals("CODE_X", errorOf("status", "error", "code", "CODE_X", "state", "BAD_REQUEST"));
        assertEquals("failed", errorOf("status", "failed", "state", "TECHNICAL_FAILURE"));
        assertEquals("BAD_REQUEST", errorOf("status", "error", "state", "BAD_REQUEST"));
        assertEquals("Default Error.", errorOf("status", "error"));
        assertNull(errorOf("state", "SOMETHING_ELSE"));
        assertTrue(session.isUserLoggedIn());

        // Only TICKET_INVALID of the states tried logs the user out, so it is checked last.
        assertEquals("TICKET_INVALID", errorOf("state", "TICKET_INVALID"));
        assertFalse(session.isUserLoggedIn());
    }

    /** The error message SdkUtil gives an answer of the form PRINT_SUBSCRIPTION, or null when it is no error. */
    private static String errorOf(String... keysAndValues) {
        // A plain 200 response is used, so any error comes from the type parameters alone.
        ConnectorEvent event = new ConnectorEvent(new HttpGet("http://127.0.0.1/"),
                new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK"), "PRINT_SUBSCRIPTION");
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        event.setTypeParams(params);
        SdkUtil.setupConnector(event, "PRINT_SUBSCRIPTION");
        return event.isError() ? event.getErrorMessage() : null;
    }
}
