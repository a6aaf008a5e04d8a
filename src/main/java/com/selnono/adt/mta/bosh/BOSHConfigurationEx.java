/*
 * Builds a Smack BOSH configuration from a host URL plus proxy and HTTP client tuning values, and
 * exposes the extra values through getters. Callers set values on the nested builder, then build()
 * splits the URL into scheme, host, port and path. If asked, it replaces the proxy settings with
 * the JVM's system properties and Authenticator credentials. It then picks an HTTPS, HTTP or
 * no-proxy ProxyInfo and copies the pool limits, timeouts, NTLM domain and local host name onto
 * the new instance. The constructor is private, so build() is the only way to create one.
 */
package com.selnono.adt.mta.bosh;

import java.net.Authenticator;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.jivesoftware.smack.BOSHConfiguration;
import org.jivesoftware.smack.proxy.ProxyInfo;

/**
 * Extended BOSHConfiguration from Smack package. It adds additional
 * properties to 'tune' Http client.
 */
public class BOSHConfigurationEx extends BOSHConfiguration
{
    /**
     * Configuration builder.
     */
    public final static class BOSHConfigurationBuilder {
        // Default values.
        private final int maxConnections = DEFAULT_MAX_CONNECTIONS;
        /**
         * The two pool limits are final and have no setter, so every built configuration carries
         * the defaults: 10 connections in total and 2 per route.
         */
        private final int maxConnectionsPerRoute = DEFAULT_MAX_CONNECTIONS_PER_ROUTE;
        /**
         * Timeouts are in milliseconds; the HTTP sender passes them straight to its connection
         * settings.
         */
        private int connectionTimeout = DEFAULT_CONNECTION_TIMEOUT;
        private int socketTimeout = DEFAULT_SOCKET_TIMEOUT;
        private boolean useSystemProxy = DEFAULT_USE_SYSTEM_PROXY;
        /**
         * The default is null; build() treats a null or empty host as no proxy.
         */
        private String proxyHost = DEFAULT_PROXY_HOST;
        private int proxyPort = DEFAULT_PROXY_PORT;
        private String proxyUsername = DEFAULT_PROXY_USERNAME;
        private String proxyPassword = DEFAULT_PROXY_PASSWORD;
        private String proxyDomain = DEFAULT_PROXY_DOMAIN;
        private String xmppDomain;
        /**
         * Has no default, so it must be set before build(), which parses it as a URL.
         */
        private String host;

        public BOSHConfigurationBuilder setHost(final String host) {
            this.host = host;

            return this;
        }

        public BOSHConfigurationBuilder setXMPPDomain(final String xmppDomain) {
            this.xmppDomain = xmppDomain;

            return this;
        }

        public BOSHConfigurationBuilder setUseSystemProxy(final boolean useSystemProxy) {
            this.useSystemProxy = useSystemProxy;

            return this;
        }

        public BOSHConfigurationBuilder setProxyHost(final String proxyHost) {
            this.proxyHost = proxyHost;

            return this;
        }

        public BOSHConfigurationBuilder setProxyPort(final int proxyPort) {
            this.proxyPort = proxyPort;

            return this;
        }

        public BOSHConfigurationBuilder setProxyUsername(final String proxyUsername) {
            this.proxyUsername = proxyUsername;

            return this;
        }

        public BOSHConfigurationBuilder setProxyPassword(final String proxyPassword) {
            this.proxyPassword = proxyPassword;

            return this;
        }

        public BOSHConfigurationBuilder setProxyDomain(final String proxyDomain) {
            this.proxyDomain = proxyDomain;

            return this;
        }

        public BOSHConfigurationBuilder setConnectionTimeout(final int connectionTimeout) {
            this.connectionTimeout = connectionTimeout;

            return this;
        }

        public BOSHConfigurationBuilder setSocketTimeout(final int socketTimeout) {
            this.socketTimeout = socketTimeout;

            return this;
        }

