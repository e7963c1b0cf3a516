/*
 * Stores avatar media in one directory: external app storage when it can be had, internal files
 * otherwise. Names are checked by isValidName for patterns and by isValidMediaName for full file
 * names, turned into Files through StoreIO, and returned sorted by listMedia and patterns. Each
 * save writes a timestamped temp file in the same directory and renames it over the target under
 * one shared lock. sniffOk checks the leading bytes against the extension.
 */
package app.calvolia.muse;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * アバターメディアのストア（外部ファイル領域 .../files/avatar/、無ければ内部領域）。
 * 動画は {@code {pattern}.mp4}、ほかに {@code .png}/{@code .jpg}/{@code .jpeg}/{@code .webp} を同じストアへ保存できる。
 * 書き込みは {@code .tmp-*} を同じディレクトリで rename する無部分書き込み。
 */
final class AvatarStore {
    private AvatarStore() {}

    /** 外部→内部フォールバック対応の保存先ディレクトリ（無ければ作る） */
    static File dir(Context ctx) {
        File d = null;
        // A null result or any exception from the external directory lookup falls back to the
        // internal avatar directory.
        try { d = ctx.getExternalFilesDir("avatar"); } catch (Exception ignore) {}
        if (d == null) d = new File(ctx.getFilesDir(), "avatar");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /** pattern 検証（[a-z0-9_]{1,40} で、idle・idle_*・react_* のいずれか） */
    static boolean isValidName(String name) {
        // Example: "idle_2" and "react_wave" pass, "Idle" fails on the capital letter, and "walk"
        // fails the prefix rule although it matches the character class.
        return name != null && name.matches("[a-z0-9_]{1,40}") &&
                (name.equals("idle") || name.startsWith("idle_") || name.startsWith("react_"));
    }

    /** 保存ファイル名の検証。本体は [a-z0-9_]{1,40}、拡張子は対応形式だけ */
    static boolean isValidMediaName(String fileName) {
        if (fileName == null) return false;
        int dot = fileName.lastIndexOf('.');
        if (dot <= 0) return false;
        String base = fileName.substring(0, dot);
        String ext = fileName.substring(dot);
        // The base passes whenever it matches [a-z0-9_]{1,40}, so media names are not limited to
        // idle or react_ prefixes; "cover.png" is accepted, while "a.b.png" (base "a.b") is not.
        if (!isValidName(base) && !base.matches("[a-z0-9_]{1,40}")) return false;
        return ext.equals(".mp4") || ext.equals(".png") || ext.equals(".jpg") ||
                ext.equals(".jpeg") || ext.equals(".webp");
    }

    static File mediaFile(Context ctx, String fileName) {
        File d = dir(ctx);
        File candidate = StoreIO.childOrNull(d, fileName);
        // When StoreIO.childOrNull gives null, a neverFile in the same directory is returned
        // instead, so callers can call exists() without a null check.
        return candidate != null ? candidate : StoreIO.neverFile(d);
    }

    static boolean mediaExists(Context ctx, String fileName) {
        return fileName != null && mediaFile(ctx, fileName).exists();
    }

    static List<String> listMedia(Context ctx) {
        ArrayList<String> out = new ArrayList<>();
        File[] files = dir(ctx).listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile() && isValidMediaName(f.getName())) out.add(f.getName());
            }
        }
        java.util.Collections.sort(out);
        return out;
    }

    /** ファイル名つきの無部分書き込み。失敗時も .tmp を後始末する */
    static void saveMedia(Context ctx, String fileName, byte[] data) throws IOException {
        synchronized (SAVE_LOCK) {
            // System.nanoTime keeps successive temp names distinct, and creating the temp inside
            // the store directory keeps the final rename in the same place as the target.
            File tmp = new File(dir(ctx), fileName + ".tmp-" + System.nanoTime());
            try {
                try (FileOutputStream out = new FileOutputStream(tmp)) {
                    out.write(data);
                }
                moveIntoPlace(tmp, mediaFile(ctx, fileName));
            } finally {
                // After a successful rename the temp no longer exists, so this only removes what a
                // failed write or move left behind.
                if (tmp.exists()) tmp.delete();
            }
        }
    }

    /** 渡されたファイルを保存先へ載せ替える */
    static void saveMediaFile(Context ctx, String fileName, File source) throws IOException {
        synchronized (SAVE_LOCK) {
            File target = mediaFile(ctx, fileName);
            moveIntoPlace(source, target);
        }
    }

    private static void moveIntoPlace(File tmp, File target) throws IOException {
        // The plain rename covers the common case; if it fails, an existing target is deleted and
        // the rename is tried once more, with an IOException when either step fails.
        if (tmp.renameTo(target)) return;
        if (target.exists() && !target.delete()) {
            throw new IOException("cannot replace " + target.getName());
        }
        if (!tmp.renameTo(target)) throw new IOException("rename failed");
    }

    /** pattern から File を安全に導出（パストラバーサル不可）。不正な名前は存在しないパスへ倒す */
    static File fileFor(Context ctx, String pattern) {
        File d = dir(ctx);
        // Names rejected by StoreIO.isPlainName map to a neverFile path, so exists() on the result
        // reports false.
        if (!StoreIO.isPlainName(pattern)) return StoreIO.neverFile(d);
        File candidate = StoreIO.childOrNull(d, pattern + ".mp4");
        return candidate != null ? candidate : StoreIO.neverFile(d);
    }

    static boolean exists(Context ctx, String pattern) {
        return pattern != null && fileFor(ctx, pattern).exists();
    }

    /** 保存済み pattern（拡張子なし）を名前順で返す */
    static List<String> patterns(Context ctx) {
        ArrayList<String> out = new ArrayList<>();
        File[] files = dir(ctx).listFiles((d, n) -> n != null && n.endsWith(".mp4"));
        if (files != null) {
            for (File f : files) {
                String n = f.getName();
                out.add(n.substring(0, n.length() - 4));
            }
        }
        java.util.Collections.sort(out);
        // idle を先頭へ
        if (out.remove("idle")) out.add(0, "idle");
        return out;
    }

    // 保存・載せ替えを直列化する
    private static final Object SAVE_LOCK = new Object();

    /**
     * バイト列を pattern.mp4 に無部分書き込みで保存する（{@code .tmp-*} を同じディレクトリで rename）。
     * 例外時は .tmp を後始末する。
     */
    static void save(Context ctx, String pattern, byte[] data) throws IOException {
        saveMedia(ctx, pattern + ".mp4", data);
    }

    /** 保存サイズの上限（64 MiB） */
    static final int MAX_BYTES = 64 * 1024 * 1024;

    /**
     * 保存前のファイル種別チェック。拡張子ごとにファイルシグネチャを検査し、
     * 既知拡張子以外は false を返す。
     */
    static boolean sniffOk(String fileName, byte[] data) {
        if (data == null) return false;
        // Every branch checks the array length before indexing, so data that is too short returns
        // false instead of throwing.
        if (fileName.endsWith(".mp4")) {
            // size(4) + 'ftyp'
            return data.length >= 8 && data[4] == 'f' && data[5] == 't'
                    && data[6] == 'y' && data[7] == 'p';
        }
        if (fileName.endsWith(".png")) {
            // The & 0xff masks turn signed Java bytes into 0 to 255; without them data[0] would
            // read as -119 and never equal 0x89.
            return data.length >= 4 && (data[0] & 0xff) == 0x89
                    && data[1] == 'P' && data[2] == 'N' && data[3] == 'G';
        }
        if (fileName.endsWith(".jpg") || fileName.endsWith(".jpeg")) {
            return data.length >= 3 && (data[0] & 0xff) == 0xff
                    && (data[1] & 0xff) == 0xd8 && (data[2] & 0xff) == 0xff;
        }
        if (fileName.endsWith(".webp")) {
            return data.length >= 12 && data[0] == 'R' && data[1] == 'I'
                    && data[2] == 'F' && data[3] == 'F'
                    && data[8] == 'W' && data[9] == 'E' && data[10] == 'B' && data[11] == 'P';
        }
        return false;
    }

}
