package com.calvodex.opmanager.server.adauthentication;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

// Socket factory JNDI creates by name (getDefault()) for LDAPS: SSL sockets of the JVM's default SSL context, so the domain
// controller's certificate must be trusted by the JVM's trust store (cacerts, or the one javax.net.ssl.trustStore names).
public class LDAPSocketFactory extends SocketFactory {

	public SSLSocketFactory socketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();

	public static SocketFactory getDefault()
	{
		return new LDAPSocketFactory();
	}

	public Socket createSocket(String host, int port) throws IOException
	{
		return socketFactory.createSocket(host, port);
	}

	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException
	{
		return socketFactory.createSocket(host, port, localHost, localPort);
	}

	public Socket createSocket(InetAddress host, int port) throws IOException
	{
		return socketFactory.createSocket(host, port);
	}

	public Socket createSocket(InetAddress host, int port, InetAddress localHost, int localPort) throws IOException
	{
		return socketFactory.createSocket(host, port, localHost, localPort);
	}
}
