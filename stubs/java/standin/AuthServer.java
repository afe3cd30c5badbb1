/*
 * Stand-in for the auth server of the auth SDK (com.garlator.dyrz): debug hosts 203.0.113.10/sp and
 * 203.0.113.20/sp with the private key of Constants.server_cert_t; release hosts msc.example,
 * auth.example and auth-service.example (https through TlsTunnel too) with the private key of
 * Constants.server_cert. Holds those keys, the registered apps and the identities
 * (stubs/data/auth-server.json). Requests: form with app_id, sign, params (Base64, each
 * URL-encoded); params is RSA-encrypted with the certificate, sign is the app's SHA256withRSA over
 * the plain text (a URL-encoded query). Replies (URL-encoded JSON): {encrypted:true, biz_response:
 * RSA to the app's public key, biz_response_sign: server signature over the plain}, or
 * {encrypted:false, biz_response:{error_code, error_message}}. Face-id tokens and face results come
 * from standin.FaceServer.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

/**
 * Serves the SDK's auth calls over HTTP: install, which runs only once, loads the data file and
 * both server keys, makes a spare RSA key, and routes each host group to handle with its debug or
 * release key before starting the TLS tunnel. handle checks that the form names a registered app
 * and carries params and sign, and answer decrypts params block by block, verifies the app's
 * signature over it, and splits it into a query before dispatching on the path. Verification paths
 * check the app's contracts, the transaction id and the identity's fields; a pass hands out either
 * a one-time code, later traded at the token path for an access token, or a face-id token whose
 * result is looked up through FaceServer. sealed encrypts each reply to the app's public key and
 * signs it with the server key, or with the spare key for apps flagged rogue_signer.
 */
public final class AuthServer {
    public static final String TEST_APP = "dyrz-test-app";
    private static final File DATA = new File(System.getProperty("stubs.dir", "stubs"), "data");

    private static boolean installed;
    private static JSONObject data;
    private static PrivateKey debugKey;
    private static PrivateKey releaseKey;
    private static PrivateKey rogueKey;
    /** code -> app id, until traded for a token */
    private static final Map<String, String> codes = new ConcurrentHashMap<>();
    /** face-id token -> app_id, transaction_id, name, id_card */
    private static final Map<String, Map<String, String>> faceTokens = new ConcurrentHashMap<>();

    private AuthServer() {
    }

