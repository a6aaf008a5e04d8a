/*
 * Smack debugger that logs raw XMPP traffic and connection events through a replaceable log
 * handler. The connection's reader and writer are wrapped in observable streams whose listeners
 * pass each chunk of text to the handler as "XMPP rx" or "XMPP tx". When the connection swaps
 * streams, the old wrapper loses its listener and the new stream is wrapped the same way. After
 * login a connection listener is added that logs reconnection and close events. The handler is
 * static, so one setLogger call changes the output of every debugger instance.
 */
package com.selnono.adt.mta.xmpp;

import java.io.Reader;
import java.io.Writer;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.debugger.SmackDebugger;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.ObservableReader;
import org.jivesoftware.smack.util.ObservableWriter;
import org.jivesoftware.smack.util.ReaderListener;
import org.jivesoftware.smack.util.WriterListener;

public class XMPPDebugger implements SmackDebugger {
    private final Connection connection;

    /**
     * Default handler: both levels print to standard output after formatting the message with its
     * arguments.
     */
    private static final class XMPPDebugConsoleLogger implements IXMPPDebuggerLogHandler {
        @Override
        public void log(final String message, final Object... args) {
            System.out.println(String.format(message, args));
        }

        @Override
        public void debug(final String message, final Object... args) {
            System.out.println(String.format(message, args));
        }
    }

    /**
     * Shared by all instances and read on each log call, so replacing it also affects traffic that
     * is already flowing.
     */
    private static IXMPPDebuggerLogHandler logHandler = new XMPPDebugConsoleLogger();

    private Reader reader;
    private Writer writer;

    private final ReaderListener readerListener = new ReaderListener() {
        public void read(String str) {
            logHandler.log("XMPP rx: %s", str);
        }
    };

    private final WriterListener writerListener = new WriterListener() {
        public void write(String str) {
            logHandler.log("XMPP tx: %s", str);
        }
    };

    /**
     * Handed out as the reader listener but ignores packets, since traffic is already logged at
     * text level by the stream listeners.
     */
    private final PacketListener packetListener = new PacketListener() {
        public void processPacket(Packet packet) {
        }
    };

    private final ConnectionListener connectionListener = new ConnectionListener() {
        @Override
        public void reconnectionSuccessful() {
            logHandler.debug("reconnectionSuccessful");
        }

        @Override
        public void reconnectionFailed(final Exception e) {
            logHandler.debug("reconnectionFailed: %s", e.getLocalizedMessage());
        }

        @Override
        public void reconnectingIn(final int seconds) {
            logHandler.debug("reconnectingIn: %d seconds", seconds);
        }

        @Override
        public void connectionClosedOnError(final Exception e) {
            logHandler.debug("connectionClosedOnError: %s", e.getLocalizedMessage());
        }

        @Override
        public void connectionClosed() {
            logHandler.debug("connectionClosed");
        }
    };

    public XMPPDebugger(final Connection connection, final Writer writer, final Reader reader) {
        this.connection = connection;

        // Only text that passes through these wrappers is logged, so the connection must use the
        // reader and writer returned by the getters.
        ObservableReader debugReader = new ObservableReader(reader);
        debugReader.addReaderListener(this.readerListener);

        ObservableWriter debugWriter = new ObservableWriter(writer);
        debugWriter.addWriterListener(this.writerListener);

        this.reader = debugReader;
        this.writer = debugWriter;
    }

    public static void setLogger(final IXMPPDebuggerLogHandler logger) {
        logHandler = logger;
    }

    @Override
    public Reader getReader() {
        return this.reader;
    }

    @Override
    public PacketListener getReaderListener() {
        return this.packetListener;
    }

    @Override
    public Reader newConnectionReader(final Reader newReader) {
        ((ObservableReader) this.reader).removeReaderListener(this.readerListener);
        ObservableReader debugReader = new ObservableReader(newReader);
        debugReader.addReaderListener(this.readerListener);
        this.reader = debugReader;
        return this.reader;
    }

    @Override
    public Writer getWriter() {
        return this.writer;
    }

    @Override
    public PacketListener getWriterListener() {
        return null;
    }

    @Override
    public Writer newConnectionWriter(final Writer newWriter) {
        ((ObservableWriter) this.writer).removeWriterListener(this.writerListener);
        ObservableWriter debugWriter = new ObservableWriter(newWriter);
        debugWriter.addWriterListener(this.writerListener);
        this.writer = debugWriter;
        return this.writer;
    }

    @Override
    public void userHasLogged(String user) {
        logHandler.debug("User logged in: %s", user);
        // Connection events are logged only from login onward.
        this.connection.addConnectionListener(this.connectionListener);
    }
}
