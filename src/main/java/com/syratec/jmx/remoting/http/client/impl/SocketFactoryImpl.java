/*
 * A SocketFactory that forwards each of the five createSocket overloads unchanged to the factory
 * passed to the Lombok-generated constructor. The sockets, exceptions and connect behaviour are
 * therefore all those of the wrapped factory.
 */
package com.syratec.jmx.remoting.http.client.impl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;

import lombok.AllArgsConstructor;

@AllArgsConstructor
class SocketFactoryImpl extends SocketFactory
{
    /**
     * Every method dereferences this field, so it must not be null.
     */
    private final SocketFactory factory;

    @Override
    public Socket createSocket() throws IOException
    {
        return factory.createSocket();
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException
    {
        return factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException
    {
        return factory.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException
    {
        return factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException
    {
        return factory.createSocket(address, port, localAddress, localPort);
    }
}