    public static synchronized void install() {
        if (installed) {
            return;
        }
        try {
            data = new JSONObject(new String(Files.readAllBytes(new File(DATA, "auth-server.json").toPath()), StandardCharsets.UTF_8));
            debugKey = privateKey(data.getString("debug_private_key"));
            releaseKey = privateKey(data.getString("release_private_key"));
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(2048);
            rogueKey = gen.generateKeyPair().getPrivate();
        } catch (IOException | JSONException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        for (String host : new String[]{"203.0.113.10", "203.0.113.20"}) {
            StandInHub.route(host, "/sp/v1/", ex -> handle(ex, debugKey));
        }
        for (String host : new String[]{"msc.example", "auth.example", "auth-service.example"}) {
            StandInHub.route(host, "/v1/", ex -> handle(ex, releaseKey));
        }
        TlsTunnel.start();
        installed = true;
    }

    private static PrivateKey privateKey(String b64) throws GeneralSecurityException {
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(b64)));
    }

    /** The private key of the registered test apps (stubs/data/auth-test-app.properties). */
    public static String testAppKey() {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(new File(DATA, "auth-test-app.properties"))) {
            p.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return p.getProperty("private_key");
    }

    /** app_id, transaction_id, name, id_card of an issued face-id token; null if unknown. */
    public static Map<String, String> faceToken(String faceIdToken) {
        Map<String, String> t = faceTokens.get(faceIdToken);
        return t == null ? null : new HashMap<>(t);
    }

    /** name, id_card, mobile, bank_card, has_photo of a known identity; null if unknown. */
    public static Map<String, String> identity(String idCard) {
        install();
        JSONArray ids = data.optJSONArray("identities");
        for (int i = 0; i < ids.length(); i++) {
            JSONObject o = ids.optJSONObject(i);
            if (o.optString("id_card").equals(idCard)) {
                Map<String, String> m = new HashMap<>();
                for (String k : new String[]{"name", "id_card", "mobile", "bank_card", "has_photo"}) {
                    m.put(k, o.optString(k));
                }
                return m;
            }
        }
        return null;
    }

    private static JSONObject app(String id) {
        JSONArray apps = data.optJSONArray("apps");
        for (int i = 0; i < apps.length(); i++) {
            if (apps.optJSONObject(i).optString("id").equals(id)) {
                return apps.optJSONObject(i);
            }
        }
        return null;
    }

    /** serverKey: the private key of the certificate that the host's build encrypts for. */
    private static void handle(HttpExchange ex, PrivateKey serverKey) throws IOException {
        String op = ex.getRequestURI().getPath().replaceFirst("^(/sp)?/v1", "");
        Map<String, String> form = StandInHub.form(StandInHub.body(ex));
        String out;
        try {
            JSONObject app = app(form.get("app_id"));
            if (app == null) {
                out = error("SHOP.invalid_appid_param", "应用不存在");
            } else if (empty(form.get("params"))) {
                out = error("SHOP.missing_params_param", "缺少业务参数");
            } else if (empty(form.get("sign"))) {
                out = error("SHOP.missing_sign_param", "缺少签名");
            } else {
                out = answer(op, app, form, serverKey);
            }
        } catch (GeneralSecurityException | JSONException | RuntimeException e) {
            out = error("ALDEREL.system_error", String.valueOf(e));
        }
        StandInHub.reply(ex, 200, URLEncoder.encode(out, "UTF-8"));
    }

    private static String answer(String op, JSONObject app, Map<String, String> form, PrivateKey serverKey)
            throws IOException, GeneralSecurityException, JSONException {
        PublicKey appKey = KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(Base64.getMimeDecoder().decode(app.getString("public_key"))));
        byte[] plain;
        try {
            plain = rsa(Cipher.DECRYPT_MODE, serverKey, b64(form.get("params")));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return error("SHOP.decode_private_key_error", "业务参数解密失败");
        }
        Signature verify = Signature.getInstance("SHA256withRSA");
        verify.initVerify(appKey);
        verify.update(plain);
        if (!verify.verify(b64(form.get("sign")))) {
            return error("SHOP.verify_sign_app_public_key_error", "应用签名错误");
        }
        // the plain is one URL-encoded query whose values went in unescaped: decode once, then split
        Map<String, String> q = new LinkedHashMap<>();
        for (String pair : URLDecoder.decode(new String(plain, StandardCharsets.US_ASCII), "UTF-8").split("&")) {
            int i = pair.indexOf('=');
            q.put(i < 0 ? pair : pair.substring(0, i), i < 0 ? "" : pair.substring(i + 1));
        }
        String appId = app.getString("id");
        JSONObject r = new JSONObject();
        if (op.equals("/app/init")) {
            JSONArray types = new JSONArray();
            JSONArray contracts = app.getJSONArray("auth_types");
            for (int i = 0; i < contracts.length(); i++) {
                types.put(new JSONObject().put("id", contracts.getInt(i)));
            }
            JSONObject d = new JSONObject().put("status", app.getInt("status")).put("name", app.getString("name"))
                    .put("trusted", app.getBoolean("trusted")).put("logo", app.getString("logo")).put("auth_types", types);
            r.put("success", true).put("data", d.toString());
            return sealed(r, appKey, app, serverKey);
        }
        if (app.getInt("status") != 1) {
            return error("SHOP.invalid_app_status", "商户状态异常");
        }
        if (op.equals("/auth/token")) {
            String code = q.get("code");
            boolean ok = code != null && codes.remove(code, appId);
            r.put("success", ok);
            if (ok) {
                r.put("access_token", UUID.randomUUID().toString().replace("-", ""));
            }
            return sealed(r, appKey, app, serverKey);
        }
        if (op.equals("/auth/face/result")) {
            String token = null;
            for (Map.Entry<String, Map<String, String>> e : faceTokens.entrySet()) {
                if (appId.equals(e.getValue().get("app_id")) && e.getValue().get("transaction_id").equals(q.get("transaction_id"))) {
                    token = e.getKey();
                }
            }
            Boolean passed = token == null ? null : FaceServer.result(q.get("transaction_id"));
            if (token == null) {
                verdict(r, 4, "未查询到数据");
            } else if (passed == null) {
                verdict(r, 15, "暂无查询结果");
            } else if (!passed) {
                verdict(r, 9, "人脸识别比对不一致");
            } else {
                faceTokens.remove(token);
                return sealed(code(verdict(r, 1, "认证成功"), appId), appKey, app, serverKey);
            }
            return sealed(r, appKey, app, serverKey);
        }
        int contract;
        switch (op) {
            case "/auth/mobile":
                contract = 6;
                break;
            case "/auth/bankcard":
                contract = 7;
                break;
            case "/auth/facethreeele":
                contract = 36;
                break;
            case "/auth/face/token":
                contract = 1;
                break;
            default:
                return error("SHOP.missing_interfaceconfig", "接口不存在: " + op);
        }
        if (!app.getJSONArray("auth_types").toString().replaceAll("[\\[\\]]", ",").contains("," + contract + ",")) {
            return error("ALDEREL.no_valid_arrangement", "无有效合约");
        }
        if (empty(q.get("transaction_id"))) {
            return error("ALDEREL.invalid_transaction_id", "交易号无效");
        }
        Map<String, String> person = identity(q.get("id_card"));
        if (person == null) {
            return sealed(verdict(r, 4, "未查询到数据"), appKey, app, serverKey);
        }
        if (!person.get("name").equals(q.get("name"))) {
            return sealed(verdict(r, 3, "身份证号姓名不一致"), appKey, app, serverKey);
        }
        if (op.equals("/auth/mobile") && !person.get("mobile").equals(q.get("mobile_num"))) {
            return sealed(verdict(r, 2, "比对不一致"), appKey, app, serverKey);
        }
        if (op.equals("/auth/bankcard")) {
            if (!person.get("bank_card").equals(q.get("bank_card"))) {
                return sealed(verdict(r, 2, "比对不一致"), appKey, app, serverKey);
            }
            if (q.containsKey("mobile_num") && !person.get("mobile").equals(q.get("mobile_num"))) {
                return sealed(verdict(r, 6, "银行卡号一致，手机号不一致"), appKey, app, serverKey);
            }
        }
        if (op.equals("/auth/facethreeele")) {
            if (!Boolean.parseBoolean(person.get("has_photo"))) {
                return sealed(verdict(r, 5, "身份比对一致，库中无照片"), appKey, app, serverKey);
            }
            if (!isPhoto(q.get("face_photo"))) {
                return sealed(verdict(r, 17, "检测人脸失败"), appKey, app, serverKey);
            }
        }
        if (op.equals("/auth/face/token")) {
            String token = FaceServer.issueToken(q.get("transaction_id"));
            Map<String, String> t = new HashMap<>();
            t.put("app_id", appId);
            t.put("transaction_id", q.get("transaction_id"));
            t.put("name", person.get("name"));
            t.put("id_card", person.get("id_card"));
            faceTokens.put(token, t);
            return sealed(verdict(r, 1, "认证成功").put("faceIdToken", token), appKey, app, serverKey);
        }
        return sealed(code(verdict(r, 1, "认证成功"), appId), appKey, app, serverKey);
    }

    private static JSONObject verdict(JSONObject r, int verify, String msg) throws JSONException {
        return r.put("verify", verify).put("success", verify == 1).put("msg", msg);
    }

    private static JSONObject code(JSONObject r, String appId) throws JSONException {
        String code = UUID.randomUUID().toString();
        codes.put(code, appId);
        return r.put("code", code);
    }

    /** A face photo: Base64 of a JPEG or PNG image. */
    private static boolean isPhoto(String b64) {
        try {
            byte[] img = Base64.getDecoder().decode(b64 == null ? "" : b64);
            return img.length > 4 && ((img[0] & 0xff) == 0xff && (img[1] & 0xff) == 0xd8
                    || (img[0] & 0xff) == 0x89 && img[1] == 'P' && img[2] == 'N' && img[3] == 'G');
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static String sealed(JSONObject reply, PublicKey appKey, JSONObject app, PrivateKey serverKey)
            throws IOException, GeneralSecurityException, JSONException {
        byte[] plain = URLEncoder.encode(reply.toString(), "UTF-8").getBytes(StandardCharsets.US_ASCII);
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(app.optBoolean("rogue_signer") ? rogueKey : serverKey);
        s.update(plain);
        Base64.Encoder enc = Base64.getMimeEncoder();
        return new JSONObject().put("encrypted", true)
                .put("biz_response", enc.encodeToString(rsa(Cipher.ENCRYPT_MODE, appKey, plain)))
                .put("biz_response_sign", enc.encodeToString(s.sign())).toString();
    }

    private static String error(String code, String message) throws IOException {
        try {
            return new JSONObject().put("encrypted", false)
                    .put("biz_response", new JSONObject().put("error_code", code).put("error_message", message).toString()).toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static byte[] rsa(int mode, Key key, byte[] in) throws GeneralSecurityException {
        int size = (((RSAKey) key).getModulus().bitLength() + 7) / 8;
        int block = mode == Cipher.ENCRYPT_MODE ? size - 11 : size;
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(mode, key);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int off = 0; off < in.length; off += block) {
            byte[] part = c.doFinal(in, off, Math.min(block, in.length - off));
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private static byte[] b64(String formValue) throws IOException {
        return Base64.getMimeDecoder().decode(URLDecoder.decode(formValue, "UTF-8"));
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }
}
