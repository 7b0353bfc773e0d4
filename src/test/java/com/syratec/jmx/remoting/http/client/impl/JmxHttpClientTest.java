/*
 * Starts a JmxStubServer on a free port and connects through JMXConnectorFactory, which must hand
 * http URLs to JmxClientAPIImpl. The tests check MBean calls end to end against this JVM's own
 * platform MBeanServer. They also check basic-auth credentials from the environment or the URL
 * query, HTTPS trust options, and how options from the environment and the URL combine. Each test
 * stops its server in finally.
 */
package com.syratec.jmx.remoting.http.client.impl;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.Map;
import java.util.Set;

import javax.management.Attribute;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnector;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import jmxstub.JmxStubServer;

import okhttp3.ConnectionPool;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.jupiter.api.Test;

class JmxHttpClientTest
{
    /**
     * The stub runs inside this JVM, so the remote Runtime Name equals this process's own name.
     */
    private static final String            NAME      = ManagementFactory.getRuntimeMXBean().getName();
    private static final ConnectionPool    SHARED    = JmxClientAPIImpl.SHARED_CONNECTION_POOL.getPool();

    private static String runtimeName(String serviceUrl, Map<String, ?> env) throws Exception
    {
        try (JMXConnector connector = JMXConnectorFactory.connect(new JMXServiceURL(serviceUrl), env)) {
            return (String)connector.getMBeanServerConnection().getAttribute(new ObjectName("java.lang:type=Runtime"), "Name");
        }
    }

    @Test
    void mbeanCalls() throws Exception
    {
        JmxStubServer stub = new JmxStubServer(0, null, null);
        // readTimeout reaches the client as a String from the URL query.
        try (JMXConnector connector = JMXConnectorFactory.connect(new JMXServiceURL("service:jmx:http://localhost:" + stub.getPort() + "/jmx?readTimeout=5000"), null)) {
            MBeanServerConnection conn = connector.getMBeanServerConnection();
            ObjectName logging = new ObjectName("java.util.logging:type=Logging");
            assertEquals(NAME, conn.getAttribute(new ObjectName("java.lang:type=Runtime"), "Name"));
            conn.setAttribute(new ObjectName("java.lang:type=Threading"), new Attribute("ThreadContentionMonitoringEnabled", true));
            // The setAttribute really changed this JVM, because the stub uses the platform
            // MBeanServer.
            assertTrue(ManagementFactory.getThreadMXBean().isThreadContentionMonitoringEnabled());
            conn.invoke(logging, "setLoggerLevel", new Object[] { "global", "FINE" }, new String[] { "java.lang.String", "java.lang.String" });
            assertEquals("FINE", conn.invoke(logging, "getLoggerLevel", new Object[] { "global" }, new String[] { "java.lang.String" }));
            assertEquals(Set.of(logging), conn.queryNames(new ObjectName("java.util.logging:*"), null));
            // Returns without error, although no notification ever reaches the listener.
            conn.addNotificationListener(logging, (n, h) -> { }, null, null);
            // The server's InstanceNotFoundException comes back in a failed JmxResult and is
            // rethrown as its own type.
            assertThrows(InstanceNotFoundException.class, () -> conn.getAttribute(new ObjectName("test:type=Missing"), "Name"));
        } finally {
            stub.stop();
        }
    }

    @Test
    void otherProtocolsGoToOtherProviders() throws Exception
    {
        assertInstanceOf(RMIConnector.class, JMXConnectorFactory.newJMXConnector(new JMXServiceURL("service:jmx:rmi://localhost:1"), null));
    }

    @Test
    void credentials() throws Exception
    {
        // The server accepts only user:password through basic auth.
        JmxStubServer stub = new JmxStubServer(0, "user:password", null);
        String url = "service:jmx:http://localhost:" + stub.getPort() + "/jmx";
        try {
            // Credentials are given as JMX's String[] {user, password} in the environment.
            assertEquals(NAME, runtimeName(url, Map.of(JMXConnector.CREDENTIALS, new String[] { "user", "password" })));
            // Credentials are given as user:password in the query.
            assertEquals(NAME, runtimeName(url + "?credentials=user:password", null));
            // With no credentials, or with a wrong password, the HTTP 401 status shows up in the
            // IOException message.
            assertTrue(assertThrows(IOException.class, () -> runtimeName(url, null)).getMessage().contains("401"));
            assertTrue(assertThrows(IOException.class, () -> runtimeName(url + "?credentials=user:wrong", null)).getMessage().contains("401"));
        } finally {
            stub.stop();
        }
    }

    @Test
    void httpsTrustOptions() throws Exception
    {
        // A self-signed certificate for jmx.example.org only, so it has no trusted issuer and does
        // not match localhost.
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("jmx.example.org").build();
        JmxStubServer stub = new JmxStubServer(0, null, new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslContext());
        String url = "service:jmx:https://localhost:" + stub.getPort() + "/jmx";
        try {
            // Default trust fails the handshake on the unknown issuer.
            assertThrows(SSLHandshakeException.class, () -> runtimeName(url, null));
            // The handshake passes, but the hostname check still fails because localhost is not
            // jmx.example.org.
            assertThrows(SSLPeerUnverifiedException.class, () -> runtimeName(url, Map.of("trustAllCertificates", true)));
            // Both options, given here in the query, are needed to connect.
            assertEquals(NAME, runtimeName(url + "?trustAllCertificates=true&trustAllHostnames=true", null));
        } finally {
            stub.stop();
        }
    }

    private static OkHttpClient client(String query, Map<String, Object> env) throws Exception
    {
        // Builds the handler directly, without connecting, so the OkHttpClient it configures can
        // be inspected; nothing contacts port 1.
        return new ServerConnectionHandler(new JMXServiceURL("service:jmx:http://localhost:1/jmx" + query), HttpUrl.get("http://localhost:1/jmx"), 1, env).getClient();
    }

    @Test
    void optionsFromEnvironmentAndServiceUrl() throws Exception
    {
        // readTimeout and the pool switch come from the environment, and connectTimeout comes from
        // the query.
        OkHttpClient client = client("?connectTimeout=4321", Map.of("readTimeout", 1234L, "useSharedConnectionPool", false));
        assertEquals(1234, client.readTimeoutMillis());
        assertEquals(4321, client.connectTimeoutMillis());
        assertNotSame(SHARED, client.connectionPool());

        // With no options at all, the shared pool is used.
        assertSame(SHARED, client("", Map.of()).connectionPool());
        // The query value wins over the environment value for the same option.
        assertSame(SHARED, client("?useSharedConnectionPool=true", Map.of("useSharedConnectionPool", false)).connectionPool());
    }
}
