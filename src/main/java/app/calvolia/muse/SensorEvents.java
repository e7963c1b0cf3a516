/*
 * Detects notable changes in readings from each sensor MAC and records them as events, kept in an
 * in-memory list and mirrored to events.json in the app's files directory. init must run with a
 * context before events are loaded or saved. observe compares the newest reading with the one
 * before it and with the median of recent noise values, and also checks seismic intensity. Each
 * hit goes through fire, which applies a per-MAC, per-kind cooldown, appends the event, trims the
 * list to 500, rewrites the file and notifies TriggerStore. The list, cooldown map and loaded flag
 * are guarded by LOCK; lastEventWallMs is a volatile flag that callers read and clear.
 */
package app.calvolia.muse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** センサー値の変化からイベントを検出するサービス
 *
 * observe が呼ばれるたびに「最新 1 件」と「直近 N 件」を見て閾値を跨いだらイベントを記録
 * イベントは events.json に保存
 */
public final class SensorEvents {

    /** 直前の readings との差分閾値（差分イベント発火ライン） */
    private static final double PRESSURE_STEP_HPA = 0.8;
    /**
     * Compared as an absolute difference, so both rises and drops fire.
     */
    private static final double TEMPERATURE_STEP_C = 1.5;
    /**
     * Compared without an absolute value, so only rises above the median fire.
     */
    private static final double NOISE_SURGE_DB = 8;
    /** 震度イベントを出す最小値（これ未満の微小な動きはノイズ扱いで除外） */
    private static final double SEISMIC_MIN = 0.1;

    /**
     * Caps both the in-memory list and the saved file; the oldest entries are dropped first.
     */
    private static final int MAX_EVENTS = 500;

    /** 同種イベントの再発火抑止間隔 */
    private static final long COOLDOWN_MS = 10 * 60 * 1000L;      // 通常イベントは 10 分
    /**
     * Cooldowns are measured against the reading's own timestamp, not the wall clock.
     */
    private static final long SEISMIC_COOLDOWN_MS = 5 * 60 * 1000L; // 地震は 5 分

    private static final Object LOCK = new Object();
    /**
     * Ordered oldest first, newest last; readers walk it from the end for the newest events.
     */
    private static final List<JSONObject> EVENTS = new ArrayList<>();
    /** sensor_mac|kind → 最終発火時刻 (ms) */
    private static final java.util.Map<String, Long> LAST_FIRED = new java.util.HashMap<>();

    /**
     * Stays null until init runs; while it is null, eventsFile returns null, so events are kept in
     * memory only and never written.
     */
    private static volatile android.content.Context appContext;
    private static boolean loaded = false;

    /** 最後のイベント発火時刻（wall ms） */
    private static volatile long lastEventWallMs = 0;

    private SensorEvents() {}

    public static void init(android.content.Context ctx) {
        // Only the first call has any effect, and later contexts are ignored.
        if (appContext != null) return;
        appContext = ctx.getApplicationContext();
        load();
    }

