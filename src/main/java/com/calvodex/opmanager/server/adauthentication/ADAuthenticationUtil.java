/*
 * Keeps one lazily created shared instance that passes user authentication straight to the
 * LDAPAuthenticator it owns. Host, domain, credentials, SSL flag and port go through unchanged,
 * and its boolean result comes back as is.
 */
package com.calvodex.opmanager.server.adauthentication;

import com.zoho.authentication.lm.LDAPAuthenticator;

public class ADAuthenticationUtil {

	private LDAPAuthenticator ldapAuth = new LDAPAuthenticator();
	private static ADAuthenticationUtil util = null;
	
	ADAuthenticationUtil()
	{
	}
	
	public static synchronized ADAuthenticationUtil getInstance() throws Exception
	{
		if(util == null)
		{
			util = new ADAuthenticationUtil();
		}
		return util;
	}
	
	public boolean authenticateUser(String machineName, String domainName, String userName, String passWord, boolean isSSL, int port) throws Exception
	{
			return ldapAuth.authenticateUser(machineName, domainName, userName, passWord, isSSL, port);
	}
	

	
}
