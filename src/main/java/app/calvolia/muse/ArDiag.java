/*
 * Keeps only the latest diagnostic string; each set replaces the previous one.
 */
package app.calvolia.muse;

/**
 * 直近の診断文字列を 1 つだけ保持する。
 */
final class ArDiag {
    private ArDiag() {}
    /** 直近の診断（初期値は空文字） */
    static volatile String last = "";

    static void set(String v) { last = v; }
}
