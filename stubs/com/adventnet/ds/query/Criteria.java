// Stand-in for the host framework's query API: a condition on a column, or two conditions joined
// by AND/OR. Comparators: 0 equal, 8 in, 9 not in (the value an array or a collection); with
// caseSensitive false text compares ignoring case. Written as SQL, or matched against rows in
// memory, where values match when equal as numbers or, failing that, as text.
package com.adventnet.ds.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

public class Criteria
{
    private Column column;
    private Object value;
    private int comparator;
    private boolean caseSensitive;
    private Criteria left;
    private String operator;
    private Criteria right;

    public Criteria(Column column, Object value, int comparator)
    {
        this(column, value, comparator, true);
    }

    public Criteria(Column column, Object value, int comparator, boolean caseSensitive)
    {
        if (comparator != 0 && comparator != 8 && comparator != 9)
        {
            throw new IllegalArgumentException("Unsupported comparator " + comparator);
        }
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.caseSensitive = caseSensitive;
    }

    private Criteria(Criteria left, String operator, Criteria right)
    {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public Criteria and(Criteria criteria)
    {
        return new Criteria(this, "AND", criteria);
    }

    public Criteria and(Column column, Object value, int comparator)
    {
        return and(new Criteria(column, value, comparator));
    }

    public Criteria or(Criteria criteria)
    {
        return new Criteria(this, "OR", criteria);
    }

    private List<Object> values()
    {
        if (value instanceof Object[])
        {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof Collection)
        {
            return new ArrayList<Object>((Collection<?>) value);
        }
        return Collections.singletonList(value);
    }

    /** The condition as SQL; the values to bind are added to params in order. */
    public String toSQL(List<Object> params)
    {
        if (operator != null)
        {
            return "(" + left.toSQL(params) + " " + operator + " " + right.toSQL(params) + ")";
        }
        List<Object> values = values();
        boolean upper = !caseSensitive && values.stream().anyMatch(v -> v instanceof String);
        String col = column.getTableAlias() + "." + column.getColumnName();
        col = upper ? "UPPER(" + col + ")" : col;
        if (comparator == 0 && value == null)
        {
            return col + " IS NULL";
        }
        if (values.isEmpty())
        {
            return comparator == 8 ? "1=0" : "1=1";
        }
        StringBuilder sql = new StringBuilder(col).append(comparator == 0 ? " = " : comparator == 8 ? " IN (" : " NOT IN (");
        for (int i = 0; i < values.size(); i++)
        {
            sql.append(i > 0 ? ", " : "").append(upper ? "UPPER(?)" : "?");
            params.add(values.get(i));
        }
        return sql.append(comparator == 0 ? "" : ")").toString();
    }

    /** Whether a row, given as a column-to-value lookup, meets the condition. */
    public boolean matches(Function<String, Object> row)
    {
        if (operator != null)
        {
            return "AND".equals(operator) ? left.matches(row) && right.matches(row) : left.matches(row) || right.matches(row);
        }
        Object actual = row.apply(column.getColumnName());
        boolean found = false;
        for (Object v : values())
        {
            found = found || same(actual, v);
        }
        return comparator == 9 ? !found : found;
    }

    private boolean same(Object a, Object b)
    {
        if (a == null || b == null)
        {
            return a == b;
        }
        try
        {
            if (new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim())) == 0)
            {
                return true;
            }
        }
        catch (NumberFormatException e)
        {
            // not both numbers: compared as text
        }
        return caseSensitive ? a.toString().equals(b.toString()) : a.toString().equalsIgnoreCase(b.toString());
    }
}
