/*
 * Uses standard Java object serialization. Each call wraps the given stream in a fresh object
 * stream, so every message carries its own stream header.
 */
package com.syratec.jmx.remoting.http.impl.serializers;

import com.syratec.jmx.remoting.http.impl.JmxSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class JmxJavaSerializer implements JmxSerializer
{
    @Override
    public String getHttpContentType()
    {
        return "application/x-java-serialized-object";
    }

    @Override
    public void serialize(Object obj, OutputStream out) throws IOException
    {
        ObjectOutputStream oos = new ObjectOutputStream(out);
        oos.writeObject(obj);
        // Flushing pushes the buffered bytes to out without closing it, so the caller still owns
        // out.
        oos.flush();
    }

    @Override
    public Object deserialize(InputStream in) throws IOException, ClassNotFoundException
    {
        // Reads exactly one object, and the object's classes must be loadable here.
        return new ObjectInputStream(in).readObject();
    }
}
