/*
 * Tracks which polled data entries are still being collected, so that a new poll round skips any
 * that are still in flight, and records a poll start time per key. One shared instance is used.
 * Callers pass a poll list through updatePDList to claim IDs, then release them through
 * removeUsingPDList, removeUsingIDList or removePD once collection ends. The same class reports a
 * corrupted native data DLL: a delayed thread shows a banner, raises a critical event and sends an
 * email. Later, checkAndGenerateClearEvent raises the matching clear event when collection
 * resumes.
 */
package com.adventnet.me.opmanager.server.hostresource;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.DataCollectionAudit;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.eventdb.SendEmail;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.server.info.OpManagerInfoFetcher;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * WMIUtil Class is used for,
 *      to avoid outstanding data collection
 *     To prevent data collection for the PD's which data are still in polling
 *     Using idsVec.Vector,duplicated Data collection can be checked.And removed when data collection over
 *      checking and clearing Notification event if resources data's is collected again
 */

public class WMIUtil {

    /**
     * Expected SHA-256 digests of the 32-bit and 64-bit native data DLLs; the two checksum getters
     * return them unchanged so they can be compared elsewhere.
     */
    private static final String WMIDATA32BIT_DLL_SHA256SUM = "681a033b52f61fd96fed4831dc743da2045063d6f808fac07c65627a8d97e345";
    private static final String WMIDATA64BIT_DLL_SHA256SUM = "ada4ef16b6434bb72202b61f2631645ec62a2841f6ba2e52d442b71852f1b931";

    /**
     * IDs claimed by updatePDList and not yet released. The field is static, so every caller
     * shares it, and Vector's own locking guards each single add or remove call.
     */
    private static Vector<Long> idsVec = new Vector<Long>();
    private static WMIUtil wmiUtil = null;

    private DataCollectionAudit audit = null;
    /**
     * Starts true; only setWMIDatadllLoaded changes it.
     */
    private boolean isWMIDatadllLoaded = true;
    /**
     * Poll start time per PD key, held in a ConcurrentHashMap so pollers can add and remove keys
     * at the same time. getPollTimingMap hands out this live map, so callers see later changes.
     */
    private Map<String,Long> pdKeyVsStartTime = null;
    
    public static final String LATENCY_DATA_DELIMITER = "|";

    private WMIUtil(){
        this.audit = DataCollectionAudit.getInstance();
        this.pdKeyVsStartTime = new ConcurrentHashMap<String,Long>();
    }

    /**
     * Lazy singleton; the method is synchronized so that concurrent first calls create only one
     * instance.
     */
    public static synchronized WMIUtil getInstance(){
        if( WMIUtil.wmiUtil == null ){
            WMIUtil.wmiUtil = new WMIUtil();
        }
        return WMIUtil.wmiUtil;
    }
    
    /**
     * Returns the previous start time for the key, or null when the key was new.
     */
    public Long addToPollTimingMap(final String pdKey, final Long startTime){
    	return this.pdKeyVsStartTime.put(pdKey, startTime);
    }
    
    public Long removeFromPollTimingMap(final String pdKey){
    	return this.pdKeyVsStartTime.remove(pdKey);
    }
    
    public Map<String, Long> getPollTimingMap(){
    	return pdKeyVsStartTime;
    }
    
    public void clearPollTimingMap(){
    	this.pdKeyVsStartTime.clear();
    }

    /**
     * @param polledList
     * @return List that contains the IDs of the PD's taken up for data collection
     * To check for previous data collection and remove them
     */

