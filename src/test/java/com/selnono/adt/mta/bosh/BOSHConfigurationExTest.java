/*
 * Unit tests of how BOSHConfigurationEx.BOSHConfigurationBuilder derives its values. They cover
 * the target port and the proxy kind taken from the host URL, how system proxy settings and the
 * default Authenticator replace the builder's own proxy values, and the rejection of a host URL
 * with no scheme.
 */
package com.selnono.adt.mta.bosh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;

import org.jivesoftware.smack.proxy.ProxyInfo;
import org.jivesoftware.smack.proxy.ProxyInfo.ProxyType;
import org.junit.Test;

public class BOSHConfigurationExTest {

    @Test
    public void thePortFollowsTheSchemeAndTheProxyKindTheTarget() throws Exception {
        final BOSHConfigurationEx https = new BOSHConfigurationEx.BOSHConfigurationBuilder()
            .setHost("https://bosh.example/http-bind").setProxyHost("proxy.example").setProxyPort(3128).build();
        // An https URL without a port gets 443.
        assertEquals("bosh.example:443", https.getHost() + ":" + https.getPort());
        // An https target yields the HTTPS proxy kind, which opens tunnels with CONNECT.
        assertTrue(https.getProxyInfo() instanceof HTTPSProxyInfo);

        final BOSHConfigurationEx http = new BOSHConfigurationEx.BOSHConfigurationBuilder()
            .setHost("http://bosh.example:5280/bosh").setProxyHost("proxy.example").build();
        // An explicit port in the URL is kept.
        assertEquals(5280, http.getPort());
        assertEquals(ProxyType.HTTP, http.getProxyInfo().getProxyType());
        // When no proxy port is set, the proxy port is 80.
        assertEquals(80, http.getProxyInfo().getProxyPort());

        final BOSHConfigurationEx direct = new BOSHConfigurationEx.BOSHConfigurationBuilder()
            .setHost("http://bosh.example/").setProxyHost("").build();
        // An empty proxy host means no proxy at all.
        assertEquals(ProxyType.NONE, direct.getProxyInfo().getProxyType());
    }

    @Test
    public void theSystemProxyGivesHostPortCredentialsAndDomain() throws Exception {
        // These system properties and the default Authenticator are process-wide, so the finally
        // block resets them to keep other tests unaffected.
        System.setProperty("https.proxyHost", "system.example");
        System.setProperty("https.proxyPort", "8443");
        System.setProperty("http.auth.ntlm.domain", "CORP");
        Authenticator.setDefault(new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                // Credentials are given only for proxy requests to system.example, so a match
                // shows the configuration asked about the system proxy host and not
                // builder.example.
                return getRequestorType() == RequestorType.PROXY && "system.example".equals(getRequestingHost())
                    ? new PasswordAuthentication("sysuser", "syspass".toCharArray()) : null;
            }
        });
        try {
            final BOSHConfigurationEx configuration = new BOSHConfigurationEx.BOSHConfigurationBuilder()
                .setHost("https://bosh.example/").setUseSystemProxy(true).setProxyHost("builder.example").build();
            final ProxyInfo proxy = configuration.getProxyInfo();
            // With system proxy use on, host, port, user, password and domain all come from the
            // system settings, and the builder's own proxy host is ignored.
            assertEquals("system.example:8443 sysuser/syspass CORP", proxy.getProxyAddress() + ":"
                + proxy.getProxyPort() + " " + proxy.getProxyUsername() + "/" + proxy.getProxyPassword() + " "
                + configuration.getProxyDomain());
        } finally {
            Authenticator.setDefault(null);
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
            System.clearProperty("http.auth.ntlm.domain");
        }
    }

    @Test
    public void aHostWithoutSchemeIsRefused() {
        assertThrows(MalformedURLException.class,
            () -> new BOSHConfigurationEx.BOSHConfigurationBuilder().setHost("localhost:5280/bosh").build());
    }
}
