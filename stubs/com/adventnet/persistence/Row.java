// Stand-in for the host framework's persistence layer: one row of a table, its values by column
// name (any case), and the values as last read from or written to the database.
package com.adventnet.persistence;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class Row implements java.io.Serializable
{
    final String table;
    final Map<String, Object> values = new LinkedHashMap<>();
    Map<String, Object> original = null;

    public Row(String tableName)
    {
        this.table = tableName;
    }

    static String key(String name)
    {
        return name.toUpperCase(Locale.ENGLISH);
    }

    public void set(String column, Object value)
    {
        values.put(key(column), value);
    }

    public Object get(String column)
    {
        return values.get(key(column));
    }

    public Object getOriginalValue(String column)
    {
        return original == null ? null : original.get(key(column));
    }

    /** Marks the current values as the ones in the database. */
    void stored()
    {
        original = new LinkedHashMap<>(values);
    }

    Row copy()
    {
        Row row = new Row(table);
        row.values.putAll(values);
        row.original = original == null ? null : new LinkedHashMap<>(original);
        return row;
    }
}
