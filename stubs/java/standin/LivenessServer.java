/*
 * Stand-in for the liveness server (the real one can't be had): issues session tokens for init
 * messages (issueVerifyMsg, the step the app's own backend takes), and serves the SDK's calls on
 * HOST: /common/getOssType (the platform for a known token), /common/getOssToken (signs the string
 * it is sent with the object storage's secret, as "OSS id:signature") and /common/esandRpFileName
 * (records the uploaded object's name for the token). Answers {"code", "msg", "data"}.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class LivenessServer {
    public static final String HOST = "liveness-uat.example";
    /** The platform getOssType answers (1 ALI, 2 UNICOM); null makes it fail. */
    public static volatile Integer ossPlatform = 1;

    private static final Map<String, String> fileNames = new ConcurrentHashMap<>();
    private static final String NONE = "";
    private static boolean installed;

    private LivenessServer() {
    }

    public static synchronized void install() {
        if (installed) {
            return;
        }
        StandInHub.route(HOST, "/common/getOssType", ex -> answer(ex, "getOssType"));
        StandInHub.route(HOST, "/common/getOssToken", ex -> answer(ex, "getOssToken"));
        StandInHub.route(HOST, "/common/esandRpFileName", ex -> answer(ex, "esandRpFileName"));
        installed = true;
    }

    /** Opens a session for an engine's init message; returns the verifyMsg holding its token. */
    public static String issueVerifyMsg(String initMsg) throws JSONException {
        JSONObject init = LivenessEngine.decode(initMsg);
        if (init == null) {
            throw new IllegalArgumentException("not an init message");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        fileNames.put(token, NONE);
        return LivenessEngine.encode(new JSONObject().put("token", token).put("nonce", init.optString("nonce")));
    }

    /** The object name reported for token, "" while none was, null for an unknown token. */
    public static String fileNameFor(String token) {
        return fileNames.get(token);
    }

    private static void answer(HttpExchange ex, String action) throws IOException {
        JSONObject out = new JSONObject();
        try {
            JSONObject in = new JSONObject(StandInHub.body(ex));
            String token = in.optString("esandToken");
            if (!fileNames.containsKey(token)) {
                out.put("code", 401).put("msg", "unknown esandToken");
            } else if ("getOssType".equals(action)) {
                Integer platform = ossPlatform;
                if (platform == null) {
                    out.put("code", 500).put("msg", "no storage platform");
                } else {
                    out.put("code", 200).put("data", platform);
                }
            } else if ("getOssToken".equals(action)) {
                out.put("code", 200).put("data", ObjectStorage.authorization(in.optString("content")));
            } else {
                fileNames.put(token, in.optString("fileName"));
                out.put("code", 200).put("data", "ok");
            }
        } catch (JSONException e) {
            StandInHub.reply(ex, 400, "{\"code\":400,\"msg\":\"bad json\"}");
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/json");
        StandInHub.reply(ex, 200, out.toString());
    }
}
