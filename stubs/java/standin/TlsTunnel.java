/*
 * Stand-in piece beside StandInHub (not a real proxy): an HTTPS proxy on 127.0.0.1 for the run.
 * It accepts CONNECT host:port, ends TLS with the stand-in certificate of stubs/data/standin-tls.p12
 * (names of the object storage hosts) and passes the plain HTTP on to the hub, which routes it by
 * its Host header. start() sets the run's settings that lead there: https.proxyHost/https.proxyPort,
 * the trust store (that certificate) and a default hostname verifier that checks the host against
 * the certificate's DNS names, as Android's does (the JVM's default accepts none).
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

public final class TlsTunnel {
    private static final String KEYSTORE = System.getProperty("stubs.dir", "stubs") + "/data/standin-tls.p12";
    private static final String PASSWORD = "standin";
    private static ServerSocket server;
    private static SSLContext tls;

    private TlsTunnel() {
    }

    public static synchronized void start() {
        int hubPort = StandInHub.start();
        if (server == null) {
            try (InputStream in = new FileInputStream(KEYSTORE)) {
                KeyStore keys = KeyStore.getInstance("PKCS12");
                keys.load(in, PASSWORD.toCharArray());
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keys, PASSWORD.toCharArray());
                tls = SSLContext.getInstance("TLS");
                tls.init(kmf.getKeyManagers(), null, null);
                server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            Thread accept = new Thread(() -> acceptLoop(hubPort), "standin-tls");
            accept.setDaemon(true);
            accept.start();
        }
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.getLocalPort()));
        System.setProperty("javax.net.ssl.trustStore", KEYSTORE);
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        HttpsURLConnection.setDefaultHostnameVerifier(TlsTunnel::certificateNames);
    }

    private static void acceptLoop(int hubPort) {
        while (true) {
            try {
                Socket client = server.accept();
                Thread t = new Thread(() -> tunnel(client, hubPort), "standin-tls-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void tunnel(Socket client, int hubPort) {
        try {
            String head = readHead(client.getInputStream());
            String[] line = head.split("\r\n", 2)[0].split(" ");
            if (line.length < 2 || !"CONNECT".equals(line[0])) {
                client.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n"
                        .getBytes(StandardCharsets.US_ASCII));
                client.close();
                return;
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            client.getOutputStream().flush();
            SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(client, "127.0.0.1", client.getPort(), true);
            secure.setUseClientMode(false);
            secure.startHandshake();
            Socket hub = new Socket(InetAddress.getByName("127.0.0.1"), hubPort);
            Thread back = new Thread(() -> pipe(hub, secure), "standin-tls-back");
            back.setDaemon(true);
            back.start();
            pipe(secure, hub);
        } catch (IOException e) {
            close(client);
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
            // the other side closed
        } finally {
            close(from);
            close(to);
        }
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int matched = 0;
        for (int b; matched < 4 && (b = in.read()) >= 0; ) {
            head.write(b);
            matched = (b == (matched % 2 == 0 ? '\r' : '\n')) ? matched + 1 : (b == '\r' ? 1 : 0);
        }
        return head.toString(StandardCharsets.US_ASCII.name());
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    /** The host is one of the peer certificate's DNS names; "*." stands for exactly one label. */
    private static boolean certificateNames(String host, SSLSession session) {
        try {
            String h = host.toLowerCase(Locale.ROOT);
            X509Certificate cert = (X509Certificate) session.getPeerCertificates()[0];
            for (List<?> san : cert.getSubjectAlternativeNames()) {
                if (!Integer.valueOf(2).equals(san.get(0))) {
                    continue;
                }
                String name = ((String) san.get(1)).toLowerCase(Locale.ROOT);
                if (name.equals(h)) {
                    return true;
                }
                if (name.startsWith("*.") && h.endsWith(name.substring(1))) {
                    String label = h.substring(0, h.length() - name.length() + 1);
                    if (!label.isEmpty() && label.indexOf('.') < 0) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }
}
