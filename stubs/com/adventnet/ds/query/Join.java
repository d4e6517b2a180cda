// Stand-in for the host framework's query API: a join of a table already in the query to another
// table on pairs of columns. Only inner joins (type 2) are used, and all are written as such.
package com.adventnet.ds.query;

public class Join
{
    final String baseTable;
    final String refTable;
    final String[] baseColumns;
    final String[] refColumns;

    public Join(String baseTable, String refTable, String[] baseColumns, String[] refColumns, int type)
    {
        this.baseTable = baseTable;
        this.refTable = refTable;
        this.baseColumns = baseColumns;
        this.refColumns = refColumns;
    }

    String toSQL()
    {
        StringBuilder sql = new StringBuilder(" INNER JOIN ").append(refTable).append(" ON ");
        for (int i = 0; i < baseColumns.length; i++)
        {
            sql.append(i > 0 ? " AND " : "").append(baseTable).append('.').append(baseColumns[i])
                .append('=').append(refTable).append('.').append(refColumns[i]);
        }
        return sql.toString();
    }
}
