/*
 * On/off switches for the phone features, kept in the private SharedPreferences file
 * "feature_flags" and opened once by init. Only the names in NAMES can be set; any other name, and
 * every name before init, reads as off. A setter that changes a value runs the registered
 * listeners on the caller's thread, which is how BridgeService starts and stops the sensors.
 */
package app.calvolia.muse;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/** 端末機能（歩数・シェイク・視線）のオン／オフ。既定はすべてオフ。 */
final class FeatureFlags {
    private FeatureFlags() {}

    private static final String PREFS = "feature_flags";
    static final String[] NAMES = {"steps", "shake", "gaze"};

    private static volatile SharedPreferences prefs;
    private static final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    static void init(Context c) {
        if (prefs == null) {
            prefs = c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        }
    }

    static void addListener(Runnable r) { listeners.add(r); }

    static void removeListener(Runnable r) { listeners.remove(r); }

    static boolean isKnown(String name) {
        for (String n : NAMES) if (n.equals(name)) return true;
        return false;
    }

    static boolean isEnabled(String name) {
        SharedPreferences p = prefs;
        return p != null && isKnown(name) && p.getBoolean(name, false);
    }

    /** 既知の名前だけ保存する。値が変わった時だけリスナーを呼ぶ。 */
    static boolean setEnabled(String name, boolean on) {
        if (!isKnown(name)) return false;
        if (isEnabled(name) == on) return true;
        prefs.edit().putBoolean(name, on).apply();
        for (Runnable r : listeners) {
            try { r.run(); } catch (Exception ignored) {}
        }
        return true;
    }

    static JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            for (String n : NAMES) o.put(n, isEnabled(n));
        } catch (JSONException ignored) {}
        return o;
    }
}