    @SuppressWarnings("unchecked")
	public synchronized List<Long> updatePDList(List<PolledData> polledList) {
        // Splits the caller's list in place. IDs already in idsVec are still being collected, so
        // they are audited as failures and removed from polledList; the rest are claimed and
        // returned. For example, if idsVec holds 5 and the list has IDs 5 and 7, the list shrinks
        // to 7, idsVec gains 7 and [7] is returned. The list must support Iterator.remove.
        List toReturn = new ArrayList();
        Iterator itr = polledList.iterator();
        while (itr.hasNext()) {
            PolledData pd = (PolledData) itr.next();
            Long id = new Long(pd.getId());
            if (idsVec.contains(id)) { // check & remove
                //Outstanding Data Collection
                if ("WMI".equals(pd.getProtocol())) {
                    DataCollectionAudit.getInstance().incrementWmiDataCollPendingCount();
                    if (WMIProvider.isWMIDebug()) {
                        OpManagerLogger.WMI_JNI.log("Data Collection is still pending for " + pd.getKey(), 1);
                    }
                }
                audit.logFailure(pd, "Data Collection is still pending.");
                itr.remove();
            } else {
                // Once claimed here, the ID is treated as pending by any overlapping call until
                // one of the remove methods releases it.
                idsVec.add(id);
                
                toReturn.add(id);
            }
        }
        return toReturn;
    }

