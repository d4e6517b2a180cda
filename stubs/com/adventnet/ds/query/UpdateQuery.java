// Stand-in for the host framework's query API: an UPDATE that sets columns of every row of a table.
package com.adventnet.ds.query;

import java.util.List;

public interface UpdateQuery
{
    void setUpdateColumn(String column, Object value);

    /** The UPDATE statement; the values to bind are added to params in order. */
    String toSQL(List<Object> params);
}
