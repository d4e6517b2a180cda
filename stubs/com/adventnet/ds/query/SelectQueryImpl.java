// Stand-in for the host framework's query API: a SELECT built from a table, its joins, the
// selected columns (none: every column) and a criteria.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery
{
    private final List<Table> tables = new ArrayList<>();
    private final List<Column> columns = new ArrayList<>();
    private final List<Join> joins = new ArrayList<>();
    private Criteria criteria = null;

    public SelectQueryImpl(Table table)
    {
        tables.add(table);
    }

    public void addSelectColumn(Column column)
    {
        columns.add(column);
    }

    public void addJoin(Join join)
    {
        joins.add(join);
        tables.add(new Table(join.refTable));
    }

    public void setCriteria(Criteria criteria)
    {
        this.criteria = criteria;
    }

    public Criteria getCriteria()
    {
        return criteria;
    }

    public List<Column> getSelectColumns()
    {
        return columns;
    }

    public List<Table> getTableList()
    {
        return tables;
    }

    public String toSQL(List<Object> params)
    {
        StringBuilder sql = new StringBuilder("SELECT ");
        for (int i = 0; i < columns.size(); i++)
        {
            Column column = columns.get(i);
            sql.append(i > 0 ? ", " : "").append(column.getTableAlias()).append('.').append(column.getColumnName());
        }
        sql.append(columns.isEmpty() ? "*" : "").append(" FROM ").append(tables.get(0).getTableName());
        for (Join join : joins)
        {
            sql.append(join.toSQL());
        }
        if (criteria != null)
        {
            sql.append(" WHERE ").append(criteria.toSQL(params));
        }
        return sql.toString();
    }
}
