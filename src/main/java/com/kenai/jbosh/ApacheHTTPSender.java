package com.kenai.jbosh;

import com.selnono.adt.mta.bosh.BOSHConfigurationEx;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

import org.apache.http.HttpHost;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.impl.conn.SchemeRegistryFactory;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.jivesoftware.smack.proxy.ProxyInfo;

/**
 * {@link HTTPSender} implementation.
 */
final class ApacheHTTPSender implements HTTPSender {

    public static final Logger LOGGER =
            Logger.getLogger(ApacheHTTPSender.class.getName());

    /**
     * The client used to process the exchanges.
     */
    private HttpClient httpClient;

    /**
     * {@code Lock} guarding the client and the configuration.
     */
    private final Lock lock = new ReentrantLock();

    /**
     * Current client configuration.
     */
    private BOSHClientConfig cfg;

    /**
     * Creates a new sender instance.  Upon creation, any underlying
     * resources that are used by this sender will not have yet been
     * allocated.  {@link #init(com.kenai.jbosh.BOSHClientConfig) } must be
     * called before {@link #send(com.kenai.jbosh.CMSessionParams,
     * com.kenai.jbosh.AbstractBody) } for this sender to function properly.
     */
    ApacheHTTPSender() {
        // Do this to ensure that we fail fast if the HttpComponents JAR isn't
        // available.
        HttpClient.class.getName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(final BOSHClientConfig session) {
        LOGGER.fine("init()");
        
        // Both fields are set under one lock so that send() always copies a client and the
        // configuration it was built from.
        lock.lock();
        try {
            cfg = session;
            // The retriever's configuration must already be set, because initHttpClient reads its
            // timeouts and pool limits without a null check.
            httpClient = initHttpClient(session);
        } finally {
            lock.unlock();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void destroy() {
        LOGGER.fine("destroy()");
        
        lock.lock();
        try {
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        } finally {
            // These are cleared in finally, so a failing shutdown still leaves the sender in the
            // state that send() rebuilds from.
            cfg = null;
            httpClient = null;
            lock.unlock();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HTTPResponse send(
            final CMSessionParams params,
            final AbstractBody body) {
        HttpClient client;
        BOSHClientConfig config;

        LOGGER.fine("send()");
        
        lock.lock();
        try {
            // After destroy() the configuration is null too, so the rebuilt client gets no route
            // proxy from it. Only the global proxy credentials still apply.
            if (httpClient == null) {
                // We were racing that past destroy()?  Let's restart...
                httpClient = initHttpClient(cfg);
            }
            // The pair is copied under the lock so the response uses a matching client and
            // configuration even if init() or destroy() runs concurrently.
            client = httpClient;
            config = cfg;
        } finally {
            lock.unlock();
        }

        // This is taken outside the lock because the factory has its own lock and returns the
        // calling thread's context.
        HttpContext httpContext = contextFactory.getHttpContext();
        
        return new ApacheHTTPResponse(client, config, params, body, httpContext);
    }

    /**
     * Initialize the HTTP client for use.
     *
     * @param clientConfiguration current client configuration
     * @return the HTTP client instance
     */
    private synchronized HttpClient initHttpClient(
            final BOSHClientConfig clientConfiguration) {

        LOGGER.fine("initHttpClient()");
        
        BOSHConfigurationEx boshConfiguration = 
                BOSHConfigurationRetriever.getInstance().getConfiguration();
        
        HttpParams params = new BasicHttpParams();
        
        // Expect-continue is off, so request bodies are sent at once without waiting for a 100
        // response.
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setUseExpectContinue(params, false);

        // set the timeout in milliseconds until a connection is established. the default value is zero, 
        // that means the timeout is not used.
        HttpConnectionParams.setConnectionTimeout(params, boshConfiguration.getConnectionTimeout());
        // set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting 
        // for data.
        HttpConnectionParams.setSoTimeout(params, boshConfiguration.getSocketTimeout());
        // A null host or a port of 0 means no default proxy route is set.
        if (clientConfiguration != null 
                && clientConfiguration.getProxyHost() != null && clientConfiguration.getProxyPort() != 0) {
        	HttpHost proxy = new HttpHost(clientConfiguration.getProxyHost(), clientConfiguration.getProxyPort());
        	params.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
        }
        
        
        SchemeRegistry schemeRegistry = SchemeRegistryFactory.createSystemDefault();
        
        PoolingClientConnectionManager connectionManager = new PoolingClientConnectionManager(schemeRegistry);

        // With the builder defaults, this allows 2 connections per route and 10 in total.
        connectionManager.setDefaultMaxPerRoute(boshConfiguration.getMaxConnectionsPerRoute());
        connectionManager.setMaxTotal(boshConfiguration.getMaxConnections());

        final DefaultHttpClient httpClient = new DefaultHttpClient(connectionManager, params);
        
        ProxyInfo proxyInfo = boshConfiguration.getProxyInfo();
        // Credentials are only registered when the global proxy type is not NONE. The NTLM
        // workstation and domain come from the global configuration.
        if (null != proxyInfo && ProxyInfo.ProxyType.NONE != proxyInfo.getProxyType()) {
        	NTCredentials credentials = new NTCredentials(
        			proxyInfo.getProxyUsername(), 
        			proxyInfo.getProxyPassword(), 
        			boshConfiguration.getWorkstationName(), 
        			boshConfiguration.getProxyDomain());
        	
        	// The scope limits these credentials to the proxy's own host and port.
        	httpClient.getCredentialsProvider().setCredentials(
        			new AuthScope(proxyInfo.getProxyAddress(), proxyInfo.getProxyPort()), credentials);
        }
        
        LOGGER.fine("BOSH using HTTP client:" + httpClient);
        
        return httpClient;
    }

    /**
     * One factory is shared by every send() on this sender.
     */
    HTTPContextFactory contextFactory = new HTTPContextFactory();
    
}
