// Stand-in for the host framework's query API: a column of a table ("*" for all its columns).
package com.adventnet.ds.query;

public class Column
{
    private final String tableAlias;
    private final String columnName;

    public Column(String tableAlias, String columnName)
    {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
    }

    public String getColumnName()
    {
        return columnName;
    }

    public String getTableAlias()
    {
        return tableAlias;
    }
}
