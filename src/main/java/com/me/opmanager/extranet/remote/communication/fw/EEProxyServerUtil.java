package com.me.opmanager.extranet.remote.communication.fw;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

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

	/** Basic proxy credentials, when a proxy with user and password is set. */
	public void setProxyAuthorizationHeader(HttpURLConnection connection) {
		try {
			Row row = getProxyRow();
			if ((row != null) && !isEmpty(row.get("PROXYUSERNAME"))
					&& !isEmpty(row.get("PROXYPASSWORD"))) {
				String credentials = row.get("PROXYUSERNAME") + ":"
						+ row.get("PROXYPASSWORD");
				connection.setRequestProperty("Proxy-Authorization", "Basic "
						+ Base64.getEncoder().encodeToString(
								credentials.getBytes(StandardCharsets.UTF_8)));
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(1,
					"EEProxyServerUtil.setProxyAuthorizationHeader() | Exception", e);
		}
	}
}
