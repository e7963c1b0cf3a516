/*
 * The JSON API on port 8767 that Muse, the character's mind on a PC, talks to. serve splits each
 * request by path and method and hands it to the store that holds the rules; this class only
 * parses input, turns a refusal into a 4xx with a Japanese {"error": ...} body, and builds the
 * answer. Request bodies are read here as raw bytes of the declared length, so JSON is decoded as
 * UTF-8 and media uploads arrive unchanged. NanoHTTPD runs each request on its own thread.
 */
package app.calvolia.muse;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import fi.iki.elonen.NanoHTTPD;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** HTTP サーバ（ポート 8767、JSON）。 */
public class HttpServer extends NanoHTTPD {
    /**
     * Fixed listening port, passed to NanoHTTPD in the constructor.
     */
    static final int PORT = 8767;
    private static final String JSON = "application/json; charset=utf-8";

    /**
     * Application context, so the server can outlive the component that created it without holding
     * it.
     */
    private final Context ctx;
    /**
     * Start time supplied by the caller; GET / reports it as started_at and derives uptime_sec
     * from it.
     */
    private final long startedAtMillis;

    public HttpServer(Context context, long startedAtMillis) {
        super(PORT);
        this.ctx = context.getApplicationContext();
        this.startedAtMillis = startedAtMillis;
    }

