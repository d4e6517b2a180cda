// Stand-in for the SNMP API's variable: one value of the stand-in device's OID table, typed
// INTEGER, HEX (octets written as hex pairs, e.g. 00:1a:ff) or text; a missing value is null.
package com.adventnet.snmp.snmp2;

import java.nio.charset.StandardCharsets;

public class SnmpVar
{
    private final String type;
    private final String text;

    public SnmpVar(String type, String text)
    {
        this.type = type;
        this.text = text;
    }

    public Object toValue()
    {
        if (text == null)
        {
            return null;
        }
        if ("INTEGER".equalsIgnoreCase(type))
        {
            return Integer.valueOf(text.trim());
        }
        return "HEX".equalsIgnoreCase(type) ? toBytes() : text;
    }

    public byte[] toBytes()
    {
        if (text == null)
        {
            return new byte[0];
        }
        if (!"HEX".equalsIgnoreCase(type))
        {
            return text.getBytes(StandardCharsets.UTF_8);
        }
        String[] pairs = text.trim().split("[: ]");
        byte[] bytes = new byte[pairs.length];
        for (int i = 0; i < pairs.length; i++)
        {
            bytes[i] = (byte) Integer.parseInt(pairs[i], 16);
        }
        return bytes;
    }

    public String toString()
    {
        return String.valueOf(text);
    }
}
