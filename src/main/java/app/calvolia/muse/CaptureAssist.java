/*
 * Holds the capture-assist mode the settings screen offers ("none", "tap", "fullscreen") in the
 * private SharedPreferences file "capture_assist". init keeps the application context and loads
 * the mode into a volatile field, so getMode needs no context. A pending capture request is only a
 * timestamp under "pending_at": nothing in this version asks for a capture, so the pending part
 * just expires a stale request with its notification, or shows the notification again after a
 * restart.
 */
package app.calvolia.muse;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/** 撮影アシストのモードと、保留中の撮影依頼の通知。 */
final class CaptureAssist {
    private CaptureAssist() {}

    private static final String PREFS = "capture_assist";
    private static final String KEY_MODE = "mode";
    private static final String KEY_PENDING_AT = "pending_at";
    static final String CHANNEL_ID = "capture";
    private static final int NOTIFICATION_ID = 2;
    /** 保留中の依頼はこれより古ければ捨てる（10 分）。 */
    private static final long PENDING_MAX_MS = 10 * 60 * 1000L;

    private static volatile Context appContext;
    private static volatile String mode = "none";

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static void init(Context c) {
        appContext = c.getApplicationContext();
        mode = clean(prefs(c).getString(KEY_MODE, "none"));
    }

    private static String clean(String m) {
        return "tap".equals(m) || "fullscreen".equals(m) ? m : "none";
    }

    static String getMode() {
        return mode;
    }

    /** none／tap／fullscreen のみ保存する。 */
    static void setMode(String m) {
        Context c = appContext;
        if (c == null || !clean(m).equals(m)) return;
        mode = m;
        prefs(c).edit().putString(KEY_MODE, m).apply();
    }

    static void ensureChannel(Context c) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm == null) return;
        NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "撮影アシスト",
                NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("撮影の依頼をお知らせします");
        nm.createNotificationChannel(ch);
    }

    /** 10 分より古い保留中の依頼を、その通知ごと消す。 */
    static void expirePendingIfStale(Context c) {
        long at = prefs(c).getLong(KEY_PENDING_AT, 0);
        if (at <= 0 || System.currentTimeMillis() - at <= PENDING_MAX_MS) return;
        prefs(c).edit().remove(KEY_PENDING_AT).apply();
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm != null) nm.cancel(NOTIFICATION_ID);
    }

    /** 保留中の依頼があれば「タップで撮影」の通知を出し直す。 */
    static void repostIfPending(Context c) {
        if (prefs(c).getLong(KEY_PENDING_AT, 0) <= 0) return;
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm == null) return;
        PendingIntent pi = PendingIntent.getActivity(c, 1, new Intent(c, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = new Notification.Builder(c, CHANNEL_ID)
                .setContentTitle("撮影の依頼")
                .setContentText("タップして撮影します")
                .setSmallIcon(android.R.drawable.ic_menu_camera)
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build();
        nm.notify(NOTIFICATION_ID, n);
    }
}
