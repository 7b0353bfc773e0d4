/*
 * When success is false, data holds the Throwable. The stub server answers every request with one
 * of these, failures included.
 */
package com.syratec.jmx.remoting.http.impl;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;

// The answer to a JmxCommand: the return value, or the Throwable that the call threw
@Getter
@AllArgsConstructor
public class JmxResult implements Serializable
{
    private final boolean     success;
    private final Object      data;
}