    /** 4xx で返す入力の誤り。 */
    private static final class ApiError extends Exception {
        final Response.Status status;
        ApiError(Response.Status status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * Shorthand for the most common refusal, a 400 with the given message.
     */
    private static ApiError bad(String message) {
        return new ApiError(Response.Status.BAD_REQUEST, message);
    }

    @Override
    public Response serve(IHTTPSession s) {
        // Any ApiError keeps its own status; any other exception, including a JSONException from
        // building an answer, becomes a 500 whose message includes the exception's text.
        try {
            return json(Response.Status.OK, route(s));
        } catch (ApiError e) {
            return error(e.status, e.getMessage());
        } catch (Exception e) {
            return error(Response.Status.INTERNAL_ERROR, "内部エラー: " + e);
        }
    }

    private Object route(IHTTPSession s) throws Exception {
        String path = s.getUri();
        Method m = s.getMethod();
        Map<String, String> q = s.getParms();
        // Media uploads are matched before the switch because the file name is part of the path:
        // "/media/idle.mp4" passes "idle.mp4", the text after the seven characters of "/media/".
        if (path.startsWith("/media/") && m == Method.PUT) return putMedia(s, path.substring(7));
        // The switch key joins method and path, for example "POST /inbox/ack"; the query string is
        // not part of getUri, so parameters come from q instead.
        switch (m + " " + path) {
            case "GET /": return status();
            case "GET /reading": return readingJson();
            case "GET /read":
                // Asks BleReader for a reading, then answers in the same shape as GET /reading.
                BleReader.readOnce(ctx);
                return readingJson();
            case "GET /history": return history(q.get("mac"));
            // limit defaults to 20; a non-integer value such as "abc" is a 400, not a fallback to
            // the default.
            case "GET /events": return SensorEvents.recentJson(intParam(q, "limit", 20));
            case "GET /bridge": return BridgeState.toJson();
            case "POST /bridge": return postBridge(body(s));
            case "GET /features": return FeatureFlags.toJson();
            case "POST /features": return postFeatures(body(s));
            case "GET /gaze": return GazeSensor.statusJson(ctx);
            case "POST /gaze": return postGaze(body(s));
            case "POST /heartrate/restart": return new JSONObject().put("ok", BridgeService.restartHeartRate());
            case "GET /triggers": return TriggerStore.toJson(ctx);
            case "POST /triggers": return postTrigger(body(s));
            case "DELETE /triggers": return deleteTrigger(q);
            case "GET /inbox": return InboxStore.toJson(ctx);
            case "POST /inbox/claim": return claim();
            case "POST /inbox/ack": return ack(body(s));
            case "GET /messages": return MessageStore.toJson(ctx);
            case "GET /media": return new JSONObject().put("media", new JSONArray(AvatarStore.listMedia(ctx)));
            case "GET /pattern": return patterns();
            case "POST /pattern": return postPattern(body(s));
            case "DELETE /pattern": return deletePattern(q.get("name"));
            case "GET /touch": return touchDefault();
            case "POST /touch": return postTouch(body(s));
            case "GET /theme": return themes();
            case "POST /theme": return postTheme(body(s));
            case "POST /theme/active": return postThemeActive(body(s));
            case "DELETE /theme": return deleteTheme(q.get("name"));
            case "GET /voice": return voice();
            case "POST /voice/gen": return postVoiceGen(body(s));
            case "GET /config": return config();
            case "POST /config": return postConfig(body(s));
            // Any method and path pair not listed, including a known path with the wrong method,
            // lands here as a 404.
            default: throw new ApiError(Response.Status.NOT_FOUND, "そのAPIはありません: " + m + " " + path);
        }
    }

    private static Response json(Response.Status st, Object body) {
        // Every success and error goes through here, so all answers share the UTF-8 JSON content
        // type and a fixed length taken from toString.
        return newFixedLengthResponse(st, JSON, body.toString());
    }

    private static Response error(Response.Status st, String message) {
        JSONObject o = new JSONObject();
        // put with a non-null key and a string value does not fail here, so the empty catch only
        // satisfies the checked exception.
        try { o.put("error", message); } catch (JSONException ignored) {}
        return json(st, o);
    }

    // ---- 入力 ----

    /** 宣言された長さの本文をそのまま読む。 */
    private static byte[] rawBody(IHTTPSession s, long max) throws IOException, ApiError {
        String len = s.getHeaders().get("content-length");
        long n;
        try {
            // A missing Content-Length counts as an empty body, so a request without one reads as
            // {} in body().
            n = len == null ? 0 : Long.parseLong(len.trim());
        } catch (NumberFormatException e) {
            throw bad("Content-Length が不正です");
        }
        // The size is refused from the header alone, before any byte of the body is read.
        if (n > max) throw new ApiError(Response.Status.PAYLOAD_TOO_LARGE, "大きすぎます（上限 " + max + " バイト）");
        InputStream in = s.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream((int) n);
        byte[] buf = new byte[8192];
        // Reads at most n bytes even if more are buffered; each read is capped to the bytes still
        // missing so the next request's data is not consumed.
        while (out.size() < n) {
            int r = in.read(buf, 0, (int) Math.min(buf.length, n - out.size()));
            // If the stream ends early, the bytes read so far are returned rather than an error.
            if (r < 0) break;
            out.write(buf, 0, r);
        }
        return out.toByteArray();
    }

    /** JSON オブジェクトの本文。空なら {}。 */
    private static JSONObject body(IHTTPSession s) throws IOException, ApiError {
        // Bodies are capped at 1 MiB and decoded as UTF-8; surrounding whitespace is trimmed so a
        // blank body counts as empty.
        String text = new String(rawBody(s, 1024 * 1024), StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) return new JSONObject();
        try {
            // Only a JSON object is accepted: an array body such as [1,2] fails here and becomes a
            // 400.
            return new JSONObject(text);
        } catch (JSONException e) {
            throw bad("JSON を読めません: " + e.getMessage());
        }
    }

    private static int intParam(Map<String, String> q, String key, int def) throws ApiError {
        String v = q.get(key);
        if (v == null) return def;
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            throw bad(key + " は整数で指定してください");
        }
    }

    private static boolean bool(JSONObject in, String key) throws ApiError {
        Object v = in.opt(key);
        // Only real JSON booleans pass; the string "true" or the number 1 is a 400.
        if (!(v instanceof Boolean)) throw bad(key + " は true か false です");
        return (Boolean) v;
    }

    private static int integer(JSONObject in, String key) throws ApiError {
        Object v = in.opt(key);
        if (!(v instanceof Number)) throw bad(key + " は数値です");
        // Any JSON number passes and is truncated by intValue, so 7.9 becomes 7.
        return ((Number) v).intValue();
    }

    private static Object orNull(Object v) {
        // JSONObject.put with null removes the key, so this keeps the key in the answer as an
        // explicit JSON null.
        return v == null ? JSONObject.NULL : v;
    }

    // ---- 状態・計測 ----

    private JSONObject status() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("ok", true);
        o.put("started_at", InboxStore.isoOf(startedAtMillis));
        // Whole seconds by integer division: 90,500 ms since start gives 90.
        o.put("uptime_sec", (System.currentTimeMillis() - startedAtMillis) / 1000);
        o.put("stage_visible", StageState.isStageVisible());
        o.put("now_playing", orNull(AvatarDirector.nowPlaying()));
        return o;
    }

