/*
 * Wire format for commands and results: one object per stream, labelled with an HTTP content type.
 */
package com.syratec.jmx.remoting.http.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface JmxSerializer
{
    String getHttpContentType();

    void serialize(Object obj, OutputStream out) throws IOException;

    Object deserialize(InputStream in) throws IOException, ClassNotFoundException;
}
