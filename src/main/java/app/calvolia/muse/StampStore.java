/*
 * Maps stamp names to files in one stamp directory, lists the valid ones, and writes new ones by
 * rename. A half-written file therefore never sits under a stamp name. Names pass through
 * childOrNull, so any name resolving outside the directory maps to a fixed nonexistent file. save
 * and saveFile share one lock.
 */
package app.calvolia.muse;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** ユーザースタンプ置き場。保存先は外部の files/stamps/（使えなければ内部の files/stamps/）。
 *  名前は `[a-z0-9_]{1,40}` ＋画像拡張子に限り、パストラバーサルを名前の段で防ぐ。
 *  中身が画像としてデコードできるかの判定は行わない。 */
final class StampStore {

    /** 1枚の上限（バイト）。 */
    static final int MAX_BYTES = 8 * 1024 * 1024;

    private StampStore() {}

    static File dir(Context ctx) {
        File base = null;
        // External storage can return null or throw; both cases fall back to the internal
        // directory.
        try { base = ctx.getExternalFilesDir("stamps"); } catch (Exception ignore) {}
        if (base == null) base = new File(ctx.getFilesDir(), "stamps");
        if (!base.exists()) base.mkdirs();
        return base;
    }

    /** 拡張子付きの安全な名前か（例: rabbit.png）。 */
    static boolean isValidName(String name) {
        if (name == null) return false;
        int dot = name.lastIndexOf('.');
        // Only the last dot splits stem from extension: "a.b.png" has stem "a.b", which fails the
        // pattern.
        if (dot <= 0) return false;   // 拡張子なし・先頭が点（.. など）も拒否
        String stem = name.substring(0, dot);
        String ext = name.substring(dot);
        return stem.matches("[a-z0-9_]{1,40}")
            && (ext.equals(".png") || ext.equals(".jpg") || ext.equals(".jpeg") || ext.equals(".webp"));
    }

    /** 名前をスタンプ置き場直下のファイルへ写す。置き場の外へ出る名前には
     *  存在しない固定のファイルを返す。 */
    static File fileFor(Context ctx, String name) {
        File d = dir(ctx);
        File f = StoreIO.childOrNull(d, name);
        if (f == null) return StoreIO.neverFile(d);   // 存在しないファイルを返す
        return f;
    }

    static boolean exists(Context ctx, String name) {
        return name != null && fileFor(ctx, name).exists();
    }

    static List<String> list(Context ctx) {
        List<String> out = new ArrayList<>();
        File[] fs = dir(ctx).listFiles();
        // Leftover temporaries such as "rabbit.png.tmp-123" fail isValidName on their extension,
        // so an interrupted save never shows up here.
        if (fs != null) for (File f : fs) if (f.isFile() && isValidName(f.getName())) out.add(f.getName());
        Collections.sort(out);
        return out;
    }

    /** バイト列から保存する。一時ファイルに書いてからリネームし、途中で失敗しても
     *  一時ファイルは残さない。保存は SAVE_LOCK で直列化（一時名は nanoTime で一意）。 */
    static void save(Context ctx, String name, byte[] data) throws IOException {
        synchronized (SAVE_LOCK) {
            // The temporary file sits in the stamp directory itself, so the final rename stays
            // inside one directory.
            File tmp = new File(dir(ctx), name + ".tmp-" + System.nanoTime());
            try {
                try (FileOutputStream os = new FileOutputStream(tmp)) { os.write(data); }
                moveIntoPlace(tmp, fileFor(ctx, name));
            } finally {
                // Also runs after success, when tmp has already been renamed away and nothing is
                // deleted.
                if (tmp.exists()) tmp.delete();
            }
        }
    }
    private static final Object SAVE_LOCK = new Object();

    /** 書き込み済みの一時ファイルを名前の場所へリネームで移す。 */
    static void saveFile(Context ctx, String name, File src) throws IOException {
        synchronized (SAVE_LOCK) {
            // The caller owns src; if the move throws, src stays where it was.
            moveIntoPlace(src, fileFor(ctx, name));
        }
    }
    private static void moveIntoPlace(File tmp, File dest) throws IOException {
        // Try a replacing rename first; only if that fails, delete the destination and rename again.
        if (tmp.renameTo(dest)) return;
        // Between this delete and the rename below, no file exists under the name, so a reader in
        // that window sees the stamp as missing.
        if (dest.exists() && !dest.delete()) throw new IOException("cannot replace " + dest.getName());
        if (!tmp.renameTo(dest)) throw new IOException("rename failed");
    }
}
