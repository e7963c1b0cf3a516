/*
 * Keeps trigger rules in a static in-memory list backed by triggers.json in the app's files
 * directory, and fires them when sensor or gaze-zone events arrive. init must run before the list
 * is used; add, remove and list call it themselves. Every change rewrites the whole file and
 * recomputes the gaze flag. onEvent and onGazeZone walk a snapshot copy, match each enabled rule
 * and apply a per-rule cooldown kept only in memory. They then pass the rule's pattern, caption
 * and note to AvatarDirector, LetterDirector and InboxStore.
 */
package app.calvolia.muse;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** センサーイベントと視線ゾーンに反応するトリガールールを保持し、発火させる */
final class TriggerStore {
    private TriggerStore() {}

    /** 一つのルール。zone は gaze_zone 用、mac はセンサー指定（空なら全て） */
    static final class Rule {
        /**
         * All fields are final, so a rule never changes after construction. Ids come from nextId
         * in add, and load advances nextId past every id it reads.
         */
        final long id;
        final String kind;
        final String zone;
        final String mac;
        final double minDelta;
        final String pattern;
        final String caption;
        final boolean note;
        final int cooldownSec;
        final boolean enabled;

        Rule(long id, String kind, String zone, String mac, double minDelta,
             String pattern, String caption, boolean note, int cooldownSec,
             boolean enabled) {
            this.id = id;
            this.kind = kind;
            this.zone = zone;
            this.mac = mac;
            this.minDelta = minDelta;
            this.pattern = pattern;
            this.caption = caption;
            this.note = note;
            this.cooldownSec = cooldownSec;
            this.enabled = enabled;
        }

        JSONObject toJson() {
            JSONObject j = new JSONObject();
            try {
                j.put("id", id);
                j.put("kind", kind);
                // Empty strings and a zero minDelta are left out, matching the defaults load uses
                // when reading them back.
                if (!zone.isEmpty()) j.put("zone", zone);
                if (!mac.isEmpty()) j.put("sensor_mac", mac);
                if (minDelta > 0) j.put("min_delta", minDelta);
                if (!pattern.isEmpty()) j.put("pattern", pattern);
                if (!caption.isEmpty()) j.put("caption", caption);
                j.put("note", note);
                j.put("cooldown_sec", cooldownSec);
                j.put("enabled", enabled);
            } catch (JSONException ignored) {}
            return j;
        }
    }

    /**
     * "*" is itself a storable kind, and in onEvent it matches any event kind.
     */
    static final String[] KINDS = {"pressure_step", "temperature_step", "noise_surge", "seismic", "*", "gaze_zone"};
    static final String[] ZONES = {"front", "up", "down", "left", "right", "up_left", "up_right", "down_left",
            "down_right", "*"};

    /** 有効な gaze_zone ルールがあるか（onGazeZone の早期判定用） */
    private static volatile boolean hasGazeRules = false;

    /** 既知のゾーン名か（"*" を含む） */
    static boolean isZone(String z) {
        for (String a : ZONES) if (a.equals(z)) return true;
        return false;
    }

    /** ゾーンの表記名 */
    static String zoneLabel(String z) {
        switch (z) {
            case "front": return "正面";
            case "up": return "上";
            case "down": return "下";
            case "left": return "左";
            case "right": return "右";
            case "up_left": return "上・左";
            case "up_right": return "上・右";
            case "down_left": return "下・左";
            case "down_right": return "下・右";
            default: return z;
        }
    }

    /** 有効な gaze_zone ルールの有無を再計算する */
    private static void refreshGazeFlag() {
        // Callers hold the class lock (init via load, add, remove). The volatile write lets
        // onGazeZone read the flag without locking.
        boolean has = false;
        for (Rule r : RULES) {
            if ("gaze_zone".equals(r.kind) && r.enabled) { has = true; break; }
        }
        hasGazeRules = has;
    }

    /** 既知の種別か（"*" は全種別に一致） */
    static boolean isKind(String k) {
        for (String a : KINDS) if (a.equals(k)) return true;
        return false;
    }

