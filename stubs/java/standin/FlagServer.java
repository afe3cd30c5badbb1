/*
 * Stand-in for the flag server (not the real one): serves the toggles of stubs/data/flags.json on
 * 127.0.0.1 to a client that sends the right sdk key, each evaluated for the user's attributes
 * (the first matching rule serves its value, else the toggle's own value); a wrong key gets 401.
 * POST <url>/toggles?sdk_key=K with the attributes as a form; reply lines "key TAB type TAB value"
 * (url-encoded; type b, n (hex of the double's bits), s or j). POST <url>/events takes track events.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

public final class FlagServer {
    private static boolean installed;

    private FlagServer() {
    }

    public static synchronized void install() {
        if (!installed) {
            installed = true;
            StandInHub.route("127.0.0.1", "/toggles", FlagServer::toggles);
            StandInHub.route("127.0.0.1", "/events", ex -> {
                if (data(ex) != null) {
                    StandInHub.reply(ex, 200, "ok");
                }
            });
        }
    }

    /** The data file, or null once a 401 is sent for a wrong sdk key. */
    private static JsonObject data(HttpExchange ex) throws IOException {
        String dir = System.getProperty("stubs.dir", "stubs");
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(
                Paths.get(dir, "data", "flags.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        String key = StandInHub.form(ex.getRequestURI().getRawQuery()).get("sdk_key");
        if (!data.get("sdk_key").getAsString().equals(key)) {
            StandInHub.reply(ex, 401, "wrong sdk key");
            return null;
        }
        return data;
    }

    private static void toggles(HttpExchange ex) throws IOException {
        JsonObject data = data(ex);
        if (data == null) {
            return;
        }
        Map<String, String> user = StandInHub.form(StandInHub.body(ex));
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("toggles").entrySet()) {
            JsonElement v = evaluate(e.getKey(), e.getValue().getAsJsonObject(), user);
            JsonPrimitive p = v.isJsonPrimitive() ? v.getAsJsonPrimitive() : null;
            String type = p == null ? "j" : p.isBoolean() ? "b" : p.isNumber() ? "n" : "s";
            String text = p == null ? v.toString() : p.isNumber()
                    ? Long.toHexString(Double.doubleToLongBits(p.getAsDouble())) : p.getAsString();
            out.append(enc(e.getKey())).append('\t').append(type).append('\t').append(enc(text)).append('\n');
        }
        StandInHub.reply(ex, 200, out.toString());
    }

    /**
     * A rule serves when the user's attribute is among its values, or, for a percent rule, when the
     * user's bucket (by the stable rollout attribute, else user_id) is under the percentage.
     */
    private static JsonElement evaluate(String key, JsonObject toggle, Map<String, String> user) {
        if (toggle.has("rules")) {
            for (JsonElement r : toggle.getAsJsonArray("rules")) {
                JsonObject rule = r.getAsJsonObject();
                boolean match;
                if (rule.has("percent")) {
                    String attr = user.getOrDefault("stable_rollout", "user_id");
                    int bucket = Math.floorMod((key + ":" + user.getOrDefault(attr, "")).hashCode(), 100);
                    match = bucket < rule.get("percent").getAsInt();
                } else {
                    String value = user.get(rule.get("attribute").getAsString());
                    match = value != null && rule.getAsJsonArray("values").contains(new JsonPrimitive(value));
                }
                if (match) {
                    return rule.get("serve");
                }
            }
        }
        return toggle.get("value");
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