    private static JSONObject readingJson() throws JSONException {
        ReadingStore.Reading r = ReadingStore.getLatest();
        JSONObject o = new JSONObject();
        // No reading yet is reported as null rather than an omitted key, so the answer always has
        // the same keys.
        o.put("reading", r == null ? JSONObject.NULL : r.toJson());
        o.put("error", orNull(ReadingStore.getLastError()));
        o.put("heart_rate", HeartRateStore.toJson());
        o.put("steps", orNull(PhoneFeatures.stepsJson()));
        return o;
    }

    private static JSONObject history(String mac) throws JSONException {
        JSONObject o = new JSONObject();
        // Without a mac parameter only the list of known MACs is returned; with one, that MAC's
        // readings and their count.
        if (mac == null) return o.put("macs", new JSONArray(ReadingStore.historyMacs()));
        JSONArray arr = new JSONArray();
        for (ReadingStore.Reading r : ReadingStore.historyFor(mac)) arr.put(r.toJson());
        return o.put("mac", mac).put("readings", arr).put("count", arr.length());
    }

    private static JSONObject postBridge(JSONObject in) throws ApiError {
        // Everything is checked before anything is stored, so a refused request changes nothing.
        int start = in.has("window_start_hour") ? integer(in, "window_start_hour") : BridgeState.getWindowStartHour();
        int end = in.has("window_end_hour") ? integer(in, "window_end_hour") : BridgeState.getWindowEndHour();
        if (start < 0 || start > 23 || end < 0 || end > 23) throw bad("時間帯は 0〜23 時で指定してください");
        // Upper-casing lets a lower-case address pass checkBluetoothAddress, which accepts only
        // upper-case hex; an explicit null or blank value becomes the empty string and skips the
        // check.
        String mac = in.has("sensor_mac") && !in.isNull("sensor_mac") ? in.optString("sensor_mac").trim().toUpperCase() : "";
        if (!mac.isEmpty() && !BluetoothAdapter.checkBluetoothAddress(mac)) throw bad("sensor_mac が不正です: " + mac);
        JSONObject labels = in.optJSONObject("sensor_labels");
        // A present sensor_labels that is not an object is refused; its entries are not checked
        // here.
        if (in.has("sensor_labels") && labels == null) throw bad("sensor_labels は {MAC: 表示名} です");
        // bool throws for a non-boolean, so a wrong type is refused before anything is stored.
        boolean polling = in.has("polling") && bool(in, "polling");
        // 0 is only a placeholder; it is stored only when poll_interval_sec was actually sent.
        int interval = in.has("poll_interval_sec") ? integer(in, "poll_interval_sec") : 0;
        // Writes happen only for keys that were sent, so omitted settings keep their stored
        // values.
        if (in.has("window_start_hour") || in.has("window_end_hour")) BridgeState.setWindow(start, end);
        if (in.has("sensor_mac")) BridgeState.setSensorMac(mac);
        if (labels != null) BridgeState.setSensorLabels(labels);
        if (in.has("poll_interval_sec")) BridgeState.setPollIntervalSec(interval);
        if (in.has("polling")) BridgeState.setPolling(polling);
        return BridgeState.toJson();
    }

    private static JSONObject postFeatures(JSONObject in) throws ApiError {
        // First pass validates every key and type, so one unknown name or non-boolean value
        // refuses the whole request and no flag changes.
        Iterator<String> it = in.keys();
        while (it.hasNext()) {
            String k = it.next();
            if (!FeatureFlags.isKnown(k)) throw bad("不明な機能です: " + k);
            bool(in, k);
        }
        // Applies in NAMES order; setEnabled runs the listeners only for flags whose value
        // actually changes, and an empty body just returns the current flags.
        for (String k : FeatureFlags.NAMES) {
            if (in.has(k)) FeatureFlags.setEnabled(k, bool(in, k));
        }
        return FeatureFlags.toJson();
    }

