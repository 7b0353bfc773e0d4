/*
 * Serializable request for one call. The stub server resolves the signature names with
 * Class.forName and treats a null signature as a call with no parameters.
 */
package com.syratec.jmx.remoting.http.impl;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;

// One MBeanServerConnection call: the method's name, its arguments and its parameter types
@Getter
@AllArgsConstructor
public class JmxCommand implements Serializable
{
    private final String      methodName;
    private final Object[]    args;
    private final String[]    signature;
}
