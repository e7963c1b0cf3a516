/*
 * Passes stamp effects from any thread to a consumer through two lock-free queues: show and clear
 * enqueue, and the consumer drains both in insertion order. A separate synchronized list records
 * which stamp names are on screen, and callers read a copy of it.
 */
package app.calvolia.muse;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/** スタンプ演出キュー。順序は保つ。重複判定はしない。 */
final class StampDirector {

    static final class Show {
        final String image; final double x, y, scale, rotateDeg; final boolean spin, glow, pulse; final long ttlMs;
        Show(String image, double x, double y, double scale, double rotateDeg, boolean spin, boolean glow, boolean pulse, long ttlMs) {
            this.image = image; this.x = x; this.y = y; this.scale = scale; this.rotateDeg = rotateDeg;
            this.spin = spin; this.glow = glow; this.pulse = pulse; this.ttlMs = ttlMs; }
    }

    private static final ConcurrentLinkedQueue<Show> QUEUE = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<String> CLEARS = new ConcurrentLinkedQueue<>();
    /**
     * Set by a clear with no name; volatile so a drain on another thread sees it.
     */
    private static volatile boolean clearAll = false;
    /** いま演出中のスタンプ名。 */
    private static final List<String> SHOWING = new ArrayList<>();

    private StampDirector() {}

    static void show(Show s) { QUEUE.add(s); }
    /** 名前付き clear（該当スタンプを畳む）。null/空は *（全部畳む）。 */
    static void clear(String name) {
        if (name == null || name.isEmpty()) clearAll = true; else CLEARS.add(name);
    }

    /** 溜まった演出をまとめて取り出す */
    static List<Show> drainShows() {
        List<Show> out = new ArrayList<>();
        Show s;
        while ((s = QUEUE.poll()) != null) out.add(s);
        return out;
    }
    static List<String> drainClears() {
        List<String> out = new ArrayList<>();
        String n;
        while ((n = CLEARS.poll()) != null) out.add(n);
        // The full-clear marker "*" comes after any named clears, and the flag is reset so it is
        // reported once. Example: clear("a"), clear(null), clear("b") drains as [a, b, *].
        if (clearAll) { clearAll = false; out.add("*"); }
        return out;
    }

    /** 演出中の名前を登録／解除する */
    static synchronized void setShowing(String name, boolean showing) {
        // Registering a name already present does nothing, so each name appears at most once.
        if (showing) { if (!SHOWING.contains(name)) SHOWING.add(name); }
        else SHOWING.remove(name);
    }
    static synchronized List<String> showing() { return new ArrayList<>(SHOWING); }
}
