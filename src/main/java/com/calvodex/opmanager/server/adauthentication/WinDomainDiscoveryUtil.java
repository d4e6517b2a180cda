/*
 * Looks up the bind account stored for a Windows domain in the WinDomainSettings table, through a
 * lazily created shared instance.
 */
package com.calvodex.opmanager.server.adauthentication;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

public class WinDomainDiscoveryUtil {

	private static WinDomainDiscoveryUtil util = null;

	/**
	 * Private, so getInstance is the only way to obtain an instance.
	 */
	private WinDomainDiscoveryUtil()
	{
	}

	public static synchronized WinDomainDiscoveryUtil getInstance()
	{
		if(util == null)
		{
			util = new WinDomainDiscoveryUtil();
		}
		return util;
	}

	// the bind account stored for the domain (bindUserName, bindPassword), or null
	public Map<String,String> getBindCredentials(String domainName)
	{
		// LOWER on both sides makes the domain match ignore case, so "EXAMPLE.LOCAL" finds a row
		// stored as "example.local".
		try (PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement("SELECT BINDUSERNAME, BINDPASSWORD FROM WinDomainSettings WHERE LOWER(DOMAINNAME) = LOWER(?)")) {
			ps.setString(1, domainName);
			try (ResultSet rs = ps.executeQuery()) {
				// When more than one row matches, only the first row returned is used.
				if (rs.next()) {
					Map<String,String> creds = new HashMap<String,String>();
					creds.put("bindUserName", rs.getString(1));
					creds.put("bindPassword", rs.getString(2));
					return creds;
				}
			}
		} catch (Exception ex) {
			// Any failure is logged and yields null, the same result as no matching row, so
			// callers cannot tell a missing domain from a database error.
			OpManagerLogger.printErr(1, "Authentication Log Message : Unable to read the bind credentials of domain " + domainName, ex);
		}
		return null;
	}
}
