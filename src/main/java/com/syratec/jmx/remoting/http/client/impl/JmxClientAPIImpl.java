/*
 * Acts as the JMXConnectorProvider for http and https JMX service URLs. It checks the protocol and
 * returns an unconnected JmxClientConnectorImpl, and it holds one connection pool that all
 * connectors share.
 */
package com.syratec.jmx.remoting.http.client.impl;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorProvider;
import javax.management.remote.JMXServiceURL;

// The connector provider for service:jmx:http:// and service:jmx:https:// URLs
public class JmxClientAPIImpl implements JMXConnectorProvider
{
    /**
     * Built with a null environment, so it always has the default pool size and keep-alive; the
     * test expects clients to use it unless useSharedConnectionPool is false.
     */
    static final JmxClientConnectionPoolImpl SHARED_CONNECTION_POOL = new JmxClientConnectionPoolImpl(null);

    @Override
    public JMXConnector newJMXConnector(JMXServiceURL serviceURL, Map<String, ?> environment) throws IOException
    {
        String protocol = serviceURL.getProtocol();
        // Other protocols are rejected here and left to other providers; the test expects an
        // RMIConnector for rmi.
        if (!protocol.equals("http") && !protocol.equals("https"))
            throw new MalformedURLException("Unsupported protocol: " + protocol);
        // No network work happens yet; connect() builds the handler later.
        return new JmxClientConnectorImpl(serviceURL, environment);
    }
}