        public BOSHConfigurationEx build() throws MalformedURLException {
            ProxyInfo proxyInfo;
            // A malformed host string fails here with MalformedURLException, before any proxy
            // lookup runs.
            final URL hostURL = new URL(host);
            final boolean https = "https".equalsIgnoreCase(hostURL.getProtocol());
            final String hostname = hostURL.getHost();
            final int port = -1 == hostURL.getPort() ? hostURL.getDefaultPort() : hostURL.getPort();
            // The path always ends in a slash: "/http-bind" becomes "/http-bind/", and an empty
            // path becomes "/".
            final String path = hostURL.getPath() + (hostURL.getPath().endsWith("/") ? "" : "/");

            // With system proxy on, any host and port set on the builder are overwritten. The host
            // becomes null when the property for the URL's scheme is unset.
            if (useSystemProxy) {
                String protocol  = https ? "https" : "http";
                proxyHost = System.getProperty(protocol + ".proxyHost", DEFAULT_PROXY_HOST);
                // Integer.getInteger falls back to 80 when the property is missing or not a
                // number.
                proxyPort = Integer.getInteger(protocol + ".proxyPort", DEFAULT_PROXY_PORT);


                // Retrieve proxy credentials registered by Java - if any.
                if (null != proxyHost) {
                    // Asks the default Authenticator for proxy credentials. The call returns null
                    // when no Authenticator is installed, which leaves the builder's username,
                    // password and domain unchanged.
                    final PasswordAuthentication proxyAuthentication =
                            Authenticator.requestPasswordAuthentication(
                                    proxyHost, null, proxyPort, protocol, null, null, null, Authenticator.RequestorType.PROXY);

                    if (null != proxyAuthentication) {
                        proxyUsername = proxyAuthentication.getUserName();
                        proxyPassword = new String(proxyAuthentication.getPassword());
                        // The NTLM domain comes from the JDK's standard property and defaults to
                        // an empty string.
                        proxyDomain = System.getProperty("http.auth.ntlm.domain", "");
                    }
                }
            }

            // Build a proper proxy info, which may be supplied or from system setting
            // or empty.
            if (null != proxyHost && !"".equals(proxyHost)) {
                // HTTPS gets an HTTPSProxyInfo, which supplies its own socket factory; plain HTTP
                // uses Smack's HTTP proxy type.
                if (https) {
                    proxyInfo = new HTTPSProxyInfo(
                                    proxyHost, proxyPort,
                                    proxyUsername, proxyPassword);
                }
                else {
                    proxyInfo = ProxyInfo.forHttpProxy(
                                    proxyHost, proxyPort,
                                    proxyUsername, proxyPassword);
                }
            }
            else {
                // A NONE-type ProxyInfo also makes the HTTP sender skip registering proxy
                // credentials.
                proxyInfo = ProxyInfo.forNoProxy();
            }

            final BOSHConfigurationEx config = new BOSHConfigurationEx(https, hostname, port, path, proxyInfo, xmppDomain);

            // Fill some new extended properties.
            config.proxyDomain = proxyDomain;
            // Resolved once, at build time.
            config.workstationName = getComputerName();
            config.maxConnections = maxConnections;
            config.maxConnectionsPerRoute = maxConnectionsPerRoute;
            config.connectionTimeout = connectionTimeout;
            config.socketTimeout = socketTimeout;

            return config;
        }

        /**
         * Returns the local host name, or an empty string when the lookup fails; the failure is
         * only logged as a warning.
         */
        private String getComputerName()
        {
            String computerName = "";
            try {
                computerName = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException exception) {
                LOGGER.warning("Error getting host name: " + exception.getMessage());
            }
            return computerName;
        }
    }

    // Connection pool limits: total and per route.
    private static final int DEFAULT_MAX_CONNECTIONS = 10;
    private static final int DEFAULT_MAX_CONNECTIONS_PER_ROUTE = 2;

    // Values are in milliseconds. 
    private static final int DEFAULT_CONNECTION_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(10);
    private static final int DEFAULT_SOCKET_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(90);

    private static final boolean DEFAULT_USE_SYSTEM_PROXY = false;
    /**
     * null means no proxy unless build() finds one in system properties.
     */
    private static final String DEFAULT_PROXY_HOST = null;
    /**
     * Also the fallback port when the system proxy port property is missing.
     */
    private static final int DEFAULT_PROXY_PORT = 80;
    private static final String DEFAULT_PROXY_USERNAME = "";
    private static final String DEFAULT_PROXY_PASSWORD = "";
    private static final String DEFAULT_PROXY_DOMAIN = "";

    // Holds the global logger.
    public final static Logger LOGGER =
            Logger.getLogger(BOSHConfigurationEx.class.getName());

    // Connection limits.
    private int maxConnectionsPerRoute;
    /**
     * These fields are set only by build(), after the superclass constructor has run.
     */
    private int maxConnections;
    private int connectionTimeout;
    private int socketTimeout;

    // NTLM proxy authentication - to cover NTLM specifics.
    private String proxyDomain;
    /**
     * Sent together with the proxy username, password and domain as the HTTP client's NT
     * credentials.
     */
    private String workstationName;


    /**
     * Private, so instances come only from the builder, which fills the extended fields
     * afterwards.
     */
    private BOSHConfigurationEx(boolean https, String host, int port, String filePath,
                         ProxyInfo proxyInfo, String xmppDomain) {
        super(https, host, port, filePath, proxyInfo, xmppDomain);
    }

    public String getProxyDomain()
    {
        return proxyDomain;
    }

    public String getWorkstationName()
    {
        return workstationName;
    }

    public int getMaxConnections()
    {
        return maxConnections;
    }

    public int getMaxConnectionsPerRoute()
    {
        return maxConnectionsPerRoute;
    }

    /**
     * The HTTP sender uses this as the connect timeout and getSocketTimeout() as the timeout for
     * waiting on data.
     */
    public int getConnectionTimeout()
    {
        return connectionTimeout;
    }

    public int getSocketTimeout()
    {
        return socketTimeout;
    }
}
