/*
 * Integration tests that open a real BOSH session through a local HTTP proxy, once with valid
 * proxy credentials and once with none. openSession sets the shared BOSH configuration, which
 * carries the proxy credentials. It then builds a client aimed at the same proxy, sends one
 * session request and returns the first connection event it receives. A response listener collects
 * session ids into a queue that the tests then inspect.
 */
package com.kenai.jbosh;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.selnono.adt.mta.bosh.BOSHConfigurationEx;

import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.proxy.ProxyInfo;
import org.junit.Test;

public class ApacheHTTPSenderTest {
    private static final URI BOSH = URI.create("http://localhost:5280/bosh");
    private static final String XBOSH = "urn:xmpp:xbosh";

    /**
     * JUnit 4 makes a new instance for each test, so every test starts with an empty queue.
     */
    private final BlockingQueue<String> sids = new LinkedBlockingQueue<String>();

    /** Opens a BOSH session to the local ejabberd through tinyproxy; returns the first connection event. */
    private BOSHClientConnEvent openSession(final String username, final String password) throws Exception {
        final BOSHConfigurationEx configuration = new BOSHConfigurationEx.BOSHConfigurationBuilder()
            .setHost(BOSH.toString()).setXMPPDomain("localhost").setProxyHost("127.0.0.1").setProxyPort(8888)
            .setProxyUsername(username).setProxyPassword(password).build();
        BOSHConfigurationRetriever.getInstance().setConfiguration(configuration);
        final ProxyInfo proxy = configuration.getProxyInfo();
        final BOSHClient client = BOSHClient.create(BOSHClientConfig.Builder.create(BOSH, "localhost")
            .setProxy(proxy.getProxyAddress(), proxy.getProxyPort()).build());
        final BlockingQueue<BOSHClientConnEvent> events = new LinkedBlockingQueue<BOSHClientConnEvent>();
        // events::add records every connection event, and poll takes the first one.
        client.addBOSHClientConnListener(events::add);
        client.addBOSHClientResponseListener(event -> sids.add(
            String.valueOf(event.getBody().getAttribute(BodyQName.create(BodyQName.BOSH_NS_URI, "sid")))));
        try {
            // ejabberd answers a session request at once when it names the XMPP version (XEP-0206).
            client.send(ComposableBody.builder().setNamespaceDefinition("xmpp", XBOSH)
                .setAttribute(BodyQName.createWithPrefix(XBOSH, "version", "xmpp"), "1.0").build());
            // If no event arrives within 10 seconds, poll returns null, and the test then fails on
            // the null.
            return events.poll(10, TimeUnit.SECONDS);
        } finally {
            // The client is closed even when sending throws, so no session is left open between
            // tests.
            client.close();
        }
    }

    @Test
    public void aSessionOpensThroughTheProxyWithItsCredentials() throws Exception {
        assertTrue(openSession("user", "pass").isConnected());
        assertNotNull(sids.peek());
        // A session id longer than 8 characters shows that a real session id came back and not an
        // empty or missing attribute.
        assertTrue(sids.peek().length() > 8);
    }

    @Test
    public void withoutTheProxyCredentialsTheSessionFails() throws Exception {
        // Empty proxy credentials make the first connection event an error instead of a
        // connection.
        assertTrue(openSession("", "").isError());
    }
}
