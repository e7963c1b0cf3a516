/*
 * Stores named theme definitions in a private SharedPreferences file as one JSON array string,
 * together with the active theme name and a revision counter. A theme holds the wallpaper,
 * parallax layers, avatar placement, per-slot placement and UI colours. Every read goes through
 * list, which reparses the whole array. Every write (put, remove, ensureDefaults) rebuilds the
 * array and stores it with an incremented revision, so callers can poll rev to notice additions,
 * removals and switches. Theme.fromJson and Theme.toJson convert between the two forms, clamping
 * numbers on the way in. All public entry points lock on the class, so no other read-modify-write
 * from this class can run between put or remove reading and writing.
 */
package app.calvolia.muse;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * テーマストア。壁紙・アバター配置・スロット配置・UI色をひとまとめにした
 * 「テーマ」定義を保持し、アクティブテーマを管理する。
 */
final class ThemeStore {
    /**
     * Preference file name and keys: defs holds the theme JSON array, active holds the chosen
     * theme name, and rev holds a counter bumped on every stored change.
     */
    private static final String PREFS = "themes";
    private static final String KEY_DEFS = "defs";
    private static final String KEY_ACTIVE = "active";
    private static final String KEY_REV = "rev";

    /** レイヤー名（役割）から既定の視差係数を決める */
    static double roleDepth(String role) {
        // A null role and any unrecognised name share the middle coefficient 0.3. English and
        // Japanese role names map to the same values, e.g. "near" and "近景" both give 1.4.
        if (role == null) return 0.3;
        switch (role) {
            case "far":
            case "遠景":
                return 0.1;
            case "floor":
            case "床":
                return 1.0;
            case "near":
            case "近景":
                return 1.4;
            default:
                return 0.3;
        }
    }

