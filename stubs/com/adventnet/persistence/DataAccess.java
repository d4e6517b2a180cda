// Stand-in for the host framework's persistence layer: reads and writes DataObjects with SQL on
// the connection pool's database connection. Rows keep the database's Java types; primary keys
// come from the database's metadata; inserted rows get back every column as stored, generated
// values included.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.management.transaction.ConnectionPool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataAccess
{
    private interface Work
    {
        Object run(PreparedStatement ps) throws SQLException;
    }

    /** Runs one statement with its values bound; a failure is checked for a broken connection. */
    private static Object run(String sql, List<Object> params, Work work) throws DataAccessException
    {
        ConnectionPool pool = ConnectionPool.getInstance();
        Connection con;
        PreparedStatement ps;
        try
        {
            con = pool.getRestAPIConnection();
            ps = pool.getPreparedStatement(sql);
        }
        catch (SQLException e)
        {
            throw new DataAccessException(e.getMessage() + " [" + sql + "]", e);
        }
        try
        {
            for (int i = 0; i < params.size(); i++)
            {
                ps.setObject(i + 1, params.get(i));
            }
            return work.run(ps);
        }
        catch (SQLException e)
        {
            pool.checkBroken(con);
            throw new DataAccessException(e.getMessage() + " [" + sql + "]", e);
        }
        finally
        {
            try
            {
                ps.close();
            }
            catch (SQLException e)
            {
                // the statement's connection is gone; nothing left to free
            }
        }
    }

    private static List<String> primaryKey(String tableName) throws DataAccessException
    {
        ConnectionPool pool = ConnectionPool.getInstance();
        Connection con = null;
        List<String> columns = new ArrayList<>();
        try
        {
            con = pool.getRestAPIConnection();
            try (ResultSet rs = con.getMetaData().getPrimaryKeys(null, null, Row.key(tableName)))
            {
                while (rs.next())
                {
                    columns.add(rs.getString("COLUMN_NAME"));
                }
            }
        }
        catch (SQLException e)
        {
            if (con != null)
            {
                pool.checkBroken(con);
            }
            throw new DataAccessException(e.getMessage(), e);
        }
        return columns;
    }

    /** The columns that identify a row: its primary key, or all its columns when it has none. */
    private static List<String> keyColumns(Row row, List<String> primaryKey)
    {
        return !primaryKey.isEmpty() && row.values.keySet().containsAll(primaryKey) ? primaryKey : new ArrayList<>(row.values.keySet());
    }

    public static DataObject constructDataObject()
    {
        return new WritableDataObject();
    }

    public static DataObject get(String tableName, Criteria criteria) throws DataAccessException
    {
        SelectQuery query = new SelectQueryImpl(new Table(tableName));
        query.setCriteria(criteria);
        return get(query);
    }

    /**
     * Splits each result row into one Row per table, keeps one Row per primary key (or per
     * values, for a table without one) and links the Rows that were read together.
     */
    public static DataObject get(SelectQuery query) throws DataAccessException
    {
        List<Object> params = new ArrayList<>();
        String sql = query.toSQL(params);
        @SuppressWarnings("unchecked")
        List<List<Row>> results = (List<List<Row>>) run(sql, params, ps -> {
            List<List<Row>> read = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery())
            {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next())
                {
                    Map<String, Row> parts = new LinkedHashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++)
                    {
                        parts.computeIfAbsent(md.getTableName(i), Row::new).values.put(md.getColumnName(i), rs.getObject(i));
                    }
                    read.add(new ArrayList<>(parts.values()));
                }
            }
            return read;
        });
        WritableDataObject dataObject = new WritableDataObject();
        Map<String, List<String>> primaryKeys = new HashMap<>();
        Map<List<Object>, Row> seen = new HashMap<>();
        for (List<Row> parts : results)
        {
            for (int i = 0; i < parts.size(); i++)
            {
                Row row = parts.get(i);
                if (!primaryKeys.containsKey(row.table))
                {
                    primaryKeys.put(row.table, primaryKey(row.table));
                }
                List<Object> key = new ArrayList<>(Arrays.asList(row.table));
                for (String column : keyColumns(row, primaryKeys.get(row.table)))
                {
                    key.add(row.values.get(column));
                }
                if (seen.containsKey(key))
                {
                    parts.set(i, seen.get(key));
                }
                else
                {
                    seen.put(key, row);
                    row.stored();
                    dataObject.load(row);
                }
            }
            for (Row a : parts)
            {
                for (Row b : parts)
                {
                    if (a != b)
                    {
                        dataObject.link(a, b);
                    }
                }
            }
        }
        return dataObject;
    }

    public static DataObject add(DataObject dataObject) throws DataAccessException
    {
        return fillGeneratedValues(dataObject);
    }

    /**
     * Inserts the added rows that are not in the database yet, filling each with its columns as
     * stored: the database generates identity values only on insert.
     */
    public static DataObject fillGeneratedValues(DataObject dataObject) throws DataAccessException
    {
        WritableDataObject dobj = (WritableDataObject) dataObject;
        for (Row row : new ArrayList<>(dobj.added))
        {
            StringBuilder columns = new StringBuilder();
            StringBuilder marks = new StringBuilder();
            for (String column : row.values.keySet())
            {
                columns.append(columns.length() > 0 ? ", " : "").append(column);
                marks.append(marks.length() > 0 ? ", " : "").append('?');
            }
            String sql = "SELECT * FROM FINAL TABLE (INSERT INTO " + row.table + " (" + columns + ") VALUES (" + marks + "))";
            run(sql, new ArrayList<>(row.values.values()), ps -> {
                try (ResultSet rs = ps.executeQuery())
                {
                    ResultSetMetaData md = rs.getMetaData();
                    rs.next();
                    for (int i = 1; i <= md.getColumnCount(); i++)
                    {
                        row.values.put(md.getColumnName(i), rs.getObject(i));
                    }
                }
                return null;
            });
            row.stored();
            dobj.added.remove(row);
        }
        return dataObject;
    }

    /** Deletes the deleted rows, writes the updated ones and inserts the added ones. */
    public static void update(DataObject dataObject) throws DataAccessException
    {
        WritableDataObject dobj = (WritableDataObject) dataObject;
        for (Row row : new ArrayList<>(dobj.deleted))
        {
            List<Object> params = new ArrayList<>();
            String where = where(row, primaryKey(row.table), params);
            run("DELETE FROM " + row.table + where, params, ps -> ps.executeUpdate());
            dobj.deleted.remove(row);
        }
        for (Row row : new ArrayList<>(dobj.updated))
        {
            List<String> primaryKey = primaryKey(row.table);
            StringBuilder sql = new StringBuilder("UPDATE ").append(row.table).append(" SET ");
            List<Object> params = new ArrayList<>();
            for (Map.Entry<String, Object> e : row.values.entrySet())
            {
                if (!primaryKey.contains(e.getKey()))
                {
                    sql.append(params.isEmpty() ? "" : ", ").append(e.getKey()).append("=?");
                    params.add(e.getValue());
                }
            }
            if (!params.isEmpty())
            {
                sql.append(where(row, primaryKey, params));
                run(sql.toString(), params, ps -> ps.executeUpdate());
            }
            row.stored();
            dobj.updated.remove(row);
        }
        fillGeneratedValues(dataObject);
    }

    /** WHERE on the row's key columns, by the values last read from or written to the database. */
    private static String where(Row row, List<String> primaryKey, List<Object> params)
    {
        StringBuilder sql = new StringBuilder(" WHERE ");
        List<String> columns = keyColumns(row, primaryKey);
        for (int i = 0; i < columns.size(); i++)
        {
            Object value = row.original == null ? row.values.get(columns.get(i)) : row.original.get(columns.get(i));
            sql.append(i > 0 ? " AND " : "").append(columns.get(i)).append(value == null ? " IS NULL" : "=?");
            if (value != null)
            {
                params.add(value);
            }
        }
        return sql.toString();
    }

    public static void update(UpdateQuery query) throws DataAccessException
    {
        List<Object> params = new ArrayList<>();
        String sql = query.toSQL(params);
        run(sql, params, ps -> ps.executeUpdate());
    }
}
