/*
 * Checks that Smack loads XMPPDebugger when it is named in the smack.debuggerClass system
 * property. The logger is replaced by a handler that formats each call into a list. A debug login
 * and a disconnect then run, and the text must show sent and received stanzas, the logged-in full
 * JID and the connectionClosed callback.
 */
package com.selnono.adt.mta.xmpp;

import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;

public class XMPPDebuggerTest {

    @Test
    public void smackLoadsTheDebuggerWhichLogsTrafficLoginAndClose() throws Exception {
        // Handler calls can come from connection threads other than the test thread, so a
        // copy-on-write list lets them add lines while the test later joins them.
        final List<String> lines = new CopyOnWriteArrayList<String>();
        XMPPDebugger.setLogger(new IXMPPDebuggerLogHandler() {
            @Override
            public void log(final String message, final Object... args) {
                lines.add(String.format(message, args));
            }

            @Override
            public void debug(final String message, final Object... args) {
                lines.add(String.format(message, args));
            }
        });
        // Set before login so that the new connection picks up this debugger; the finally block
        // clears it so later tests get Smack's default again.
        System.setProperty("smack.debuggerClass", XMPPDebugger.class.getName());
        try {
            final XMPPConnection connection = LocalServer.login("bob", "debug", true);
            connection.disconnect();
        } finally {
            System.clearProperty("smack.debuggerClass");
        }

        final String log = String.join("\n", lines);
        assertTrue(log, log.contains("XMPP tx: <stream:stream"));
        assertTrue(log, log.contains("XMPP rx: "));
        assertTrue(log, log.contains("User logged in: bob@localhost/debug"));
        // The newlines on both sides make this match only a line that is exactly connectionClosed.
        assertTrue(log, log.contains("\nconnectionClosed\n"));
    }
}
