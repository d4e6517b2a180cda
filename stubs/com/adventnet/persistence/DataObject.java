// Stand-in for the host framework's persistence layer: rows of one or more tables, as read by
// DataAccess.get or gathered to be written; rows read by a joined query know the rows they were
// joined with. Table and column names are matched ignoring case.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.Iterator;

public interface DataObject
{
    boolean isEmpty();

    /** The first row of the table, or null. */
    Row getRow(String tableName);

    /** The first row of the table that meets the criteria, or null. */
    Row getRow(String tableName, Criteria criteria);

    /** The row of the table that was joined with the given row of another table, or null. */
    Row getRow(String tableName, Row joinedRow);

    Iterator<Row> getRows(String tableName);

    Iterator<Row> getRows(String tableName, Criteria criteria);

    void addRow(Row row);

    void updateRow(Row row);

    void deleteRow(Row row);

    int size(String tableName);

    /** The values of one column over the table's rows. */
    Iterator<Object> get(String tableName, String columnName);

    /** The column's value in the table's first row, or null when the table has no row. */
    Object getFirstValue(String tableName, String columnName);

    Object clone();
}
