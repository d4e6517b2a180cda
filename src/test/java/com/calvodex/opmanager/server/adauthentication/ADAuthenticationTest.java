/*
 * Tests AD login, group lookup and connection checks against an ActiveDirectoryServer started from
 * an LDIF file and reached on localhost over plain LDAP and LDAPS. startDirectory makes the
 * default SSL context trust only that server's key store, so LDAPS succeeds only for a certificate
 * held there. stopDirectory puts the saved default back and stops the server. The utilities take
 * ports as strings, held in ldap and ldaps.
 */
package com.calvodex.opmanager.server.adauthentication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.sql.PreparedStatement;
import java.util.Arrays;

import javax.naming.CommunicationException;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.adventnet.management.transaction.ConnectionPool;
import com.unboundid.ldap.sdk.LDAPException;

import com.calvodex.opmanager.server.adauthentication.standin.ActiveDirectoryServer;

public class ADAuthenticationTest
{
    private static final String DC = "localhost", DOMAIN = "corp.example", LDIF = "src/test/resources/adauthentication/corp.ldif";
    private static final String USERS = "CN=Users,DC=corp,DC=example";
    private static ActiveDirectoryServer ad;
    private static String ldap, ldaps;
    private static SSLContext jvmDefault;

    @BeforeClass
    public static void startDirectory() throws Exception
    {
        ad = new ActiveDirectoryServer(LDIF, true);
        // Ports are kept as strings for the lookup calls; the login test parses them back to ints.
        ldap = "" + ad.getPort("LDAP");
        ldaps = "" + ad.getPort("LDAPS");
        // as an admin adds the domain controller's certificate to the JVM's trust store
        jvmDefault = SSLContext.getDefault();
        // Replaces the JVM default so code under test trusts this key store; the previous default
        // is kept for stopDirectory.
        SSLContext.setDefault(trusting(ad.getKeyStore()));
    }

    private static SSLContext trusting(File keyStore) throws Exception
    {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Loads the key store file with no password, letting the JDK detect its type from the
        // file.
        tmf.init(KeyStore.getInstance(keyStore, (char[]) null));
        SSLContext context = SSLContext.getInstance("TLS");
        // No key managers, since the client presents no certificate, and the default random
        // source.
        context.init(null, tmf.getTrustManagers(), null);
        return context;
    }

    @AfterClass
    public static void stopDirectory()
    {
        SSLContext.setDefault(jvmDefault);
        ad.stop();
    }

    private static String[] groups(String user, String password, boolean ssl, String container) throws Exception
    {
        // Picks the LDAPS or LDAP port to match the ssl flag.
        return LDAPAuthenticationUtil.getInstance().getMembers(DC, DOMAIN, ssl ? ldaps : ldap, user, password, ssl, container);
    }

    /**
     * Runs one statement whose single parameter is the domain name.
     */
    private static void bindAccount(String sql) throws Exception
    {
        try (PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement(sql))
        {
            ps.setString(1, DOMAIN);
            ps.executeUpdate();
        }
    }

    @Test
    public void loginOverLdapAndLdaps() throws Exception
    {
        ADAuthenticationUtil auth = ADAuthenticationUtil.getInstance();
        int plain = Integer.parseInt(ldap), ssl = Integer.parseInt(ldaps);
        // Each user succeeds with their own password and fails with a wrong one, over LDAP for
        // alice and LDAPS for bob.
        assertTrue(auth.authenticateUser(DC, DOMAIN, "alice", "alicePw", false, plain));
        assertFalse(auth.authenticateUser(DC, DOMAIN, "alice", "wrong", false, plain));
        assertTrue(auth.authenticateUser("localhost", DOMAIN, "bob", "bobPw", true, ssl));
        assertFalse(auth.authenticateUser("localhost", DOMAIN, "bob", "alicePw", true, ssl));
    }

    @Test
    public void userGroupsIncludeThePrimaryGroup() throws Exception
    {
        // Direct group DNs come first, then the primary group by name.
        assertArrayEquals(new String[] {"CN=NetAdmins," + USERS, "Domain Users"}, groups("alice", "alicePw", false, ""));
        // the primary group is not in the given container: found in the default one
        assertArrayEquals(new String[] {"CN=Operators,OU=Staff,DC=corp,DC=example", "Domain Users"},
                groups("bob", "bobPw", true, "OU=Staff,DC=corp,DC=example"));
    }

