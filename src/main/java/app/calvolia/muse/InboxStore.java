/*
 * Keeps a list of notes in memory, mirrored to inbox.json, with inbox.seq holding the next id so
 * that ids are not reused after notes are deleted. Every synchronized operation calls init first,
 * which loads the files once per process. Each change is made in memory first and then saved. If
 * the save fails, the change is undone and the caller gets null, false, 0 or an empty list.
 * Readers claim notes to mark them in flight for CLAIM_MS, then ack their ids to delete them.
 * Unacked notes become claimable again once the window passes.
 */
package app.calvolia.muse;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class InboxStore {
    /**
     * 5 * 60 * 1000 = 300000 ms, five minutes.
     */
    static final long CLAIM_MS = 5 * 60 * 1000;

    static final class Note {
        final long id;
        final String text;
        final long createdAtMs;
        final String source;
        final JSONObject touch;
        /**
         * The only mutable field. Zero means never claimed, and it is persisted as claimed_at_ms
         * only when positive.
         */
        long claimedAtMs;

        Note(long id, String text, long createdAtMs, String source) {
            this(id, text, createdAtMs, source, null);
        }

        Note(long id, String text, long createdAtMs, String source, JSONObject touch) {
            this.id = id;
            this.text = text;
            this.createdAtMs = createdAtMs;
            this.source = source;
            this.touch = touch;
        }

        /**
         * created_at_ms and claimed_at_ms are added only by save, so the JSON handed to readers
         * carries just the ISO created_at.
         */
        JSONObject toJson() {
            JSONObject out = new JSONObject();
            try {
                out.put("id", id);
                out.put("text", text);
                out.put("source", source);
                if (touch != null) out.put("touch", touch);
                out.put("created_at", isoOf(createdAtMs));
            } catch (JSONException ignored) {
            }
            return out;
        }
    }

    /**
     * A null value means init has not run yet.
     */
    private static File file;
    private static File seqFile;
    private static final List<Note> NOTES = new ArrayList<>();
    /**
     * Raised by load and by inbox.seq, so it always stays above every loaded id.
     */
    private static long nextId = 1;

    private InboxStore() {
    }

    static synchronized void init(Context context) {
        // Runs once per process. Later calls with any other context change nothing.
        if (file != null) {
            return;
        }
        file = new File(context.getApplicationContext().getFilesDir(), "inbox.json");
        seqFile = new File(context.getApplicationContext().getFilesDir(), "inbox.seq");
        load();
        // Example: the notes file holds ids up to 7, so load gives 8, but inbox.seq holds 12
        // because notes 8 to 11 were added and later acked. nextId becomes 12.
        long fenced = StoreIO.readSeq(seqFile);
        if (fenced > nextId) {
            nextId = fenced;
        }
    }

    static synchronized Note add(Context context, String text, String source) {
        init(context);
        // The id stays consumed even if the save fails, so ids can have gaps.
        Note note = new Note(nextId++, text, System.currentTimeMillis(), source == null ? "text" : source);
        NOTES.add(note);
        if (!save()) {
            // The rollback relies on the new note being the last element.
            NOTES.remove(NOTES.size() - 1);
            return null;
        }
        // Side channel: the note is already saved at this point.
        MessageStore.appendIn(context, text, note.source);
        return note;
    }

    static synchronized Note addTouch(Context context, String reply, JSONObject observation) {
        init(context);
        // The reply becomes the note text and the observation is kept as its touch object.
        Note note = new Note(nextId++, reply, System.currentTimeMillis(), "touch", observation);
        NOTES.add(note);
        if (!save()) {
            NOTES.remove(NOTES.size() - 1);
            return null;
        }
        // Only the reply goes to the message history, marked with source=touch.
        MessageStore.appendIn(context, reply, "touch");
        return note;
    }

    static synchronized List<Note> list(Context context) {
        init(context);
        // Returns a copy of the list, so callers can iterate without the lock. The Note objects
        // themselves are shared.
        return new ArrayList<>(NOTES);
    }

    /** Books the pending backlog as in-flight and returns it to the reader.
     *  Booked notes are withheld until {@code CLAIM_MS} passes without an
     *  ack, after which they are handed out again. Returns nothing if the
     *  claim marks could not be persisted. */
    static synchronized List<Note> claim(Context context) {
        init(context);
        long now = System.currentTimeMillis();
        List<Note> claimed = new ArrayList<>();
        Map<Note, Long> previousClaims = new HashMap<>();
        for (Note note : NOTES) {
            // Example: a note claimed at time t is skipped at t + 299999 and claimed again at t +
            // 300000. Notes never claimed (0) are always taken.
            if (note.claimedAtMs > 0 && now - note.claimedAtMs < CLAIM_MS) {
                continue;
            }
            previousClaims.put(note, note.claimedAtMs);
            note.claimedAtMs = now;
            claimed.add(note);
        }
        // Saves only when some note was marked. On failure, each note gets its earlier claim time
        // back and the reader receives nothing.
        if (!previousClaims.isEmpty() && !save()) {
            for (Map.Entry<Note, Long> entry : previousClaims.entrySet()) {
                entry.getKey().claimedAtMs = entry.getValue();
            }
            return new ArrayList<>();
        }
        return claimed;
    }

    /** JSON view of a claim: the booked notes, {@code returned} as their
     *  number, and {@code pending} as every note still in the store,
     *  claimed or not. */
    static JSONObject claimJson(Context context) {
        // Not synchronized: claim and pendingCount each take the lock separately, so pending is
        // read after the claim has finished.
        JSONObject out = new JSONObject();
        try {
            JSONArray notes = new JSONArray();
            for (Note note : claim(context)) {
                notes.put(note.toJson());
            }
            out.put("notes", notes);
            // Counts every stored note, including ones just claimed, so pending is at least
            // returned.
            out.put("pending", pendingCount(context));
            out.put("returned", notes.length());
        } catch (JSONException ignored) {
        }
        return out;
    }

    static synchronized int pendingCount(Context context) {
        init(context);
        return NOTES.size();
    }

    static synchronized int ack(Context context, List<Long> ids) {
        init(context);
        List<Note> before = new ArrayList<>(NOTES);
        // Ids with no matching note are ignored, and a repeated id removes its note only once.
        NOTES.removeIf(note -> ids.contains(note.id));
        int removed = before.size() - NOTES.size();
        // On a failed save the whole earlier list is restored and 0 is reported.
        if (removed > 0 && !save()) {
            NOTES.clear();
            NOTES.addAll(before);
            return 0;
        }
        return removed;
    }

    static synchronized boolean remove(Context context, long id) {
        init(context);
        for (int i = 0; i < NOTES.size(); i++) {
            if (NOTES.get(i).id == id) {
                Note removed = NOTES.remove(i);
                if (!save()) {
                    // Reinserting at the same index keeps the original order.
                    NOTES.add(i, removed);
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    static JSONObject toJson(Context context) {
        JSONObject out = new JSONObject();
        try {
            JSONArray notes = new JSONArray();
            for (Note note : list(context)) {
                notes.put(note.toJson());
            }
            out.put("notes", notes);
            // Here pending is just the size of the copied list.
            out.put("pending", notes.length());
        } catch (JSONException ignored) {
        }
        return out;
    }

    /**
     * Called only from init. Any error, including one bad item, empties the list and hands the
     * file to StoreIO.preserveBroken. nextId may already have been raised by items read before the
     * error.
     */
    private static void load() {
        try {
            if (file == null || !file.exists()) {
                return;
            }
            String raw = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject item = arr.getJSONObject(i);
                Note note = new Note(
                        item.getLong("id"),
                        item.getString("text"),
                        item.optLong("created_at_ms", 0),
                        item.optString("source", "text"),
                        item.optJSONObject("touch")
                );
                note.claimedAtMs = item.optLong("claimed_at_ms", 0);
                NOTES.add(note);
                if (note.id >= nextId) {
                    nextId = note.id + 1;
                }
            }
        } catch (Exception ignored) {
            NOTES.clear();
            StoreIO.preserveBroken(file);
        }
    }

    private static boolean save() {
        try {
            JSONArray arr = new JSONArray();
            for (Note note : NOTES) {
                JSONObject item = note.toJson();
                item.put("created_at_ms", note.createdAtMs);
                // A zero claim time is left out, and load reads a missing value back as 0.
                if (note.claimedAtMs > 0) {
                    item.put("claimed_at_ms", note.claimedAtMs);
                }
                arr.put(item);
            }
            // inbox.seq is written only after the notes file was written. Its own result is not
            // checked.
            boolean ok = StoreIO.writeAtomic(file, arr.toString().getBytes(StandardCharsets.UTF_8));
            if (ok) {
                StoreIO.writeSeq(seqFile, nextId);
            }
            return ok;
        } catch (Exception ignored) {
            return false;
        }
    }

    static String isoOf(long ms) {
        // Formats in the device default time zone with milliseconds and a numeric offset. A new
        // SimpleDateFormat is made per call, so no formatter instance is shared between threads.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).format(new Date(ms));
    }
}
