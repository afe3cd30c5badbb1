/*
 * Stand-in piece beside StandInHub (not a real proxy): an HTTPS proxy on 127.0.0.1 for the run.
 * It accepts CONNECT host:port, ends TLS with the stand-in certificate of stubs/data/standin-tls.p12
 * (names of the object storage hosts and the auth host) and passes the plain HTTP on to the hub,
 * which routes it by its Host header. start() sets the run's settings that lead there: a proxy
 * selector that sends https to the certificate's hosts through the tunnel (every other uri as
 * before), the trust store (that certificate) and a default hostname verifier that checks the host
 * against the certificate's DNS names, as Android's does (the JVM's default accepts none).
 * The certificate was made with: keytool -genkeypair -alias storage -keyalg RSA -keysize 2048
 * -validity 36500 -dname "CN=Stand-in object storage" -ext "SAN=dns:oss-cn-hangzhou.aliyuncs.com,
 * dns:*.oss-cn-hangzhou.aliyuncs.com,dns:objects-test.example,dns:objects-prod.example,
 * dns:auth-service.example" -storetype PKCS12 -keystore standin-tls.p12 -storepass standin (its
 * certificate also imported as the trusted entry "trusted").
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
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
    private static final String PORT_PROPERTY = "standin.tls.port";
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
        System.setProperty(PORT_PROPERTY, String.valueOf(server.getLocalPort()));
        if (!ProxySelector.getDefault().getClass().getName().equals(Selector.class.getName())) {
            ProxySelector.setDefault(new Selector(ProxySelector.getDefault(), certificateHosts()));
        }
        System.setProperty("javax.net.ssl.trustStore", KEYSTORE);
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        HttpsURLConnection.setDefaultHostnameVerifier(TlsTunnel::certificateNames);
    }

    /** Sends https to the certificate's hosts to the tunnel whose port the run's property names. */
    private static final class Selector extends ProxySelector {
        private final ProxySelector previous;
        private final List<String> hosts;

        Selector(ProxySelector previous, List<String> hosts) {
            this.previous = previous;
            this.hosts = hosts;
        }

        @Override
        public List<Proxy> select(URI uri) {
            if ("https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null && matches(uri.getHost(), hosts)) {
                int port = Integer.parseInt(System.getProperty(PORT_PROPERTY));
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port)));
            }
            return previous.select(uri);
        }

        @Override
        public void connectFailed(URI uri, SocketAddress address, IOException e) {
            previous.connectFailed(uri, address, e);
        }
    }

    private static List<String> certificateHosts() {
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, PASSWORD.toCharArray());
            return dnsNames((X509Certificate) keys.getCertificate("storage"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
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

    /** The host is one of the peer certificate's DNS names. */
    private static boolean certificateNames(String host, SSLSession session) {
        try {
            return matches(host, dnsNames((X509Certificate) session.getPeerCertificates()[0]));
        } catch (Exception e) {
            return false;
        }
    }

    private static List<String> dnsNames(X509Certificate cert) throws CertificateParsingException {
        List<String> names = new ArrayList<>();
        for (List<?> san : cert.getSubjectAlternativeNames()) {
            if (Integer.valueOf(2).equals(san.get(0))) {
                names.add(((String) san.get(1)).toLowerCase(Locale.ROOT));
            }
        }
        return names;
    }

    /** host is one of names, where "*." stands for exactly one label. */
    private static boolean matches(String host, List<String> names) {
        String h = host.toLowerCase(Locale.ROOT);
        for (String name : names) {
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
        return false;
    }
}
