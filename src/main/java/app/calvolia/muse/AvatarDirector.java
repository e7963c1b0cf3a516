/*
 * Hands a requested playback slot from one caller to the next and records the slot now playing,
 * both kept in volatile statics shared across threads.
 */
package app.calvolia.muse;

/**
 * アバターの再生スロット指名を持ち回す。
 */
final class AvatarDirector {
    private AvatarDirector() {}

    /** 持ち回す指名スロット。消費したら消える */
    private static volatile String pending = null;

    /** 指名を書く */
    static synchronized void request(String slot) {
        pending = slot;
    }

    /** 指名を消費する。読んだら消える */
    static synchronized String consumePending() {
        // Returns null when nothing has been requested since the last consume; the lock keeps a
        // request made between the read and the clear from being lost.
        String s = pending;
        pending = null;
        return s;
    }

    /** 再生中のスロット */
    private static volatile String nowPlaying = null;

    static void setNowPlaying(String slot) {
        nowPlaying = slot;
    }

    static String nowPlaying() {
        return nowPlaying;
    }
}
