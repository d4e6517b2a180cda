/*
 * Reads this probe's central server settings from table NOCServerDetails through one lazily
 * created shared instance. Every getter goes through getDetail, which queries the table afresh and
 * takes the named column from the first row, so a changed row is seen on the next call. A failed
 * read is logged and becomes null, which the two numeric getters turn into -1.
 */
package com.me.opmanager.extranet.remote.communication.fw.probe;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;

/**
 * The central server of this probe, as stored in table NOCServerDetails.
 */
public class NOCServerCommAPI {

	private static NOCServerCommAPI instance = null;

	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized NOCServerCommAPI getInstance() {
		if (instance == null) {
			instance = new NOCServerCommAPI();
		}
		return instance;
	}

	private Object getDetail(String column) {
		try {
			SelectQuery sq = new SelectQueryImpl(new Table("NOCServerDetails"));
			sq.addSelectColumn(new Column("NOCServerDetails", "*"));
			return DataAccess.get(sq).getFirstValue("NOCServerDetails", column);
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "NOCServerCommAPI | cannot read "
					+ column, e);
			return null;
		}
	}

	public String getNOCProtocol() {
		return (String) getDetail("PROTOCOL");
	}

	public String getNOCServerName() {
		return (String) getDetail("SERVERNAME");
	}

	/**
	 * A missing or unreadable port gives -1, and so does a missing region ID below.
	 */
	public int getNOCServerPort() {
		Integer port = (Integer) getDetail("PORT");
		return (port == null) ? -1 : port;
	}

	public int getRegionID() {
		Integer regionID = (Integer) getDetail("REGIONID");
		return (regionID == null) ? -1 : regionID;
	}
}
