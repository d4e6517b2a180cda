// Stand-in for the host framework's query API: a SELECT over a table and the tables joined to it.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery
{
    void addSelectColumn(Column column);

    void addJoin(Join join);

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    List<Column> getSelectColumns();

    List<Table> getTableList();

    /** The SELECT statement; the values to bind are added to params in order. */
    String toSQL(List<Object> params);
}