    /** 新しい Reading を受けて、直前の同 sensor_mac の最大 N 件と比較しイベントを生成 */
    public static void observe(ReadingStore.Reading now, List<ReadingStore.Reading> sameMacRecent) {
        // Null input is ignored without raising an error.
        if (now == null || now.sensorMac == null || sameMacRecent == null) return;
        // Uses the reading time when it is positive and the current time otherwise; this value
        // drives the cooldown.
        long epochMs = now.readAtMillis > 0 ? now.readAtMillis
                : System.currentTimeMillis();
        /* 直前要素 = get(size-2)（末尾は now と同じ） */
        String mac = now.sensorMac;
        // The list is expected to end with now itself, so at least two entries are needed before
        // there is a previous reading to compare against.
        if (sameMacRecent.size() >= 2) {
            ReadingStore.Reading prev = sameMacRecent.get(sameMacRecent.size() - 2);
            // 気圧差分
            double dp = now.pressure - prev.pressure;
            // Example: 1013.0 to 1012.1 hPa gives dp -0.9, which fires; a change of 0.7 does not.
            if (Math.abs(dp) >= PRESSURE_STEP_HPA) {
                JSONObject extra = new JSONObject();
                try { extra.put("from", prev.pressure); extra.put("to", now.pressure); }
                catch (JSONException ignored) {}
                fire(now, "pressure_step",
                        String.format("気圧が1回前から %+.1f hPa 変化しました", dp), extra, epochMs);
            }
            // 温度差分
            double dt = now.temperature - prev.temperature;
            if (Math.abs(dt) >= TEMPERATURE_STEP_C) {
                JSONObject extra = new JSONObject();
                try { extra.put("from", prev.temperature); extra.put("to", now.temperature); }
                catch (JSONException ignored) {}
                fire(now, "temperature_step",
                        String.format("温度が1回前から %+.1f ℃ 変化しました", dt), extra, epochMs);
            }
            // 騒音急変 (直近 10 件中央値から + 閾値)
            List<Double> recentNoise = new ArrayList<>();
            // Takes up to the 10 readings before now, at indices size-11 through size-2; with size
            // 6 that gives indices 0 to 4, which is exactly 5 values.
            int from = Math.max(0, sameMacRecent.size() - 11);
            for (int i = from; i < sameMacRecent.size() - 1; i++) {
                recentNoise.add(sameMacRecent.get(i).noise);
            }
            // Fewer than 5 earlier samples means no noise check at all.
            if (recentNoise.size() >= 5) {
                recentNoise.sort(null);
                // For an even count this picks the upper middle value, e.g. index 5 of 10 sorted
                // values.
                double med = recentNoise.get(recentNoise.size() / 2);
                // Example: a median of 45 dB and a reading of 53 dB fires.
                if (now.noise - med >= NOISE_SURGE_DB) {
                    JSONObject extra = new JSONObject();
                    try { extra.put("median", med); extra.put("to", now.noise); }
                    catch (JSONException ignored) {}
                    fire(now, "noise_surge",
                            String.format("騒音が直近の中央値 %.0f dB から %.0f dB へ跳ねました", med, now.noise),
                            extra, epochMs);
                }
            }
        }
        /* 震度: 計算が完了した (calcFull) Reading で震度が閾値以上ならイベント */
        if (now.calcFull && !Double.isNaN(now.seismicIntensity)
                && now.seismicIntensity >= SEISMIC_MIN) {
            // The seismic check does not depend on history, so it runs even for a first reading; a
            // NaN pga is saved as JSON null.
            JSONObject extra = new JSONObject();
            try {
                extra.put("seismic", now.seismicIntensity);
                extra.put("pga", Double.isNaN(now.pga) ? JSONObject.NULL : now.pga);
            } catch (JSONException ignored) {}
            fire(now, "seismic",
                    String.format("震度相当 %.2f の揺れを検知しました", now.seismicIntensity),
                    extra, epochMs);
        }
    }

