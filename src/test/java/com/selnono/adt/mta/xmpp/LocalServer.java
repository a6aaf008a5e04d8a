/*
 * Opens logged-in Smack connections to an XMPP server on this machine for the tests. The full form
 * builds an unencrypted configuration on port 5222, connects, then logs in with the shared
 * password under the given resource. The short form uses resource "test" and turns the debugger
 * off. Callers own the returned connection and must disconnect it.
 */
package com.selnono.adt.mta.xmpp;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

/**
 * Logs test users in to the local ejabberd that server/start.sh starts (password "secret").
 */
public final class LocalServer {
    public static final String DOMAIN = "localhost";

    private LocalServer() {
    }

    public static XMPPConnection login(final String user, final String resource, final boolean debug)
            throws XMPPException {
        final ConnectionConfiguration config = new ConnectionConfiguration(DOMAIN, 5222, DOMAIN);
        // With security disabled the session stays plain, with no TLS negotiation against the
        // local server.
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        config.setDebuggerEnabled(debug);
        final XMPPConnection connection = new XMPPConnection(config);
        // The connection has to be connected before login is called.
        connection.connect();
        connection.login(user, "secret", resource);
        return connection;
    }

    public static XMPPConnection login(final String user) throws XMPPException {
        return login(user, "test", false);
    }
}
