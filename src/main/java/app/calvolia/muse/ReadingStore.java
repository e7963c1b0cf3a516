/*
 * Holds the most recent sensor reading in memory, writes it to latest.json in the files directory
 * and reads it back once through init. update is the main path: it replaces the latest value,
 * clears the last error, writes the file, appends to a per-MAC history capped at 300 entries,
 * hands a history snapshot to SensorEvents and then runs every registered listener; noteSecondary
 * does only the history step. The latest value and error are volatile fields shared across
 * threads, while the history map is guarded by its own lock. Reading carries one snapshot and
 * converts to and from JSON.
 */
package app.calvolia.muse;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;

import org.json.JSONObject;

/**
 * 最新の計測値と、センサーごとの取得履歴を保持する。
 * 最新値は filesDir/latest.json に保存し、起動時に読み戻す。
 */
public final class ReadingStore {
    private ReadingStore() {}

    /**
     * Null until init loads a saved value or update runs.
     */
    private static volatile Reading latest;
    private static volatile String lastError;
    /**
     * Copy-on-write so listeners can be added or removed while notifyListeners iterates.
     */
    private static final java.util.List<Runnable> listeners =
            new java.util.concurrent.CopyOnWriteArrayList<>();

    /** 変化通知を受け取る（UIスレッドとは限らない）。 */
    public static void addListener(Runnable r) { listeners.add(r); }

    public static void removeListener(Runnable r) { listeners.remove(r); }

    /**
     * Runs listeners on the calling thread in registration order; an exception from one is
     * swallowed so the rest still run.
     */
    private static void notifyListeners() {
        for (Runnable r : listeners) {
            try { r.run(); } catch (Exception ignored) {}
        }
    }

    /**
     * Set by init; until then storeFile returns null, so a reading passed to update is kept in
     * memory only.
     */
    private static volatile Context appContext;

    /**
     * アプリ起動時に呼ぶ（初回のみ有効）。保存された最新値を読み戻す。
     */
    public static void init(Context ctx) {
        // Only the first call loads and starts SensorEvents; later calls do nothing.
        if (appContext == null) {
            appContext = ctx.getApplicationContext();
            load();
            SensorEvents.init(ctx);
        }
    }

    public static Reading getLatest() {
        return latest;
    }

    public static String getLastError() {
        return lastError;
    }

    public static void update(Reading r) {
        // Listeners run last, so they already see the new latest value, the cleared error, the
        // written file and the history entry.
        latest = r;
        lastError = null;
        save(r);                        // 最新値をファイルに保存
        track(r);
        notifyListeners();
    }

    /** 履歴への蓄積だけを行う（最新値は上書きしない）。 */
    public static void noteSecondary(Reading r) {
        // Leaves latest, the file and the listeners untouched.
        track(r);
    }

    /** センサーごとの履歴の上限件数。 */
    private static final int HISTORY_CAP = 300;

    /** センサーMACごとの取得値リングバッファ（古い順）。 */
    private static final java.util.Map<String, java.util.ArrayDeque<Reading>> HISTORY = new java.util.HashMap<>();

    /** 履歴に蓄積して SensorEvents に渡す（MAC の無い値は無視）。 */
    private static void track(Reading r) {
        // A reading without a MAC is neither kept nor passed to SensorEvents.
        if (r == null || r.sensorMac == null) return;
        java.util.ArrayDeque<Reading> dq;
        java.util.List<Reading> snapshot;
        synchronized (HISTORY) {
            dq = HISTORY.get(r.sensorMac);
            if (dq == null) {
                dq = new java.util.ArrayDeque<>();
                HISTORY.put(r.sensorMac, dq);
            }
            dq.addLast(r);
            while (dq.size() > HISTORY_CAP) dq.removeFirst();
            // Copied inside the lock so SensorEvents.observe runs outside it on a list later track
            // calls can't change.
            snapshot = new java.util.ArrayList<>(dq);
        }
        SensorEvents.observe(r, snapshot);
    }