    @Test
    public void storedBindAccountLooksUpTheUser() throws Exception
    {
        // With a bind account stored for the domain, the lookup binds as that account, so alice's
        // password is not checked.
        bindAccount("INSERT INTO WinDomainSettings VALUES (?, 'svcread', 'svcPw')");
        try
        {
            assertArrayEquals(new String[] {"CN=NetAdmins," + USERS, "Domain Users"}, groups("alice", "notChecked", true, ""));
            // filter characters are matched literally: no user is named so
            assertEquals(0, groups("*", "notChecked", false, "").length);
            // Input that would close the filter and add a wildcard clause returns no groups, the
            // same as a plain asterisk.
            assertEquals(0, groups("alice)(sAMAccountName=*", "notChecked", false, "").length);
        }
        finally
        {
            // Removed in finally so that other tests bind as the user.
            bindAccount("DELETE FROM WinDomainSettings WHERE DOMAINNAME = ?");
        }
    }

    @Test
    public void connectionCheck() throws Exception
    {
        assertTrue(LDAPAuthenticationUtil.getInstance().checkConnection(DC, ldaps, true));
        int closed;
        // Opening and closing a socket on port 0 yields a port with nothing listening on it right
        // after.
        try (ServerSocket s = new ServerSocket(0))
        {
            closed = s.getLocalPort();
        }
        try
        {
            // A port with nothing listening must raise CommunicationException; returning normally
            // fails the test.
            LDAPAuthenticationUtil.getInstance().checkConnection(DC, "" + closed, false);
            throw new AssertionError("a closed port must throw");
        }
        catch (CommunicationException expected)
        {
        }
    }

    @Test
    public void domainGroupsOfAContainer() throws Exception
    {
        LDAPAuthenticationUtil util = LDAPAuthenticationUtil.getInstance();
        // Groups of the container are listed in this order; a failed bind gives null rather than
        // an empty list.
        assertEquals(Arrays.asList("CN=Domain Users," + USERS, "CN=NetAdmins," + USERS),
                util.fetchGroupsFromDomain(DC, DOMAIN, ldap, "alice", "alicePw", USERS, false));
        assertNull(util.fetchGroupsFromDomain(DC, DOMAIN, ldaps, "alice", "wrong", USERS, true));
    }

    @Test
    public void ldapsRefusesAServerNotTrustedOrNotNamedInItsCertificate() throws Exception
    {
        LDAPAuthenticationUtil util = LDAPAuthenticationUtil.getInstance();
        // the certificate names localhost, not 127.0.0.1; a refused group fetch leaves later connections checked too
        assertNull(util.fetchGroupsFromDomain("127.0.0.1", DOMAIN, ldaps, "alice", "alicePw", USERS, true));
        // After the refused fetch, getMembers on the same address still returns no groups.
        assertEquals(0, util.getMembers("127.0.0.1", DOMAIN, ldaps, "alice", "alicePw", true, "").length);
        // A second server whose certificate the trust store set in startDirectory does not hold.
        ActiveDirectoryServer untrusted = new ActiveDirectoryServer(LDIF, true);
        String port = "" + untrusted.getPort("LDAPS");
        try
        {
            assertNull(util.fetchGroupsFromDomain(DC, DOMAIN, port, "alice", "alicePw", USERS, true));
            // On the untrusted certificate getDNForDomain raises LDAPException, while the group
            // fetch above returns null.
            util.getDNForDomain(true, DC, port);
            fail("a certificate the trust store does not hold must be refused");
        }
        catch (LDAPException expected)
        {
        }
        finally
        {
            // Stopped in finally so the extra server does not outlive the test.
            untrusted.stop();
        }
    }

    @Test
    public void groupLookupLeavesNoConnectionOpen() throws Exception
    {
        groups("alice", "alicePw", false, "");
        // each open connection of the LDAP library has a reader thread, ended when it closes
        for (Thread t : Thread.getAllStackTraces().keySet())
        {
            // Reader threads end with their port, so this matches only this server's plain LDAP
            // port; a match means the lookup left a connection open.
            assertFalse(t.getName(), t.getName().startsWith("Connection reader") && t.getName().endsWith(":" + ldap));
        }
    }
}
