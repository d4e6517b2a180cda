// Stand-in for the central server a probe reports to, the APM plug-in central and the plug-in's
// download site: one server on 127.0.0.1 over HTTP and HTTPS (temporary self-signed certificate
// for localhost/127.0.0.1, also written to a trust store file), ports chosen at start. As web
// servers do, the HTTP port answers a TLS hello with 400 at once (the JDK's HTTP server would wait
// for a line end). It answers from system properties read on each request:
//   standin.central.apm.installed / .apm.edition / .apm.version: central's plug-in installation;
//   standin.central.probekey: the probe key central hands out and plug-in central accepts;
//   standin.site.dir: folder whose files the download site serves.
package com.me.opmanager.extranet.remote.standin;

import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.unboundid.util.ssl.cert.ManageCertificates;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Both servers send requests to one handler. The published HTTP port is a raw socket: an acceptor
 * thread starts a relay thread for each connection, and that thread peeks at the first byte. It
 * then either forwards traffic both ways to the internal JDK HTTP server or answers 400. HTTPS
 * connections go straight to the JDK server. The handler picks its action by path. The probe
 * servlet reads one serialized DataObject, and answer() returns installation or registration
 * properties for the two known operations, or records anything else in received. The probe-key
 * servlet checks two headers, and other GETs read files from the site folder. Call stop() to close
 * the front socket and both servers.
 */
public class CentralStandIn
{
    public final int httpPort;
    public final int httpsPort;
    /** The data probes pushed (anything but the questions answered below). */
    public final List<DataObject> received = Collections.synchronizedList(new ArrayList<DataObject>());
    /** A trust store (PKCS12, password "standin") holding only this stand-in's certificate, as an admin would
     *  name it in javax.net.ssl.trustStore and javax.net.ssl.trustStorePassword to trust the stand-in. */
    public final File trustStore = File.createTempFile("central-standin-trust", ".p12");

    private final HttpServer http;
    private final HttpsServer https;
    private final ServerSocket front = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));

    public CentralStandIn() throws Exception
    {
        File keyStore = File.createTempFile("central-standin", ".p12");
        keyStore.delete();
        keyStore.deleteOnExit();
        char[] pin = "standin".toCharArray();
        ManageCertificates.main(null, OutputStream.nullOutputStream(), System.err, "generate-self-signed-certificate",
                "--keystore", keyStore.getPath(), "--keystore-password", "standin", "--keystore-type", "PKCS12",
                "--alias", "standin", "--subject-dn", "CN=localhost", "--subject-alternative-name-dns", "localhost",
                "--subject-alternative-name-ip-address", "127.0.0.1", "--days-valid", "2");
        KeyStore keys = KeyStore.getInstance(keyStore, pin);
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("standin", keys.getCertificate("standin"));
        trustStore.deleteOnExit();
        try (OutputStream out = new FileOutputStream(trustStore))
        {
            trust.store(out, pin);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pin);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : new HttpServer[] {http, https})
        {
            server.createContext("/", this::handle);
            server.start();
        }
        httpPort = front.getLocalPort();
        httpsPort = https.getAddress().getPort();
        Thread acceptor = new Thread(() -> {
            while (!front.isClosed())
            {
                try
                {
                    Socket client = front.accept();
                    new Thread(() -> relay(client)).start();
                }
                catch (IOException e)
                {
                    // closed by stop()
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Passes a plain HTTP connection on to the HTTP server; answers a TLS hello (0x16) with 400. */
    private void relay(Socket client)
    {
        try (Socket c = client; Socket server = new Socket("127.0.0.1", http.getAddress().getPort()))
        {
            PushbackInputStream in = new PushbackInputStream(c.getInputStream());
            int first = in.read();
            if (first == -1)
            {
                return;
            }
            if (first == 0x16)
            {
                c.getOutputStream().write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
                return;
            }
            in.unread(first);
            new Thread(() -> {
                try
                {
                    in.transferTo(server.getOutputStream());
                    server.shutdownOutput();
                }
                catch (IOException e)
                {
                    // connection closed
                }
            }).start();
            server.getInputStream().transferTo(c.getOutputStream());
        }
        catch (IOException e)
        {
            // connection closed
        }
    }

    public void stop() throws IOException
    {
        front.close();
        http.stop(0);
        https.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        boolean post = "POST".equals(exchange.getRequestMethod());
        try
        {
            if ("/servlet/ProbeCommServlet".equals(path))
            {
                if (!post)
                {
                    send(exchange, 200, "OK".getBytes());
                    return;
                }
                DataObject data;
                try (ObjectInputStream in = new ObjectInputStream(exchange.getRequestBody()))
                {
                    data = (DataObject) in.readObject();
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (ObjectOutputStream out = new ObjectOutputStream(bytes))
                {
                    out.writeObject(new DataObject(answer(data)));
                }
                send(exchange, 200, bytes.toByteArray());
            }
            else if ("/servlet/aam_servercmd".equals(path) && post)
            {
                String key = System.getProperty("standin.central.probekey");
                boolean valid = key != null && key.equals(exchange.getRequestHeaders().getFirst("probeRegistrationKey"))
                        && "VALIDATEPROBEKEY".equals(exchange.getRequestHeaders().getFirst("processCommand"));
                String query = exchange.getRequestURI().getQuery();
                send(exchange, valid ? 200 : 403, valid ? ("status=valid\n" + query + "\n").getBytes() : new byte[0]);
            }
            else
            {
                File file = new File(System.getProperty("standin.site.dir", "."), path);
                boolean served = !post && !path.contains("..") && file.isFile();
                send(exchange, served ? 200 : 404, served ? Files.readAllBytes(file.toPath()) : new byte[0]);
            }
        }
        catch (Exception e)
        {
            send(exchange, 500, String.valueOf(e).getBytes());
        }
    }

    private Properties answer(DataObject data)
    {
        Properties answer = new Properties();
        Object asked = data.getObjectData() instanceof Properties ? ((Properties) data.getObjectData()).get("operation") : null;
        if ("getInstallationInfo".equals(asked))
        {
            answer.setProperty("isAPMInstalledInCentral", System.getProperty("standin.central.apm.installed", "false"));
            answer.setProperty("edition", System.getProperty("standin.central.apm.edition", "CENTRAL"));
            answer.setProperty("version", System.getProperty("standin.central.apm.version", "0"));
        }
        else if ("getRegistrationProperties".equals(asked))
        {
            answer.setProperty("host", "localhost");
            answer.setProperty("sslPort", String.valueOf(httpsPort));
            String key = System.getProperty("standin.central.probekey");
            if (key != null)
            {
                answer.setProperty("probeKey", key);
            }
        }
        else
        {
            received.add(data);
            answer.setProperty("status", "received");
        }
        return answer;
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException
    {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }
}
