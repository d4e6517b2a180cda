package com.me.opmanager.extranet.remote.communication.fw;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.http.probe.SPPHttpRequest;
import com.me.opmanager.extranet.remote.communication.https.probe.SPPHttpsRequest;

import java.util.Properties;

public class MonitorNotifier {

	/**
	 * On a probe, sends the rows to central as data of the notification type,
	 * with the operation (0 added, 1 updated) and priority; other servers have
	 * no central to send to.
	 */
	public static void sendData(com.adventnet.persistence.DataObject rows,
			int type, int operation, int priority) {
		if (NmsUtil.getServerRole() != 2) {
			return;
		}
		try {
			NOCServerCommAPI nocApi = NOCServerCommAPI.getInstance();
			SPPRegionalCommIfc regionalCommunicator = "http"
					.equalsIgnoreCase(nocApi.getNOCProtocol()) ? new SPPHttpRequest(
					nocApi.getNOCServerName(), nocApi.getNOCServerPort())
					: new SPPHttpsRequest(nocApi.getNOCServerName(),
							nocApi.getNOCServerPort(), true);
			regionalCommunicator.initialize(new Properties());

			DataObject data = new DataObject(rows);
			data.setRegionID(nocApi.getRegionID());
			data.setNotificationType(type);
			data.setOperation(operation);
			data.setDataPriority(priority);
			regionalCommunicator.write(data);
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "MonitorNotifier.sendData() | type "
					+ type + " not sent to central", e);
		}
	}
}
