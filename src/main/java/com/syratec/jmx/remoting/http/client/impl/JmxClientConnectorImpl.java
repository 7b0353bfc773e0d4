/*
 * A JMXConnector whose connect merges the provider's environment with the per-call one, turns the
 * JMX service URL into an HTTP URL, and builds a ServerConnectionHandler with a fresh id.
 * getMBeanServerConnection wraps that handler in a dynamic proxy, so every MBeanServerConnection
 * method call goes through the handler. connect must run first, because the handler is null until
 * then and both the proxy and getConnectionId depend on it.
 */
package com.syratec.jmx.remoting.http.client.impl;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.MBeanServerConnection;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXServiceURL;
import javax.security.auth.Subject;

import lombok.RequiredArgsConstructor;

import okhttp3.ConnectionPool;
import okhttp3.HttpUrl;

@RequiredArgsConstructor
class JmxClientConnectorImpl implements JMXConnector
{
    /**
     * Shared by all connectors, so ids start at 1 and never repeat within the process.
     */
    private static final AtomicLong   NEXT_ID    = new AtomicLong();

    private final JMXServiceURL             serviceUrl;
    private final Map<String, ?>            environment;
    private       ServerConnectionHandler   handler;

    @Override
    public void connect()
    {
        connect(null);
    }

    @Override
    public void connect(Map<String, ?> env)
    {
        // The per-call env is copied last, so it overrides constructor entries that have the same
        // key.
        Map<String, Object> all = new HashMap<>();
        if (environment != null)
            all.putAll(environment);
        if (env != null)
            all.putAll(env);
        int port = serviceUrl.getPort();
        HttpUrl url = HttpUrl.get(serviceUrl.getProtocol() + "://" + serviceUrl.getHost() + (port > 0 ? ":" + port : "") + serviceUrl.getURLPath());
        // Each connect replaces any earlier handler with a new one and a new id.
        handler = new ServerConnectionHandler(serviceUrl, url, NEXT_ID.incrementAndGet(), all);
    }

    @Override
    public MBeanServerConnection getMBeanServerConnection()
    {
        // Every call creates a new proxy over the same handler.
        return (MBeanServerConnection)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { MBeanServerConnection.class }, handler);
    }

    @Override
    public MBeanServerConnection getMBeanServerConnection(Subject delegationSubject)
    {
        // The delegation subject is ignored, and calls go out exactly as from
        // getMBeanServerConnection().
        return getMBeanServerConnection();
    }

    @Override
    public String getConnectionId()
    {
        // The handler's url and id, joined by a space.
        return handler.getUrl() + " " + handler.getId();
    }

    // The shared pool stays for other connectors
    @Override
    public void close()
    {
        // Before connect there is no handler, so close does nothing.
        ConnectionPool pool = handler == null ? null : handler.getClient().connectionPool();
        // evictAll closes the idle connections of a pool that belongs to this connector alone.
        if (pool != null && pool != JmxClientAPIImpl.SHARED_CONNECTION_POOL.getPool())
            pool.evictAll();
    }

    // Ignored, as ServerConnectionHandler ignores MBean notification listeners
    @Override
    public void addConnectionNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback)
    {
    }

    @Override
    public void removeConnectionNotificationListener(NotificationListener listener)
    {
    }

    @Override
    public void removeConnectionNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback)
    {
    }
}
