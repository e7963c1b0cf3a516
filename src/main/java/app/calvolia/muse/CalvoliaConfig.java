/*
 * Reads and writes the floating character's settings in one private SharedPreferences file, with
 * one getter and setter per setting, each opened through the application context so any Context
 * works. Getters fall back to a built-in default when a stored value is missing, blank or outside
 * its allowed set. Setters clamp, trim or silently drop input that would break those rules. Label
 * and seconds helpers turn stored string ids into display text and intervals without touching
 * storage. Writes use apply(), so a later read in the same process already sees the new value.
 */
package app.calvolia.muse;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/** 浮遊キャラ設定の永続化。 */
final class CalvoliaConfig {

    private CalvoliaConfig() {}

    private static final String PREFS = "calvolia_config";

    /**
     * Going through the application context means the result does not depend on which Activity or
     * Service asked; VoiceDestStore and VoiceGenStore open this same file name.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // ---- 時計 ----
    private static final String KEY_CLOCK = "show_clock";

    static boolean showClock(Context c) {
        // The clock is shown when nothing has been saved yet.
        return prefs(c).getBoolean(KEY_CLOCK, true);
    }

    static void setShowClock(Context c, boolean v) {
        prefs(c).edit().putBoolean(KEY_CLOCK, v).apply();
    }

    // ---- センサーチップ ----
    static final String[] CHIP_KEYS = {"temp", "humidity", "pressure", "light", "noise"};

    /**
     * An unknown key is returned unchanged as its own label, and a null key throws because a
     * switch on a String dereferences it.
     */
    static String chipLabel(String key) {
        switch (key) {
            case "temp": return "気温";
            case "humidity": return "湿度";
            case "pressure": return "気圧";
            case "light": return "照度";
            case "noise": return "騒音";
            default: return key;
        }
    }

    private static final String KEY_CHIPS = "sensor_chips";

    /**
     * Returns a fresh HashSet copy, because the set returned by getStringSet is not to be modified
     * in place; setChip edits this copy and writes it back. With nothing saved the result is
     * {"temp"}.
     */
    static Set<String> chips(Context c) {
        Set<String> def = new HashSet<>();
        def.add("temp"); // 初期は気温のみ
        Set<String> s = prefs(c).getStringSet(KEY_CHIPS, def);
        return s != null ? new HashSet<>(s) : def;
    }

    /**
     * Read, modify, then store the whole set; unlike setChips, the key is stored as given without
     * checking CHIP_KEYS.
     */
    static void setChip(Context c, String key, boolean enabled) {
        Set<String> s = chips(c);
        if (enabled) {
            s.add(key);
        } else {
            s.remove(key);
        }
        prefs(c).edit().putStringSet(KEY_CHIPS, s).apply();
    }

    /** チップ集合をまとめて反映（既知のキーのみ残す）。 */
    static void setChips(Context c, Set<String> set) {
        Set<String> clean = new HashSet<>();
        for (String k : CHIP_KEYS) {
            if (set.contains(k)) clean.add(k);
        }
        prefs(c).edit().putStringSet(KEY_CHIPS, clean).apply();
    }

    /** 既知のチップキーか。 */
    static boolean isChipKey(String key) {
        for (String k : CHIP_KEYS) {
            if (k.equals(key)) return true;
        }
        return false;
    }

    // ---- 見回りテンポ（3段）----
    static final String PACE_OTONARI = "otonari";
    static final String PACE_NONBIRI = "nonbiri";   // 既定
    static final String PACE_OYASUMI = "oyasumi";
    static final String[] PACE_IDS = {PACE_OTONARI, PACE_NONBIRI, PACE_OYASUMI};

    private static final String KEY_PACE = "patrol_pace";

    /**
     * A stored id that is not one of PACE_IDS, or null, falls back to nonbiri.
     */
    static String patrolPace(Context c) {
        String v = prefs(c).getString(KEY_PACE, PACE_NONBIRI);
        return isPaceId(v) ? v : PACE_NONBIRI;
    }

    static void setPatrolPace(Context c, String id) {
        // Unknown ids are ignored and the previous pace stays.
        if (!isPaceId(id)) return;
        prefs(c).edit().putString(KEY_PACE, id).apply();
    }

    static boolean isPaceId(String id) {
        for (String p : PACE_IDS) {
            if (p.equals(id)) return true;
        }
        return false;
    }

    /**
     * Converts a pace id to seconds: otonari 5, oyasumi 8*60*60 = 28800, and anything else,
     * nonbiri or unknown, 60.
     */
    static int patrolPaceSec(String id) {
        if (PACE_OTONARI.equals(id)) return 5;
        if (PACE_OYASUMI.equals(id)) return 8 * 60 * 60; // 8時間に1回
        return 60; // 既定：1分に1回
    }

    /**
     * As in patrolPaceSec, every id other than otonari or oyasumi gets the nonbiri label.
     */
    static String patrolPaceLabel(String id) {
        if (PACE_OTONARI.equals(id)) return "おとなり";
        if (PACE_OYASUMI.equals(id)) return "おやすみ";
        return "のんびり";
    }

    // ---- 見た目（不透明度）----
    private static final int OPACITY_LOW = 0;
    private static final int OPACITY_MID = 1;
    private static final int OPACITY_HIGH = 2;

    private static final String KEY_OPACITY = "overlay_opacity";

    /**
     * The stored level is returned as is; only setOpacity clamps, and cardAlpha treats any level
     * other than 0 or 2 like MID.
     */
    static int opacity(Context c) {
        return prefs(c).getInt(KEY_OPACITY, OPACITY_MID);
    }

    static void setOpacity(Context c, int level) {
        // Clamps to 0..2, e.g. -3 becomes 0 and 5 becomes 2.
        int v = Math.max(OPACITY_LOW, Math.min(OPACITY_HIGH, level));
        prefs(c).edit().putInt(KEY_OPACITY, v).apply();
    }

