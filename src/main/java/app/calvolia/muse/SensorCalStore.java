/*
 * Keeps additive calibration offsets for seven sensor quantities in a private SharedPreferences
 * file, checks them against per-key ± limits, and adds them to readings. The KEYS array drives the
 * string-switch helpers (label, unit, limit, get, set), so loops over KEYS can read and write
 * Offsets fields without naming each one. save checks every key before it writes anything, and
 * load clamps what it reads, so apply only ever adds in-range offsets. apply reloads the offsets
 * on every call. The JSON helpers expose the offsets, limits and units under the same key names.
 */
package app.calvolia.muse;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/** センサーの加算オフセット（補正）の保持・検証 */
final class SensorCalStore {

    /**
     * Each field defaults to 0.0, which apply treats as no correction; get and set map KEYS names
     * onto these fields.
     */
    static final class Offsets {
        double temp, humidity, pressure, light, noise, eco2, etvoc;
    }

    /**
     * save checks keys in this order and returns only the first failure, so if both temp and
     * humidity are out of range, only the temp message comes back.
     */
    static final String[] KEYS =
            { "temp", "humidity", "pressure", "light", "noise", "eco2", "etvoc" };

    static String label(String k) {
        switch (k) {
            case "temp": return "気温";
            case "humidity": return "湿度";
            case "pressure": return "気圧";
            case "light": return "照度";
            case "noise": return "騒音";
            case "eco2": return "eCO2";
            case "etvoc": return "eTVOC";
            // An unknown key is shown as the key text itself.
            default: return k;
        }
    }

    static String unit(String k) {
        switch (k) {
            case "temp": return "℃";
            case "humidity": return "%";
            case "pressure": return "hPa";
            case "light": return "lx";
            case "noise": return "dB";
            case "eco2": return "ppm";
            case "etvoc": return "ppb";
            default: return "";
        }
    }

    /** 加算オフセットの許容幅（±） */
    static double limit(String k) {
        switch (k) {
            case "temp": return 5;
            case "humidity": return 20;
            case "pressure": return 10;
            case "light": return 500;
            case "noise": return 10;
            case "eco2": return 500;
            case "etvoc": return 500;
            // An unknown key gets limit 0, so check rejects any nonzero value for it and
            // clampOffset forces it to 0.
            default: return 0;
        }
    }

    static boolean isKey(String k) {
        // Linear scan with a case-sensitive exact match.
        for (String x : KEYS) if (x.equals(k)) return true;
        return false;
    }

    static double get(Offsets o, String k) {
        switch (k) {
            case "temp": return o.temp;
            case "humidity": return o.humidity;
            case "pressure": return o.pressure;
            case "light": return o.light;
            case "noise": return o.noise;
            case "eco2": return o.eco2;
            case "etvoc": return o.etvoc;
            default: return 0;
        }
    }

    static void set(Offsets o, String k, double v) {
        switch (k) {
            case "temp": o.temp = v; break;
            case "humidity": o.humidity = v; break;
            case "pressure": o.pressure = v; break;
            case "light": o.light = v; break;
            case "noise": o.noise = v; break;
            case "eco2": o.eco2 = v; break;
            case "etvoc": o.etvoc = v; break;
        }
    }

    static String format(double v) {
        // Whole numbers print without a fraction, so 5.0 gives "5" and 2.5 gives "2.5"; check uses
        // this for the limit in its message.
        return v == Math.rint(v) ? Long.toString(Math.round(v)) : Double.toString(v);
    }

    private static final String PREFS = "sensor_cal";

    private SensorCalStore() {}

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** 1項目の検証。有効なら null */
    static String check(String k, double v) {
        // NaN must be rejected here because the range test below would pass it, since NaN > lim is
        // false.
        if (Double.isNaN(v) || Double.isInfinite(v)) {
            return label(k) + "は数値で指定してください";
        }
        double lim = limit(k);
        // The bound is inclusive: a temp offset of 5 passes, while 5.01 fails with a message
        // naming ±5 and the ℃ unit.
        if (Math.abs(v) > lim) {
            return label(k) + "のオフセットは±" + format(lim) + unit(k) + "の範囲で指定してください";
        }
        return null;
    }