    private JSONObject postGaze(JSONObject in) throws ApiError {
        if (in.has("mode")) {
            String mode = in.optString("mode");
            // The mode is checked against the three GazeSensor constants before any setting is
            // written.
            if (!GazeSensor.MODE_OFF.equals(mode) && !GazeSensor.MODE_ON.equals(mode)
                    && !GazeSensor.MODE_AUTO.equals(mode)) throw bad("mode は off・on・auto のいずれかです");
        }
        // Called only for its type check; the value is read again when applied below.
        if (in.has("pseudo3d")) bool(in, "pseudo3d");
        if (in.has("suspend_ms") && integer(in, "suspend_ms") < 0) throw bad("suspend_ms は 0 以上です");
        if (in.has("mode")) GazeSensor.setMode(ctx, in.optString("mode"));
        if (in.has("pseudo3d")) GazeSensor.setPseudo3d(ctx, bool(in, "pseudo3d"));
        // calibrate is not type-checked: optBoolean treats true or the string "true" as a request,
        // anything else as none.
        if (in.optBoolean("calibrate", false)) GazeSensor.requestCalibrate();
        if (in.has("suspend_ms")) GazeSensor.suspend(in.optLong("suspend_ms"));
        return GazeSensor.statusJson(ctx);
    }

    // ---- トリガー・受信箱 ----

    private JSONObject postTrigger(JSONObject in) throws ApiError, JSONException {
        TriggerStore.Rule r = TriggerStore.add(ctx, in);
        // TriggerStore.add signals a rejected rule with null, which becomes a 400 naming the
        // fields to check.
        if (r == null) throw bad("トリガーを登録できません（kind と、gaze_zone なら zone を確認してください）");
        return new JSONObject().put("ok", true).put("trigger", r.toJson());
    }

    private JSONObject deleteTrigger(Map<String, String> q) throws ApiError, JSONException {
        long id;
        try {
            // A missing id becomes the string "null" through String.valueOf, which fails to parse
            // and yields the same 400 as a malformed id.
            id = Long.parseLong(String.valueOf(q.get("id")).trim());
        } catch (NumberFormatException e) {
            throw bad("id を指定してください");
        }
        // A well-formed id that matches no rule is a 404, not a 400.
        if (!TriggerStore.remove(ctx, id)) throw new ApiError(Response.Status.NOT_FOUND, "トリガーがありません: " + id);
        return new JSONObject().put("ok", true);
    }

    /** Muse の定期確認。確認ペースも一緒に伝える。 */
    private JSONObject claim() throws JSONException {
        JSONObject o = InboxStore.claimJson(ctx);
        String pace = CalvoliaConfig.patrolPace(ctx);
        // pace is added to whatever InboxStore.claimJson returned, and pace_sec is derived from
        // that same pace value so the two always agree.
        o.put("pace", pace);
        o.put("pace_sec", CalvoliaConfig.patrolPaceSec(pace));
        return o;
    }

    private JSONObject ack(JSONObject in) throws ApiError, JSONException {
        JSONArray ids = in.optJSONArray("ids");
        // ids must be a JSON array; an absent key or any other type is a 400.
        if (ids == null) throw bad("ids を配列で指定してください");
        List<Long> list = new ArrayList<>();
        // Entries that are not numbers become -1 instead of refusing the request.
        for (int i = 0; i < ids.length(); i++) list.add(ids.optLong(i, -1));
        return new JSONObject().put("removed", InboxStore.ack(ctx, list));
    }

    // ---- メディア・パターン・テーマ ----

    private JSONObject putMedia(IHTTPSession s, String name) throws Exception {
        // The body is read first, so a refusal still leaves the connection in step.
        byte[] data = rawBody(s, AvatarStore.MAX_BYTES);
        // Checks run in order name, emptiness, then content; only the content mismatch answers
        // 415, the others 400.
        if (!AvatarStore.isValidMediaName(name)) {
            throw bad("ファイル名が不正です（[a-z0-9_] 40文字まで＋ .mp4/.png/.jpg/.jpeg/.webp）: " + name);
        }
        if (data.length == 0) throw bad("本文が空です");
        // sniffOk compares the bytes with the extension, so a PNG uploaded as .mp4 is refused.
        if (!AvatarStore.sniffOk(name, data)) {
            throw new ApiError(Response.Status.UNSUPPORTED_MEDIA_TYPE, "中身が拡張子と合いません: " + name);
        }
        AvatarStore.saveMedia(ctx, name, data);
        return new JSONObject().put("ok", true).put("file", name).put("bytes", data.length);
    }