    /** 不透明度→カード地のアルファ(0-255)。 */
    static int cardAlpha(Context c) {
        // Levels map to alpha 70, 115 and 170 out of 255; anything else hits default and gets the
        // MID value 115.
        switch (opacity(c)) {
            case OPACITY_LOW: return 70;
            case OPACITY_HIGH: return 170;
            default: return 115;
        }
    }

    // ---- 声の届け先 ----
    // 値域外は既定（pc）に倒す。
    private static final String VOICE_DEST_PC = "pc";
    private static final String VOICE_DEST_TABLET = "tablet";
    private static final String VOICE_DEST_XZ1 = "xz1";
    private static final String VOICE_DEST_NONE = "none";
    static final String[] VOICE_DESTS = {VOICE_DEST_PC, VOICE_DEST_TABLET, VOICE_DEST_XZ1, VOICE_DEST_NONE};

    private static final String KEY_VOICE_DEST = "voice_dest";

    /**
     * The stored destination is returned only if it is one of VOICE_DESTS; otherwise pc.
     */
    static String voiceDest(Context c) {
        String v = prefs(c).getString(KEY_VOICE_DEST, VOICE_DEST_PC);
        for (String d : VOICE_DESTS) {
            if (d.equals(v)) return v;
        }
        return VOICE_DEST_PC;
    }

    static void setVoiceDest(Context c, String dest) {
        for (String d : VOICE_DESTS) {
            if (d.equals(dest)) {
                prefs(c).edit().putString(KEY_VOICE_DEST, dest).apply();
                return;
            }
        }
        // 値域外は無視
    }

    /**
     * A null dest throws on the switch; any unmatched value, pc included, gets the PC speaker
     * label.
     */
    static String voiceDestLabel(String dest) {
        switch (dest) {
            case VOICE_DEST_TABLET: return "タブレット";
            case VOICE_DEST_XZ1: return "XZ1";
            case VOICE_DEST_NONE: return "声なし";
            default: return "PCスピーカー";
        }
    }

    // ---- キャラ名 ----
    private static final String DEFAULT_CHARA_NAME = "muse";
    private static final String KEY_CHARA_NAME = "chara_name";

    /**
     * The stored name is trimmed again on read, and a blank one becomes the default muse.
     */
    static String charaName(Context c) {
        String v = prefs(c).getString(KEY_CHARA_NAME, DEFAULT_CHARA_NAME);
        return (v != null && !v.trim().isEmpty()) ? v.trim() : DEFAULT_CHARA_NAME;
    }

    /**
     * Null or blank input resets the name to the default instead of being ignored; longer input is
     * trimmed and then cut to its first 20 chars.
     */
    static void setCharaName(Context c, String name) {
        String v = name == null ? "" : name.trim();
        if (v.length() > 20) v = v.substring(0, 20); // 20文字まで
        if (v.isEmpty()) v = DEFAULT_CHARA_NAME;
        prefs(c).edit().putString(KEY_CHARA_NAME, v).apply();
    }

    // ---- 行動原則：シェイク ----
    private static final String DEFAULT_SHAKE_PATTERN = "react_ehehe";
    private static final String KEY_SHAKE_PATTERN = "shake_pattern";

    /**
     * Same fallback as charaName: missing or blank becomes react_ehehe.
     */
    static String shakePattern(Context c) {
        String v = prefs(c).getString(KEY_SHAKE_PATTERN, DEFAULT_SHAKE_PATTERN);
        return (v != null && !v.trim().isEmpty()) ? v.trim() : DEFAULT_SHAKE_PATTERN;
    }

    /**
     * Unlike setCharaName, null or blank input is ignored instead of resetting to the default, and
     * there is no length limit.
     */
    static void setShakePattern(Context c, String pattern) {
        String v = pattern == null ? "" : pattern.trim();
        if (v.isEmpty()) return;
        prefs(c).edit().putString(KEY_SHAKE_PATTERN, v).apply();
    }

    private static final String DEFAULT_SHAKE_CAPTION = "ゆ、揺らさないで…！";
    private static final String KEY_SHAKE_CAPTION = "shake_caption";

    /** シェイク時のキャラの台詞。 */
    static String shakeCaption(Context c) {
        // Only an empty string falls back to the default; the stored caption is not trimmed on
        // read, though setShakeCaption stores only trimmed text.
        String v = prefs(c).getString(KEY_SHAKE_CAPTION, DEFAULT_SHAKE_CAPTION);
        return (v != null && !v.isEmpty()) ? v : DEFAULT_SHAKE_CAPTION;
    }

    static void setShakeCaption(Context c, String caption) {
        String v = caption == null ? "" : caption.trim();
        if (v.isEmpty() || v.length() > 100) return; // 空または100文字超は保存しない
        prefs(c).edit().putString(KEY_SHAKE_CAPTION, v).apply();
    }

    // ---- 行動原則：近接 ----
    private static final String KEY_PROXIMITY_PATTERN = "proximity_pattern";

    /**
     * There is no default pattern: with nothing saved the result is an empty string.
     */
    static String proximityPattern(Context c) {
        String v = prefs(c).getString(KEY_PROXIMITY_PATTERN, "");
        return v != null ? v.trim() : "";
    }

    /**
     * Null or blank input stores an empty string, which clears the pattern; text over 64 chars
     * after trimming is dropped and the old value kept.
     */
    static void setProximityPattern(Context c, String pattern) {
        String v = pattern == null ? "" : pattern.trim();
        if (v.length() > 64) return; // 64文字超は保存しない
        prefs(c).edit().putString(KEY_PROXIMITY_PATTERN, v).apply();
    }
}