    /** "#RRGGBB" / "#RRGGBBAA" → Color int。不正な入力は null */
    static Integer parseColor(String hex) {
        if (hex == null) return null;
        String s = hex.trim();
        // Only a leading '#' is accepted. Lengths other than 6 or 8 digits fall through to null,
        // and so do non-hex digits, via the caught exception.
        if (!s.startsWith("#")) return null;
        s = s.substring(1);
        try {
            long v;
            if (s.length() == 6) {
                v = Long.parseLong(s, 16);
                // Six digits get full opacity OR-ed in, e.g. "#FF0000" parses to 0xFFFF0000.
                // Narrowing the long to int puts the alpha byte in the sign bit.
                return (int) (0xFF000000L | v);
            } else if (s.length() == 8) { // RRGGBBAA → AARRGGBB
                v = Long.parseLong(s, 16);
                // The trailing alpha byte moves to the top and the colour shifts down one byte, so
                // "#11223344" gives 0x44112233. Shift binds tighter than OR, so no extra
                // parentheses are needed.
                long argb = (v & 0xFF) << 24 | (v >> 8);
                return (int) argb;
            }
        } catch (NumberFormatException ignored) {}
        return null;
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** 全テーマの一覧 */
    static synchronized List<Theme> list(Context c) {
        List<Theme> out = new ArrayList<>();
        // A missing key and an empty string both yield an empty list, which ensureDefaults treats
        // as no themes stored yet.
        String json = prefs(c).getString(KEY_DEFS, "");
        if (json == null || json.isEmpty()) return out;
        // Any parse or conversion failure ends the loop and returns the themes already collected.
        // A non-object array element reaches fromJson as null and stops the loop the same way.
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                Theme t = Theme.fromJson(arr.optJSONObject(i));
                // Entries without a name are dropped, because every lookup matches on name.
                if (!t.name.isEmpty()) out.add(t);
            }
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * Replaces the whole array and increments rev in one editor, so readers never see new
     * definitions paired with an old revision. apply updates the in-memory preferences at once, so
     * an immediate list sees the change.
     */
    private static synchronized void save(Context c, List<Theme> themes) {
        JSONArray arr = new JSONArray();
        for (Theme t : themes) arr.put(t.toJson());
        SharedPreferences p = prefs(c);
        p.edit().putString(KEY_DEFS, arr.toString())
            .putLong(KEY_REV, p.getLong(KEY_REV, 0) + 1).apply();
    }

    /** 状態変化（追加/削除/切替）で増加するリビジョン */
    static synchronized long rev(Context c) {
        // Returns 0 before anything has been saved.
        return prefs(c).getLong(KEY_REV, 0);
    }

    /** 名指しのテーマ。無ければ null */
    static synchronized Theme get(Context c, String name) {
        // Reparses the stored array on every call. Matching is exact and case-sensitive, and a
        // null name matches nothing.
        for (Theme t : list(c)) if (t.name.equals(name)) return t;
        return null;
    }

    /** 同名は上書き（作成・編集の両用） */
    static synchronized void put(Context c, Theme theme) {
        // An existing theme with the same name keeps its position, so list order, and with it the
        // fallback in active, does not change on edit. A new name goes to the end.
        List<Theme> list = list(c);
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).name.equals(theme.name)) {
                list.set(i, theme);
                save(c, list);
                return;
            }
        }
        list.add(theme);
        save(c, list);
    }

    /** 削除。削除したのがアクティブなら active を既定に戻す */
    static synchronized boolean remove(Context c, String name) {
        List<Theme> list = list(c);
        // Removes every entry with that name, so duplicates left in storage go at once.
        boolean gone = list.removeIf(t -> t.name.equals(name));
        if (gone) {
            JSONArray arr = new JSONArray();
            for (Theme t : list) arr.put(t.toJson());
            SharedPreferences p = prefs(c);
            // Repeats what save does inline, so that clearing the active key joins the same editor
            // and the same revision bump.
            SharedPreferences.Editor ed = p.edit()
                .putString(KEY_DEFS, arr.toString())
                .putLong(KEY_REV, p.getLong(KEY_REV, 0) + 1);
            // Only the stored active name is cleared. Afterwards activeName reports "classic", and
            // active falls back to the first remaining theme if no theme by that name exists.
            if (name.equals(p.getString(KEY_ACTIVE, "classic"))) ed.remove(KEY_ACTIVE);
            ed.apply();
        }
        return gone;
    }

    /** アクティブテーマの名前。未設定は "classic" */
    static synchronized String activeName(Context c) {
        return prefs(c).getString(KEY_ACTIVE, "classic");
    }

    /** アクティブテーマ。無ければ一覧の先頭→それも無ければクラシック既定値 */
    static synchronized Theme active(Context c) {
        // Resolution order is the stored active name, then the first stored theme, then an
        // in-memory classic built-in that is not saved here. Example: active is "atatakai" but it
        // is gone and the list is [classic, yumenoshima], so classic is returned.
        Theme t = get(c, activeName(c));
        if (t == null) {
            List<Theme> l = list(c);
            t = l.isEmpty() ? builtin("classic") : l.get(0);
        }
        return t;
    }

    /** テーマを切り替え。存在しない名前は false */
    static synchronized boolean setActive(Context c, String name) {
        // Refusing unknown names means the active key names a stored theme at the moment it is
        // set. The switch also bumps rev, so pollers react to it as they do to an edit.
        if (get(c, name) == null) return false;
        SharedPreferences p = prefs(c);
        p.edit().putString(KEY_ACTIVE, name)
         .putLong(KEY_REV, p.getLong(KEY_REV, 0) + 1).apply();
        return true;
    }

    /** 全テーマの JSON 配列 */
    static synchronized JSONArray listJson(Context c) {
        // Serialises through toJson rather than returning the stored string, so callers see the
        // clamped and normalised values.
        JSONArray arr = new JSONArray();
        for (Theme t : list(c)) arr.put(t.toJson());
        return arr;
    }

    /** 組み込みテーマの既定値。未知の名前はクラシックになる */
    private static Theme builtin(String name) {
        Theme t = new Theme();
        t.name = name;
        // Known built-in names get a fixed title, wallpaper asset, UI style and accent. Every
        // other field keeps the Theme defaults, such as parallax 30 with no layers, slots or
        // avatar.
        switch (name) {
            case "hoshimadobe":
                t.title = "星の窓辺";
                t.background = "theme_bg_hoshimadobe.webp";
                t.ui = "glass_dark";
                t.accent = "#8FA3FF";
                break;
            case "atatakai":
                t.title = "あたたかいお部屋";
                t.background = "theme_bg_atatakai.webp";
                t.ui = "glass_light";
                t.accent = "#E58BB1";
                break;
            case "yumenoshima":
                t.title = "ゆめの島";
                t.background = "theme_bg_yumenoshima.webp";
                t.ui = "glass_light";
                t.accent = "#B48FE0";
                break;
            case "classic":
            default:
                t.name = "classic"; // default のフォールバックでも正規名に
                t.title = "クラシック";
                t.background = "";
                t.ui = "glass_dark";
                t.accent = "#5B6FE0";
                break;
        }
        return t;
    }

    /** 一覧が空のときだけ4テーマを既定値で作成（既存環境の保護） */
    static synchronized void ensureDefaults(Context c) {
        // Runs only when the list is empty, so a user's edits or deletions of single built-ins are
        // never undone. All four themes are written in one save with one rev bump.
        if (!list(c).isEmpty()) return;
        List<Theme> l = new ArrayList<>();
        l.add(builtin("classic"));
        l.add(builtin("hoshimadobe"));
        l.add(builtin("atatakai"));
        l.add(builtin("yumenoshima"));
        save(c, l);
    }

    /** テーマ定義 */
    static final class Theme {
        /**
         * Set only by fromJson when an avatar object is present. toJson writes the avatar block
         * only when this is true, so a theme without one does not gain placement values on a round
         * trip.
         */
        boolean hasAvatar;             // avatar 指定があるか
        /**
         * Passed through untouched by fromJson and toJson. It is null when absent and is then left
         * out on save.
         */
        JSONArray items;               // そのまま保持する items 配列
        String name = "";
        String title = "";           // 表示名
        String background = "";       // 壁紙ファイル名
        final List<Layer> layers = new ArrayList<>(); // 視差レイヤー（最大12）
        String ui = "glass_dark";
        String accent = "#5B6FE0";   // アクセント色
        String glass = "";
        String glassText = "";
        /**
         * Part-specific glass values keyed by part; fromJson keeps only non-empty strings.
         */
        final Map<String, String> glassParts = new HashMap<>();
        /** 立ち絵の位置（0-1座標） */
        double avatarX = 0.5, avatarY = 0.5;
        /** 立ち絵のスケール（0.2〜2.0） */
        double avatarScale = 1.0;
        /** 視差の強さ（0〜120） */
        double parallax = 30.0;
        /**
         * Keyed by slot id. fromJson fills it only from object entries, and slot() supplies
         * defaults for ids that are missing.
         */
        final Map<String, Slot> slots = new HashMap<>();

        /** スロット設定。未定義なら既定値、アンカー未指定なら引数のアンカーを使う */
        Slot slot(String id, String anchor) {
            // A stored Slot is returned itself, so the anchor fill-in below writes into the
            // theme's map entry. A missing id gets a fresh Slot that is not added to the map.
            // Example: slot("clock","tr") with no entry gives show true, dx 0, dy 0 and anchor
            // "tr".
            Slot s = slots.get(id);
            if (s == null) {
                s = new Slot();
                s.anchor = anchor;
            }
            if (s.anchor == null || s.anchor.isEmpty()) s.anchor = anchor;
            return s;
        }

        JSONObject toJson() {
            JSONObject j = new JSONObject();
            try {
                j.put("name", name);
                j.put("title", title);
                j.put("background", background);
                j.put("ui", ui);
                j.put("accent", accent);
                // Values equal to the defaults fromJson assumes are left out (parallax 30, empty
                // glass strings, zero dx/dy), so reading the output back yields the same values.
                if (parallax != 30.0) j.put("parallax", parallax);
                if (!glass.isEmpty()) j.put("glass", glass);
                if (!glassText.isEmpty()) j.put("glass_text", glassText);
                if (!glassParts.isEmpty()) {
                    JSONObject gp = new JSONObject();
                    for (Map.Entry<String, String> e : glassParts.entrySet()) gp.put(e.getKey(), e.getValue());
                    j.put("glass_parts", gp);
                }
                if (hasAvatar) {
                    JSONObject av = new JSONObject();
                    av.put("x", avatarX);
                    av.put("y", avatarY);
                    av.put("scale", avatarScale);
                    j.put("avatar", av);
                }
                if (!slots.isEmpty()) {
                    JSONObject so = new JSONObject();
                    for (Map.Entry<String, Slot> e : slots.entrySet()) {
                        Slot s = e.getValue();
                        JSONObject o = new JSONObject();
                        o.put("show", s.show);
                        // The anchor is written even when empty; fromJson keeps it only if it is
                        // one of the five known codes.
                        o.put("anchor", s.anchor);
                        if (s.dx != 0) o.put("dx", s.dx);
                        if (s.dy != 0) o.put("dy", s.dy);
                        so.put(e.getKey(), o);
                    }
                    j.put("slots", so);
                }
                if (items != null) j.put("items", items);
                if (!layers.isEmpty()) {
                    JSONArray arr = new JSONArray();
                    for (Layer l : layers) {
                        JSONObject o = new JSONObject();
                        o.put("name", l.name);
                        o.put("media", l.media);
                        o.put("depth", l.depth);
                        o.put("z", l.z);
                        arr.put(o);
                    }
                    j.put("layers", arr);
                }
            } catch (Exception ignored) {}
            return j;
        }

        static Theme fromJson(JSONObject o) {
            Theme t = new Theme();
            // Fields are read leniently: missing or wrong-typed values take the defaults given
            // here, and numbers are clamped into fixed ranges.
            t.name = o.optString("name", "");
            t.title = o.optString("title", t.name); // 表示名が無ければ名前
            t.background = o.optString("background", "");
            t.ui = o.optString("ui", "glass_dark");
            t.accent = o.optString("accent", "#5B6FE0");
            // Parallax is clamped to 0..120, so 200 becomes 120 and -5 becomes 0.
            t.parallax = Math.max(0.0, Math.min(120.0, o.optDouble("parallax", 30.0)));
            t.glass = o.optString("glass", "");
            t.glassText = o.optString("glass_text", "");
            JSONObject gp = o.optJSONObject("glass_parts");
            if (gp != null) {
                Iterator<String> it = gp.keys();
                while (it.hasNext()) {
                    String k = it.next();
                    String v = gp.optString(k, "");
                    if (!v.isEmpty()) t.glassParts.put(k, v);
                }
            }
            JSONObject av = o.optJSONObject("avatar");
            if (av != null) {
                t.hasAvatar = true;
                t.avatarX = clamp01(av.optDouble("x", 0.5));
                t.avatarY = clamp01(av.optDouble("y", 0.5));
                // Scale is clamped to 0.2..2.0, and x and y to 0..1, e.g. x 1.3 becomes 1.0.
                t.avatarScale = Math.max(0.2, Math.min(2.0, av.optDouble("scale", 1.0)));
            }
            JSONObject so = o.optJSONObject("slots");
            if (so != null) {
                Iterator<String> it = so.keys();
                while (it.hasNext()) {
                    String k = it.next();
                    JSONObject slotJson = so.optJSONObject(k);
                    if (slotJson == null) continue;
                    Slot s = new Slot();
                    s.show = slotJson.optBoolean("show", true);
                    // Offsets are clamped to -400..400, so 900 becomes 400. show defaults to true.
                    s.dx = Math.max(-400, Math.min(400, slotJson.optInt("dx", 0)));
                    s.dy = Math.max(-400, Math.min(400, slotJson.optInt("dy", 0)));
                    String a = slotJson.optString("anchor", "");
                    // Any other anchor value leaves the anchor empty, so slot() later substitutes
                    // the caller's anchor.
                    if (a.equals("tl") || a.equals("tr") || a.equals("tc") || a.equals("bl") || a.equals("bc")) {
                        s.anchor = a;
                    }
                    t.slots.put(k, s);
                }
            }
            t.items = o.optJSONArray("items");
            JSONArray arr = o.optJSONArray("layers");
            if (arr != null) {
                // At most 12 layers are kept, counting only accepted ones. Entries that are not
                // objects, or that have no media, are skipped without using up a place.
                for (int i = 0; i < arr.length() && t.layers.size() < 12; i++) {
                    JSONObject lo = arr.optJSONObject(i);
                    if (lo == null) continue;
                    Layer l = new Layer();
                    l.name = lo.optString("name", "");
                    // media falls back to a "file" key when "media" is absent.
                    l.media = lo.optString("media", lo.optString("file", ""));
                    if (l.media.isEmpty()) continue;
                    // depth 未指定ならレイヤー名から既定値
                    l.depth = lo.has("depth")
                            ? Math.max(0.0, Math.min(6.0, lo.optDouble("depth", 0.3)))
                            : roleDepth(l.name);
                    // z defaults to -1 and is clamped to -8..8. Example:
                    // {"name":"床","media":"f.webp"} with no depth gets roleDepth 1.0, while an
                    // explicit depth of 9 is clamped to 6.
                    l.z = Math.max(-8, Math.min(8, lo.optInt("z", -1)));
                    t.layers.add(l);
                }
            }
            return t;
        }

        private static double clamp01(double v) {
            return Math.max(0.0, Math.min(1.0, v));
        }
    }

    /** 視差レイヤー1枚 */
    static final class Layer {
        String name = "";
        String media = "";
        double depth = 0.3;        // 視差係数
        int z = -1;                // 重なり順
    }

    /** 個別配置スロット */
    static final class Slot {
        boolean show = true;
        String anchor = "";   // tl tr tc bl bc（空は未指定）
        /**
         * Offsets from the anchor, kept within -400..400 by fromJson; zero values are left out by
         * toJson.
         */
        int dx = 0, dy = 0;
    }
}