    private JSONObject patterns() throws JSONException {
        return new JSONObject().put("patterns", PatternStore.defsJson(ctx))
                .put("names", new JSONArray(PatternStore.names(ctx)));
    }

    private JSONObject postPattern(JSONObject in) throws ApiError, JSONException {
        String name = in.optString("name", "");
        // Pattern names are checked by AvatarStore.isValidName, the same store that validates
        // media names.
        if (!AvatarStore.isValidName(name)) {
            throw bad("name は idle・idle_〜・react_〜 の形（[a-z0-9_] 40文字まで）です: " + name);
        }
        JSONArray frames = in.optJSONArray("frames");
        if (frames == null || frames.length() == 0) throw bad("frames を指定してください");
        // Frames are validated before the Def is built, so a refused request stores nothing.
        String err = PatternStore.validateFrames(ctx, frames, 0);
        if (err != null) throw bad(err);
        JSONArray touch = in.optJSONArray("touch");
        // touch is optional; when sent it must pass validateTouch, and when absent the Def keeps a
        // null touch list.
        if (touch != null && (err = PatternStore.validateTouch(ctx, touch)) != null) throw bad(err);
        PatternStore.Def d = new PatternStore.Def(name);
        d.loop = in.optBoolean("loop", false);
        d.category = PatternStore.cleanCategory(in.optString("category", ""));
        // Defaults when omitted: no loop, empty category, "fade" transition and 250 ms, each
        // passed through PatternStore's own cleaning or clamping.
        d.transition = PatternStore.cleanTransition(in.optString("transition", "fade"));
        d.transitionMs = PatternStore.clampTransitionMs(in.optInt("transition_ms", 250));
        d.touch = touch;
        // expandInto fills the playable frame list, while rawFrames keeps the request's frames as
        // sent.
        PatternStore.expandInto(frames, d.frames, 0);
        d.rawFrames = frames;
        // Valid frames can still expand to nothing; such a pattern is refused instead of being
        // stored empty.
        if (d.frames.isEmpty()) throw bad("再生できるコマがありません");
        // A storage failure is reported as a 500, since the input itself was accepted.
        if (!PatternStore.put(ctx, d)) throw new ApiError(Response.Status.INTERNAL_ERROR, "パターンを保存できません");
        return new JSONObject().put("ok", true).put("pattern", d.toJson());
    }

    private JSONObject deletePattern(String name) throws ApiError, JSONException {
        if (!PatternStore.remove(ctx, name)) throw new ApiError(Response.Status.NOT_FOUND, "パターンがありません: " + name);
        return new JSONObject().put("ok", true);
    }

    private JSONObject touchDefault() throws JSONException {
        JSONArray t = PatternStore.touchDefaultRaw(ctx);
        // No stored default is returned as an empty array, so clients always get an array.
        return new JSONObject().put("touch", t == null ? new JSONArray() : t);
    }

    private JSONObject postTouch(JSONObject in) throws ApiError, JSONException {
        JSONArray t = in.optJSONArray("touch");
        // The body must carry touch as an array; setting an empty array is allowed.
        if (t == null) throw bad("touch を配列で指定してください");
        String err = PatternStore.validateTouch(ctx, t);
        if (err != null) throw bad(err);
        PatternStore.setTouchDefault(ctx, t);
        // Answers with the stored value read back, in the same shape as GET /touch.
        return touchDefault();
    }

    private JSONObject themes() throws JSONException {
        // Each theme change answers with the full list, the active name and rev, so a client can
        // refresh in one round trip.
        return new JSONObject().put("themes", ThemeStore.listJson(ctx))
                .put("active", ThemeStore.activeName(ctx)).put("rev", ThemeStore.rev(ctx));
    }

    private JSONObject postTheme(JSONObject in) throws ApiError, JSONException {
        ThemeStore.Theme t = ThemeStore.Theme.fromJson(in);
        // fromJson runs first; only an empty name is refused here, other fields are taken as
        // fromJson leaves them.
        if (t.name.isEmpty()) throw bad("name を指定してください");
        ThemeStore.put(ctx, t);
        return themes();
    }

