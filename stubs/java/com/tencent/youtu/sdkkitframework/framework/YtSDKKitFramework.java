/*
 * Stand-in for the face engine (YtSDKKitFramework): there is no camera or vision here. It runs a
 * plain check of what `scene` says the camera sees, reports its tips (string resource names under
 * "ui_tips") and sends the getLiveType and compare requests to its listener, as the engine does.
 * scene: "live" (a live face: does the actions and reflects the flashed colours), "replay" (a screen
 * replaying a face: does the actions, reflects no colour), "absent" (no face: the local check times
 * out with error_code 4194307 after about 3 s). scene is read as the check goes on.
 */
package com.tencent.youtu.sdkkitframework.framework;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class YtSDKKitFramework {

    public interface IYtSDKKitFrameworkEventListener {
        void onFrameworkEvent(HashMap<String, Object> info);

        void onNetworkRequestEvent(String url, String body, HashMap<String, String> headers,
                                   IYtSDKKitNetResponseParser responseParser);
    }

    public interface IYtSDKKitNetResponseParser {
        void onNetworkResponseEvent(HashMap<String, String> response, Exception error);
    }

    public static final String SERVER_URL = "http://faceid.example/api/v1/";
    public static volatile String scene = "live";

    private static final YtSDKKitFramework INSTANCE = new YtSDKKitFramework();
    private volatile IYtSDKKitFrameworkEventListener listener;
    private volatile Thread worker;

    public static YtSDKKitFramework getInstance() {
        return INSTANCE;
    }

    /** Starts a check on its own thread; a running one is stopped first. */
    public synchronized void start(IYtSDKKitFrameworkEventListener eventListener) {
        stop();
        listener = eventListener;
        worker = new Thread(this::runCheck, "yt-check");
        worker.start();
    }

    public synchronized void stop() {
        Thread running = worker;
        worker = null;
        if (running != null) {
            running.interrupt();
        }
    }

    private boolean active() {
        return worker == Thread.currentThread();
    }

    private void tip(String name, Integer errorCode) {
        HashMap<String, Object> info = new HashMap<>();
        info.put("ui_tips", name);
        info.put("ui_extra_tips", "");
        if (errorCode != null) {
            info.put("error_code", errorCode);
        }
        IYtSDKKitFrameworkEventListener l = listener;
        if (active() && l != null) {
            l.onFrameworkEvent(info);
        }
    }

    private void runCheck() {
        try {
            tip("fl_pose_keep", null);
            for (int i = 0; "absent".equals(scene); i++) {
                if (i == 10) {
                    tip("rst_failed", 4194307);
                    return;
                }
                tip("fl_no_face", null);
                Thread.sleep(300);
            }
            tip("net_fetch_data", null);
            JSONObject select = new JSONObject().put("action_types", "blink,mouth,nod,shake").put("reflect", true);
            String reply = request("getLiveType", new JSONObject().put("select_data", select).toString());
            if (reply == null) {
                return;
            }
            JSONObject liveType = new JSONObject(reply);
            StringBuilder actions = new StringBuilder();
            for (String action : liveType.optString("action_data").split(",")) {
                if (action.isEmpty()) {
                    continue;
                }
                tip("fl_act_" + action, null);
                Thread.sleep(100);
                actions.append(actions.length() == 0 ? "" : ",").append(action);
            }
            tip("fl_act_reflect", null);
            String colors = liveType.optString("color_data");
            // A screen shows its own light, not the flashed colours: it reflects black ('K').
            String reflected = "live".equals(scene) ? colors : colors.replaceAll(".", "K");
            tip("net_reporting", null);
            JSONObject data = new JSONObject().put("seq_id", liveType.optString("seq_id"))
                    .put("action_data", actions.toString()).put("color_data", reflected);
            if (active() && listener != null) {
                listener.onNetworkRequestEvent(SERVER_URL + "compare", data.toString(), new HashMap<>(), (r, e) -> { });
            }
        } catch (Exception e) {
            // Stopped or a malformed reply: the check ends without a result.
        }
    }

    /** Hands a request to the listener and waits for its answer under "response". */
    private String request(String path, String body) throws InterruptedException {
        BlockingQueue<String> answer = new ArrayBlockingQueue<>(1);
        IYtSDKKitFrameworkEventListener l = listener;
        if (!active() || l == null) {
            return null;
        }
        l.onNetworkRequestEvent(SERVER_URL + path, body, new HashMap<>(), (response, error) -> {
            if (error == null && response != null && response.get("response") != null) {
                answer.offer(response.get("response"));
            }
        });
        String reply = answer.poll(60, TimeUnit.SECONDS);
        return active() ? reply : null;
    }
}
