// Stand-in for the host framework's persistence layer: the DataObject that holds the rows and
// remembers which rows were added, updated and deleted since they were last written.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WritableDataObject implements DataObject, java.io.Serializable
{
    private final Map<String, List<Row>> tables = new LinkedHashMap<>();
    private final Map<Row, List<Row>> joins = new HashMap<>();
    final List<Row> added = new ArrayList<>();
    final Set<Row> updated = new LinkedHashSet<>();
    final List<Row> deleted = new ArrayList<>();

    private List<Row> rows(String tableName)
    {
        List<Row> rows = tables.get(Row.key(tableName));
        return rows == null ? Collections.<Row>emptyList() : rows;
    }

    /** Adds a row read from the database. */
    void load(Row row)
    {
        tables.computeIfAbsent(Row.key(row.table), t -> new ArrayList<>()).add(row);
    }

    /** Records that two rows were read joined to each other. */
    void link(Row a, Row b)
    {
        List<Row> ofA = joins.computeIfAbsent(a, r -> new ArrayList<>());
        if (!ofA.contains(b))
        {
            ofA.add(b);
            joins.computeIfAbsent(b, r -> new ArrayList<>()).add(a);
        }
    }

    public boolean isEmpty()
    {
        for (List<Row> rows : tables.values())
        {
            if (!rows.isEmpty())
            {
                return false;
            }
        }
        return true;
    }

    public Row getRow(String tableName)
    {
        List<Row> rows = rows(tableName);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public Row getRow(String tableName, Criteria criteria)
    {
        Iterator<Row> rows = getRows(tableName, criteria);
        return rows.hasNext() ? rows.next() : null;
    }

    public Row getRow(String tableName, Row joinedRow)
    {
        for (Row row : joins.getOrDefault(joinedRow, Collections.<Row>emptyList()))
        {
            if (Row.key(row.table).equals(Row.key(tableName)))
            {
                return row;
            }
        }
        return null;
    }

    public Iterator<Row> getRows(String tableName)
    {
        return new ArrayList<>(rows(tableName)).iterator();
    }

    public Iterator<Row> getRows(String tableName, Criteria criteria)
    {
        List<Row> matching = new ArrayList<>();
        for (Row row : rows(tableName))
        {
            if (criteria.matches(row::get))
            {
                matching.add(row);
            }
        }
        return matching.iterator();
    }

    public void addRow(Row row)
    {
        load(row);
        added.add(row);
    }

    public void updateRow(Row row)
    {
        if (!added.contains(row))
        {
            updated.add(row);
        }
    }

    public void deleteRow(Row row)
    {
        rows(row.table).remove(row);
        updated.remove(row);
        if (!added.remove(row))
        {
            deleted.add(row);
        }
    }

    public int size(String tableName)
    {
        return rows(tableName).size();
    }

    public Iterator<Object> get(String tableName, String columnName)
    {
        List<Object> values = new ArrayList<>();
        for (Row row : rows(tableName))
        {
            values.add(row.get(columnName));
        }
        return values.iterator();
    }

    public Object getFirstValue(String tableName, String columnName)
    {
        Row row = getRow(tableName);
        return row == null ? null : row.get(columnName);
    }

    /** A copy with copies of the rows, in the same state. */
    public Object clone()
    {
        WritableDataObject copy = new WritableDataObject();
        Map<Row, Row> copies = new HashMap<>();
        for (List<Row> rows : tables.values())
        {
            for (Row row : rows)
            {
                copies.put(row, row.copy());
                copy.load(copies.get(row));
            }
        }
        for (Row row : deleted)
        {
            copy.deleted.add(row.copy());
        }
        for (Row row : added)
        {
            copy.added.add(copies.get(row));
        }
        for (Row row : updated)
        {
            copy.updated.add(copies.containsKey(row) ? copies.get(row) : row.copy());
        }
        for (Map.Entry<Row, List<Row>> e : joins.entrySet())
        {
            for (Row other : e.getValue())
            {
                if (copies.containsKey(e.getKey()) && copies.containsKey(other))
                {
                    copy.link(copies.get(e.getKey()), copies.get(other));
                }
            }
        }
        return copy;
    }
}
