/*
 * Keeps a log of incoming and outgoing messages, capped at 100, in messages.json, with
 * messages.seq keeping ids increasing across restarts. Public methods except toJson take the class
 * lock and call init, which loads once per process. append and remove change the list, save it,
 * and undo the change when saving fails. Unlike the letter store it keeps no revision counter and
 * no read state.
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

final class MessageStore {

    /**
     * dir is "in" or "out" as set by appendIn and appendOut; load defaults a missing value to
     * "in".
     */
    static final class Entry {
        final long id;
        final String dir;
        final String text;
        final String source;
        final long createdAtMs;

        Entry(long id, String dir, String text, String source, long createdAtMs) {
            this.id = id;
            this.dir = dir;
            this.text = text;
            this.source = source;
            this.createdAtMs = createdAtMs;
        }

        JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                o.put("id", id);
                o.put("dir", dir);
                o.put("text", text);
                o.put("source", source);
                o.put("created_at", InboxStore.isoOf(createdAtMs));
            } catch (JSONException ignored) {}
            return o;
        }
    }

    private static final int CAP = 100;

    private static File file;
    private static File seqFile;
    private static final List<Entry> ENTRIES = new ArrayList<>();
    private static long nextId = 1;

    private MessageStore() {}

    static synchronized void init(Context context) {
        if (file != null) return;
        file = new File(context.getApplicationContext().getFilesDir(), "messages.json");
        seqFile = new File(context.getApplicationContext().getFilesDir(), "messages.seq");
        load();
        long seq = StoreIO.readSeq(seqFile);
        if (seq > nextId) nextId = seq;
    }

    /**
     * A null source is stored as "text".
     */
    static synchronized Entry appendIn(Context context, String text, String source) {
        return append(context, "in", text, source == null ? "text" : source);
    }

    /**
     * Outgoing entries always get source "muse".
     */
    static synchronized Entry appendOut(Context context, String text) {
        return append(context, "out", text, "muse");
    }

    /**
     * Not synchronized itself; it relies on the synchronized appendIn and appendOut, its only
     * callers, to hold the class lock.
     */
    private static Entry append(Context context, String dir, String text, String source) {
        init(context);
        // Snapshot taken before adding and pruning, so a failed save restores the exact previous
        // list.
        List<Entry> before = new ArrayList<>(ENTRIES);
        Entry e = new Entry(nextId++, dir, text, source, System.currentTimeMillis());
        ENTRIES.add(e);
        prune();
        if (!save()) {
            ENTRIES.clear();
            ENTRIES.addAll(before);
            return null;
        }
        return e;
    }

    /**
     * Removes from index 0, the oldest entry, because new entries are appended at the end.
     */
    private static void prune() {
        while (ENTRIES.size() > CAP) ENTRIES.remove(0);
    }

    static synchronized List<Entry> list(Context context) {
        init(context);
        return new ArrayList<>(ENTRIES);
    }

    static synchronized int count(Context context) {
        init(context);
        return ENTRIES.size();
    }

    /**
     * On a failed save the entry goes back at its old index, so the order is kept.
     */
    static synchronized boolean remove(Context context, long id) {
        init(context);
        int idx = -1;
        for (int i = 0; i < ENTRIES.size(); i++) {
            if (ENTRIES.get(i).id == id) { idx = i; break; }
        }
        if (idx < 0) return false;
        Entry removed = ENTRIES.remove(idx);
        if (!save()) {
            ENTRIES.add(idx, removed);
            return false;
        }
        return true;
    }

    static synchronized Entry latest(Context context) {
        init(context);
        return ENTRIES.isEmpty() ? null : ENTRIES.get(ENTRIES.size() - 1);
    }

    static JSONObject toJson(Context context) {
        JSONObject out = new JSONObject();
        try {
            JSONArray arr = new JSONArray();
            for (Entry e : list(context)) arr.put(e.toJson());
            out.put("messages", arr);
            out.put("count", arr.length());
        } catch (JSONException ignored) {}
        return out;
    }

    /**
     * Prunes after loading, so a file holding more than CAP entries is trimmed in memory; the file
     * itself shrinks only at the next save. A parse error empties the list and hands the file to
     * StoreIO.preserveBroken. Missing source defaults to "text" and missing created_at_ms to 0.
     */
    private static void load() {
        try {
            if (file == null || !file.exists()) return;
            String raw = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                Entry e = new Entry(o.getLong("id"), o.optString("dir", "in"),
                        o.getString("text"), o.optString("source", "text"),
                        o.optLong("created_at_ms", 0));
                ENTRIES.add(e);
                if (e.id >= nextId) nextId = e.id + 1;
            }
            prune();
        } catch (Exception e) {
            ENTRIES.clear();
            StoreIO.preserveBroken(file);
        }
    }

    private static boolean save() {
        try {
            JSONArray arr = new JSONArray();
            for (Entry e : ENTRIES) {
                JSONObject o = e.toJson();
                o.put("created_at_ms", e.createdAtMs);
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
