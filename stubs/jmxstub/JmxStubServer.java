/*
 * Listens on localhost, over HTTPS when given an SSLContext and with optional basic auth. Every
 * path and method is handled alike: each reply has status 200 and carries a serialized JmxResult,
 * failures included, with a call's own exception unwrapped from InvocationTargetException.
 */
package jmxstub;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.syratec.jmx.remoting.http.impl.JmxCommand;
import com.syratec.jmx.remoting.http.impl.JmxResult;
import com.syratec.jmx.remoting.http.impl.serializers.JmxJavaSerializer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;

import javax.management.MBeanServerConnection;
import javax.net.ssl.SSLContext;

// Stand-in for the server end, which is not this project's: runs each POSTed JmxCommand on the platform MBeanServer
public class JmxStubServer
{
    private static final JmxJavaSerializer    SERIALIZER    = new JmxJavaSerializer();

    private final HttpServer server;

    // credentials "user:password" or null for none; sslContext null for HTTP
    public JmxStubServer(int port, String credentials, SSLContext sslContext) throws IOException
    {
        InetSocketAddress address = new InetSocketAddress("localhost", port);
        server = sslContext == null ? HttpServer.create(address, 0) : HttpsServer.create(address, 0);
        if (sslContext != null)
            ((HttpsServer)server).setHttpsConfigurator(new HttpsConfigurator(sslContext));
        HttpContext context = server.createContext("/", JmxStubServer::handle);
        if (credentials != null) {
            context.setAuthenticator(new BasicAuthenticator("jmx") {
                @Override
                public boolean checkCredentials(String user, String password)
                {
                    return credentials.equals(user + ":" + password);
                }
            });
        }
        server.start();
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
    }

    private static void handle(HttpExchange exchange) throws IOException
    {
        JmxResult result;
        try {
            JmxCommand cmd = (JmxCommand)SERIALIZER.deserialize(exchange.getRequestBody());
            String[] signature = cmd.getSignature() == null ? new String[0] : cmd.getSignature();
            Class<?>[] paramTypes = new Class<?>[signature.length];
            for (int i = 0; i < signature.length; i++)
                paramTypes[i] = Class.forName(signature[i]);
            Method method = MBeanServerConnection.class.getMethod(cmd.getMethodName(), paramTypes);
            result = new JmxResult(true, method.invoke(ManagementFactory.getPlatformMBeanServer(), cmd.getArgs()));
        } catch (InvocationTargetException e) {
            result = new JmxResult(false, e.getCause());
        } catch (Exception e) {
            result = new JmxResult(false, e);
        }
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            SERIALIZER.serialize(result, out);
        }
    }

    public static void main(String[] args) throws IOException
    {
        JmxStubServer stub = new JmxStubServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null, null);
        System.out.println("JMX stub server on http://localhost:" + stub.getPort() + "/");
    }
}
