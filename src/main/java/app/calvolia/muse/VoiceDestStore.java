/*
 * Keeps the list of voice destinations as a JSON array string and the selected id as a separate
 * string, both in the preferences file CalvoliaConfig uses. Every operation starts from entries(),
 * which parses the array or, when it is missing, unreadable or empty, builds the four built-in
 * entries, carries over the older single voice_dest setting and saves them. Mutating methods edit
 * that freshly parsed list and write the whole array back, so an Entry handed out is a new object
 * and changing it has no effect unless saved through rename. The none entry cannot be renamed or
 * removed and starts last, and added entries go just before it.
 */
package app.calvolia.muse;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 声の届け先の一覧と選択の保存。
 * 初期の一覧＝muse／PC／当アプリ端末／声なし。利用者が追加した届け先は kind="custom"。 */
final class VoiceDestStore {
    private VoiceDestStore() {}

    private static final String PREFS = "calvolia_config"; // CalvoliaConfig と同じ保存先
    private static final String KEY_ENTRIES = "voice_dest_entries";
    private static final String KEY_SELECTED = "voice_dest_selected";
    private static final String KEY_LEGACY = "voice_dest"; // 旧設定（CalvoliaConfig）

    static final class Entry {
        final String id;   // 初期＝"muse"/"pc"/"device"/"none"・追加分＝"c"＋時刻
        String name;       // 表示名
        final String kind; // "muse"/"pc"/"device"/"none"/"custom"

        Entry(String id, String name, String kind) {
            this.id = id;
            this.name = name;
            this.kind = kind;
        }

        /**
         * A null name makes put drop the key, and entries() then shows the id as the name.
         */
        JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                o.put("id", id);
                o.put("name", name);
                o.put("kind", kind);
            } catch (Exception ignored) {
            }
            return o;
        }
    }

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** 一覧を読む。無ければ（または壊れていれば）初期一覧を作って保存する。 */
    static List<Entry> entries(Context c) {
        SharedPreferences p = prefs(c);
        String raw = p.getString(KEY_ENTRIES, null);
        List<Entry> list = new ArrayList<>();
        if (raw != null) {
            try {
                // Parsing is all or nothing: one malformed element or missing id throws, the list
                // is cleared and the seed replaces it, custom entries included; a missing name
                // falls back to the id and a missing kind to custom.
                JSONArray a = new JSONArray(raw);
                for (int i = 0; i < a.length(); i++) {
                    JSONObject o = a.getJSONObject(i);
                    list.add(new Entry(o.getString("id"),
                            o.optString("name", o.getString("id")),
                            o.optString("kind", "custom")));
                }
            } catch (Exception e) {
                list.clear(); // 壊れていれば初期一覧に戻す
            }
        }
        // An empty but valid array is reseeded too.
        if (list.isEmpty()) {
            list = seed(c, p);
            save(c, list);
        }
        return list;
    }

    /** 初期一覧を作り、旧設定の選択を引き継ぐ（既定＝PC）。 */
    private static List<Entry> seed(Context c, SharedPreferences p) {
        List<Entry> l = new ArrayList<>();
        l.add(new Entry("muse", "muse", "muse"));
        l.add(new Entry("pc", "PC", "pc"));
        l.add(new Entry("device", "当アプリ端末", "device"));
        l.add(new Entry("none", "声なし", "none"));
        // 旧設定の選択を写す（旧 tablet＝この端末）
        String sel = "pc";
        String legacy = p.getString(KEY_LEGACY, "pc");
        if ("tablet".equals(legacy)) sel = "device";
        else if ("none".equals(legacy)) sel = "none";
        else if ("xz1".equals(legacy)) { // 旧XZ1は追加分として引き継ぐ
            // At this point l.size() - 1 is the index of none, giving the order muse, pc, device,
            // xz1, none.
            l.add(l.size() - 1, new Entry("xz1", "XZ1", "custom")); // 声なしの前へ
            sel = "xz1";
        }
        p.edit().putString(KEY_SELECTED, sel).apply();
        return l;
    }

    private static void save(Context c, List<Entry> l) {
        JSONArray a = new JSONArray();
        for (Entry e : l) a.put(e.toJson());
        prefs(c).edit().putString(KEY_ENTRIES, a.toString()).apply();
    }

    /**
     * Each call reparses the stored list, and may seed it, so the returned Entry is a new object.
     */
    static Entry find(Context c, String id) {
        if (id == null) return null;
        for (Entry e : entries(c)) {
            if (e.id.equals(id)) return e;
        }
        return null;
    }

    /**
     * If the saved id is not in the list, the first entry is returned without saving that choice.
     */
    static Entry selected(Context c) {
        String id = prefs(c).getString(KEY_SELECTED, "pc");
        Entry e = find(c, id);
        if (e != null) return e;
        List<Entry> l = entries(c);
        return l.isEmpty() ? null : l.get(0);
    }

    /** 一覧にある id なら選択として保存する。 */
    static boolean select(Context c, String id) {
        if (find(c, id) == null) return false;
        prefs(c).edit().putString(KEY_SELECTED, id).apply();
        return true;
    }

    /** 届け先を追加（kind=custom）し、新しい id を返す。「声なし」の前に入れる。 */
    static String add(Context c, String name) {
        List<Entry> l = entries(c);
        // The id is c followed by the current millisecond time written in base 36.
        String id = "c" + Long.toString(System.currentTimeMillis(), 36);
        // 「声なし」の前。見つからなければ末尾
        int at = indexOfKind(l, "none");
        l.add(at, new Entry(id, name, "custom"));
        save(c, l);
        return id;
    }

    private static int indexOfKind(List<Entry> l, String kind) {
        for (int i = 0; i < l.size(); i++) {
            if (kind.equals(l.get(i).kind)) return i;
        }
        return l.size();
    }

    /**
     * Returns false for an unknown id or the none entry; the name is stored as given, untrimmed.
     */
    static boolean rename(Context c, String id, String name) {
        List<Entry> l = entries(c);
        for (Entry e : l) {
            if (e.id.equals(id)) {
                if ("none".equals(e.kind)) return false; // 声なしは改名させない
                e.name = name;
                save(c, l);
                return true;
            }
        }
        return false;
    }

    /** 届け先を削除する（声なしは不可＝false）。
     * 選択中のものを消したら PC（無ければ先頭）を選択にする。 */
    static boolean remove(Context c, String id) {
        List<Entry> l = entries(c);
        Entry hit = null;
        for (Entry e : l) {
            // The last match wins, so with duplicate ids only that one is removed.
            if (e.id.equals(id)) hit = e;
        }
        if (hit == null || "none".equals(hit.kind)) return false;
        l.remove(hit);
        save(c, l);
        // selected() already falls back to the first entry once id is gone, so the saved id is
        // compared instead.
        if (id.equals(prefs(c).getString(KEY_SELECTED, "pc"))) {
            Entry next = null;
            for (Entry e : l) {
                // The replacement is the last entry of kind pc, or the first entry when there is
                // none.
                if ("pc".equals(e.kind)) next = e;
            }
            if (next == null && !l.isEmpty()) next = l.get(0);
            if (next != null) prefs(c).edit().putString(KEY_SELECTED, next.id).apply();
        }
        return true;
    }
}
