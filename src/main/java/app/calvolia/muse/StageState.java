/*
 * Process-wide flags for whether the app is in the foreground and whether the memo is open, plus
 * when either last flipped. The stage counts as visible only in the foreground with the memo
 * closed.
 */
package app.calvolia.muse;

final class StageState {
    private StageState() {}

    private static volatile boolean foreground = false;
    private static volatile boolean memoOpen = false;
    private static volatile long changedAtMs = 0L;   // 切替の瞬間

    static void setForeground(boolean v) {
        // The timestamp moves only on a real change, so repeating the same value keeps the earlier
        // time.
        if (foreground != v) { foreground = v; changedAtMs = System.currentTimeMillis(); }
    }
    static boolean isForeground() { return foreground; }

    static void setMemoOpen(boolean v) {
        if (memoOpen != v) { memoOpen = v; changedAtMs = System.currentTimeMillis(); }
    }
    static boolean isMemoOpen() { return memoOpen; }

    static boolean isStageVisible() { return foreground && !memoOpen; }

    /** foreground / memoOpen が最後に切り替わった時刻 */
    static long changedAtMs() { return changedAtMs; }
}
