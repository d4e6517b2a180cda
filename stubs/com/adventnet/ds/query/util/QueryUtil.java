// Stand-in for the host framework's stored-query utilities: a select query stored by id (table
// SelectQueryProps: its table and comma-separated select columns; table SelectQueryCriteria: its
// conditions, joined by AND, whose values may hold ${KEY} templates).
package com.adventnet.ds.query.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.ConnectionPool;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

public class QueryUtil
{
    /** The stored conditions (column, value, comparator) a criteria of a stored query was built from. */
    private static final Map<Criteria, List<Object[]>> templates = Collections.synchronizedMap(new WeakHashMap<Criteria, List<Object[]>>());

    public static SelectQuery getSelectQuery(Long queryID) throws Exception
    {
        SelectQuery sq = null;
        String table = null;
        try (PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement("SELECT TABLENAME, SELECTCOLUMNS FROM SelectQueryProps WHERE QUERYID = ?"))
        {
            ps.setLong(1, queryID);
            try (ResultSet rs = ps.executeQuery())
            {
                if (!rs.next())
                {
                    throw new Exception("No select query " + queryID);
                }
                table = rs.getString(1);
                sq = new SelectQueryImpl(new Table(table));
                for (String col : rs.getString(2).split(","))
                {
                    sq.addSelectColumn(new Column(table, col.trim()));
                }
            }
        }
        List<Object[]> terms = new ArrayList<Object[]>();
        try (PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement("SELECT COLUMNNAME, CRITERIAVALUE, COMPARATOR FROM SelectQueryCriteria WHERE QUERYID = ?"))
        {
            ps.setLong(1, queryID);
            try (ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                {
                    terms.add(new Object[] {new Column(table, rs.getString(1)), rs.getString(2), rs.getInt(3)});
                }
            }
        }
        Criteria criteria = build(terms, Collections.emptyMap());
        if (criteria != null)
        {
            templates.put(criteria, terms);
        }
        sq.setCriteria(criteria);
        return sq;
    }

    private static Criteria build(List<Object[]> terms, Map values)
    {
        Criteria criteria = null;
        for (Object[] t : terms)
        {
            String value = (String) t[1];
            for (Object key : values.keySet())
            {
                value = value.replaceAll(Pattern.quote("${" + key + "}"), String.valueOf(values.get(key)));
            }
            Criteria c = new Criteria((Column) t[0], value, (Integer) t[2]);
            criteria = criteria == null ? c : criteria.and(c);
        }
        return criteria;
    }

    /**
     * The criteria of a stored query with each ${KEY} replaced by the map's value (a replacement
     * text: \\$ gives $); any other criteria comes back as it is.
     */
    public static Criteria getTemplateReplacedCriteria(Criteria criteria, Map values)
    {
        List<Object[]> terms = templates.get(criteria);
        return terms == null ? criteria : build(terms, values);
    }
}
