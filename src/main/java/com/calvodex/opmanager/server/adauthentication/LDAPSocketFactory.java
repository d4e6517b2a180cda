package com.calvodex.opmanager.server.adauthentication;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

// Socket factory JNDI creates by name (getDefault()) for LDAPS: SSL sockets that accept the domain controller's certificate.
public class LDAPSocketFactory extends SocketFactory {

	// one SSL context serves every connection
	private static final SSLSocketFactory ACCEPTING_FACTORY = createAcceptingFactory();

	public SSLSocketFactory socketFactory = ACCEPTING_FACTORY;

	private static SSLSocketFactory createAcceptingFactory()
	{
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] {new AcceptingTrustManager()}, null);
			return context.getSocketFactory();
		} catch (GeneralSecurityException ex) {
			throw new IllegalStateException(ex);
		}
	}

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

	// an extended trust manager, so that no host name check is added to it either
	private static class AcceptingTrustManager extends X509ExtendedTrustManager {
		public void checkClientTrusted(X509Certificate[] chain, String authType) {}
		public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {}
		public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {}
		public void checkServerTrusted(X509Certificate[] chain, String authType) {}
		public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) {}
		public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {}
		public X509Certificate[] getAcceptedIssuers()
		{
			return new X509Certificate[0];
		}
	}
}
