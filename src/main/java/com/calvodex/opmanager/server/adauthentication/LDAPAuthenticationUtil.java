/*
 * Reads an Active Directory server over LDAP through JNDI, and uses the UnboundID SDK only to read
 * the root DSE's default naming context. getMembers binds, collects the user's memberOf groups,
 * then builds the primary group's SID from the user's objectSID and primaryGroupID and looks up
 * that group's name. checkConnection opens and closes a context without credentials.
 * fetchGroupsFromDomain lists the distinguished names of the groups under a container. Each
 * connecting method opens its own context and closes it, and the only shared state is the lazily
 * created singleton.
 */
package com.calvodex.opmanager.server.adauthentication;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPConnectionOptions;
import com.unboundid.ldap.sdk.RootDSE;
import com.unboundid.util.ssl.HostNameSSLSocketVerifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.net.ssl.SSLSocketFactory;

public class LDAPAuthenticationUtil {
	
	/**
	 * Set on the first getInstance call; getInstance is synchronized, so two threads calling it
	 * first at the same time still get one instance.
	 */
	private static LDAPAuthenticationUtil util = null;
	
	private LDAPAuthenticationUtil()
	{
	}
	
	public static synchronized LDAPAuthenticationUtil getInstance() throws Exception
	{
		if(util == null)
		{
			util = new LDAPAuthenticationUtil();
		}
		return util;
	}
	
