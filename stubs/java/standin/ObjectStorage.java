/*
 * Stand-in for the object storage servers that the Aliyun OSS Android SDK uploads to (they can't
 * be had). It takes the signed PUT of an object, checks the "OSS id:signature" Authorization
 * against its own secret over the request's string to sign, and stores the body under
 * bucket/key in a local folder. It serves the buckets of the hangzhou endpoint by their
 * virtual host and each CNAME host with the bucket bound to it; HTTPS reaches it through
 * TlsTunnel.
 */
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class ObjectStorage {
    static final String ACCESS_KEY_ID = "STANDINKEYID";
    private static final String ACCESS_KEY_SECRET = UUID.randomUUID().toString();
    private static File root;

    private ObjectStorage() {
    }

    public static synchronized void install() {
        if (root != null) {
            return;
        }
        try {
            root = Files.createTempDirectory("standin-oss").toFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        TlsTunnel.start();
        serve("prod-auth-image.oss-cn-hangzhou.aliyuncs.com", "prod-auth-image");
        serve("test1-auth-image.oss-cn-hangzhou.aliyuncs.com", "test1-auth-image");
        serve("objects-prod.example", "oss-cu-ca-ca-yztqyy-05");
        serve("objects-test.example", "oss-cu-ca-ca-yztqyy-04");
    }

    private static void serve(String host, String bucket) {
        StandInHub.route(host, "/", ex -> put(ex, bucket));
    }

    /** The stored object, or null. */
    public static File object(String bucket, String key) {
        File file = new File(new File(root, bucket), key);
        return file.isFile() ? file : null;
    }

    /** What the storage's key signs: the Authorization value for stringToSign. */
    static String authorization(String stringToSign) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(ACCESS_KEY_SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            byte[] sig = mac.doFinal(stringToSign.getBytes(StandardCharsets.UTF_8));
            return "OSS " + ACCESS_KEY_ID + ":" + Base64.getEncoder().encodeToString(sig);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void put(HttpExchange ex, String bucket) throws IOException {
        String key = ex.getRequestURI().getPath().substring(1);
        // Only a PUT of an object is taken here; any other request, such as a GET, gets 405,
        // whereas OSS serves those too.
        if (!"PUT".equals(ex.getRequestMethod()) || key.isEmpty()) {
            error(ex, 405, "MethodNotAllowed", "only PUT of an object is served");
            return;
        }
        // Only the signature is checked here: unlike OSS, this stub does not reject a Date that is
        // too far from its own clock, and does not compare a Content-MD5 header with the body.
        if (!authorization(stringToSign(ex, bucket, key)).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            error(ex, 403, "SignatureDoesNotMatch", "The request signature we calculated does not match");
            return;
        }
        byte[] body = readAll(ex.getRequestBody());
        File file = new File(new File(root, bucket), key);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body);
        String etag;
        try {
            etag = String.format("\"%032X\"", new java.math.BigInteger(1, MessageDigest.getInstance("MD5").digest(body)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        ex.getResponseHeaders().set("ETag", etag);
        ex.getResponseHeaders().set("x-oss-request-id", UUID.randomUUID().toString());
        StandInHub.reply(ex, 200, "");
    }

    /** VERB, Content-MD5, Content-Type, Date, the x-oss- headers and /bucket/key, one a line. */
    private static String stringToSign(HttpExchange ex, String bucket, String key) {
        Headers h = ex.getRequestHeaders();
        StringBuilder sb = new StringBuilder(ex.getRequestMethod()).append('\n');
        for (String name : new String[]{"Content-MD5", "Content-Type", "Date"}) {
            String value = h.getFirst(name);
            sb.append(value == null ? "" : value.trim()).append('\n');
        }
        List<String> ossHeaders = new ArrayList<>();
        for (Map.Entry<String, List<String>> e : h.entrySet()) {
            String name = e.getKey().toLowerCase(Locale.ROOT);
            if (name.startsWith("x-oss-")) {
                ossHeaders.add(name + ":" + e.getValue().get(0).trim() + "\n");
            }
        }
        Collections.sort(ossHeaders);
        for (String line : ossHeaders) {
            sb.append(line);
        }
        // The resource is always just /bucket/key here, whereas OSS also adds query subresources
        // to the string to sign.
        return sb.append('/').append(bucket).append('/').append(key).toString();
    }

    private static void error(HttpExchange ex, int status, String code, String message) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/xml");
        ex.getResponseHeaders().set("x-oss-request-id", UUID.randomUUID().toString());
        StandInHub.reply(ex, status, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code
                + "</Code><Message>" + message + "</Message><RequestId>standin</RequestId><HostId>"
                + ex.getRequestHeaders().getFirst("Host") + "</HostId></Error>");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
