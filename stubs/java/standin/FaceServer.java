/*
 * Stand-in for the face server (not the real one): issues a face-id token per transaction, answers
 * the face engine's getLiveType with a random challenge (actions and reflect colours under a
 * sequence id), and checks compare: the token must be one it issued and unused, the sequence id its
 * own and unused, and the check's actions and reflected colours must match the challenge. The
 * outcome is kept per transaction for the auth-info result.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

public final class FaceServer {
    public static final String HOST = "faceid.example";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, String> tokens = new ConcurrentHashMap<>();
    private static final Map<String, String[]> challenges = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> results = new ConcurrentHashMap<>();
    private static boolean installed;

    private FaceServer() {
    }

    public static synchronized void install() {
        if (!installed) {
            StandInHub.route(HOST, "/api/v1/getLiveType", FaceServer::getLiveType);
            StandInHub.route(HOST, "/api/v1/compare", FaceServer::compare);
            installed = true;
        }
    }

    /** A fresh face-id token for the transaction. */
    public static String issueToken(String transactionId) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, transactionId);
        results.remove(transactionId);
        return token;
    }

    /** null: no compare yet; TRUE or FALSE: the outcome of the transaction's compare. */
    public static Boolean result(String transactionId) {
        return results.get(transactionId);
    }

    private static JSONObject answer(int code, String msg) throws JSONException {
        return new JSONObject().put("error_code", code).put("error_msg", msg);
    }

    private static void getLiveType(HttpExchange ex) throws IOException {
        try {
            JSONObject select = new JSONObject(new JSONObject(read(ex)).getString("select_data"));
            List<String> offered = new ArrayList<>(Arrays.asList(select.getString("action_types").split(",")));
            Collections.shuffle(offered, RANDOM);
            String actions = String.join(",", offered.subList(0, Math.min(2, offered.size())));
            StringBuilder colors = new StringBuilder();
            for (int i = 0; i < 6; i++) {
                colors.append("RGBYCM".charAt(RANDOM.nextInt(6)));
            }
            String seqId = UUID.randomUUID().toString();
            challenges.put(seqId, new String[]{actions, colors.toString()});
            StandInHub.reply(ex, 200, answer(0, "").put("seq_id", seqId).put("action_data", actions)
                    .put("color_data", colors.toString()).toString());
        } catch (JSONException e) {
            reply(ex, 1000, "invalid select_data");
        }
    }

    private static void compare(HttpExchange ex) throws IOException {
        try {
            JSONObject request = new JSONObject(read(ex));
            String transactionId = tokens.remove(request.optString("face_id_token"));
            if (transactionId == null) {
                reply(ex, 1001, "face-id token invalid");
                return;
            }
            JSONObject live = request.getJSONObject("live_data");
            String[] challenge = challenges.remove(live.optString("seq_id"));
            int code = challenge == null ? 1002 : !challenge[0].equals(live.optString("action_data")) ? 1003
                    : !challenge[1].equals(live.optString("color_data")) ? 1004 : 0;
            results.put(transactionId, code == 0);
            reply(ex, code, code == 0 ? "success" : code == 1002 ? "live sequence invalid"
                    : code == 1003 ? "action check failed" : "reflect liveness check failed");
        } catch (JSONException e) {
            reply(ex, 1000, "invalid request");
        }
    }

    private static void reply(HttpExchange ex, int code, String msg) throws IOException {
        try {
            StandInHub.reply(ex, 200, answer(code, msg).toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** The request body, gunzipped when it was sent gzip-compressed. */
    private static String read(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        byte[] bytes = out.toByteArray();
        if (bytes.length > 1 && bytes[0] == (byte) 0x1f && bytes[1] == (byte) 0x8b) {
            in = new GZIPInputStream(new ByteArrayInputStream(bytes));
            out.reset();
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            bytes = out.toByteArray();
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
