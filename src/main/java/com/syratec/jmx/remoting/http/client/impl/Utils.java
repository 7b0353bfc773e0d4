/*
 * Reads typed options from a map that may be null. It accepts either the value's own type or its
 * String form, and falls back to the default when the key is absent.
 */
package com.syratec.jmx.remoting.http.client.impl;

import java.util.Map;

// Options come typed from the JMX environment map, or as Strings from the service URL's query
final class Utils
{
    static Object getProperty(Map<String, ?> env, String name)
    {
        return env == null ? null : env.get(name);
    }

    static Long getLongProperty(Map<String, ?> env, String name, Long defaultValue)
    {
        Object value = getProperty(env, name);
        // For example, an Integer 5000 gives 5000L and the String " 5000 " is trimmed to 5000,
        // while "5s" throws NumberFormatException.
        if (value instanceof Number)
            return ((Number)value).longValue();
        if (value instanceof String)
            return Long.valueOf(((String)value).trim());
        return defaultValue;
    }

    static Boolean getBoolProperty(Map<String, ?> env, String name, Boolean defaultValue)
    {
        Object value = getProperty(env, name);
        if (value instanceof Boolean)
            return (Boolean)value;
        // Any String other than "true", in any case, gives false; for example, "yes" gives false.
        if (value instanceof String)
            return Boolean.valueOf(((String)value).trim());
        return defaultValue;
    }
}
