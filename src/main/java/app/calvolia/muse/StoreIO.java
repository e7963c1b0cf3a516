/*
 * Shared file helpers: atomic write through a temporary file and rename, moving an unreadable file
 * aside, and checking single-component names and resolving them inside a directory. Also a
 * one-line long counter built on the atomic write.
 */
package app.calvolia.muse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** 共通の保存機構：一時ファイルへ書いて原子的にリネーム、
 *  壊れた既存は *.broken-<ts> に退避。 */
final class StoreIO {
    private StoreIO() {}

    /** 一時ファイル→リネームの原子的保存。成功したらtrue（一時ファイルは必ず掃除）。 */
    static boolean writeAtomic(File dst, byte[] bytes) {
        if (dst == null || bytes == null) return false;
        File parent = dst.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
        // nanoTime keeps concurrent writers to one target from sharing a temporary file; placing
        // it next to dst keeps the rename within one directory.
        File tmp = new File(parent, dst.getName() + ".tmp-" + System.nanoTime());
        try {
            // flush 後に fsync（電源断で空ファイルになるのを防ぐ）。
            try (FileOutputStream os = new FileOutputStream(tmp)) {
                os.write(bytes);
                os.flush();
                try { os.getFD().sync(); } catch (Exception ignored) {}
            }
            // Linux rename replaces an existing destination.
            if (tmp.renameTo(dst)) return true;
            // Fallback when the rename does not replace: the old file is deleted first, so a crash
            // between the steps leaves nothing at dst.
            if (dst.exists() && !dst.delete()) return false;
            return tmp.renameTo(dst);
        } catch (Exception e) {
            return false;
        } finally {
            // Also runs after success, when tmp has already been renamed and nothing is deleted.
            if (tmp.exists()) tmp.delete();
        }
    }

    /** 壊れた既存ファイルを *.broken-<ts> へ横に寄せる。 */
    static void preserveBroken(File f) {
        if (f != null && f.exists()) {
            // The millisecond suffix keeps earlier broken copies apart; the rename result is
            // ignored, so a failed move leaves the file in place.
            File b = new File(f.getParentFile(), f.getName() + ".broken-" + System.currentTimeMillis());
            f.renameTo(b);
        }
    }

    /** 1コンポーネントだけの名前か：空・128文字超・先頭の . ・/ \ NUL・".." を含むものは拒否。 */
    static boolean isPlainName(String n) {
        if (n == null || n.isEmpty() || n.length() > 128) return false;
        if (n.charAt(0) == '.') return false;           // 隠し・..・./
        for (int i = 0; i < n.length(); i++) {
            char c = n.charAt(i);
            if (c == '/' || c == '\\' || c == 0) return false;
        }
        // contains also rejects names like "a..b", not only "..".
        if (n.equals("..") || n.contains("..")) return false;
        return true;
    }

    /** dir 直下に収まる名前ならそのファイルを、収まらない名前や正規化の失敗は null を返す。 */
    static File childOrNull(File dir, String name) {
        if (dir == null || !isPlainName(name)) return null;
        try {
            File f = new File(dir, name);
            String root = dir.getCanonicalPath();
            // Canonical paths resolve symlinks first, and the trailing separator requires a strict
            // child, so the directory itself or a sibling such as ".../stamps2" fails.
            if (!f.getCanonicalPath().startsWith(root + File.separator)) return null;
            return f;
        } catch (IOException e) { return null; }
    }

    /** 不正な名前の代わりに使う、存在しない固定のファイル。 */
    static File neverFile(File dir) {
        // Having no extension, this name fails StampStore.isValidName, so StampStore.list never
        // reports it.
        return new File(dir, "__invalid__");
    }

    // ── 1行テキストの連番カウンタ ──

    static long readSeq(File f) {
        try {
            // A missing file, unreadable content or non-numeric text all read as 0; trim allows a
            // trailing newline.
            if (f == null || !f.exists()) return 0;
            return Long.parseLong(new String(Files.readAllBytes(f.toPath()),
                    StandardCharsets.UTF_8).trim());
        } catch (Exception e) { return 0; }
    }

    static void writeSeq(File f, long v) {
        if (f == null) return;
        // The boolean from writeAtomic is dropped, so a failed write is silent and the previous
        // value remains.
        writeAtomic(f, Long.toString(v).getBytes(StandardCharsets.UTF_8));
    }
}
