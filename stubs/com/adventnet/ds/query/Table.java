// Stand-in for the host framework's query API: a table named in a query; its alias is its name.
package com.adventnet.ds.query;

public class Table
{
    private final String tableName;

    public Table(String tableName)
    {
        this.tableName = tableName;
    }

    public String getTableName()
    {
        return tableName;
    }

    public String getTableAlias()
    {
        return tableName;
    }
}
