/*
 * Sink for debugger output, taking printf-style messages with arguments.
 */
package com.selnono.adt.mta.xmpp;

public interface IXMPPDebuggerLogHandler {
    void log(final String message, final Object... args);

    void debug(final String message, final Object... args);
}