    /**
     * Shared by every caller and guarded by the class lock; readers get copies through list.
     */
    private static final List<Rule> RULES = new ArrayList<>();
    /**
     * Last firing time in milliseconds per rule id. It is kept in memory only, so after a process
     * restart every rule may fire at once.
     */
    private static final Map<Long, Long> LAST_FIRED = new HashMap<>();
    private static long nextId = 1;
    private static File file;

    /** 初回のみ保存ファイルを決めて読み込む（二重呼びは無視） */
    static synchronized void init(Context c) {
        // file doubles as the initialised flag, so later calls return here even with a different
        // Context.
        if (file != null) return;
        file = new File(c.getApplicationContext().getFilesDir(), "triggers.json");
        load();
    }

    /** ルールを追加。不正な種別・ゾーンは null */
    static synchronized Rule add(Context ctx, JSONObject in) {
        // An unknown kind is rejected. The zone must be a known name only for gaze_zone; other
        // kinds keep whatever zone was given.
        init(ctx);
        String kind = in.optString("kind", "");
        if (!isKind(kind)) return null;
        String zone = in.optString("zone", "").trim();
        if ("gaze_zone".equals(kind) && !isZone(zone)) return null;
        String pattern = in.optString("pattern", "").trim();
        String caption = in.optString("caption", "").trim();
        // The caption is cut to its first 100 chars.
        if (caption.length() > 100) caption = caption.substring(0, 100);
        // The default cooldown is 60 s for gaze rules and 600 s otherwise, then clamped to
        // 0..86400.
        int cooldown = in.optInt("cooldown_sec", "gaze_zone".equals(kind) ? 60 : 600);
        if (cooldown < 0) cooldown = 0;
        if (cooldown > 86400) cooldown = 86400;
        // Takes the next id. A negative min_delta is floored to 0, which turns off the delta check
        // in onEvent.
        Rule r = new Rule(nextId++, kind, zone,
                in.optString("sensor_mac", "").trim(),
                Math.max(0.0, in.optDouble("min_delta", 0)),
                pattern, caption,
                in.optBoolean("note", false),
                cooldown,
                in.optBoolean("enabled", true));
        RULES.add(r);
        refreshGazeFlag();
        save();
        return r;
    }

    static synchronized boolean remove(Context ctx, long id) {
        init(ctx);
        // Returns false for unknown ids; the flag and file are touched only when something was
        // removed.
        boolean removed = RULES.removeIf(r -> r.id == id);
        if (removed) { refreshGazeFlag(); save(); }
        return removed;
    }

    static synchronized List<Rule> list(Context ctx) {
        init(ctx);
        // Returns a copy, so callers and the event loops can iterate while rules change.
        return new ArrayList<>(RULES);
    }

    /** ルール一覧と種別・ゾーンの候補 */
    static JSONObject toJson(Context ctx) {
        JSONObject j = new JSONObject();
        try {
            JSONArray arr = new JSONArray();
            for (Rule r : list(ctx)) arr.put(r.toJson());
            j.put("triggers", arr);
            j.put("count", arr.length());
            JSONArray kinds = new JSONArray();
            for (String s : KINDS) kinds.put(s);
            j.put("kinds", kinds);
            JSONArray zones = new JSONArray();
            for (String z : ZONES) zones.put(z);
            j.put("zones", zones);
        } catch (JSONException ignored) {}
        return j;
    }

