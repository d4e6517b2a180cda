/*
 * Writes device custom fields to table DeviceCustomField. The one write here stores a switch
 * stack's SerialNumber, taken from the stack's master switch.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.switchstack.SwitchStackUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.sql.PreparedStatement;

/**
 * The devices' custom fields (DeviceCustomField: one value a device and field name).
 */
public class CustomFieldsUtil
{
    /**
     * Created lazily by getInstance and kept; the class holds no other state.
     */
    private static CustomFieldsUtil customFieldsUtil = null;

    public static synchronized CustomFieldsUtil getInstance()
    {
        if (customFieldsUtil == null)
        {
            customFieldsUtil = new CustomFieldsUtil();
        }
        return customFieldsUtil;
    }

    /** Sets the stack device's SerialNumber field to its master switch's serial number. */
    public void addCustomFieldForSwitchStack(long moID)
    {
        // MERGE keyed on (MOID, FIELDNAME) updates this device's existing field row or inserts
        // one, so repeated calls keep a single SerialNumber row.
        try (PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement("MERGE INTO DeviceCustomField (MOID, FIELDNAME, FIELDVALUE) KEY (MOID, FIELDNAME) VALUES (?, ?, ?)"))
        {
            ps.setLong(1, moID);
            ps.setString(2, "SerialNumber");
            // The serial number is looked up on every call, and whatever comes back, including
            // null, is written as the value.
            ps.setString(3, SwitchStackUtil.getInstance().getMasterSwitchSerialNumber(moID));
            ps.executeUpdate();
        }
        catch (Exception ex)
        {
            // A failure is only logged, and the caller gets no signal.
            OpManagerLogger.printErr(1, "Error while adding the switch stack custom field for " + moID, ex);
        }
    }
}
