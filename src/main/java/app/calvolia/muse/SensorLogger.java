/*
 * Appends every new latest reading to files/sensor_log.jsonl, one JSON object per line. init
 * registers a ReadingStore listener once; ReadingStore also notifies on errors, so the listener
 * compares the latest reading with the one it logged last and writes only when it changed.
 */
package app.calvolia.muse;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/** 最新値が更新されるたびにセンサーログへ 1 行追記する。 */
final class SensorLogger {
    private SensorLogger() {}

    private static volatile File logFile;
    /** 最後に書いた値。読み戻した値やエラー通知では書かない。 */
    private static volatile ReadingStore.Reading lastLogged;

    static void init(Context c) {
        if (logFile != null) return;
        logFile = new File(c.getApplicationContext().getFilesDir(), "sensor_log.jsonl");
        lastLogged = ReadingStore.getLatest();
        ReadingStore.addListener(SensorLogger::onChange);
    }

    private static synchronized void onChange() {
        ReadingStore.Reading r = ReadingStore.getLatest();
        if (r == null || r == lastLogged) return;
        lastLogged = r;
        // Append mode; a failed write loses this line only.
        try (FileOutputStream out = new FileOutputStream(logFile, true)) {
            out.write((r.toJson().toString() + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {}
    }
}
