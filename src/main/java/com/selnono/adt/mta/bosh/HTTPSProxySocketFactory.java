package com.selnono.adt.mta.bosh;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.net.SocketFactory;

import org.jivesoftware.smack.proxy.ProxyException;
import org.jivesoftware.smack.proxy.ProxyInfo;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Opens sockets through an HTTPS proxy: each socket is a tunnel made with an HTTP CONNECT request.
 */
class HTTPSProxySocketFactory extends SocketFactory
{
    private final ProxyInfo proxy;

    HTTPSProxySocketFactory(final ProxyInfo proxy) {
        this.proxy = proxy;
    }

    /**
     * Connects to the proxy and asks it for a tunnel to host and port. The socket is returned
     * only when the proxy answers 2xx; otherwise it is closed and a ProxyException names the
     * proxy's status line.
     */
    @Override
    public Socket createSocket(final String host, final int port) throws IOException {
        final Socket socket = new Socket(proxy.getProxyAddress(), proxy.getProxyPort());
        try {
            final StringBuilder request = new StringBuilder();
            request.append("CONNECT ").append(host).append(':').append(port).append(" HTTP/1.1\r\n");
            request.append("Host: ").append(host).append(':').append(port).append("\r\n");
            final String username = proxy.getProxyUsername();
            if (null != username && !"".equals(username)) {
                final String credentials = username + ":" + proxy.getProxyPassword();
                request.append("Proxy-Authorization: Basic ")
                    .append(StringUtils.encodeBase64(credentials.getBytes(StandardCharsets.UTF_8), false))
                    .append("\r\n");
            }
            request.append("\r\n");
            final OutputStream out = socket.getOutputStream();
            out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            out.flush();

            // The reply is read byte by byte up to its blank line, so nothing of the tunnel's own
            // data is consumed.
            final InputStream in = socket.getInputStream();
            final StringBuilder reply = new StringBuilder();
            int c;
            while (reply.indexOf("\r\n\r\n") < 0 && (c = in.read()) != -1) {
                reply.append((char) c);
            }
            final int end = reply.indexOf("\r\n");
            final String statusLine = end < 0 ? reply.toString() : reply.substring(0, end);
            final String[] parts = statusLine.split(" ");
            if (parts.length < 2 || !parts[0].startsWith("HTTP/") || !parts[1].startsWith("2")) {
                throw new ProxyException(ProxyInfo.ProxyType.HTTP,
                    "Proxy refused CONNECT to " + host + ":" + port + ": " + statusLine);
            }
            return socket;
        } catch (IOException exception) {
            socket.close();
            throw exception;
        }
    }

    @Override
    public Socket createSocket(final String host, final int port, final InetAddress localHost, final int localPort)
        throws IOException {
        return createSocket(host, port);
    }

    @Override
    public Socket createSocket(final InetAddress host, final int port) throws IOException {
        return createSocket(host.getHostAddress(), port);
    }

    @Override
    public Socket createSocket(final InetAddress address, final int port, final InetAddress localAddress,
        final int localPort) throws IOException {
        return createSocket(address.getHostAddress(), port);
    }
}
