// Stand-in for an Active Directory domain controller: an in-memory directory (schema checking off)
// holding the entries of an LDIF file (the first entry is the domain's root), listening on 127.0.0.1
// at ports chosen at start: "LDAP", and "LDAPS" with a temporary self-signed certificate for
// "localhost" when asked. As a domain controller does, it names the root as defaultNamingContext
// in the root DSE, lets "user@domain" bind as the entry with that sAMAccountName under
// DC=<domain parts>, and matches (objectSid=S-1-...) filter terms against the binary objectSid
// values.
package com.calvodex.opmanager.server.adauthentication.standin;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.ldif.LDIFReader;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.TrustAllTrustManager;
import com.unboundid.util.ssl.cert.ManageCertificates;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ActiveDirectoryServer
{
    private final InMemoryDirectoryServer server;
    private final String root;
    private File keyStore;

    public ActiveDirectoryServer(String ldifPath, boolean withLDAPS) throws Exception
    {
        List<Entry> entries = new ArrayList<>();
        try (LDIFReader reader = new LDIFReader(ldifPath))
        {
            for (Entry e = reader.readEntry(); e != null; e = reader.readEntry())
            {
                entries.add(e);
            }
        }
        root = entries.get(0).getDN();
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(root);
        config.setSchema(null);
        config.setCustomRootDSEAttributes(Collections.singletonList(new Attribute("defaultNamingContext", root)));
        config.addInMemoryOperationInterceptor(new DomainControllerInterceptor());
        InetAddress local = InetAddress.getByName("127.0.0.1");
        List<InMemoryListenerConfig> listeners = new ArrayList<>();
        listeners.add(InMemoryListenerConfig.createLDAPConfig("LDAP", local, 0, null));
        if (withLDAPS)
        {
            // the certificate names the host clients reach the controller by, as a domain controller's does
            keyStore = File.createTempFile("ActiveDirectoryServer", ".jks");
            keyStore.delete();
            keyStore.deleteOnExit();
            ManageCertificates.main((InputStream) null, null, null, "generate-self-signed-certificate", "--keystore", keyStore.getPath(),
                    "--keystore-password", "changeit", "--keystore-type", "JKS", "--alias", "server-cert",
                    "--subject-dn", "CN=localhost", "--subject-alternative-name-dns", "localhost", "--days-valid", "2");
            SSLUtil ssl = new SSLUtil(new KeyStoreKeyManager(keyStore, "changeit".toCharArray(), "JKS", null), new TrustAllTrustManager());
            listeners.add(InMemoryListenerConfig.createLDAPSConfig("LDAPS", local, 0, ssl.createSSLServerSocketFactory(), ssl.createSSLSocketFactory()));
        }
        config.setListenerConfigs(listeners);
        server = new InMemoryDirectoryServer(config);
        server.addEntries(entries);
        server.startListening();
    }

    /** Key store (JKS) holding the LDAPS certificate, for the clients' trust store; null without LDAPS. */
    public File getKeyStore()
    {
        return keyStore;
    }

    /** Port of listener "LDAP" or "LDAPS". */
    public int getPort(String listener)
    {
        return server.getListenPort(listener);
    }

    public void stop()
    {
        server.shutDown(true);
    }

    private class DomainControllerInterceptor extends InMemoryOperationInterceptor
    {
        @Override
        public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException
        {
            SimpleBindRequest bind = request.getRequest();
            String name = bind.getBindDN();
            int at = name.lastIndexOf('@');
            if (at < 0)
            {
                return;
            }
            SearchResultEntry user = null;
            try
            {
                user = server.searchForEntry("DC=" + name.substring(at + 1).replace(".", ",DC="), SearchScope.SUB,
                        Filter.createEqualityFilter("sAMAccountName", name.substring(0, at)));
            }
            catch (LDAPException unknownDomain)
            {
            }
            if (user == null)
            {
                throw new LDAPException(ResultCode.INVALID_CREDENTIALS);
            }
            request.setRequest(new SimpleBindRequest(user.getDN(), bind.getPassword().getValue()));
        }

        @Override
        public void processSearchRequest(InMemoryInterceptedSearchRequest request) throws LDAPException
        {
            SearchRequest search = request.getRequest().duplicate();
            search.setFilter(binarySids(search.getFilter()));
            request.setRequest(search);
        }
    }

    /** The filter with each (objectSid=S-1-...) term replaced by the entries whose binary objectSid is that SID. */
    private Filter binarySids(Filter f) throws LDAPException
    {
        switch (f.getFilterType())
        {
            case Filter.FILTER_TYPE_AND:
                List<Filter> parts = new ArrayList<>();
                for (Filter c : f.getComponents())
                {
                    parts.add(binarySids(c));
                }
                return Filter.createANDFilter(parts);
            case Filter.FILTER_TYPE_EQUALITY:
                if (f.getAttributeName().equalsIgnoreCase("objectSid") && f.getAssertionValue().startsWith("S-"))
                {
                    // compared here byte for byte: without a schema the directory would compare values as text
                    byte[] sid = sidBytes(f.getAssertionValue());
                    List<Filter> same = new ArrayList<>();
                    for (SearchResultEntry e : server.search(root, SearchScope.SUB, Filter.createPresenceFilter("objectSid")).getSearchEntries())
                    {
                        for (byte[] value : e.getAttributeValueByteArrays("objectSid"))
                        {
                            if (Arrays.equals(value, sid))
                            {
                                same.add(Filter.createEqualityFilter("entryDN", e.getDN()));
                            }
                        }
                    }
                    return Filter.createORFilter(same);
                }
            default:
                return f;
        }
    }

    /** S-R-A-S1-...-Sn to its binary form: revision, count, 6-byte authority, little-endian 4-byte sub-authorities. */
    private static byte[] sidBytes(String sid)
    {
        String[] p = sid.split("-");
        ByteBuffer b = ByteBuffer.allocate(8 + 4 * (p.length - 3));
        b.put((byte) Integer.parseInt(p[1])).put((byte) (p.length - 3));
        long authority = Long.parseLong(p[2]);
        for (int i = 5; i >= 0; i--)
        {
            b.put((byte) (authority >> (8 * i)));
        }
        b.order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 3; i < p.length; i++)
        {
            b.putInt((int) Long.parseLong(p[i]));
        }
        return b.array();
    }
}
