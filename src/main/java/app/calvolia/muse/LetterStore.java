/*
 * Keeps up to 100 letters in memory and mirrors them to letters.json in the app's files directory.
 * A separate sequence file keeps ids increasing across removals, pruning and restarts. Every
 * public method except toJson takes the class lock and calls init first, which loads the file once
 * per process. Mutations change the list and then save; if saving fails the change is undone and
 * the caller gets null or false. revision rises only on successful mutations, so callers can spot
 * changes by comparing it.
 */
package app.calvolia.muse;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class LetterStore {

    /**
     * id, title, text and timestamp are fixed, while read and the style fields change after
     * construction and are persisted only when the store saves.
     */
    static final class Letter {
        final long id;
        final String title;
        final String text;
        final long createdAtMs;
        boolean read;

        /**
         * Style fields are never null inside the store: add and load turn missing values into
         * empty strings, and an empty string makes the renderer use its default.
         */
        String template = "";
        String bg = "";
        String image = "";
        String ink = "";
        String font = "";

        Letter(long id, String title, String text, long createdAtMs, boolean read) {
            this.id = id;
            this.title = title;
            this.text = text;
            this.createdAtMs = createdAtMs;
            this.read = read;
        }

        /**
         * template alone does not count as style here; toJson checks it separately.
         */
        boolean hasStyle() {
            return !bg.isEmpty()
                    || !image.isEmpty()
                    || !ink.isEmpty()
                    || !font.isEmpty();
        }

        /**
         * created_at is written as an ISO string through InboxStore.isoOf; the millisecond value
         * that load reads is added only by save.
         */
        JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                o.put("id", id);
                o.put("title", title);
                o.put("text", text);
                o.put("read", read);
                o.put("created_at", InboxStore.isoOf(createdAtMs));
                // The whole style object is left out when the template and every style field are
                // empty.
                if (hasStyle() || !template.isEmpty()) {
                    JSONObject s = new JSONObject();
                    s.put("template", template);
                    s.put("bg", bg);
                    s.put("image", image);
                    s.put("ink", ink);
                    s.put("font", font);
                    o.put("style", s);
                }
            } catch (JSONException ignored) {}
            return o;
        }
    }

    /**
     * Maximum number of letters kept; adding the 101st drops the oldest.
     */
    private static final int CAP = 100;

    private static File file;
    private static File seqFile;
    private static final List<Letter> LETTERS = new ArrayList<>();
    /**
     * Next id to hand out; load raises it to the highest stored id plus one, and init raises it to
     * the sequence file's value when that is higher.
     */
    private static long nextId = 1;
    private static long revision = 0;

    private LetterStore() {}

    /**
     * Takes the first line of the trimmed text, trimmed again and cut to 20 UTF-16 units, so "
     * Hi\nthere" gives "Hi". Null or blank text gives the fixed placeholder title.
     */
    static String deriveTitle(String text) {
        String t = text == null ? "" : text.trim();
        int nl = t.indexOf('\n');
        if (nl >= 0) t = t.substring(0, nl).trim();
        if (t.length() > 20) t = t.substring(0, 20);
        return t.isEmpty() ? "（無題）" : t;
    }

    /**
     * Runs only once per process, because file stays non-null afterwards even when loading failed.
     * The sequence file wins when it is higher, so ids of letters already removed or pruned are
     * not handed out again.
     */
    static synchronized void init(Context context) {
        if (file != null) return;
        file = new File(context.getApplicationContext().getFilesDir(), "letters.json");
        seqFile = new File(context.getApplicationContext().getFilesDir(), "letters.seq");
        load();
        long seq = StoreIO.readSeq(seqFile);
        if (seq > nextId) nextId = seq;
    }

    static synchronized Letter add(Context context, String title, String text) {
        return add(context, title, text, null, "", "", "", "");
    }

    /**
     * Title is trimmed and cut to 60 characters; if it is empty it is derived from the text. Null
     * style arguments are stored as empty strings.
     */
    static synchronized Letter add(Context context, String title, String text,
            String template,
            String bg, String image, String ink, String font) {
        init(context);
        String t = title == null ? "" : title.trim();
        if (t.length() > 60) t = t.substring(0, 60);
        if (t.isEmpty()) t = deriveTitle(text);
        Letter letter = new Letter(nextId++, t, text, System.currentTimeMillis(), false);
        letter.template = template == null ? "" : template;
        letter.bg = bg == null ? "" : bg;
        letter.image = image == null ? "" : image;
        letter.ink = ink == null ? "" : ink;
        letter.font = font == null ? "" : font;
        // Snapshot taken before appending and pruning, so a failed save restores both.
        List<Letter> before = new ArrayList<>(LETTERS);
        LETTERS.add(letter);
        while (LETTERS.size() > CAP) LETTERS.remove(0);
        if (!save()) {
            LETTERS.clear();
            LETTERS.addAll(before);
            return null;
        }
        revision++;
        return letter;
    }

    /**
     * Returns a new list, but the Letter objects in it are shared with the store.
     */
    static synchronized List<Letter> list(Context context) {
        init(context);
        return new ArrayList<>(LETTERS);
    }

    static synchronized int count(Context context) {
        init(context);
        return LETTERS.size();
    }

    static synchronized int unreadCount(Context context) {
        init(context);
        int n = 0;
        for (Letter l : LETTERS) if (!l.read) n++;
        return n;
    }

    static synchronized boolean remove(Context context, long id) {
        init(context);
        int idx = -1;
        for (int i = 0; i < LETTERS.size(); i++) {
            if (LETTERS.get(i).id == id) { idx = i; break; }
        }
        if (idx < 0) return false;
        Letter removed = LETTERS.remove(idx);
        if (!save()) {
            LETTERS.add(idx, removed);
            return false;
        }
        revision++;
        return true;
    }

    /**
     * Returns false when the id is missing, the letter is already read, or the save fails, in
     * which case the flag is set back to unread.
     */
    static synchronized boolean markRead(Context context, long id) {
        init(context);
        for (Letter l : LETTERS) {
            if (l.id == id && !l.read) {
                l.read = true;
                if (!save()) {
                    l.read = false;
                    return false;
                }
                revision++;
                return true;
            }
        }
        return false;
    }

    static synchronized Letter latest(Context context) {
        init(context);
        return LETTERS.isEmpty() ? null : LETTERS.get(LETTERS.size() - 1);
    }

    static synchronized long revision() { return revision; }

    /**
     * Not locked as a whole: list and unreadCount each take the lock separately, so a change
     * between the two calls can make count and unread describe different states.
     */
    static JSONObject toJson(Context context) {
        JSONObject out = new JSONObject();
        try {
            JSONArray arr = new JSONArray();
            for (Letter l : list(context)) arr.put(l.toJson());
            out.put("letters", arr);
            out.put("count", arr.length());
            out.put("unread", unreadCount(context));
        } catch (JSONException ignored) {}
        return out;
    }

    /**
     * Entries without a "read" key load as read, a missing title is derived from the text, and a
     * missing created_at_ms becomes 0. Any parse error empties the list and hands the file to
     * StoreIO.preserveBroken, so the store starts out empty.
     */
    private static void load() {
        try {
            if (file == null || !file.exists()) return;
            String raw = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                String text = o.getString("text");
                String title = o.optString("title", "");
                if (title.isEmpty()) title = deriveTitle(text);
                boolean read = o.has("read") ? o.optBoolean("read", false) : true;
                Letter l = new Letter(o.getLong("id"), title, text,
                        o.optLong("created_at_ms", 0), read);
                JSONObject s = o.optJSONObject("style");
                if (s != null) {
                    l.template = s.optString("template", "");
                    l.bg = s.optString("bg", "");
                    l.image = s.optString("image", "");
                    l.ink = s.optString("ink", "");
                    l.font = s.optString("font", "");
                }
                LETTERS.add(l);
                if (l.id >= nextId) nextId = l.id + 1;
            }
        } catch (Exception e) {
            LETTERS.clear();
            StoreIO.preserveBroken(file);
        }
    }

    /**
     * Writes the whole list through StoreIO.writeAtomic, and the sequence file only after that
     * write succeeded. Any exception counts as a failed save.
     */
    private static boolean save() {
        try {
            JSONArray arr = new JSONArray();
            for (Letter l : LETTERS) {
                JSONObject o = l.toJson();
                // The raw milliseconds go beside the ISO string because load reads only this key.
                o.put("created_at_ms", l.createdAtMs);
                arr.put(o);
            }
            boolean ok = StoreIO.writeAtomic(file, arr.toString().getBytes(StandardCharsets.UTF_8));
            if (ok) StoreIO.writeSeq(seqFile, nextId);
            return ok;
        } catch (Exception e) {
            return false;
        }
    }
}
