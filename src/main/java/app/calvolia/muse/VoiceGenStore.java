/*
 * Stores the list of voice generators the way VoiceDestStore stores destinations: a JSON array
 * under one key and the selected id under another, in the shared calvolia_config file. entries()
 * parses the array or, if it is missing, unreadable or empty, writes muse and pc and selects pc;
 * every other method calls it first, edits that parsed copy and saves the whole array. Unlike
 * destinations, each entry carries a free-form detail string, new entries are appended at the end,
 * any entry may be renamed, and only removing the last remaining entry is refused.
 */
package app.calvolia.muse;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 声の生成元の一覧と選択の保存。
 * 初期の一覧＝muse／PC。利用者が追加したものは kind="custom"（詳細文字列つき）。 */
final class VoiceGenStore {
    private VoiceGenStore() {}

    private static final String PREFS = "calvolia_config"; // CalvoliaConfig と同じ保存先
    private static final String KEY_ENTRIES = "voice_gen_entries";
    private static final String KEY_SELECTED = "voice_gen_selected";

    static final class Entry {
        final String id;   // 初期＝"muse"/"pc"・追加分＝"g"＋時刻
        String name;       // 表示名
        final String kind; // "muse"/"pc"/"custom"
        String detail;     // 詳細（空なら保存しない）

        Entry(String id, String name, String kind, String detail) {
            this.id = id;
            this.name = name;
            this.kind = kind;
            // detail is never null after construction, so the isEmpty check in toJson cannot
            // throw.
            this.detail = detail == null ? "" : detail;
        }

        JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                o.put("id", id);
                o.put("name", name);
                o.put("kind", kind);
                // An empty detail is left out of the JSON, and entries() reads a missing detail
                // back as empty, so it round-trips unchanged.
                if (!detail.isEmpty()) o.put("detail", detail);
            } catch (Exception ignored) {
            }
            return o;
        }
    }

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** 一覧を読む。無ければ（または壊れていれば）muse/pc を作り、pc を選択にする。 */
    static List<Entry> entries(Context c) {
        SharedPreferences p = prefs(c);
        String raw = p.getString(KEY_ENTRIES, null);
        List<Entry> list = new ArrayList<>();
        if (raw != null) {
            try {
                // One malformed element or missing id resets the whole list to the defaults,
                // dropping added entries.
                JSONArray a = new JSONArray(raw);
                for (int i = 0; i < a.length(); i++) {
                    JSONObject o = a.getJSONObject(i);
                    list.add(new Entry(o.getString("id"),
                            o.optString("name", o.getString("id")),
                            o.optString("kind", "custom"),
                            o.optString("detail", "")));
                }
            } catch (Exception e) {
                list.clear(); // 壊れていれば初期一覧に戻す
            }
        }
        if (list.isEmpty()) {
            list.add(new Entry("muse", "muse", "muse", ""));
            list.add(new Entry("pc", "PC", "pc", ""));
            save(c, list);
            // Seeding also overwrites the selection with pc, whatever id was saved before.
            p.edit().putString(KEY_SELECTED, "pc").apply();
        }
        return list;
    }

    private static void save(Context c, List<Entry> l) {
        JSONArray a = new JSONArray();
        for (Entry e : l) a.put(e.toJson());
        prefs(c).edit().putString(KEY_ENTRIES, a.toString()).apply();
    }

    static Entry find(Context c, String id) {
        if (id == null) {
            return null;
        }
        for (Entry e : entries(c)) {
            if (e.id.equals(id)) {
                return e;
            }
        }
        return null;
    }

    static Entry selected(Context c) {
        // When the saved id is not in the list, the first entry is returned but not saved as the
        // selection.
        Entry e = find(c, prefs(c).getString(KEY_SELECTED, "pc"));
        if (e != null) {
            return e;
        }
        List<Entry> l = entries(c);
        return l.isEmpty() ? null : l.get(0);
    }

    /** 一覧にある id なら選択として保存する。 */
    static boolean select(Context c, String id) {
        if (find(c, id) == null) {
            return false;
        }
        prefs(c).edit().putString(KEY_SELECTED, id).apply();
        return true;
    }

    /** 生成元を末尾に追加し、新しい id を返す。kind は muse/pc 以外なら custom。 */
    static String add(Context c, String name, String kind, String detail) {
        List<Entry> l = entries(c);
        // The id is g plus the current millisecond time in base 36; e.g. a time of 35 ms would
        // give gz.
        String id = "g" + Long.toString(System.currentTimeMillis(), 36);
        // Only muse and pc are kept as given; anything else, null included, becomes custom, so add
        // never stores a fourth kind.
        String k = "muse".equals(kind) || "pc".equals(kind) ? kind : "custom";
        l.add(new Entry(id, name, k, detail));
        save(c, l);
        return id;
    }

    /**
     * Any entry, built-in or added, can be renamed; the name is stored as given.
     */
    static boolean rename(Context c, String id, String name) {
        List<Entry> l = entries(c);
        for (Entry e : l) {
            if (e.id.equals(id)) {
                e.name = name;
                save(c, l);
                return true;
            }
        }
        return false;
    }

    /** 詳細文字列を設定する（null は空）。 */
    static boolean setDetail(Context c, String id, String detail) {
        List<Entry> l = entries(c);
        for (Entry e : l) {
            if (e.id.equals(id)) {
                // The detail is stored as given, and an empty one is then left out of the JSON on
                // save.
                e.detail = detail == null ? "" : detail;
                save(c, l);
                return true;
            }
        }
        return false;
    }

    /** 生成元を削除する（最後の1件は残す）。
     * 選択中のものを消したら muse（無ければ先頭）を選択にする。 */
    static boolean remove(Context c, String id) {
        List<Entry> l = entries(c);
        Entry hit = null;
        for (Entry e : l) {
            if (e.id.equals(id)) hit = e;
        }
        // The size is checked before removing, so a one-entry list is never emptied; e.g. removing
        // pc from [muse, pc] succeeds and leaves [muse].
        if (hit == null || l.size() <= 1) return false; // 1件は残す
        l.remove(hit);
        save(c, l);
        // The saved id is looked up itself, since selected() already falls back to the first
        // entry.
        Entry sel = find(c, prefs(c).getString(KEY_SELECTED, "pc"));
        if (sel == null || sel.id.equals(id)) {
            Entry muse = null;
            for (Entry e : l) {
                // The replacement is the last entry of kind muse, or else the first entry; l still
                // holds at least one entry here, so get(0) cannot fail.
                if ("muse".equals(e.kind)) muse = e;
            }
            if (muse == null) muse = l.get(0);
            prefs(c).edit().putString(KEY_SELECTED, muse.id).apply();
        }
        return true;
    }
}