    /**
     * @param PDList
     * Remove all outstanding data collection
     */
    public void removeUsingPDList(List<PolledData> PDList) {
        // Null or empty input does nothing. An element that fails to yield an ID is printed and
        // skipped, so the remaining IDs are still released.
        if(PDList != null && !PDList.isEmpty()){
            ArrayList<Long> toRemovePDs = new ArrayList<Long>();
            Iterator itr = PDList.iterator();
            while (itr.hasNext()) {
                try {
                    PolledData pd = (PolledData) itr.next();
                    Long id = new Long(pd.getId());
                    toRemovePDs.add(id);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Releases all collected IDs in one call, after which updatePDList accepts them again.
            idsVec.removeAll(toRemovePDs);
            OpManagerLogger.printLog(4, "Cleared outstanding Polleddata entries of these PD's : " + toRemovePDs);
        }
    }

    public void removeUsingIDList(List<Long> list) {
        idsVec.removeAll(list);
    }

    /**
     * Removes one occurrence of the ID. Because updatePDList adds an ID only when it is absent,
     * that one removal releases it fully.
     */
    public void removePD(Long id) {
        idsVec.remove(id);

    }

    public boolean isWMIDatadllLoaded() {
        return this.isWMIDatadllLoaded;
    }

    public void setWMIDatadllLoaded(boolean b) {
        isWMIDatadllLoaded = b;
    }

    public String getWMIData64BitDllCheckSum() {
        return WMIDATA64BIT_DLL_SHA256SUM;
    }

    public String getWMIData32BitDllCheckSum() {
        return WMIDATA32BIT_DLL_SHA256SUM;
    }

    /**
     * Does nothing unless one of the two product flags is set. The thread waits eight minutes,
     * then shows the banner, raises a critical event and mails the same message. An interrupt
     * during the wait only starts those steps early, and a mail failure is logged without stopping
     * the thread.
     */
    public void startDllCorrputionAlertThread() {
        if(NmsUtil.isOPM || NmsUtil.isOPMPLUS) {
            Thread th = new Thread(new Runnable(){
                public void run(){
                    try {
                        //Sleep for 8 minutes before generating alert and sending mail
                        Thread.sleep(8 * 60 * 1000);
                    }
                    catch (InterruptedException e) {
                    }
                    initiateBannerMessage();

                    //generate event
                    String message = NmsUtil.GetString("email.message.wmidatadll.corrputed");
                    OpManagerServerUtil.generateEvent(
                            "OpManager",
                            NmsWrapperUtil.getSeverityInfo().getValue("Critical"),
                            "OpManagerWMIDatadllCorrupt",
                            "OpManager",
                            message,
                            "OpManager_WMIDatadll_Corrupt",
                            "",
                            "OpManager dll corrupted",
                            System.currentTimeMillis());

                    String subject = NmsUtil.GetString("email.subject.wmidatadll.corrputed");
                    try{
                        SendEmail se = new SendEmail();
                        se.sendMail(message, null, null, null, subject, null, null, null);
                        OpManagerLogger.WMI_JNI.log("WMIData.dll corrputed mail sent successfully", 1);
                    }catch (Exception ex) {
                        OpManagerLogger.WMI_JNI.log("Error while sending WMIData.dll corrpution mail", 1);
                        OpManagerLogger.WMI_JNI.logException(ex, 1);
                    }
                }
            });
            th.start();
            OpManagerLogger.WMI_JNI.log("Started WMIData.dll corruption alert and mail thread", 1);
        }
    }
    /**
     * Wraps the message as JSON under data and marks the banner for admins only, with
     * notifyInterval set to 60 × 60 = 3600. Any failure is logged and swallowed, so the event and
     * mail in the calling thread still follow.
     */
    private void initiateBannerMessage() {
        try
        {
            Properties dataProps = new Properties();
            dataProps.put("showInstantNotification", NmsUtil.GetString("email.message.wmidatadll.corrputed"));

            JSONObject jsonObj = APIUtil.getInstance().propertiesToJSONObject(dataProps);
            Map notifProps = new Properties();
            notifProps.put("data", jsonObj.toString());
            notifProps.put("showAdminOnly", Boolean.TRUE);
            notifProps.put("notifyInterval", 60 * 60);
            OpManagerInfoFetcher.getInstance().addInstantAlert("OpManagerWMIDatadllCorrupt", notifProps);
            OpManagerLogger.WMI_JNI.log("Initiated banner message for WMIData.dll corruption", 1);
        }
        catch (Exception ex)
        {
            OpManagerLogger.WMI_JNI.log("Exception while initiating banner message for WMIData.dll corruption", 1);
            OpManagerLogger.WMI_JNI.logException(ex, 1);
        }
    }
    /**
     * Raises a clear event with the same source, category, entity and text fields as the critical
     * corruption event, but only when an alert exists for entity and is not already at clear
     * severity. If the API cannot be obtained the method returns early; if checking out the alert
     * fails, alert stays null and the method also returns.
     */
    public void checkAndGenerateClearEvent(String entity) {
        if(NmsUtil.isOPM || NmsUtil.isOPMPLUS){
            Alert alert = null;
            AlertAPI api = null;
            try
            {
                api = ((AlertAPI)NmsUtil.getAPI("AlertAPI"));
            }
            catch (Exception ex)
            {
                OpManagerLogger.printErr(1,
                        "Exception occured while getting AlertAPI ref in OpManagerUtil.checkAndClearAlert ::: " + entity, ex);
                return;
            }
            try
            {
                alert = api.checkOutIfAvailable(entity); // Get the Alert for the entity
            }
            catch (Exception ex)
            {
                OpManagerLogger.printErr(1,
                        "Exception occured while getting the Alert for entity in OpManagerUtil.checkAndClearAlert ::: " + entity, ex);
            }
            if (alert == null) {
                return;
            }
            try
            {
                // The checked-out alert is unlocked before its severity is read, so the lock is
                // released even when the next check returns.
                api.unlock(alert);
            }
            catch (Exception ex)
            {
                OpManagerLogger.printErr(1,
                        "Exception occured while unlocking the alert for entity in OpManagerUtil.checkAndClearAlert ::: " + entity, ex);
            }
            // Skips a second clear event when the alert already shows clear severity.
            if (alert.getSeverity() == NmsWrapperUtil.getSeverityInfo().getClear()) { //if already cleared
                return;
            }

            try
            {
                String message = NmsUtil.GetString("wmi.datacollection.resumed");
                OpManagerServerUtil.generateEvent(
                        "OpManager",
                        NmsWrapperUtil.getSeverityInfo().getClear(),
                        "OpManagerWMIDatadllCorrupt",
                        "OpManager",
                        message,
                        "OpManager_WMIDatadll_Corrupt",
                        "",
                        "OpManager dll corrupted",
                        System.currentTimeMillis());
            }
            catch (Exception ex)
            {
                OpManagerLogger.printErr(1,
                        "Exception occured while clearing the alert for entity in OpManagerUtil.checkAndClearAlert ::: " + entity, ex);
            }
        }
    }
}
