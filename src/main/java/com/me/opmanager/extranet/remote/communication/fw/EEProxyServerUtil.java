package com.me.opmanager.extranet.remote.communication.fw;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;

import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;

/**
 * The proxy server configured in table EEPROXYSERVERDETAILS for connections
 * that leave this server.
 */
public class EEProxyServerUtil {

	private static EEProxyServerUtil instance = null;

	public static synchronized EEProxyServerUtil getInstance() {
		if (instance == null) {
			instance = new EEProxyServerUtil();
		}
		return instance;
	}

	/** The configured proxy's row, null when no proxy host is set. */
	private Row getProxyRow() throws DataAccessException {
		SelectQuery sq = new SelectQueryImpl(new Table("EEPROXYSERVERDETAILS"));
		sq.addSelectColumn(new Column("EEPROXYSERVERDETAILS", "*"));
		Row row = DataAccess.get(sq).getRow("EEPROXYSERVERDETAILS");
		return (row == null || isEmpty(row.get("PROXYHOST"))) ? null : row;
	}

	private static boolean isEmpty(Object value) {
		return (value == null) || "".equals(value);
	}

	public Proxy getProxy() {
		try {
			Row row = getProxyRow();
			if (row != null) {
				return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
						(String) row.get("PROXYHOST"),
						((Number) row.get("PROXYPORT")).intValue()));
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "EEProxyServerUtil.getProxy() | Exception", e);
		}
		return Proxy.NO_PROXY;
	}

	/**
	 * Answers the proxy's request for credentials (also on the CONNECT of an
	 * HTTPS tunnel) with the stored user and password, when both are set.
	 */
	public void setProxyAuthorizationHeader(HttpURLConnection connection) {
		try {
			Row row = getProxyRow();
			if ((row != null) && !isEmpty(row.get("PROXYUSERNAME"))
					&& !isEmpty(row.get("PROXYPASSWORD"))) {
				connection.setAuthenticator(new Authenticator() {
					protected PasswordAuthentication getPasswordAuthentication() {
						return (getRequestorType() != RequestorType.PROXY) ? null
								: new PasswordAuthentication((String) row.get("PROXYUSERNAME"),
										((String) row.get("PROXYPASSWORD")).toCharArray());
					}
				});
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(1,
					"EEProxyServerUtil.setProxyAuthorizationHeader() | Exception", e);
		}
	}
}
