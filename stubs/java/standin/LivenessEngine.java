/*
 * Stand-in for the liveness engine behind DYRZLivingDetection (a device SDK with a camera that
 * can't be had here). initMsg describes this device and starts a session with a fresh nonce;
 * verify takes the verifyMsg that the liveness server issued for that init message, "runs" the
 * check, records a video file into the cache folder and yields the session token with it. A
 * verifyMsg that doesn't decode, has no token, or belongs to another session fails the check.
 */
package standin;

import android.content.Context;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

public final class LivenessEngine {
    private static volatile String sessionNonce;

    private LivenessEngine() {
    }

    /** The outcome of a passed check: the server's token and the recorded video. */
    public static final class Check {
        public final String token;
        public final String videoPath;

        Check(String token, String videoPath) {
            this.token = token;
            this.videoPath = videoPath;
        }
    }

    public static String initMsg(Context context, int livingType) {
        String nonce = UUID.randomUUID().toString();
        try {
            JSONObject json = new JSONObject()
                    .put("livingType", livingType)
                    .put("package", context.getPackageName())
                    .put("device", Build.MODEL)
                    .put("nonce", nonce);
            sessionNonce = nonce;
            return encode(json);
        } catch (JSONException e) {
            return null;
        }
    }

    /** Runs the check for verifyMsg; null when it fails. */
    public static Check verify(Context context, String verifyMsg) {
        JSONObject json = decode(verifyMsg);
        if (json == null || json.optString("token").isEmpty()
                || !json.optString("nonce").equals(sessionNonce)) {
            return null;
        }
        String token = json.optString("token");
        File video = new File(context.getCacheDir(), "liveness_" + System.currentTimeMillis() + ".mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(("stand-in liveness video for " + token).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            return null;
        }
        return new Check(token, video.getAbsolutePath());
    }

    static String encode(JSONObject json) {
        return Base64.getEncoder().encodeToString(json.toString().getBytes(StandardCharsets.UTF_8));
    }

    static JSONObject decode(String text) {
        try {
            return new JSONObject(new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException | JSONException | NullPointerException e) {
            return null;
        }
    }
}
