/*
 * First-start content: the four built-in themes (ThemeStore.ensureDefaults, which does nothing
 * once any theme exists) and the media they name, copied from assets/avatar/ into the avatar
 * store. A file already present in the store is never overwritten, so media replaced through the
 * API stays as it is.
 */
package app.calvolia.muse;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/** 既定テーマと、その背景素材を初回に用意する。 */
final class DefaultPack {
    private DefaultPack() {}

    private static final String ASSET_DIR = "avatar";

    static void install(Context c) {
        ThemeStore.ensureDefaults(c);
        try {
            String[] names = c.getAssets().list(ASSET_DIR);
            if (names == null) return;
            for (String name : names) {
                if (AvatarStore.mediaExists(c, name)) continue;
                try (InputStream in = c.getAssets().open(ASSET_DIR + "/" + name)) {
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    byte[] b = new byte[8192];
                    int n;
                    while ((n = in.read(b)) > 0) buf.write(b, 0, n);
                    AvatarStore.saveMedia(c, name, buf.toByteArray());
                }
            }
        } catch (Exception ignored) {
            // 素材が無くてもテーマは使える（背景は単色になる）
        }
    }
}
