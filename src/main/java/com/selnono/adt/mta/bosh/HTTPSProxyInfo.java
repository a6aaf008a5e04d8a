package com.selnono.adt.mta.bosh;

import javax.net.SocketFactory;

import org.jivesoftware.smack.proxy.ProxyInfo;

/**
 * Contains information about proxy settings for HTTPS protocol.
 */
public final class HTTPSProxyInfo extends ProxyInfo
{
    /**
     * Creates proxy information without a specific proxy type.
     */
    public HTTPSProxyInfo(final String host, final int port, final String username, final String password) {
        // The type is null rather than NONE, so the NONE check in ApacheHTTPSender still registers
        // credentials.
        super(null, host, port, username, password);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SocketFactory getSocketFactory() {
        // A new factory bound to this info is returned on each call.
        return new HTTPSProxySocketFactory(this);
    }
}
