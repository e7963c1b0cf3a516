/*
 * Plays synthesized WAV data one clip at a time on a single daemon worker thread, so clips play in
 * the order they were queued and never overlap. enqueue writes the bytes to a temp file in the app
 * cache, appends the clip to QUEUE and to a bounded HISTORY, then starts the worker if none is
 * running. The worker waits on QUEUE, plays each clip to the end through play, then deletes its
 * file. stopAll advances generation, drops waiting clips and stops the current MediaPlayer, and
 * play compares generation with its own snapshot to end early and mark the clip stopped. Per-clip
 * status and the static counters are volatile so that other threads can read progress.
 */
package app.calvolia.muse;

import android.media.AudioAttributes;
import android.media.MediaPlayer;

/**
 * 合成済み WAV を直列再生するキュー。
 * 受信順を維持し、同時発話を避ける。
 */
final class VoicePlayer {
    /** 再生待ちの1発話分。ファイルは再生完了後に削除される。 */
    static final class Clip {
        /**
         * Taken from nextId inside the class-locked enqueue, so ids start at 1 and are unique
         * within the process.
         */
        final long id;
        final java.io.File file;
        final int bytes;
        final long enqueuedAt;
        volatile long startedAt;
        volatile long finishedAt;
        /**
         * Moves from queued to playing and then to done, failed or stopped; a clip discarded by
         * stopAll goes straight from queued to stopped.
         */
        volatile String state = "queued"; // queued | playing | done | failed | stopped
        volatile String error;

        Clip(long id, java.io.File file, int bytes) {
            this.id = id;
            this.file = file;
            this.bytes = bytes;
            this.enqueuedAt = System.currentTimeMillis();
        }
    }

    /** 1クリップのバイト数上限。 */
    static final int MAX_BYTES = 16 * 1024 * 1024;

    /**
     * Guarded by its own monitor, which also serves as the wait/notify channel between enqueue and
     * the worker.
     */
    private static final java.util.ArrayDeque<Clip> QUEUE = new java.util.ArrayDeque<>();
    private static final int HISTORY_MAX = 20;
    /**
     * Keeps the last HISTORY_MAX clips in any state, oldest first, so that status can still be
     * read after playback ends.
     */
    private static final java.util.ArrayDeque<Clip> HISTORY = new java.util.ArrayDeque<>();
    private static long nextId = 1;
    private static Thread worker;
    /**
     * Guarded by VoicePlayer.class so that stopAll, running on another thread, can reach the
     * player that play created.
     */
    private static MediaPlayer current;
    private static volatile boolean playing;
    private static volatile int playedCount;
    private static volatile String lastError;
    /** stopAll のたびに進む世代。再生ループはこれで中断を検知する。 */
    private static volatile int generation;
    /** キャッシュディレクトリとウェイクロックに使うアプリケーションコンテキスト。 */
    private static android.content.Context appCtx;

    private VoicePlayer() {}

