/*
 * Wraps one OkHttp ConnectionPool sized by maxIdleConnections and keepAliveDuration (milliseconds)
 * or the defaults, with Lombok's @Getter exposing it.
 */
package com.syratec.jmx.remoting.http.client.impl;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import lombok.Getter;

import okhttp3.ConnectionPool;

@Getter
class JmxClientConnectionPoolImpl
{
    private final ConnectionPool pool;

    // OkHttp's defaults: 5 idle connections, kept alive 5 minutes
    JmxClientConnectionPoolImpl(Map<String, ?> env)
    {
        // The Long maxIdleConnections is narrowed with intValue().
        pool = new ConnectionPool(Utils.getLongProperty(env, "maxIdleConnections", 5L).intValue(),
                                  Utils.getLongProperty(env, "keepAliveDuration", TimeUnit.MINUTES.toMillis(5)), TimeUnit.MILLISECONDS);
    }
}
