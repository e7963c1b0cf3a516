/*
 * Keeps stationery templates: three built-in ones defined in code, plus user-added ones persisted
 * as a JSON array in files/stationery.json. The added list is loaded lazily, once per process, on
 * the first synchronized access. Every change rewrites the whole list and rolls memory back if the
 * write fails. rawFind checks built-ins before added entries, so a built-in name always wins.
 * Background images are looked up in files/stationery before assets/stationery, and local ones can
 * be decoded with power-of-two downsampling.
 */
package app.calvolia.muse;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 便箋（複数テンプレ）。既定3種は assets/stationery/ にバンドル、
 * 追加分はアプリの files/stationery.json に保存。
 */
final class StationeryStore {

    /**
     * Mutable and shared by reference: list and find hand out the same objects held in addedList,
     * while built-ins are rebuilt on every call.
     */
    static final class Template {
        String name;      // 識別子 [a-z0-9_]{1,32}
        String title;     // 表示名
        String bg;        // 台紙色 #RRGGBB
        String image;     // 背景画像のファイル名（保存先 or assets/stationery/）
        String ink;       // 墨色
        String font = ""; // 書体 "serif"/"sans"/"monospace"/"" (既定)
        boolean bundled;

        JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                o.put("name", name); o.put("title", title); o.put("bg", bg);
                // A null image or font is written as "", so loading it back yields "" rather than
                // null; with org.json, a null name, title, bg or ink simply leaves that key out.
                o.put("image", image == null ? "" : image); o.put("ink", ink);
                o.put("font", font == null ? "" : font);
                o.put("bundled", bundled);
            } catch (Exception ignored) {}
            return o;
        }
    }

    private StationeryStore() {}

    private static Template template(String name, String title, String bg, String image, String ink,
                                     String font, boolean bundled) {
        Template x = new Template();
        x.name = name; x.title = title; x.bg = bg; x.image = image; x.ink = ink; x.font = font; x.bundled = bundled;
        return x;
    }

    /** 書体指定の検証（空=既定／serif・sans・monospace）。 */
    static boolean isValidFont(String f) {
        if (f == null) return false;
        return f.isEmpty() || f.equals("serif") || f.equals("sans") || f.equals("monospace");
    }

    /** 書体IDからTypeface。空/未知は Typeface.DEFAULT、style を適用する。 */
    static Typeface typefaceFor(String font, int style) {
        Typeface base;
        // Any other ID, including null and "", falls to Typeface.DEFAULT; style is then applied to
        // whichever base was chosen.
        if ("serif".equals(font)) base = Typeface.SERIF;
        else if ("monospace".equals(font)) base = Typeface.MONOSPACE;
        else if ("sans".equals(font)) base = Typeface.SANS_SERIF;
        else base = Typeface.DEFAULT;
        return Typeface.create(base, style);
    }

    /** 既定3種（assets同梱）。 */

    static List<Template> bundled() {
        // New objects on every call, so callers may modify them without affecting later calls;
        // "renraku" has no background image.
        List<Template> list = new ArrayList<>();
        list.add(template("otegami", "お手紙", "#F3EAD8", "stationery_otegami.webp", "#22386B", "serif", true));
        list.add(template("loveletter", "ラブレター", "#FDECEF", "stationery_loveletter.webp", "#A6192E", "serif", true));
        list.add(template("renraku", "連絡", "#FFFFFF", "", "#000000", "sans", true));
        return list;
    }

    private static File file(Context c) { return new File(c.getFilesDir(), "stationery.json"); }

    static File imageDir(Context c) {
        File d = new File(c.getFilesDir(), "stationery");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /**
     * Guarded by the class lock through the synchronized load; once true, the file is not reread
     * in this process, even if the first read failed.
     */
    private static boolean loaded = false;
    private static final List<Template> addedList = new ArrayList<>();

    private static synchronized void load(Context c) {
        if (loaded) return;
        // Set before reading, so a bad file is tried only once; the catch moves it aside, and
        // entries parsed before the error stay in the list.
        loaded = true;
        addedList.clear();
        File f = file(c);
        try {
            if (f.exists()) {
                byte[] b = new byte[(int) f.length()];
                try (FileInputStream fis = new FileInputStream(f)) {
                    int off = 0, n;
                    while (off < b.length && (n = fis.read(b, off, b.length - off)) >= 0) off += n;
                }
                JSONArray a = new JSONArray(new String(b, StandardCharsets.UTF_8));
                for (int i = 0; i < a.length(); i++) {
                    JSONObject o = a.getJSONObject(i);
                    // A missing "name" throws and ends the load; a missing title defaults to the
                    // name, bg to white and ink to black.
                    Template tp = template(o.getString("name"), o.optString("title", o.getString("name")),
                            o.optString("bg", "#FFFFFF"), o.optString("image", ""),
                            o.optString("ink", "#000000"), o.optString("font", ""), false);
                    // Entries with invalid names, or with names already used by a built-in or an
                    // earlier entry, are dropped, so the first occurrence wins.
                    if (isValidName(tp.name) && rawFind(tp.name) == null) addedList.add(tp);
                }
            }
        } catch (Exception ignored) { StoreIO.preserveBroken(file(c)); }
    }

    /** 追加分を stationery.json へ原子的に書き込む。 */
    private static synchronized boolean save(Context c) {
        JSONArray a = new JSONArray();
        // Only user-added templates are written; built-ins never reach the file.
        for (Template tp : addedList) a.put(tp.toJson());
        return StoreIO.writeAtomic(file(c), a.toString().getBytes(StandardCharsets.UTF_8));
    }

    static boolean isValidName(String n) { return n != null && n.matches("[a-z0-9_]{1,32}"); }
    static boolean isValidColor(String n) { return n != null && n.matches("#[0-9a-fA-F]{6}"); }

    /**
     * Not synchronized itself; every caller either holds the class lock or runs inside load.
     */
    private static Template rawFind(String name) {
        if (name == null) return null;
        for (Template tp : bundled()) if (tp.name.equals(name)) return tp;
        for (Template tp : addedList) if (tp.name.equals(name)) return tp;
        return null;
    }

    static synchronized Template find(Context c, String name) {
        load(c);
        return rawFind(name);
    }

    static synchronized List<Template> list(Context c) {
        load(c);
        // bundled() builds a fresh list, so appending to it shares only the added Template
        // objects, not the list.
        List<Template> out = bundled();
        out.addAll(addedList);
        return out;
    }

    /** 追加（同名の追加分は置き換え）。同名の既定は上書き不可。保存に失敗したら
     *  元に戻してエラー文を返す。成功時は null。 */
    static synchronized String put(Context c, Template t) {
        load(c);
        for (Template b : bundled()) if (b.name.equals(t.name)) return "同梱テンプレートの名前は使えません: " + t.name;
        List<Template> old = new ArrayList<>(addedList);
        // A replaced template is removed and appended again, so it moves to the end; old is the
        // snapshot restored if saving fails.
        addedList.removeIf(x -> x.name.equals(t.name));
        addedList.add(t);
        if (!save(c)) { addedList.clear(); addedList.addAll(old); return "便箋の保存に失敗しました"; }
        return null;
    }

    /** 削除。追加分のみ（既定は消せない）。書き込み失敗時は元に戻す。 */
    static synchronized boolean remove(Context c, String name) {
        load(c);
        for (int i = 0; i < addedList.size(); i++) {
            if (addedList.get(i).name.equals(name)) {
                Template old = addedList.remove(i);
                // On failure the entry goes back at its original index, keeping the order; false
                // means either not found or not saved.
                if (!save(c)) { addedList.add(i, old); return false; }
                return true;
            }
        }
        return false;
    }

    /** 一覧をJSONObjectに。 */
    static JSONObject toJson(Context c) {
        JSONObject o = new JSONObject();
        try {
            JSONArray a = new JSONArray();
            for (Template tp : list(c)) a.put(tp.toJson());
            o.put("templates", a);
            // count always equals the number of entries in templates.
            o.put("count", a.length());
        } catch (Exception ignored) {}
        return o;
    }

    /** 背景画像を保存先→assetsの順で読み込む（元解像度）。 */
    static Bitmap loadImage(Context c, String file) {
        return loadImageSized(c, file, 0, 0);
    }

    /** 便箋画像を保存先→assetsの順で読み込む。保存先の画像は maxW×maxH を
     *  下回らない範囲で2の累乗で縮小する（0 以下なら元解像度）。 */
    static Bitmap loadImageSized(Context c, String file, int maxW, int maxH) {
        if (file == null || file.isEmpty()) return null;
        // Names with a separator, a leading dot or ".." are refused before either location is
        // consulted.
        if (!StoreIO.isPlainName(file)) return null;
        try {
            File inst = StoreIO.childOrNull(imageDir(c), file);
            if (inst != null && inst.exists()) {
                if (maxW > 0 && maxH > 0) {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    // The first pass reads only the dimensions, so sampleSize can pick a factor
                    // without allocating pixels.
                    opts.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(inst.getAbsolutePath(), opts);
                    opts.inSampleSize = sampleSize(opts.outWidth, opts.outHeight, maxW, maxH);
                    opts.inJustDecodeBounds = false;
                    return BitmapFactory.decodeFile(inst.getAbsolutePath(), opts);
                }
                return BitmapFactory.decodeFile(inst.getAbsolutePath());
            }
        } catch (Exception ignored) {}
        try (InputStream is = c.getAssets().open("stationery/" + file)) {
            return BitmapFactory.decodeStream(is);
        } catch (Exception e) { return null; }
    }

    /** 便箋画像を一時ファイルから保存先へリネームで移す。 */
    static synchronized void saveImageFile(Context c, String name, File tmp) throws IOException {
        File dst = StoreIO.childOrNull(imageDir(c), name);
        if (dst == null) throw new IOException("invalid name");
        if (tmp.renameTo(dst)) return;
        // Same pattern as StoreIO.writeAtomic: a plain rename first, then delete and rename again;
        // tmp stays in place when an exception is thrown.
        if (dst.exists() && !dst.delete()) throw new IOException("cannot replace " + dst.getName());
        if (!tmp.renameTo(dst)) throw new IOException("rename failed");
    }

    /** 縮小後も幅・高さが req を下回らない最大の2の累乗。 */
    private static int sampleSize(int w, int h, int reqW, int reqH) {
        int size = 1;
        while (true) {
            int next = size * 2;
            if (w / next < reqW || h / next < reqH) return size;
            size = next;
        }
    }

}