    /** WAV バイト列をキューに積んで再生スレッドを起動する。即座に返る。 */
    static synchronized Clip enqueue(android.content.Context ctx, byte[] wav) throws java.io.IOException {
        android.content.Context c = ctx.getApplicationContext();
        // play reads this for setWakeMode; it is always assigned before the worker can see a clip.
        appCtx = c;
        // MediaPlayer に渡すため、いったんアプリ専用のキャッシュディレクトリ（getCacheDir）に書く。
        java.io.File dir = new java.io.File(c.getCacheDir(), "voice");
        if (!dir.exists() && !dir.mkdirs()) {
            throw new java.io.IOException("voice cache dir unavailable");
        }
        // createTempFile picks a unique name, so queued clips never overwrite one another.
        java.io.File f = java.io.File.createTempFile("voice_", ".wav", dir);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(f)) {
            out.write(wav);
        }
        Clip clip = new Clip(nextId++, f, wav.length);
        synchronized (QUEUE) {
            QUEUE.add(clip);
            // Wakes the worker if it is blocked in QUEUE.wait.
            QUEUE.notifyAll();
        }
        synchronized (HISTORY) {
            HISTORY.add(clip);
            // With HISTORY_MAX at 20, the 21st clip added evicts the oldest one.
            while (HISTORY.size() > HISTORY_MAX) {
                HISTORY.pollFirst();
            }
        }
        // Starts a new worker if none exists yet or the previous one has ended.
        ensureWorker();
        return clip;
    }

    /** 再生中の1件を止め、待ちキューを破棄する。 */
    static void stopAll() {
        generation++; // 世代を進め、再生中のループに中断を伝える
        synchronized (QUEUE) {
            for (Clip c : QUEUE) {
                c.state = "stopped"; c.finishedAt = System.currentTimeMillis();
                // The worker will never poll these clips, so their files are removed here.
                c.file.delete();
            }
            QUEUE.clear();
        }
        MediaPlayer p;
        // current is read under the class lock, but stop() is called outside it.
        synchronized (VoicePlayer.class) { p = current; }
        if (p != null) {
            try { p.stop(); } catch (Exception ignored) {}
        }
    }

    static int queuedCount() {
        synchronized (QUEUE) { return QUEUE.size(); }
    }

    static java.util.List<Clip> recentClips() {
        synchronized (HISTORY) { return new java.util.ArrayList<>(HISTORY); }
    }

    static boolean isPlaying() {
        return playing;
    }

    static int playedCount() {
        return playedCount;
    }

    static String lastError() {
        return lastError;
    }

    private static synchronized void ensureWorker() {
        if (worker == null || !worker.isAlive()) {
            worker = new Thread(VoicePlayer::loop, "bridge-voice");
            worker.setDaemon(true);
            worker.start();
        }
    }

    private static void loop() {
        while (true) {
            Clip clip;
            synchronized (QUEUE) {
                // A loop rather than an if, so a spurious wakeup goes back to waiting instead of
                // polling an empty queue.
                while (QUEUE.isEmpty()) {
                    try {
                        QUEUE.wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
                clip = QUEUE.poll();
            }
            if (clip == null) {
                continue;
            }
            play(clip);
            // Runs whatever the outcome of play, so every played clip's file is removed.
            clip.file.delete();
        }
    }

    private static void play(Clip clip) {
        // A snapshot that is compared with generation later; any stopAll call after this point
        // makes them differ.
        final int myGen = generation;
        MediaPlayer player = new MediaPlayer();
        synchronized (VoicePlayer.class) { current = player; }
        playing = true;
        clip.state = "playing";
        clip.startedAt = System.currentTimeMillis();
        try {
            player.setAudioAttributes(
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build());
            // 画面消灯中も再生が止まらないよう、再生中はウェイクロックを保持させる。
            player.setWakeMode(appCtx, android.os.PowerManager.PARTIAL_WAKE_LOCK);
            player.setDataSource(clip.file.getAbsolutePath());
            Object lock = new Object();
            // Single-element arrays give the listener lambdas a mutable slot, since captured
            // locals must be effectively final.
            final boolean[] done = { false };
            final String[] err = { null };
            player.setOnCompletionListener(mp -> {
                synchronized (lock) { done[0] = true; lock.notifyAll(); }
            });
            player.setOnErrorListener((mp, what, extra) -> {
                err[0] = "MediaPlayer error what=" + what + " extra=" + extra;
                synchronized (lock) { done[0] = true; lock.notifyAll(); }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            });
            // A synchronous prepare, which blocks the worker until the file is ready to play.
            player.prepare();
            player.start();
            synchronized (lock) {
                // 再生終了か、stopAll による世代の更新のどちらかを待つ。
                while (!done[0] && generation == myGen) {
                    // stopAll never notifies lock, so the 250 ms timeout is what lets the loop see
                    // a new generation within about a quarter second.
                    try { lock.wait(250); } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt(); break;
                    }
                }
            }
            // Checked first, so a stop takes precedence over any error it caused.
            if (generation != myGen) {
                clip.state = "stopped";
            } else if (err[0] != null) {
                clip.state = "failed"; clip.error = err[0]; lastError = err[0];
            } else {
                clip.state = "done"; playedCount++;
            }
        } catch (Exception e) {
            if (generation != myGen) {
                clip.state = "stopped"; // stopAll の stop() によって起きた例外
            } else {
                clip.state = "failed"; clip.error = e.getMessage(); lastError = e.getMessage();
            }
        } finally {
            clip.finishedAt = System.currentTimeMillis();
            playing = false;
            // Cleared only if it still points to this player.
            synchronized (VoicePlayer.class) { if (current == player) { current = null; } }
            try { player.release(); } catch (Exception ignored) {}
        }
    }
}
