/*
 * Keeps named playback patterns in patterns.json under the app's files directory and turns them
 * into flat frame lists for playback. defs rereads and parses the whole file on every call,
 * expanding nested group/repeat entries through expandInto while keeping the received array so a
 * save keeps the nesting; put, remove and save rewrite the full list. resolve falls back to a
 * one-frame definition built from registered media when no saved definition matches, and names
 * merges both sources. Touch zones come from a definition's touch array or from
 * touch_default.json, and the validate methods return a reason string or null.
 */
package app.calvolia.muse;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * パターン定義ストア。定義は patterns.json に保存する（StoreIO による原子的書き込み）。
 *
 * <p>検証（{@link #validateFrames}／{@link #validateTouch}）は定義の受理可否だけを扱う。</p>
 */
final class PatternStore {

    private PatternStore() {}

    /** 入れ子（group）の最大深さ。 */
    static final int MAX_DEPTH = 3;
    /** 展開後フレーム数の上限。 */
    static final int MAX_FRAMES = 300;
    /** 反復回数の上限。 */
    static final int MAX_REPEAT = 50;

    /** 単一の再生フレーム（group は読み込み時に展開済み＝個別の画像＋保持 ms）。 */
    static final class Frame {
        /**
         * Media file name as given; isVideo decides only by its .mp4 suffix.
         */
        final String file;
        final int ms;        // 動画は 0
        Frame(String file, int ms) { this.file = file; this.ms = ms; }
        boolean isVideo() { return file.endsWith(".mp4"); }
        JSONObject toJson() {
            JSONObject o = new JSONObject();
            // An exception is swallowed, leaving whatever keys were already put.
            try { o.put("file", file); o.put("ms", ms); } catch (Exception ignored) {}
            return o;
        }
    }

    /** 保存された1パターン定義（受信した frames 配列も保持する）。 */
    static final class Def {
        /**
         * Identity of the definition: put replaces and remove deletes by exact, case-sensitive
         * equality of this value.
         */
        final String name;
        boolean loop;
        /** 任意のカテゴリー。空＝未設定。 */
        String category = "";
        /** 切替演出 "fade"｜"cut"｜"slide"。既定 fade */
        String transition = "fade";
        /** 切替演出の所要 ms（0..2000）。既定 250 */
        int transitionMs = 250;
        /** 任意のタッチ応答域（null＝未定義）。 */
        JSONArray touch;
        /** 展開済み再生列。 */
        final List<Frame> frames = new ArrayList<>();
        /** 受信した元の frames 配列（保存時に group をそのまま保つ）。 */
        JSONArray rawFrames;

        Def(String name) { this.name = name; }

        /** 保存用 JSON。 */
        JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                o.put("name", name);
                o.put("loop", loop);
                // An empty or null category is left out instead of being written, and defs reads a
                // missing key back as the empty string.
                if (category != null && !category.isEmpty()) o.put("category", category);
                o.put("transition", transition);
                o.put("transition_ms", transitionMs);
                if (touch != null) o.put("touch", touch);
                // rawFrames wins when present, so a definition loaded or received with
                // group/repeat entries is saved with its nesting intact; only a definition without
                // it is written as its already expanded file/ms frames.
                if (rawFrames != null) {
                    o.put("frames", rawFrames);
                } else {
                    JSONArray fs = new JSONArray();
                    for (Frame f : frames) fs.put(f.toJson());
                    o.put("frames", fs);
                }
            } catch (Exception ignored) {}
            return o;
        }
    }

    // ---- 保存 ----
    private static File file;

    /**
     * Resolved once and cached in file; later calls ignore ctx.
     */
    private static synchronized File storeFile(Context ctx) {
        if (file == null) file = new File(ctx.getApplicationContext().getFilesDir(), "patterns.json");
        return file;
    }

    /** 保存物の更新時刻（無ければ 0）。 */
    static synchronized long storeMtime(Context ctx) {
        File f = storeFile(ctx);
        // Returns 0 while patterns.json does not exist yet.
        return f.exists() ? f.lastModified() : 0L;
    }

    /** 全定義を取得（無ければ空。読み込みに失敗した場合も空で、loadFailed が立つ）。 */
    static synchronized List<Def> defs(Context ctx) {
        // Each call rereads the whole file, so every returned Def is a new object not shared with
        // other callers.
        List<Def> out = new ArrayList<>();
        try {
            File f = storeFile(ctx);
            // A missing file is an ordinary empty store, so an earlier failure no longer counts.
            if (!f.exists()) { loadFailed = false; return out; }
            String s = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            JSONArray arr = new JSONArray(s);
            // Cleared only once the top-level array parses; an exception from any later entry
            // still sets it again in the catch.
            loadFailed = false;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                // getString throws when name is missing, which fails the whole load instead of
                // skipping the entry.
                Def d = new Def(o.getString("name"));
                d.loop = o.optBoolean("loop", false);
                d.category = o.optString("category", "");
                d.transition = cleanTransition(o.optString("transition", "fade"));
                d.transitionMs = clampTransitionMs(o.optInt("transition_ms", 250));
                JSONArray frames = o.optJSONArray("frames");
                if (frames != null) {
                    // Expansion starts at depth 0; the raw array is kept alongside so a later save
                    // preserves groups.
                    expandInto(frames, d.frames, 0);
                    d.rawFrames = frames;
                }
                d.touch = o.optJSONArray("touch");
                // Definitions whose frames expand to nothing are dropped, e.g. an entry with
                // frames [] is not returned, and because put and remove save what defs returned,
                // it is also gone after the next write.
                if (!d.frames.isEmpty()) out.add(d);
            }
        } catch (Exception e) {
            // Partly built results are discarded so callers never see a truncated list.
            out.clear();
            loadFailed = true;   // 読み込み自体が失敗（壊れた JSON 等＝「本当に空」と区別）
        }
        return out;
    }

    /**
     * Set by defs: true after a read or parse failure, false after a successful parse or with no
     * file; put refuses to write while it is true.
     */
    private static boolean loadFailed;

    /** 未定義なら null。 */
    static synchronized Def defined(Context ctx, String name) {
        // Linear scan over a freshly loaded list; the first match wins.
        for (Def d : defs(ctx)) if (d.name.equals(name)) return d;
        return null;
    }

    /** 定義を保存（同名は上書き）。 */
    static synchronized boolean put(Context ctx, Def def) {
        if (loadFailed) return false;   // 読めないストアへ上書きしない
        List<Def> all = defs(ctx);
        if (loadFailed) return false;   // 再読込で失敗した場合も保存を中止
        // Removing before appending moves an overwritten definition to the end of the saved order.
        all.removeIf(d -> d.name.equals(def.name));
        all.add(def);
        return save(ctx, all);
    }

    static synchronized boolean remove(Context ctx, String name) {
        List<Def> all = defs(ctx);
        // Saves only when something was removed; an unknown name returns false without touching
        // the file.
        if (all.removeIf(d -> d.name.equals(name))) return save(ctx, all);
        return false;
    }

    /**
     * Called with the class lock held by put or remove; writes the whole list, so any definition
     * not in all is lost from the file.
     */
    private static boolean save(Context ctx, List<Def> all) {
        JSONArray arr = new JSONArray();
        for (Def d : all) arr.put(d.toJson());
        // Returns whatever StoreIO.writeAtomic reports.
        return StoreIO.writeAtomic(storeFile(ctx), arr.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 名前から再生定義を解決する。
     * 優先順：
     *   1. 保存されたパターン定義
     *   2. 同名の登録メディア（.mp4／.png／.jpg／.webp の順）を単発再生する定義
     * 未定義なら null（動画と idle 系は保持 0、静止画は 3 秒）。
     */
    static Def resolve(Context ctx, String name) {
        if (name == null) return null;
        Def d = defined(ctx, name);
        if (d != null) return d;
        // The array order is the priority: with both idle.mp4 and idle.png registered, the video
        // is chosen.
        String[] exts = {".mp4", ".png", ".jpg", ".webp"};
        for (String ext : exts) {
            String fname = name + ext;
            if (AvatarStore.mediaExists(ctx, fname)) {
                d = new Def(name);
                boolean video = ".mp4".equals(ext);
                // Only idle and names starting with idle_ loop; this built definition is never
                // saved and has no rawFrames.
                d.loop = "idle".equals(name) || name.startsWith("idle_");
                // Videos and looping stills hold 0 ms, other stills 3000 ms; e.g. smile.png gives
                // one 3000 ms frame with loop false, idle_a.png one 0 ms frame with loop true.
                d.frames.add(new Frame(fname, video || d.loop ? 0 : 3000));
                return d;
            }
        }
        return null;
    }

    /** 解決可能か（定義または登録メディア）。 */
    static boolean exists(Context ctx, String name) {
        // Runs a full resolve, including a reread of patterns.json, on every call.
        return resolve(ctx, name) != null;
    }

    /**
     * 解決可能なパターン名の一覧（保存定義＋登録メディアの結合・重複除去）。
     * idle を先頭に、残りはアルファベット順。
     */
    static List<String> names(Context ctx) {
        List<String> names = new ArrayList<>();
        for (Def d : defs(ctx)) names.add(d.name);
        // 登録メディアも含める（拡張子を落とした名前をパターン名とする）。
        for (String f : AvatarStore.listMedia(ctx)) {
            int dot = f.lastIndexOf('.');
            // dot <= 0 skips names with no extension and names starting with a dot, such as .png.
            if (dot <= 0) continue;
            String base = f.substring(0, dot);
            // Media whose base name is already a saved definition is not added twice; contains is
            // a linear scan.
            if (AvatarStore.isValidName(base) && !names.contains(base)) names.add(base);
        }
        // Natural String order, so uppercase names sort before lowercase ones.
        Collections.sort(names);
        if (names.remove("idle")) names.add(0, "idle");   // idle を最上部へ
        return names;
    }

    /**
     * パターンのカテゴリー。未分類／保存定義なし＝空。登録メディアだけのパターンは常に空。
     */
    static String categoryOf(Context ctx, String name) {
        Def d = defined(ctx, name);
        return d == null || d.category == null ? "" : d.category;
    }

    /** カテゴリーを清掃（null→空）。前後の空白を除き 20 文字上限、制御文字・引用符・バックスラッシュは除く。 */
    static String cleanCategory(String c) {
        if (c == null) return "";
        c = c.trim();
        StringBuilder sb = new StringBuilder();
        // The 20-character limit counts kept characters after trimming, so dropped quotes or
        // control characters don't use it up.
        for (int i = 0; i < c.length() && sb.length() < 20; i++) {
            char ch = c.charAt(i);
            // Only characters below 0x20 are treated as control characters here, so tab and
            // newline are dropped while DEL and higher characters are kept.
            if (ch < 0x20 || ch == '"' || ch == '\\') continue;
            sb.append(ch);
        }
        return sb.toString().trim();   // 除去で露出した末端の空白も除く
    }

    /** 切替演出を正規化（cut|slide 以外は fade）。 */
    static String cleanTransition(String t) {
        if (t == null) return "fade";
        // Matching ignores case and surrounding spaces, so " Slide " becomes slide.
        t = t.trim().toLowerCase();
        return ("cut".equals(t) || "slide".equals(t)) ? t : "fade";
    }

    /** 切替時間を 0..2000 に clamp。 */
    static int clampTransitionMs(int ms) {
        // E.g. -5 becomes 0 and 2500 becomes 2000.
        return Math.max(0, Math.min(2000, ms));
    }

    // ---- 検証・展開 ----

    /**
     * frames 配列（個別／group／repeat の入れ子）を out に展開する。
     * 入れ子深さ・総フレーム数を制限し、暴走を防ぐ。
     */
    static void expandInto(JSONArray frames, List<Frame> out, int depth) {
        // Top level is depth 0, so group levels 1 to 3 expand and a fourth nested group silently
        // contributes nothing.
        if (frames == null || depth > MAX_DEPTH) return;
        // The MAX_FRAMES check sits in both loops so expansion stops as soon as 300 frames exist,
        // even mid-group; e.g. a 10-frame group repeated 50 times yields 300 frames, not 500.
        for (int i = 0; i < frames.length() && out.size() < MAX_FRAMES; i++) {
            JSONObject it = frames.optJSONObject(i);
            // Non-object entries are skipped here, whereas validateFrames rejects them.
            if (it == null) continue;
            JSONArray group = it.optJSONArray("group");
            if (group != null) {
                // repeat is clamped to 1..50, so 0 or a negative value still plays the group once.
                int rep = Math.max(1, Math.min(MAX_REPEAT, it.optInt("repeat", 1)));
                for (int r = 0; r < rep && out.size() < MAX_FRAMES; r++) expandInto(group, out, depth + 1);
            } else {
                String file = it.optString("file", "");
                if (file.isEmpty()) continue;
                // A missing ms defaults to 1000; for stills 50 becomes 100, 90000 becomes 60000,
                // and 0 or a negative value is kept unchanged.
                int ms = it.optInt("ms", 1000);
                // 動画は 0、静止画の正の値は 100..60000 に収める
                if (file.endsWith(".mp4")) ms = 0;
                else if (ms > 0) ms = Math.max(100, Math.min(60000, ms));
                out.add(new Frame(file, ms));
            }
        }
    }

    /**
     * frames の検証（受理可否のみ）。
     * メディアの実在／group の構造／深さ／空要素だけを見る。問題なければ null、あれば理由文字列。
     */
    static String validateFrames(Context ctx, JSONArray frames, int depth) {
        if (depth > MAX_DEPTH) return "グループの入れ子が深すぎます";
        // frames must not be null; it is used directly.
        for (int i = 0; i < frames.length(); i++) {
            JSONObject it = frames.optJSONObject(i);
            if (it == null) return "frames の要素が不正です";
            JSONArray group = it.optJSONArray("group");
            if (group != null) {
                if (group.length() == 0) return "group が空です";
                String err = validateFrames(ctx, group, depth + 1);
                if (err != null) return err;
            } else {
                String file = it.optString("file", "");
                // Only existence is checked; repeat and ms are not, since expandInto clamps them.
                if (!AvatarStore.mediaExists(ctx, file)) return "メディアがありません: " + file;
            }
        }
        // The first problem found ends the walk; null means every entry passed.
        return null;
    }

    // ---- タッチ応答域 ----

    /** 応答域1件（座標は 0..1 の正規化）。 */
    static final class Zone {
        final String region;
        final String gesture;  // "any"|"tap"|"stroke"
        final String react;    // 反応パターン名（空可）
        final double x0, y0, x1, y1;
        final int min;         // 1..10
        Zone(String region, String gesture, String react, double x0, double y0, double x1, double y1, int min) {
            this.region = region; this.gesture = gesture; this.react = react;
            this.x0 = x0; this.y0 = y0; this.x1 = x1; this.y1 = y1; this.min = min;
        }
        /**
         * Bounds are inclusive, so a point on a shared edge matches both neighbouring zones.
         */
        boolean contains(double x, double y) { return x >= x0 && x <= x1 && y >= y0 && y <= y1; }
    }

    private static double clamp01(double v) {
        return Math.max(0.0, Math.min(1.0, v));
    }

    /** 定義からタッチ応答域をパースする（未定義＝空）。 */
    static List<Zone> zonesOf(Def d) {
        return d == null || d.touch == null ? new ArrayList<>() : zonesOfArray(d.touch);
    }

    /** touch 配列をパースする（最大 12 件）。 */
    static List<Zone> zonesOfArray(JSONArray touch) {
        List<Zone> out = new ArrayList<>();
        if (touch == null) return out;
        // Stops after 12 accepted zones; skipped entries don't count toward the limit.
        for (int i = 0; i < touch.length() && out.size() < 12; i++) {
            JSONObject it = touch.optJSONObject(i);
            if (it == null) continue;
            JSONArray r = it.optJSONArray("rect");
            if (r == null || r.length() != 4) continue;
            // Missing or non-numeric coordinates read as 0 and out-of-range ones are clamped, e.g.
            // [-0.2, 0, 1.5, 0.5] becomes 0, 0, 1, 0.5.
            double x0 = clamp01(r.optDouble(0, 0)), y0 = clamp01(r.optDouble(1, 0));
            double x1 = clamp01(r.optDouble(2, 0)), y1 = clamp01(r.optDouble(3, 0));
            if (x1 <= x0 || y1 <= y0) continue;   // 空・反転＝無視
            String region = it.optString("region", "").trim();
            if (region.isEmpty()) continue;
            String gesture = it.optString("gesture", "any").trim().toLowerCase();
            // Any gesture other than tap or stroke falls back to any.
            if (!"tap".equals(gesture) && !"stroke".equals(gesture)) gesture = "any";
            // min is clamped to 1..10, e.g. 0 becomes 1 and 20 becomes 10.
            int min = Math.max(1, Math.min(10, it.optInt("min", 1)));
            out.add(new Zone(region, gesture, it.optString("react", ""), x0, y0, x1, y1, min));
        }
        return out;
    }

    /**
     * touch（応答域配列）の検証＝受理可否のみ。region 必須／rect は 4 要素／
     * react の実在。問題なければ null。
     */
    static String validateTouch(Context ctx, JSONArray touch) {
        // Unlike zonesOfArray, which keeps the first 12, more than 12 entries is rejected
        // outright.
        if (touch.length() > 12) return "touch は12件までです";
        for (int i = 0; i < touch.length(); i++) {
            JSONObject it = touch.optJSONObject(i);
            if (it == null) return "touch の要素が不正です";
            if (it.optString("region", "").trim().isEmpty()) return "touch.region が空です";
            JSONArray r = it.optJSONArray("rect");
            // Only the rect length is checked; out-of-range or inverted values pass here and are
            // clamped or dropped later by zonesOfArray.
            if (r == null || r.length() != 4) return "touch.rect は [x0,y0,x1,y1]（0..1）で指定してください";
            String react = it.optString("react", "");
            // react goes through exists, so a registered media name is accepted as well as a saved
            // definition, and patterns.json is reread for each entry.
            if (!react.isEmpty() && !exists(ctx, react)) return "反応パターンがありません: " + react;
        }
        return null;
    }

    // ---- デバイス内デフォルトのタッチ応答域（touch_default.json） ----

    private static File touchFile;

    /**
     * Same caching as storeFile: the path is fixed on first use.
     */
    private static synchronized File touchDefaultFile(Context ctx) {
        if (touchFile == null) {
            touchFile = new File(ctx.getApplicationContext().getFilesDir(), "touch_default.json");
        }
        return touchFile;
    }

    /** 記録されたデフォルト応答域の生配列（null＝未記録または読み込み失敗）。 */
    static synchronized JSONArray touchDefaultRaw(Context ctx) {
        try {
            File f = touchDefaultFile(ctx);
            if (!f.exists()) return null;
            String s = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            return new JSONArray(s);
        } catch (Exception e) {
            return null;
        }
    }

    /** デフォルト応答域を記録する（null／空＝消去）。 */
    static synchronized void setTouchDefault(Context ctx, JSONArray touch) {
        try {
            File f = touchDefaultFile(ctx);
            // An empty array clears the file instead of being stored, so touchDefaultRaw
            // afterwards returns null, not an empty array.
            if (touch == null || touch.length() == 0) {
                if (f.exists()) f.delete();
            } else {
                StoreIO.writeAtomic(f, touch.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {}
    }

    /** デフォルト応答域の保存物の更新時刻（無ければ0）。 */
    static synchronized long touchDefaultMtime(Context ctx) {
        File f = touchDefaultFile(ctx);
        return f.exists() ? f.lastModified() : 0L;
    }

    /** 記録されているデフォルト応答域（無ければ空）。 */
    static List<Zone> defaultZones(Context ctx) {
        // A null from a missing or unreadable file becomes an empty list in zonesOfArray.
        return zonesOfArray(touchDefaultRaw(ctx));
    }

    /** 現在の保存パターン定義を JSON 配列として取り出す。 */
    static JSONArray defsJson(Context ctx) {
        // Built with toJson, so groups appear as saved rather than expanded; a failed load gives
        // an empty array.
        JSONArray arr = new JSONArray();
        for (Def d : defs(ctx)) arr.put(d.toJson());
        return arr;
    }
}