    private JSONObject postThemeActive(JSONObject in) throws ApiError, JSONException {
        String name = in.optString("name", "");
        // Switching to an unknown theme is a 400, while deleting one is a 404.
        if (!ThemeStore.setActive(ctx, name)) throw bad("テーマがありません: " + name);
        return themes();
    }

    private JSONObject deleteTheme(String name) throws ApiError, JSONException {
        // A missing name parameter is a 404 without calling remove.
        if (name == null || !ThemeStore.remove(ctx, name)) throw new ApiError(Response.Status.NOT_FOUND, "テーマがありません: " + name);
        return themes();
    }

    // ---- 声・設定 ----

    /** Muse は声を出す前にここを読む。 */
    private JSONObject voice() throws JSONException {
        JSONArray dests = new JSONArray();
        for (VoiceDestStore.Entry e : VoiceDestStore.entries(ctx)) dests.put(e.toJson());
        VoiceDestStore.Entry ds = VoiceDestStore.selected(ctx);
        JSONArray gens = new JSONArray();
        for (VoiceGenStore.Entry e : VoiceGenStore.entries(ctx)) gens.put(e.toJson());
        VoiceGenStore.Entry gs = VoiceGenStore.selected(ctx);
        // When nothing is selected, selected is JSON null rather than absent.
        return new JSONObject()
                .put("destinations", new JSONObject().put("entries", dests).put("selected", orNull(ds == null ? null : ds.id)))
                .put("generators", new JSONObject().put("entries", gens).put("selected", orNull(gs == null ? null : gs.id)));
    }

    /** 生成元の追加（name, kind, detail）か、詳細の設定（id, detail）。 */
    private JSONObject postVoiceGen(JSONObject in) throws ApiError, JSONException {
        String detail = in.optString("detail", "");
        // An id in the body means update; then name and kind are ignored and only detail,
        // defaulting to "", is set.
        if (in.has("id")) {
            String id = in.optString("id");
            if (!VoiceGenStore.setDetail(ctx, id, detail)) throw new ApiError(Response.Status.NOT_FOUND, "生成元がありません: " + id);
            return voice();
        }
        String name = in.optString("name", "").trim();
        if (name.isEmpty()) throw bad("name か id を指定してください");
        String id = VoiceGenStore.add(ctx, name, in.optString("kind", "custom"), detail);
        // A new generator's answer is the full voice listing plus the id assigned by
        // VoiceGenStore.add.
        return voice().put("id", id);
    }

    private JSONObject config() throws JSONException {
        JSONArray chips = new JSONArray();
        Set<String> on = CalvoliaConfig.chips(ctx);
        // Output order follows CHIP_KEYS, not the stored set, so the chips array has a fixed
        // order; stored names outside CHIP_KEYS are left out.
        for (String k : CalvoliaConfig.CHIP_KEYS) if (on.contains(k)) chips.put(k);
        String pace = CalvoliaConfig.patrolPace(ctx);
        return new JSONObject()
                .put("chara_name", CalvoliaConfig.charaName(ctx))
                .put("show_clock", CalvoliaConfig.showClock(ctx))
                .put("chips", chips)
                .put("opacity", CalvoliaConfig.opacity(ctx))
                .put("patrol_pace", pace)
                .put("patrol_pace_sec", CalvoliaConfig.patrolPaceSec(pace))
                .put("shake_pattern", CalvoliaConfig.shakePattern(ctx))
                .put("shake_caption", CalvoliaConfig.shakeCaption(ctx));
    }

    private JSONObject postConfig(JSONObject in) throws ApiError, JSONException {
        // Only chips, shake_pattern and shake_caption can be set here; other keys are ignored and
        // the rest of the answer is read-only.
        if (in.has("chips")) {
            JSONArray arr = in.optJSONArray("chips");
            if (arr == null) throw bad("chips は配列です");
            Set<String> set = new HashSet<>();
            // Entries are not checked here: non-string values are turned into strings by optString
            // and the set goes to CalvoliaConfig as is.
            for (int i = 0; i < arr.length(); i++) set.add(arr.optString(i));
            CalvoliaConfig.setChips(ctx, set);
        }
        if (in.has("shake_pattern")) CalvoliaConfig.setShakePattern(ctx, in.optString("shake_pattern"));
        if (in.has("shake_caption")) CalvoliaConfig.setShakeCaption(ctx, in.optString("shake_caption"));
        return config();
    }
}
