/*
 * Checks that a JSON string set on the channel becomes the body of the next POST only. The local
 * server records each body, and the second POST must arrive empty. The bodies are asserted after
 * the server has stopped, so the test relies on post finishing its request before it returns.
 */
package de.altaro.android.connector.manager.http;

import de.caldetix.lokin.stubs.StubServer;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AndroidHttpChannelTest {

    @Test
    public void jsonBodyGoesWithTheNextPostOnly() throws Exception {
        final List<String> bodies = new CopyOnWriteArrayList<>();
        StubServer server = StubServer.start(0);
        server.host("echo", (exchange, path) -> {
            // Decoded as UTF-16, the expected strings match only when the channel writes its body
            // in that charset.
            bodies.add(new String(StubServer.body(exchange), StandardCharsets.UTF_16));
            StubServer.send(exchange, 200, "application/json", "{}");
        });
        try {
            AndroidHttpChannel channel = new AndroidHttpChannel(new ListenerExecuter(), RuntimeEnvironment.getApplication());
            channel.setJsonString("{\"event\":\"open\"}");
            channel.post(server.url() + "/echo/trackEvents");
            channel.post(server.url() + "/echo/code");
        } finally {
            server.stop();
        }
        assertEquals(Arrays.asList("{\"event\":\"open\"}", ""), bodies);
    }
}
