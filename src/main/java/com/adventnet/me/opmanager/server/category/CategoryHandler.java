package com.adventnet.me.opmanager.server.category;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Device categories and the categories they are made under (table CategoryDetails).
 */
public class CategoryHandler
{
    private static CategoryHandler handler = null;

    public static synchronized CategoryHandler getInstance()
    {
        if (handler == null)
        {
            handler = new CategoryHandler();
        }
        return handler;
    }

    /**
     * The category a category is made under; a category made under none is its own parent.
     */
    public String getParentCategory(String category)
    {
        try (PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement("SELECT PARENTCATEGORY FROM CategoryDetails WHERE NAME = ?"))
        {
            ps.setString(1, category);
            try (ResultSet rs = ps.executeQuery())
            {
                String parent = rs.next() ? rs.getString(1) : null;
                return parent == null ? category : parent;
            }
        }
        catch (Exception e)
        {
            OpManagerLogger.printErr(1, "CategoryHandler :: cannot read the parent of category " + category, e);
            return category;
        }
    }
}
