/*
 * Integration tests of the CONNECT tunnel made by HTTPSProxySocketFactory through a local proxy to
 * the XMPP client port. The https host in tunnel makes the builder give an HTTPS proxy socket
 * factory. Each test checks either that bytes pass through the tunnel to the server, or that the
 * proxy's refusal status shows up in the ProxyException message.
 */
package com.selnono.adt.mta.bosh;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.jivesoftware.smack.proxy.ProxyException;
import org.junit.Test;

public class HTTPSProxySocketFactoryTest {

    /** A socket to the local ejabberd's client port, through tinyproxy. */
    private static Socket tunnel(final String username, final String password) throws IOException {
        return new BOSHConfigurationEx.BOSHConfigurationBuilder().setHost("https://localhost:5222/")
            .setProxyHost("127.0.0.1").setProxyPort(8888).setProxyUsername(username).setProxyPassword(password)
            .build().getSocketFactory().createSocket("localhost", 5222);
    }

    @Test
    public void theSocketReachesTheXMPPServerThroughTheProxy() throws Exception {
        try (Socket socket = tunnel("user", "pass")) {
            // The read timeout makes a stalled tunnel fail the test instead of hanging it.
            socket.setSoTimeout(5000);
            socket.getOutputStream().write(("<stream:stream to='localhost' xmlns='jabber:client' "
                + "xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>").getBytes(StandardCharsets.UTF_8));
            final InputStream in = socket.getInputStream();
            final StringBuilder reply = new StringBuilder();
            int c;
            // Reading stops as soon as the server's stream header has arrived, or at end of
            // stream.
            while (reply.indexOf("<stream:stream") < 0 && (c = in.read()) != -1) {
                reply.append((char) c);
            }
            assertTrue(reply.toString(), reply.indexOf("<stream:stream") >= 0);
        }
    }

    @Test
    public void wrongOrNoCredentialsAreRefused() {
        // The factory puts the proxy's status line in the exception message, so a wrong password
        // shows 401 and missing credentials show 407.
        assertTrue(assertThrows(ProxyException.class, () -> tunnel("user", "wrong")).getMessage().contains(" 401 "));
        assertTrue(assertThrows(ProxyException.class, () -> tunnel("", "")).getMessage().contains(" 407 "));
    }
}