	/**
	 * Returns memberOf group DNs plus the primary group's sAMAccountName. Errors inside the search
	 * block are logged, not thrown, so the caller gets whatever was collected, which may be empty.
	 */
	public String[] getMembers(String machineName, String domainName, String port, String userName, String passWord, boolean isSSL, String customContainer)
	{
		Hashtable ldap=new Hashtable();
		DirContext dir = null;
		String objectSID = "";
		SSLSocketFactory socketFactory = null;
		String memberUserName=null;
		Map<String,String>creds=WinDomainDiscoveryUtil.getInstance().getBindCredentials(domainName);
		// When the domain has stored bind credentials, the bind uses them, while memberUserName
		// keeps the user whose groups are wanted for the search.
		if(creds!=null && creds.get("bindUserName")!=null)
		{
			memberUserName=userName;
			userName=creds.get("bindUserName");
			passWord=creds.get("bindPassword");
		}
		
		String protocol = (isSSL) ? "ldaps://" : "ldap://";
		ldap.put("java.naming.factory.initial","com.sun.jndi.ldap.LdapCtxFactory");
		ldap.put("java.naming.provider.url", protocol+machineName+":"+port);
		ldap.put("java.naming.security.authentication", "simple");
		ldap.put("java.naming.security.principal", userName+"@"+domainName);
		ldap.put("java.naming.security.credentials", passWord);
		// Listing objectSID as binary makes JNDI return it as byte[], which the cast in the search
		// loop depends on.
		ldap.put("java.naming.ldap.attributes.binary", "objectSID");
		List<String> members = new ArrayList<String>(); 
		if(isSSL)
		{
			socketFactory = new LDAPSocketFactory().socketFactory;
			ldap.put("java.naming.security.protocol","ssl");
			// JNDI creates this socket factory from its class name, so moving or renaming
			// LDAPSocketFactory breaks SSL binds.
			ldap.put("java.naming.ldap.factory.socket", "com.calvodex.opmanager.server.adauthentication.LDAPSocketFactory");
		}
		String primaryGroup = "";
		try {
			dir=new InitialDirContext(ldap);
			NamingEnumeration answer;
			SearchControls ctls = new SearchControls();
			
			String[] returnAttribute = {"memberOf","objectSID","sAMAccountName","primaryGroupID"};
			ctls.setReturningAttributes(returnAttribute);
			ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			byte[] SID = new byte[] {};
			String primaryGroupId ="";
			if(memberUserName!=null)
			{
				OpManagerLogger.printLog(1,"Using "+userName+" Credentials for fetching group details");
				// The bind is already done here, so switching back makes the filter search for the
				// original user and not the bind account.
				userName=memberUserName;
			}
			
			String defaultContainer = "CN=users,"+this.getDNForDomain(isSSL,machineName,port);
			// A custom container is used only if it contains "dc=" in any case. For example,
			// "OU=Staff" falls back to CN=users under the naming context, while
			// "OU=Staff,DC=corp,DC=local" is used as given.
			String usersContainer = (customContainer.toLowerCase().contains("dc=")) ? customContainer : defaultContainer;
			
			 // Escaping the user name keeps characters such as * or ( from changing the filter's
			 // meaning.
			 answer = dir.search(usersContainer, "(&(objectCategory=person)(objectclass=user)(sAMAccountName=" + escapeFilterValue(userName) + "))", ctls);
			while (answer.hasMore()) {
				SearchResult rslt = (SearchResult) answer.next();
				Attributes attrs = rslt.getAttributes();
				// If several entries match, SID and primaryGroupId keep the last one's values,
				// while memberOf values from all matches accumulate.
				SID = (byte[]) attrs.get("objectSID").get();
				primaryGroupId =  attrs.get("primaryGroupID").toString();
				if (attrs.get("memberOf") != null) {
					String groups =  attrs.get("memberOf").toString();
					// A JNDI attribute prints as "memberOf: dn1, dn2", so cutting after ": " and
					// splitting on ", " leaves the individual DNs.
					groups =  groups.substring(groups.indexOf(":") + 2);
					String[] groupnames = groups.split(", ");
					members.addAll(Arrays.asList(groupnames));
					OpManagerLogger.printLog(1, "Authentication Log Message : Retrived all other groups except primary group for the user");
				}
			}
			
			// With no matching user, SID stays empty and objectSID stays "".
			if (SID != null && SID.length != 0) {
				objectSID = decodeSID(SID);
			} 
			
			// primaryGroupId prints as "primaryGroupID: 513". With no such attribute it stays "",
			// lastIndex is -1, and the primary group lookup is skipped.
			int lastIndex = primaryGroupId.lastIndexOf(" ");
			if(lastIndex != -1) {
				// Swaps the user's last SID component for the primary group ID. For example,
				// S-1-5-21-7-8-9-1105 with primaryGroupID 513 becomes S-1-5-21-7-8-9-513. An empty
				// objectSID leaves just "513".
				objectSID = objectSID.substring(0,objectSID.lastIndexOf('-') + 1) +  primaryGroupId.substring(lastIndex +1 );
				String searchQuery = "(&(objectclass=group)(objectsid=" + objectSID + "))";
				primaryGroup = getResult(dir, usersContainer, searchQuery, ctls, "sAMAccountName");
				if(primaryGroup != null  && !primaryGroup.isEmpty()) {
					// getResult returns text like "sAMAccountName: name", so only the part after
					// the last ": " is kept.
					primaryGroup = primaryGroup.substring(primaryGroup.lastIndexOf(": ") + 2).trim();
					OpManagerLogger.printLog(1, "Authentication Log Message : Retrived Primary group name : '"+primaryGroup+"' from BaseDN");
					members.add(primaryGroup);
				}
				else if(usersContainer!=defaultContainer)
				{
					primaryGroup = getResult(dir, defaultContainer, searchQuery, ctls, "sAMAccountName");
					if(primaryGroup != null  && !primaryGroup.isEmpty()) {
						primaryGroup = primaryGroup.substring(primaryGroup.lastIndexOf(": ") + 2).trim();
						OpManagerLogger.printLog(1, "Authentication Log Message : Retrived Primary group name : '"+primaryGroup+"' from default container");
						members.add(primaryGroup);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			OpManagerLogger.printLog(1, "Authentication Log Message : Unable to retrive groups (or) partial groups retrived. "+ex.getMessage());
		}
		finally
		{
			if(dir != null)
			{
				try
				{
					dir.close();
				}
				catch(Exception e)
				{
					OpManagerLogger.printLog(4, "Authentication Log Message : Unable to close the connection with directory");
				}
			}
		}
		return members.toArray(new String[] {});
	}

	// escapes LDAP filter special characters (RFC 4515)
	private static String escapeFilterValue(String value)
	{
		// A null name reaches the filter as the text "null" through string concatenation.
		if(value == null)
		{
			return null;
		}
		// Each of the five special characters becomes a backslash and two hex digits. For example,
		// "a*b" becomes "a\2ab", and all other characters are copied unchanged.
		StringBuilder sb = new StringBuilder();
		for(char c : value.toCharArray())
		{
			switch(c)
			{
				case '\\': sb.append("\\5c"); break;
				case '*': sb.append("\\2a"); break;
				case '(': sb.append("\\28"); break;
				case ')': sb.append("\\29"); break;
				case '\0': sb.append("\\00"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Returns the searchAttr text of the last matching entry, such as "sAMAccountName: x", or ""
	 * when nothing matches. A match without that attribute throws NullPointerException.
	 */
	public String getResult(DirContext dir,String usersContainer,String searchQuery,SearchControls ctls,String searchAttr) throws Exception
	{
		String result = "";
    		 NamingEnumeration answer = dir.search(usersContainer, searchQuery, ctls);
	         while (answer.hasMore()) {
		     SearchResult rslt = (SearchResult) answer.next();
		     Attributes attrs = rslt.getAttributes();
		     result = attrs.get(searchAttr).toString();
	         }
		return result;
	}
	
	/**
	 * Byte 0 holds the revision and byte 1 the sub-authority count. Bytes 2–7 hold the authority,
	 * most significant byte first, followed by count 4-byte sub-authorities, least significant
	 * byte first.
	 */
	public String decodeSID(byte[] sid) {
		StringBuilder strSid = new StringBuilder("S-");

		// add SID revision level
		strSid.append(Integer.toString(sid[0]));

		// add SID authority value
		long authority = 0;
		for (int i = 2; i <= 7; i++) {
			// Byte 2 is shifted 40 bits and byte 7 is not shifted, which builds the 48-bit
			// authority.
			authority |= ((long) sid[i]) << (8 * (5 - (i - 2)));
		}
		strSid.append("-").append(Long.toHexString(authority));

		// add SID subauthority values
		int offset = 8;
		int size = 4;
		// The mask keeps the count in 0–255. The array must hold 8 + 4×count bytes, or indexing
		// throws ArrayIndexOutOfBoundsException.
		for (int j = 0; j < (sid[1] & 0xFF); j++) {
			long subAuthority = 0;
			for (int k = 0; k < size; k++) {
				// For example, the bytes 01 02 00 00 give 1 + 2×256 = 513.
				subAuthority |= (long) (sid[offset + k] & 0xFF) << (8 * k);
			}
			strSid.append("-").append(subAuthority);
			offset += size;
		}

		return strSid.toString();
	}
	
	/**
	 * Connects with the SSL factory when isSSL is set, reads defaultNamingContext from the root
	 * DSE and returns "" if it is absent. A non-numeric port throws NumberFormatException, and
	 * try-with-resources closes the connection.
	 */
	public String getDNForDomain(boolean isSSL,String machineName,String port) throws Exception
	{
		SSLSocketFactory socketFactory = isSSL ? new LDAPSocketFactory().socketFactory : null;
		int portNum = Integer.parseInt(port);
		LDAPConnectionOptions options = new LDAPConnectionOptions();
		// Passing true lets the certificate host name check accept wildcard names.
		options.setSSLSocketVerifier(new HostNameSSLSocketVerifier(true));
		try (LDAPConnection ldapConnection = new LDAPConnection(socketFactory,options,machineName,portNum)) {
	     	RootDSE rootDSE = ldapConnection.getRootDSE();
	     	String baseDN =rootDSE.getAttributeValue("defaultNamingContext");
	     	return baseDN != null ? baseDN : "";
		}
	}
	
	/**
	 * Returns true when the context opens; a failure is logged and rethrown, so the method never
	 * returns false.
	 */
	public boolean checkConnection(String machineName, String port, boolean isSSL) throws Exception
	{
		Hashtable ldap=new Hashtable();
		DirContext dir = null;
		boolean ret = false;
		String protocol = (isSSL) ? "ldaps://" : "ldap://";
		port = ":"+port;
		OpManagerLogger.printLog(4,"Connection check Log Message : Connecting to the domain controller "+machineName);
		ldap.put("java.naming.factory.initial","com.sun.jndi.ldap.LdapCtxFactory");
		ldap.put("java.naming.provider.url", protocol+machineName+port);
		if(isSSL)
		{
			ldap.put("java.naming.security.protocol","ssl");
			ldap.put("java.naming.ldap.factory.socket", "com.calvodex.opmanager.server.adauthentication.LDAPSocketFactory");
		}
		try {
			dir = new InitialDirContext(ldap);
			ret = true;
			OpManagerLogger.printLog(4,"Connection Log Message : Connection succeeded");
		} catch (Exception ex) {
			OpManagerLogger.printErr(1,"Connection Log Message : Connection to the domain controller failed. ",ex);
			throw ex;
		}
		finally
		{
			if(dir != null)
			{
				try
				{
					dir.close();
				}
				catch(Exception e)
				{
					OpManagerLogger.printLog(4, "Connection Log Message : Unable to close the connection with directory");
				}
			}
		}
		return ret;
	}
	
	/**
	 * Returns null if the bind fails, so a failed connection can be told apart from a domain with
	 * no groups. A search error is logged and the DNs gathered so far are returned.
	 */
	public List<String> fetchGroupsFromDomain(String machineName, String domainName, String port,
			   String userName, String passWord,String container, boolean isSSL) {
		Hashtable ldap=new Hashtable();
		DirContext dir = null;
		SSLSocketFactory socketFactory = null;
		List<String> data =new ArrayList<String>();
		String protocol = (isSSL) ? "ldaps://" : "ldap://";
		port = ":"+port;
		OpManagerLogger.printLog(4,"LDAP Log Message : Fetching available groups from the domain "+domainName);
		ldap.put("java.naming.factory.initial","com.sun.jndi.ldap.LdapCtxFactory");
		ldap.put("java.naming.provider.url", protocol+machineName+port);
		ldap.put("java.naming.security.authentication", "simple");
		ldap.put("java.naming.security.principal", userName+"@"+domainName);
		ldap.put("java.naming.security.credentials", passWord);
		if(isSSL)
		{
			socketFactory = new LDAPSocketFactory().socketFactory;
			ldap.put("java.naming.security.protocol","ssl");
			ldap.put("java.naming.ldap.factory.socket", "com.calvodex.opmanager.server.adauthentication.LDAPSocketFactory");
		}
		try {
			dir=new InitialDirContext(ldap);
		}
		catch(Exception ex)
		{
			// The context was never created, so there is nothing to close on this path.
			return null;
		}
		try
		{
			NamingEnumeration answer;
			SearchControls ctls = new SearchControls();
			
			String[] returnAttribute = {"distinguishedName"};
			ctls.setReturningAttributes(returnAttribute);
			ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			answer = dir.search(container, "(objectCategory=group)", ctls);
			while (answer.hasMore()) {
			SearchResult rslt = (SearchResult) answer.next();
			Attributes attrs = rslt.getAttributes();
			String dataCN =  attrs.get("distinguishedName").toString();
			// The attribute prints as "distinguishedName: CN=...", so everything after ": " is
			// kept.
			dataCN =  dataCN.substring(dataCN.indexOf(":") + 2);
			data.add(dataCN);
			}
		}
		catch(Exception ex) 
		{
			ex.printStackTrace();
			OpManagerLogger.printLog(1,"LDAP Log Message : Exception while fetching group data from the domain "+ex.getMessage());
		}
		finally
		{
			if(dir != null)
			{
				try
				{
					dir.close();
				}
				catch(Exception e)
				{
					OpManagerLogger.printLog(4, "LDAP Log Message : Unable to close the connection with directory");
				}
			}
		}
		return data;
	}
}
