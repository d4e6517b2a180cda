// Stand-in for the host framework's query API: an UPDATE of one table with the columns to set.
package com.adventnet.ds.query;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UpdateQueryImpl implements UpdateQuery
{
    private final String tableName;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public UpdateQueryImpl(String tableName)
    {
        this.tableName = tableName;
    }

    public void setUpdateColumn(String column, Object value)
    {
        values.put(column, value);
    }

    public String toSQL(List<Object> params)
    {
        StringBuilder sql = new StringBuilder("UPDATE ").append(tableName).append(" SET ");
        int first = params.size();
        for (Map.Entry<String, Object> e : values.entrySet())
        {
            sql.append(params.size() > first ? ", " : "").append(e.getKey()).append("=?");
            params.add(e.getValue());
        }
        return sql.toString();
    }
}
