// Stand-in for the host framework's managed object: a device's id, name, type, category and
// display name as stored in the topology tables.
package com.adventnet.nms.topodb;

public class ManagedObject
{
    public Long moID = null;
    public String name = null;
    public String type = null;
    public String category = null;
    public String displayName = null;

    public Long getMoID()
    {
        return moID;
    }

    public String getName()
    {
        return name;
    }

    public String getType()
    {
        return type;
    }

    public String getCategory()
    {
        return category;
    }

    public String getDisplayName()
    {
        return displayName;
    }
}
