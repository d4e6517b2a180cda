// Stand-in for the host framework's LDAP authenticator: a simple bind as user@domain to the domain
// controller over LDAP or LDAPS (the controller's certificate accepted).
package com.zoho.authentication.lm;

import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.TrustAllTrustManager;

import javax.net.SocketFactory;

public class LDAPAuthenticator
{
    /** True when the bind succeeds, false for invalid credentials; other failures (no answer...) are thrown. */
    public boolean authenticateUser(String machineName, String domainName, String userName, String passWord, boolean isSSL, int port) throws Exception
    {
        SocketFactory factory = isSSL ? new SSLUtil(new TrustAllTrustManager()).createSSLSocketFactory() : null;
        try (LDAPConnection connection = new LDAPConnection(factory, machineName, port))
        {
            connection.bind(userName + "@" + domainName, passWord);
            return true;
        }
        catch (LDAPException ex)
        {
            if (ex.getResultCode() == ResultCode.INVALID_CREDENTIALS)
            {
                return false;
            }
            throw ex;
        }
    }
}
