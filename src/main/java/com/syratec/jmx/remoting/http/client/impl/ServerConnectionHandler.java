/*
 * Acts as the dynamic-proxy handler that turns each call on a JMX connection interface into an
 * HTTP POST to url. The constructor builds one OkHttpClient from the environment map and then from
 * query parameters in the service URL path, and then fixes the serializer and its content type.
 * invoke answers Object's identity methods locally and drops notification listener calls. Every
 * other call is packed into a JmxCommand of method name, arguments and parameter type names and
 * posted, and processResponse unwraps the returned JmxResult, returning its data or throwing the
 * Throwable it carries.
 */
package com.syratec.jmx.remoting.http.client.impl;

import com.syratec.jmx.remoting.http.impl.JmxCommand;
import com.syratec.jmx.remoting.http.impl.JmxResult;
import com.syratec.jmx.remoting.http.impl.JmxSerializer;
import com.syratec.jmx.remoting.http.impl.serializers.JmxJavaSerializer;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXServiceURL;
import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

import okhttp3.ConnectionSpec;
import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.ByteString;

/**
 * Lombok generates package-level getters for the instance fields url, id, client, serializer and
 * mediaType.
 */
@Getter(AccessLevel.PACKAGE)
class ServerConnectionHandler implements InvocationHandler
{
    private static final X509TrustManager    ALL_ACCEPTING_TRUST_MANAGER    = new AllAcceptingTrustManager();
    private static final SSLSocketFactory    ALL_ACCEPTING_SSL_SOCKET_FACTORY;

    static final         HostnameVerifier    ALL_HOSTNAME_VERIFIER          = (h, s) -> true;

    private static final Method              METHOD_HASH_CODE;
    private static final Method              METHOD_EQUALS;
    private static final Method              METHOD_TO_STRING;

    /**
     * One wrapper around the default socket factory, shared by every handler's client.
     */
    private static final SocketFactory       SOCKET_FACTORY                 = new SocketFactoryImpl(SocketFactory.getDefault());

    static {
        // Object always has these three public methods, so the lookup cannot fail in practice;
        // rethrowing as an Error lets the static finals be assigned without a checked exception.
        try {
            METHOD_HASH_CODE       = Object.class.getMethod("hashCode",   new Class[0]);
            METHOD_EQUALS          = Object.class.getMethod("equals",     Object.class);
            METHOD_TO_STRING       = Object.class.getMethod("toString",   new Class[0]);
        } catch (NoSuchMethodException e) {
            throw new NoSuchMethodError(e.getMessage());
        }

        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new X509TrustManager[] { ALL_ACCEPTING_TRUST_MANAGER }, null);
            ALL_ACCEPTING_SSL_SOCKET_FACTORY = sslContext.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    // PROPERTIES

    private final HttpUrl          url;
    /**
     * Used here only to label the proxy in its toString result.
     */
    private final long             id;
    @Setter(AccessLevel.PACKAGE)
    private       OkHttpClient     client;
    /**
     * Not final because applyEnvironment may assign it while the constructor runs.
     */
    private       JmxSerializer    serializer;
    private final MediaType        mediaType;

    // METHODS

