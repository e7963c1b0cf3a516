/*
 * Keeps the latest heart rate and connection state in static volatile fields, written by the
 * listener's Bluetooth threads and read by any caller. Each write runs every registered listener
 * synchronously. Writers update fields one at a time without a lock, so a reader may see a new bpm
 * next to an older timestamp or device. toJson builds the snapshot readers receive.
 */
package app.calvolia.muse;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * BLE心拍センサーの最新値を、接続状態とセットで保持する process-wide なメモリストア。
 *
 * 永続化はしない。切断されても値は消えず、最後の値のまま読める。
 * updated_at は最後に値を受信した時刻。
 */
public final class HeartRateStore {
    private HeartRateStore() {
    }

    // 値や状態が変わるたびに呼ばれるリスナー。
    private static final List<Runnable> listeners =
            new CopyOnWriteArrayList<>();

    /**
     * Listeners are kept in a copy-on-write list, so notifyListeners can iterate while listeners
     * are added or removed. Registering the same runnable twice makes it run twice.
     */
    public static void addListener(Runnable r) {
        listeners.add(r);
    }

    public static void removeListener(Runnable r) {
        listeners.remove(r);
    }

    /**
     * Listeners run on the caller's thread, often a Bluetooth callback thread, in the order they
     * were registered.
     */
    private static void notifyListeners() {
        for (Runnable r : listeners) {
            try {
                r.run();
            } catch (Exception ignored) {
                // リスナー側の例外で通知を止めない。
            }
        }
    }

    /**
     * Null until the first reading and never reset afterwards.
     */
    private static volatile Integer bpm;
    private static volatile long updatedAtMillis;
    private static volatile String updatedAtIso;

    private static volatile boolean connected;
    private static volatile String deviceName;
    private static volatile String deviceAddress;
    private static volatile String lastError;

    public static Integer getBpm() {
        return bpm;
    }

    public static boolean isConnected() {
        return connected;
    }

    public static String getLastError() {
        return lastError;
    }

    /** 通知を1拍受信したら呼ぶ（接続中であることもこの時点で確定する）。 */
    public static void updateValue(int newBpm) {
        bpm = newBpm;
        updatedAtMillis = System.currentTimeMillis();
        updatedAtIso = nowIso();
        // A received reading also counts as proof of connection and clears any error.
        connected = true;
        lastError = null;
        notifyListeners();
    }

    /** 接続したら呼ぶ。空の名前・アドレスは前の値を残す。 */
    public static void setConnected(String newDeviceName, String newDeviceAddress) {
        connected = true;
        lastError = null;
        // A null or empty name or address keeps the stored one.
        if (newDeviceName != null && !newDeviceName.isEmpty()) {
            deviceName = newDeviceName;
        }
        if (newDeviceAddress != null && !newDeviceAddress.isEmpty()) {
            deviceAddress = newDeviceAddress;
        }
        notifyListeners();
    }

    /** 切断されたら呼ぶ。値と device はそのまま残す。 */
    public static void setDisconnected(String error) {
        connected = false;
        // A null error keeps whatever error was already stored.
        if (error != null) {
            lastError = error;
        }
        notifyListeners();
    }

    public static void setError(String error) {
        lastError = error;
        notifyListeners();
    }

    public static void clearError() {
        lastError = null;
        notifyListeners();
    }

    public static JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            if (bpm == null) {
                o.put("bpm", JSONObject.NULL);
                o.put("updated_at", JSONObject.NULL);
                o.put("age_sec", JSONObject.NULL);
            } else {
                o.put("bpm", bpm);
                o.put("updated_at", updatedAtIso);
                // Whole seconds, e.g. 2500 ms old gives 2. max clamps to 0 if the clock has moved
                // back.
                o.put("age_sec", Math.max(0, (System.currentTimeMillis() - updatedAtMillis) / 1000));
            }
            o.put("connected", connected);
            // An empty or null name falls back to the address. If both are null, the field is JSON
            // null.
            String dev = (deviceName != null && !deviceName.isEmpty()) ? deviceName : deviceAddress;
            o.put("device", dev == null ? JSONObject.NULL : dev);
        } catch (JSONException ignored) {
        }
        return o;
    }

    static String nowIso() {
        return OffsetDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }
}
