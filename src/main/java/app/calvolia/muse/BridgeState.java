/*
 * Keeps the bridge's reading settings in the private SharedPreferences file "bridge_state",
 * opened once through the application context by init. Getters fall back to their defaults until
 * init has run, so stores that serialise readings can call them at any time. Every setter writes
 * with apply(), so the next read in the same process already sees the value, and then runs each
 * registered listener on the caller's thread.
 */
package app.calvolia.muse;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/** 読取の設定（周期読取・時間帯・センサー MAC・表示名）の永続化。 */
final class BridgeState {
    private BridgeState() {}

    private static final String PREFS = "bridge_state";
    private static final String KEY_POLLING = "polling";
    private static final String KEY_INTERVAL = "poll_interval_sec";
    private static final String KEY_WIN_START = "window_start_hour";
    private static final String KEY_WIN_END = "window_end_hour";
    private static final String KEY_MAC = "sensor_mac";
    private static final String KEY_LABELS = "sensor_labels";
    private static final String KEY_WOL_HOST = "wol_host";

    static final int MIN_INTERVAL_SEC = 10;
    static final int MAX_INTERVAL_SEC = 86400;
    private static final int DEFAULT_INTERVAL_SEC = 60;

    /** Null until init; the first call wins. */
    private static volatile SharedPreferences prefs;
    private static final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    static void init(Context c) {
        if (prefs == null) {
            prefs = c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        }
    }

    static void addListener(Runnable r) { listeners.add(r); }

    static void removeListener(Runnable r) { listeners.remove(r); }

    /** 変更のたびに呼ぶ。リスナーの例外は握りつぶして残りを続ける。 */
    private static void notifyListeners() {
        for (Runnable r : listeners) {
            try { r.run(); } catch (Exception ignored) {}
        }
    }

    static boolean isPolling() {
        SharedPreferences p = prefs;
        return p != null && p.getBoolean(KEY_POLLING, false);
    }

    static void setPolling(boolean on) {
        prefs.edit().putBoolean(KEY_POLLING, on).apply();
        notifyListeners();
    }

    /** 周期（秒）。保存値も 10..86400 に収めて返す。 */
    static int getPollIntervalSec() {
        SharedPreferences p = prefs;
        int v = p == null ? DEFAULT_INTERVAL_SEC : p.getInt(KEY_INTERVAL, DEFAULT_INTERVAL_SEC);
        return Math.max(MIN_INTERVAL_SEC, Math.min(MAX_INTERVAL_SEC, v));
    }

    static void setPollIntervalSec(int sec) {
        int v = Math.max(MIN_INTERVAL_SEC, Math.min(MAX_INTERVAL_SEC, sec));
        prefs.edit().putInt(KEY_INTERVAL, v).apply();
        notifyListeners();
    }

    static int getWindowStartHour() {
        SharedPreferences p = prefs;
        return p == null ? 0 : p.getInt(KEY_WIN_START, 0);
    }

    static int getWindowEndHour() {
        SharedPreferences p = prefs;
        return p == null ? 0 : p.getInt(KEY_WIN_END, 0);
    }

    /** 読取時間帯（時 0..23）。開始＝終了なら終日。 */
    static void setWindow(int startHour, int endHour) {
        prefs.edit().putInt(KEY_WIN_START, startHour).putInt(KEY_WIN_END, endHour).apply();
        notifyListeners();
    }

    /**
     * The window is [start, end) in local hours. Equal hours mean always open, and start > end
     * wraps past midnight: 22..6 is open at 23 and at 5, closed at 6 and at 21.
     */
    static boolean isWindowOpen() {
        int start = getWindowStartHour();
        int end = getWindowEndHour();
        if (start == end) return true;
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (start < end) return h >= start && h < end;
        return h >= start || h < end;
    }

    /** 読み取るセンサーの MAC。未設定・空は null（＝スキャンで探す）。 */
    static String getSensorMac() {
        SharedPreferences p = prefs;
        String v = p == null ? null : p.getString(KEY_MAC, null);
        return (v == null || v.trim().isEmpty()) ? null : v.trim();
    }

    /** null／空で解除。 */
    static void setSensorMac(String mac) {
        String v = mac == null ? "" : mac.trim().toUpperCase();
        prefs.edit().putString(KEY_MAC, v).apply();
        notifyListeners();
    }

    private static JSONObject labels() {
        SharedPreferences p = prefs;
        try {
            return new JSONObject(p == null ? "{}" : p.getString(KEY_LABELS, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** MAC ごとの表示名。無ければ null。 */
    static String getSensorLabel(String mac) {
        if (mac == null) return null;
        String v = labels().optString(mac, "");
        return v.isEmpty() ? null : v;
    }

    /** 表示名をまとめて反映する（空の名前はその MAC の表示名を消す）。 */
    static void setSensorLabels(JSONObject in) {
        JSONObject all = labels();
        Iterator<String> it = in.keys();
        while (it.hasNext()) {
            String mac = it.next();
            String label = in.optString(mac, "").trim();
            if (label.isEmpty()) all.remove(mac);
            else {
                try { all.put(mac, label); } catch (JSONException ignored) {}
            }
        }
        prefs.edit().putString(KEY_LABELS, all.toString()).apply();
        notifyListeners();
    }

    /** PC 起こし先のホスト（未設定は null）。 */
    static String getWolHost() {
        SharedPreferences p = prefs;
        String v = p == null ? null : p.getString(KEY_WOL_HOST, null);
        return (v == null || v.trim().isEmpty()) ? null : v.trim();
    }

    static JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("polling", isPolling());
            o.put("poll_interval_sec", getPollIntervalSec());
            o.put("window_start_hour", getWindowStartHour());
            o.put("window_end_hour", getWindowEndHour());
            o.put("window_open", isWindowOpen());
            String mac = getSensorMac();
            o.put("sensor_mac", mac == null ? JSONObject.NULL : mac);
            o.put("sensor_labels", labels());
        } catch (JSONException ignored) {}
        return o;
    }
}
