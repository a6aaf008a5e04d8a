/*
 * Stand-in for Smack 3's BOSHConfiguration, which no package registry serves. It holds only what
 * this project calls: the constructor that BOSHConfigurationEx uses and getProxyInfo(), which
 * ApacheHTTPSender reads. Host, port, XMPP domain and proxy go to Smack's ConnectionConfiguration.
 */
package org.jivesoftware.smack;

import org.jivesoftware.smack.proxy.ProxyInfo;

public class BOSHConfiguration extends ConnectionConfiguration {

    private final ProxyInfo proxyInfo;

    public BOSHConfiguration(boolean https, String host, int port, String filePath,
                             ProxyInfo proxyInfo, String xmppDomain) {
        super(host, port, xmppDomain, proxyInfo);
        this.proxyInfo = proxyInfo;
    }

    public ProxyInfo getProxyInfo() {
        return proxyInfo;
    }
}