    ServerConnectionHandler(JMXServiceURL serviceUrl, HttpUrl url, long id, Map<String, Object> environment)
    {
        this.url = url;
        this.id = id;

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        if (!url.isHttps())
            builder.connectionSpecs(Collections.singletonList(ConnectionSpec.CLEARTEXT));

        builder.socketFactory(SOCKET_FACTORY);
        // The shared pool is the default; applyEnvironment replaces it only when
        // useSharedConnectionPool is given.
        builder.connectionPool(JmxClientAPIImpl.SHARED_CONNECTION_POOL.getPool());

        // The environment map is applied first and the path query second, so a key present in both
        // ends with the path value, while keys absent from the path leave the earlier settings
        // alone.
        applyEnvironment(builder, environment);
        applyServiceUrlPath(builder, serviceUrl.getURLPath());

        client = builder.build();

        // The serializer is set only by serializer=java, so the result is a Java serializer either
        // way; mediaType is read after this so the request content type always matches it.
        if (serializer == null)
            serializer = new JmxJavaSerializer();
        mediaType = MediaType.get(serializer.getHttpContentType());
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
        // hashCode and equals both use identity, so two proxies are equal only when they are the
        // same object, and their hash codes agree with that.
        if (method.equals(METHOD_HASH_CODE))
            return System.identityHashCode(proxy);

        if (method.equals(METHOD_EQUALS))
            return (proxy == args[0] ? Boolean.TRUE : Boolean.FALSE);

        if (method.equals(METHOD_TO_STRING))
            return "JmxRemoteHttpConnection[" + url + " " + id + "]";

        // Notification listeners are ignored
        if (method.getName().equals("addNotificationListener"))
            return null;

        if (method.getName().equals("removeNotificationListener"))
            return null;

        // signature stays null for no-argument methods rather than an empty array; for
        // invoke(ObjectName, String, Object[], String[]) it becomes "javax.management.ObjectName",
        // "java.lang.String", "[Ljava.lang.Object;", "[Ljava.lang.String;".
        String[] signature = null;
        Class<?>[] paramTypes = method.getParameterTypes();
        if (paramTypes.length > 0) {
            signature = new String[paramTypes.length];
            for (int i = 0; i < paramTypes.length; i++)
                signature[i] = paramTypes[i].getName();
        }

        JmxCommand cmd = new JmxCommand(method.getName(), args, signature);
        // The command is serialized straight into the HTTP sink when OkHttp writes the body, so it
        // is not buffered first and is written again if OkHttp resends the request after an
        // authentication challenge.
        RequestBody reqBody = new RequestBody() {
            @Override
            public MediaType contentType() {
                return mediaType;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException
            {
                serializer.serialize(cmd, sink.outputStream());
            }
        };
        Request req = new Request.Builder().url(url).post(reqBody).build();

        // Closing the response returns its connection to the pool even when processResponse
        // throws.
        try (Response rsp = client.newCall(req).execute()) {
            return processResponse(rsp);
        }
    }

    private Object processResponse(Response rsp) throws Throwable {
        // Any non-2xx status fails before the body is read, with the status code and reason in the
        // message.
        if (!rsp.isSuccessful())
            throw new IOException("HTTP request failed with \"" + rsp.code() + " " + rsp.message() + "\"");
        try (ResponseBody rspBody = rsp.body()) {
            Object result = serializer.deserialize(rspBody.byteStream());
            if (result == null)
                throw new IOException("Null response");
            if (!(result instanceof JmxResult))
                throw new IOException("Bad response class \"" + result.getClass().getName() + "\", expected \"" + JmxResult.class.getName() + "\"");
            JmxResult jmxResult = (JmxResult)result;
            Object data = jmxResult.getData();
            // A Throwable in a failed result is rethrown unchanged; if the proxied interface
            // method does not declare its checked type, the proxy wraps it in
            // UndeclaredThrowableException.
            if (!jmxResult.isSuccess()) {
                if (data instanceof Throwable)
                    throw (Throwable)data;
                if (data == null)
                    throw new IOException("Data in non-success JMX result is null");
                throw new IOException("Data in non-success JMX result must be Throwable but that is \"" + data.getClass().getName() + "\"");
            }
            // Successful data may itself be null, as for a void operation; only a null JmxResult
            // is rejected.
            return data;
        }
    }

    /*
        Recognized environment options:

        TIMEOUTS    : timeout, connectTimeout, readTimeout, writeTimeout (milliseconds)
        CREDENTIALS : credentials=user:password
              OR    : JMXConnector.CREDENTIALS : String[] {user, password} / String "user:password"
        HTTPS       : trustAllCertificates=true;trustAllHostnames=true
        POOLING     : useSharedConnectionPool=false;maxIdleConnections=5;keepAliveDuration=300000 (milliseconds)
        SERIALIZER  : serializer=java

        The same options may also be given as query parameters of the service URL path.
     */

    void applyEnvironment(OkHttpClient.Builder builder, Map<String, Object> env)
    {
        Long timeout;
        // Each timeout is applied only when its key is present, in milliseconds; readTimeout=30000
        // gives a 30-second read timeout.
        timeout = Utils.getLongProperty(env, "timeout", null);
        if (timeout != null)
            builder.callTimeout      (timeout, TimeUnit.MILLISECONDS);
        timeout = Utils.getLongProperty(env, "connectTimeout", null);
        if (timeout != null)
            builder.connectTimeout   (timeout, TimeUnit.MILLISECONDS);
        timeout = Utils.getLongProperty(env, "readTimeout", null);
        if (timeout != null)
            builder.readTimeout      (timeout, TimeUnit.MILLISECONDS);
        timeout = Utils.getLongProperty(env, "writeTimeout", null);
        if (timeout != null)
            builder.writeTimeout     (timeout, TimeUnit.MILLISECONDS);

        // Credentials/Authenticator
        String credential = null;
        // A credentials entry wins over JMXConnector.CREDENTIALS when both are present.
        Object obj = Utils.getProperty(env, "credentials");  // If "credentials=user:password" is present in service URL path
        if (obj == null)
            obj = Utils.getProperty(env, JMXConnector.CREDENTIALS);
        if (obj instanceof String[]) {
            String[] creds = (String[])obj;
            // An array needs at least two non-null entries; extra entries are ignored, and
            // otherwise no credential is set.
            if (creds.length >= 2 && creds[0] != null && creds[1] != null) {
                credential = Credentials.basic(creds[0], creds[1], StandardCharsets.UTF_8);
            }
        }
        else if (obj instanceof String) {
            // A plain string is Base64-encoded whole, with no check that it has the user:password
            // form.
            credential = "Basic " + ByteString.encodeString((String)obj, StandardCharsets.UTF_8).base64();
        }

        if (credential != null) {
            String basicCred = credential;
            // Credentials are sent only after the server answers 401; if the rejected request
            // already carried Authorization, returning null stops the retry so bad credentials
            // fail with 401 instead of looping.
            builder.authenticator((route, resp) -> {
                if (resp.request().header("Authorization") != null) {
                    return null;
                }
                else {
                    return resp.request().newBuilder().header("Authorization", basicCred).build();
                }
            });
        }


        // HTTPS
        if (url.isHttps()) {
            if (Utils.getBoolProperty(env, "trustAllCertificates", Boolean.FALSE))
                builder.sslSocketFactory(ALL_ACCEPTING_SSL_SOCKET_FACTORY, ALL_ACCEPTING_TRUST_MANAGER);

            if (Utils.getBoolProperty(env, "trustAllHostnames", Boolean.FALSE))
                builder.hostnameVerifier(ALL_HOSTNAME_VERIFIER);
        }

        // Connection pool (the constructor sets the shared one, kept when the option is absent)
        Boolean shared = Utils.getBoolProperty(env, "useSharedConnectionPool", null);
        // false builds a separate pool from the same map, so when called from applyServiceUrlPath
        // its settings come from the path query only.
        if (Boolean.TRUE.equals(shared))
            builder.connectionPool(JmxClientAPIImpl.SHARED_CONNECTION_POOL.getPool());
        else if (shared != null)
            builder.connectionPool(new JmxClientConnectionPoolImpl(env).getPool());

        // Only the value java is recognized; any other value leaves the serializer unchanged.
        obj = Utils.getProperty(env, "serializer");
        if (obj instanceof String && "java".equalsIgnoreCase((String)obj))
            serializer = new JmxJavaSerializer();
    }

    void applyServiceUrlPath(OkHttpClient.Builder builder, String urlPath)
    {
        // Only one leading '/' or ';' is removed; "/?readTimeout=30000&credentials=u:p" becomes
        // "?readTimeout=30000&credentials=u:p".
        if (urlPath.startsWith("/") || urlPath.startsWith(";"))
            urlPath = urlPath.substring(1);
        // The scheme and host only make the string parseable; just the query part is read from the
        // result.
        HttpUrl httpUrl = HttpUrl.parse("http://host/" + urlPath);
        if (httpUrl.querySize() > 0) {
            Map<String, Object> env = new HashMap<>();
            // Values are kept as strings, and a repeated name keeps its first value.
            httpUrl.queryParameterNames().forEach(name -> env.put(name, httpUrl.queryParameter(name)));
            applyEnvironment(builder, env);
        }
    }
}