    private static void fire(ReadingStore.Reading now, String kind, String msg,
                             JSONObject values, long nowMs) {
        long cooldown = "seismic".equals(kind) ? SEISMIC_COOLDOWN_MS : COOLDOWN_MS;
        synchronized (LOCK) {
            String key = now.sensorMac + "|" + kind;
            Long prev = LAST_FIRED.get(key);
            // A suppressed event does not move the timestamp, so the cooldown counts from the last
            // event that fired: fired at t, suppressed at t+9 min, fires again at t+10 min. A
            // reading older than the last fired one gives a negative gap and is also suppressed.
            if (prev != null && (nowMs - prev) < cooldown) return; // dedup
            LAST_FIRED.put(key, nowMs);
            // Uses wall time rather than the reading time, so callers can tell how recently
            // anything fired.
            lastEventWallMs = System.currentTimeMillis();
            JSONObject entry = new JSONObject();
            try {
                entry.put("at",          now.readAtIso);
                entry.put("sensor_mac",  now.sensorMac);
                String label = BridgeState.getSensorLabel(now.sensorMac);
                entry.put("sensor_label", label != null ? label : JSONObject.NULL);
                entry.put("kind",        kind);
                entry.put("message",     msg);
                entry.put("values",      values);
            } catch (JSONException ignored) {}
            EVENTS.add(entry);
            while (EVENTS.size() > MAX_EVENTS) EVENTS.remove(0);
            // The whole file is rewritten for each event, and TriggerStore is notified while LOCK
            // is still held, so both happen in firing order.
            saveLocked();
            /* トリガ機能へ通知 */
            TriggerStore.onEvent(appContext, kind, now.sensorMac, msg, values);
        }
    }

    /** 最終イベント発火時刻（wall ms timestamp）。0 なら未発火 */
    public static long lastEventWallMs() { return lastEventWallMs; }

    /** 驚き検出を消費（最終発火時刻を 0 に戻す）*/
    public static void acknowledgeSurprise() { lastEventWallMs = 0; }

    /** 直近のイベントメッセージ 1 件を取得
     * 該当無しなら null
     */
    public static String latestEventMessage() {
        synchronized (LOCK) {
            if (EVENTS.isEmpty()) return null;
            JSONObject last = EVENTS.get(EVENTS.size() - 1);
            // An empty message counts as no message and returns null.
            String m = last.optString("message", "");
            return m.isEmpty() ? null : m;
        }
    }

    /** 直近イベント群（新しい順）を JSON で返す */
    public static JSONObject recentJson(int limit) {
        JSONObject out = new JSONObject();
        JSONArray arr = new JSONArray();
        synchronized (LOCK) {
            // The limit is kept within 1 to 500, so a request of 0 or less still returns the
            // newest event when one exists.
            int n = Math.min(Math.max(1, limit), MAX_EVENTS);
            for (int i = EVENTS.size() - 1; i >= 0 && arr.length() < n; i--) {
                arr.put(EVENTS.get(i));
            }
        }
        // ok is always true, even when there are no events.
        try { out.put("ok", true); out.put("events", arr); } catch (JSONException ignored) {}
        return out;
    }

    private static java.io.File eventsFile() {
        return appContext == null ? null : new java.io.File(appContext.getFilesDir(), "events.json");
    }
    private static void saveLocked() {
        java.io.File f = eventsFile();
        if (f == null) return;
        try {
            JSONArray arr = new JSONArray();
            for (JSONObject e : EVENTS) arr.put(e);
            // Overwrites the file in place; any I/O failure is ignored, and the in-memory list
            // stays the reference copy.
            try (java.io.FileOutputStream fos = new java.io.FileOutputStream(f)) {
                fos.write(arr.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {}
    }
    private static void load() {
        synchronized (LOCK) {
            if (loaded) return;
            // The flag is set before reading, so a failed or unreadable file is not retried later.
            loaded = true;
            java.io.File f = eventsFile();
            if (f == null || !f.exists()) return;
            try (java.io.FileInputStream fis = new java.io.FileInputStream(f)) {
                // A single read call is used, so only the n bytes actually read are parsed.
                byte[] raw = new byte[(int) f.length()];
                int n = fis.read(raw);
                if (n <= 0) return;
                // Parsing finishes before anything is added, so malformed JSON leaves the list
                // empty; entries that are not objects are skipped.
                JSONArray arr = new JSONArray(new String(raw, 0, n, java.nio.charset.StandardCharsets.UTF_8));
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject e = arr.optJSONObject(i);
                    if (e != null) EVENTS.add(e);
                }
                while (EVENTS.size() > MAX_EVENTS) EVENTS.remove(0);
            } catch (Exception ignored) {}
        }
    }
}