    /**
     * センサーイベント。該当ルールを評価し、クールダウン外なら
     * アバターのパターン・キャプション・受信箱ノートを発火する。
     */
    static void onEvent(Context ctx, String kind, String mac, String label,
                        JSONObject info) {
        // Runs without the class lock except around the cooldown check, so the actions fired below
        // do not hold it.
        if (ctx == null) return;
        long now = System.currentTimeMillis();
        for (Rule r : list(ctx)) {
            if (!r.enabled) continue;
            if (!"*".equals(r.kind) && !r.kind.equals(kind)) continue;
            if (!r.mac.isEmpty() && !r.mac.equals(mac)) continue;
            // With a minimum delta, the event must carry numeric from and to values whose absolute
            // difference reaches it. Example: minDelta 2.0 with from 1013.0 and to 1010.5 gives
            // 2.5 and fires, while a difference of 1.5 is skipped.
            if (r.minDelta > 0) {
                if (info == null) continue;
                double from = info.optDouble("from", Double.NaN);
                double to = info.optDouble("to", Double.NaN);
                if (Double.isNaN(from) || Double.isNaN(to)) continue;
                if (Math.abs(to - from) < r.minDelta) continue;
            }
            synchronized (TriggerStore.class) {
                // ルールごとのクールダウン
                Long last = LAST_FIRED.get(r.id);
                // Check and record happen under one lock, so two threads cannot both fire a rule
                // inside its window. A cooldown of 600 blocks refiring for 600000 ms, counted from
                // before the actions run.
                if (last != null && now - last < r.cooldownSec * 1000L) continue;
                LAST_FIRED.put(r.id, now);
            }
            if (!r.pattern.isEmpty()) AvatarDirector.request(r.pattern);
            if (!r.caption.isEmpty()) LetterDirector.post(r.caption);
            // Each matching rule fires on its own, so one event can set off several rules.
            if (r.note) InboxStore.add(ctx, "センサートリガー：" + label, "trigger");
        }
    }

    /**
     * 視線ゾーンのイベント。gaze_zone ルールを評価し、クールダウン外なら発火する。
     */
    static void onGazeZone(Context ctx, String zone) {
        // Quick exit when no enabled gaze rule exists. The flag stays false until init has loaded
        // rules, so gaze events that arrive before any init call are dropped.
        if (ctx == null || !hasGazeRules) return;
        long now = System.currentTimeMillis();
        for (Rule r : list(ctx)) {
            if (!r.enabled || !"gaze_zone".equals(r.kind)) continue;
            if (!"*".equals(r.zone) && !r.zone.equals(zone)) continue; // * = いずれのゾーンでも
            synchronized (TriggerStore.class) {
                Long last = LAST_FIRED.get(r.id);
                if (last != null && now - last < r.cooldownSec * 1000L) continue;
                LAST_FIRED.put(r.id, now);
            }
            if (!r.pattern.isEmpty()) AvatarDirector.request(r.pattern);
            if (!r.caption.isEmpty()) LetterDirector.post(r.caption);
            // The note names the zone the event reported, which for a "*" rule can be any zone.
            if (r.note) InboxStore.add(ctx, "ゾーン反応：" + zoneLabel(zone) + "（" + zone
                    + "）から見られた", "gaze");
        }
    }

    private static void load() {
        try {
            // A missing file leaves the list empty; the flag is still recomputed below.
            if (file == null || !file.exists()) return;
            String raw = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                String kind = o.optString("kind", "");
                if (!isKind(kind)) continue;
                // getLong makes id mandatory. Loaded values are not re-clamped, and cooldown
                // defaults to 600 whatever the kind.
                Rule r = new Rule(o.getLong("id"), kind,
                        o.optString("zone", ""),
                        o.optString("sensor_mac", ""),
                        o.optDouble("min_delta", 0),
                        o.optString("pattern", ""),
                        o.optString("caption", ""),
                        o.optBoolean("note", false),
                        o.optInt("cooldown_sec", 600),
                        o.optBoolean("enabled", true));
                RULES.add(r);
                // Example: stored ids 3 and 7 leave nextId at 8.
                if (r.id >= nextId) nextId = r.id + 1;
            }
        } catch (Exception e) {
            // Any malformed entry discards all rules read so far rather than keeping a partial
            // set.
            RULES.clear();
        }
        refreshGazeFlag();
    }

    private static void save() {
        try {
            JSONArray arr = new JSONArray();
            for (Rule r : RULES) arr.put(r.toJson());
            // Rewrites the whole file each time, using the file that init set. Errors are
            // swallowed and leave the in-memory list as it is.
            Files.write(file.toPath(), arr.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {}
    }
}
