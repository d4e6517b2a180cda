/*
 * Looks up an entity's alert through the server's AlertAPI, from one lazily created shared
 * instance.
 */
package com.adventnet.me.opmanager.server.credential;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.util.NmsUtil;

/**
 * Credential test scheduling helpers.
 */
public class ScheduleTestCredentialUtil
{
    private static ScheduleTestCredentialUtil credUtil = null;

    public static synchronized ScheduleTestCredentialUtil getInstance()
    {
        if (credUtil == null)
        {
            credUtil = new ScheduleTestCredentialUtil();
        }
        return credUtil;
    }

    /**
     * The alert of the entity, null when there is none or the alerts cannot be read.
     */
    public Alert getAlert(String entity)
    {
        try
        {
            AlertAPI api = (AlertAPI) NmsUtil.getAPI("AlertAPI");
            // A checked-out alert is unlocked at once, so this lookup leaves no alert held for the
            // caller to release.
            Alert alert = api.checkOutIfAvailable(entity);
            if (alert != null)
            {
                api.unlock(alert);
            }
            return alert;
        }
        catch (Exception e)
        {
            // Any exception is logged and answered with null, so callers cannot tell a failed read
            // from an entity with no alert.
            OpManagerLogger.printErr(1, "ScheduleTestCredentialUtil :: cannot read the alert of " + entity, e);
            return null;
        }
    }
}
