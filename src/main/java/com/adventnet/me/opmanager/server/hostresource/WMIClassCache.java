package com.adventnet.me.opmanager.server.hostresource;

/**
 * A WMI collector's definition: where and what to query, and how to compute the value (postfix
 * expression of the class's properties) and the instance (properties joined by '+', $ marks a
 * property).
 */
public class WMIClassCache
{
    public String name = null;
    public String nameSpace = null;
    public String className = null;
    public String criteria = null;
    public String expression = null;
    public String instance = null;

    public String getNameSpace()
    {
        return nameSpace;
    }

    public String getClassName()
    {
        return className;
    }

    public String getCriteria()
    {
        return criteria;
    }

    public String getExpression()
    {
        return expression;
    }

    public String getInstance()
    {
        return instance;
    }

    public String toString()
    {
        return name + " [" + nameSpace + " | " + className + " | " + criteria + " | " + expression + " | " + instance + "]";
    }
}