    /** 保持済みの履歴（古い順）。無ければ空。 */
    public static java.util.List<Reading> historyFor(String mac) {
        synchronized (HISTORY) {
            java.util.ArrayDeque<Reading> dq = HISTORY.get(mac);
            // Returns a copy; changing it does not affect the stored history.
            return dq == null ? new java.util.ArrayList<>() : new java.util.ArrayList<>(dq);
        }
    }

    /** 履歴のあるセンサーMAC一覧。 */
    public static java.util.List<String> historyMacs() {
        synchronized (HISTORY) {
            return new java.util.ArrayList<>(HISTORY.keySet());
        }
    }

    public static void setError(String msg) {
        // The latest reading is kept; only the error text changes until the next update clears it.
        lastError = msg;
        notifyListeners();
    }

    public static String nowIso() {
        // Uses the device's current offset, in the form fromJson parses back into readAtMillis.
        return OffsetDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    // ---- 永続化（内部ストレージ filesDir/latest.json） ----

    private static java.io.File storeFile() {
        return (appContext == null) ? null : new java.io.File(appContext.getFilesDir(), "latest.json");
    }

    private static void save(Reading r) {
        java.io.File f = storeFile();
        if (f == null) return;
        // Overwrites the whole file on every update; any failure is ignored.
        try (java.io.FileOutputStream fos = new java.io.FileOutputStream(f)) {
            fos.write(r.toJson().toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            // 保存失敗は無視する
        }
    }

    private static void load() {
        java.io.File f = storeFile();
        if (f == null || !f.exists()) return;
        try (java.io.FileInputStream fis = new java.io.FileInputStream(f)) {
            // Buffer sized to the file; only the bytes the single read returns are decoded.
            byte[] b = new byte[(int) f.length()];
            int n = fis.read(b);
            if (n > 0) {
                String s = new String(b, 0, n, StandardCharsets.UTF_8);
                // Any parse failure leaves latest null.
                latest = Reading.fromJson(new JSONObject(s));
            }
        } catch (Exception ignored) {
            // 壊れていたら未取得のまま
        }
    }

    /** 1回分の計測スナップショット。 */
    public static final class Reading {
        public String readAtIso;     // 計測時刻（ISO8601）
        /**
         * Epoch ms derived by fromJson from readAtIso, 0 when that fails to parse; toJson does not
         * write it.
         */
        public long readAtMillis;
        /** 計測元センサーのMAC。 */
        public String sensorMac;
        public int seq;
        public double temperature;
        public double humidity;
        public int light;
        public double pressure;
        public double noise;
        public int eTVOC;
        public int eCO2;
        /** thi 値（NaN=未算出）。 */
        public double thi = Double.NaN;
        /** WBGT 値（NaN=未算出）。 */
        public double wbgt = Double.NaN;
        /** 振動・加速度系の値を持つ場合のみ true。false なら JSON ではそれらを null にする。 */
        public boolean calcFull = false;
        /**
         * -1 and NaN mark absent values; toJson writes these fields only when calcFull is true.
         */
        public int vibration = -1;
        public double si = Double.NaN;
        public double pga = Double.NaN;
        public double seismicIntensity = Double.NaN;
        public double accX = Double.NaN;
        public double accY = Double.NaN;
        public double accZ = Double.NaN;

        public JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                // received_at and read_at both carry readAtIso.
                o.put("received_at", readAtIso);
                o.put("read_at", readAtIso);
                o.put("sensor_mac", sensorMac == null ? JSONObject.NULL : sensorMac);
                // The label is looked up from BridgeState by MAC when serializing and is not
                // stored in the reading.
                String sensorLabel = BridgeState.getSensorLabel(sensorMac);
                o.put("sensor_label", sensorLabel == null ? JSONObject.NULL : sensorLabel);
                o.put("seq", seq);
                o.put("temperature", temperature);
                o.put("humidity", humidity);
                o.put("light", light);
                o.put("pressure", pressure);
                o.put("noise", noise);
                o.put("eTVOC", eTVOC);
                o.put("eCO2", eCO2);
                // NaN is written as JSON null because JSONObject.put rejects non-finite numbers.
                if (Double.isNaN(thi)) o.put("thi", JSONObject.NULL);
                else o.put("thi", thi);
                if (Double.isNaN(wbgt)) o.put("wbgt", JSONObject.NULL);
                else o.put("wbgt", wbgt);
                if (calcFull) {
                    // A value still NaN is written as null, as thi and wbgt are above.
                    o.put("vibration", vibration);
                    o.put("si", Double.isNaN(si) ? JSONObject.NULL : si);
                    o.put("pga", Double.isNaN(pga) ? JSONObject.NULL : pga);
                    o.put("seismic_intensity",
                            Double.isNaN(seismicIntensity) ? JSONObject.NULL : seismicIntensity);
                    o.put("acc_x", Double.isNaN(accX) ? JSONObject.NULL : accX);
                    o.put("acc_y", Double.isNaN(accY) ? JSONObject.NULL : accY);
                    o.put("acc_z", Double.isNaN(accZ) ? JSONObject.NULL : accZ);
                } else {
                    o.put("vibration", JSONObject.NULL);
                    o.put("si", JSONObject.NULL);
                    o.put("pga", JSONObject.NULL);
                    o.put("seismic_intensity", JSONObject.NULL);
                    o.put("acc_x", JSONObject.NULL);
                    o.put("acc_y", JSONObject.NULL);
                    o.put("acc_z", JSONObject.NULL);
                }
            } catch (org.json.JSONException ignored) {}
            return o;
        }

        /** JSON から戻す。欠けた値は既定値（NaN／-1）になる。 */
        static Reading fromJson(JSONObject o) {
            Reading r = new Reading();
            // received_at is not read back; only read_at is.
            r.readAtIso = o.optString("read_at", "");
            // A null or absent sensor_mac leaves sensorMac null.
            if (o.has("sensor_mac") && !o.isNull("sensor_mac"))
                r.sensorMac = o.optString("sensor_mac", null);
            // Missing numbers come back as -1 or NaN, unlike a fresh Reading whose plain fields
            // start at 0.
            r.seq = o.optInt("seq", -1);
            r.temperature = o.optDouble("temperature", Double.NaN);
            r.humidity = o.optDouble("humidity", Double.NaN);
            r.light = o.optInt("light", -1);
            r.pressure = o.optDouble("pressure", Double.NaN);
            r.noise = o.optDouble("noise", Double.NaN);
            r.eTVOC = o.optInt("eTVOC", -1);
            r.eCO2 = o.optInt("eCO2", -1);
            // isNull is also true for an absent key, so a missing thi stays NaN.
            r.thi = o.isNull("thi") ? Double.NaN : o.optDouble("thi", Double.NaN);
            r.wbgt = o.isNull("wbgt") ? Double.NaN : o.optDouble("wbgt", Double.NaN);
            // calcFull is inferred from vibration alone: a non-null vibration restores all motion
            // fields, matching what toJson writes.
            if (o.has("vibration") && !o.isNull("vibration")) {
                r.calcFull = true;
                r.vibration = o.optInt("vibration", -1);
                r.si = o.optDouble("si", Double.NaN);
                r.pga = o.optDouble("pga", Double.NaN);
                r.seismicIntensity = o.optDouble("seismic_intensity", Double.NaN);
                r.accX = o.optDouble("acc_x", Double.NaN);
                r.accY = o.optDouble("acc_y", Double.NaN);
                r.accZ = o.optDouble("acc_z", Double.NaN);
            }
            try {
                // An empty or malformed read_at fails to parse and gives 0.
                r.readAtMillis = OffsetDateTime.parse(r.readAtIso).toInstant().toEpochMilli();
            } catch (Exception e) {
                r.readAtMillis = 0;
            }
            return r;
        }
    }
}