    static Offsets load(Context ctx) {
        SharedPreferences p = prefs(ctx);
        Offsets o = new Offsets();
        // Values are stored as float and widened back to double, so a saved 0.1 comes back
        // slightly off; a missing key reads as 0.
        o.temp = clampOffset("temp", p.getFloat("off_temp", 0));
        o.humidity = clampOffset("humidity", p.getFloat("off_humidity", 0));
        o.pressure = clampOffset("pressure", p.getFloat("off_pressure", 0));
        o.light = clampOffset("light", p.getFloat("off_light", 0));
        o.noise = clampOffset("noise", p.getFloat("off_noise", 0));
        o.eco2 = clampOffset("eco2", p.getFloat("off_eco2", 0));
        o.etvoc = clampOffset("etvoc", p.getFloat("off_etvoc", 0));
        return o;
    }

    private static double clampOffset(String k, double v) {
        // A non-finite stored value becomes 0, not the limit.
        if (Double.isNaN(v) || Double.isInfinite(v)) return 0;
        double lim = limit(k);
        // Out-of-range stored values are pulled to the nearest bound, e.g. a stored humidity
        // offset of 25 loads as 20.
        return Math.max(-lim, Math.min(lim, v));
    }

    /** 検証して保存。失敗時はメッセージ、成功時は null */
    static String save(Context ctx, Offsets o) {
        // Every key is validated before the editor is opened, so a bad value leaves all stored
        // offsets unchanged.
        for (String k : KEYS) {
            String err = check(k, get(o, k));
            if (err != null) return err;
        }
        SharedPreferences.Editor e = prefs(ctx).edit();
        e.putFloat("off_temp", (float) o.temp);
        e.putFloat("off_humidity", (float) o.humidity);
        e.putFloat("off_pressure", (float) o.pressure);
        e.putFloat("off_light", (float) o.light);
        e.putFloat("off_noise", (float) o.noise);
        e.putFloat("off_eco2", (float) o.eco2);
        e.putFloat("off_etvoc", (float) o.etvoc);
        // apply() writes to disk asynchronously, but the in-memory preferences change at once, so
        // a following load already sees the new values.
        e.apply();
        return null;
    }

    /** 補正値を rec.* へ加算。オフセット0の項目には触れない */
    static void apply(Context ctx, ReadingStore.Reading rec) {
        Offsets o = load(ctx);
        // A zero offset skips the field entirely, so raw values outside the ranges below pass
        // through unclamped; only corrected values are clamped, e.g. a temperature of 58 with
        // offset +5 becomes 60.
        if (o.temp != 0) rec.temperature =
                clamp(rec.temperature + o.temp, -10, 60);
        if (o.humidity != 0) rec.humidity =
                clamp(rec.humidity + o.humidity, 0, 100);
        if (o.pressure != 0) rec.pressure =
                clamp(rec.pressure + o.pressure, 700, 1100);
        // Integer fields are clamped before rounding, so a light value of 1800 with offset +300.4
        // becomes 2000.
        if (o.light != 0) rec.light =
                (int) Math.round(clamp(rec.light + o.light, 0, 2000));
        if (o.noise != 0) rec.noise =
                clamp(rec.noise + o.noise, 0, 120);
        if (o.eco2 != 0) rec.eCO2 =
                (int) Math.round(clamp(rec.eCO2 + o.eco2, 0, 10000));
        if (o.etvoc != 0) rec.eTVOC =
                (int) Math.round(clamp(rec.eTVOC + o.etvoc, 0, 10000));
    }

    private static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /** {temp:…, …} の JSON */
    static JSONObject toJson(Offsets o) {
        JSONObject j = new JSONObject();
        try {
            // put throws for a non-finite value, which ends the loop and leaves the keys after it
            // out of the result.
            for (String k : KEYS) j.put(k, get(o, k));
        } catch (JSONException ignored) {}
        return j;
    }

    /** {temp:5, …} 許容幅の JSON */
    static JSONObject limitsJson() {
        JSONObject j = new JSONObject();
        try {
            for (String k : KEYS) j.put(k, limit(k));
        } catch (JSONException ignored) {}
        return j;
    }

    /** {temp:"℃", …} 単位の JSON */
    static JSONObject unitsJson() {
        JSONObject j = new JSONObject();
        try {
            for (String k : KEYS) j.put(k, unit(k));
        } catch (JSONException ignored) {}
        return j;
    }
}
