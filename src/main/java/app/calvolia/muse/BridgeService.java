/*
 * Long-running foreground service that initialises the shared stores and feature flags and then
 * starts the sensor listeners, a dedicated poll thread, a heart-rate listener and an HTTP server,
 * all torn down again in onDestroy. FeatureFlags and BridgeState listeners keep the step, shake
 * and gaze sensors, the foreground-service type and the poll timer in line with settings while it
 * runs. The static running flag, start time and heart-rate listener let other code check status
 * and restart heart-rate reading without binding, since onBind returns null.
 */
package app.calvolia.muse;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.IOException;

/**
 * フォアグラウンドサービス。HTTP サーバ・周期読取・心拍リスナーを保持する。
 */
public class BridgeService extends Service {

    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "bridge";
    /**
     * Set true only after the HTTP server starts and set false at the start of onDestroy;
     * restartHeartRate checks it.
     */
    public static volatile boolean running = false;
    // 起動時刻（epoch millis）。onCreate で記録
    public static volatile long startedAtMillis = 0L;

    private PowerManager.WakeLock wakeLock;
    private HandlerThread pollThread;
    private Handler pollHandler;

    /** BridgeState 設定変更で次回読取を再アームする */
    private final Runnable stateListener = this::rearmPollLoop;

    private void rearmPollLoop() {
        Handler h = pollHandler;
        if (h == null) return;
        // Removing pending ticks before posting keeps at most one poll loop alive however often
        // settings change; with polling off the loop simply stays stopped.
        h.removeCallbacks(pollTick);
        if (BridgeState.isPolling()) {
            // The interval is in seconds; multiplying by 1000L uses long arithmetic, so 60 becomes
            // 60000 ms without any risk of int overflow.
            h.postDelayed(pollTick, BridgeState.getPollIntervalSec() * 1000L);
        }
    }

    private final Runnable pollTick = new Runnable() {
        @Override public void run() {
            // 次回タイマーを先に予約
            if (BridgeState.isPolling() && pollHandler != null) {
                // Posting first keeps the loop going even if readOnce throws or runs long, because
                // the next tick is already queued on pollThread.
                pollHandler.postDelayed(this, BridgeState.getPollIntervalSec() * 1000L);
            }
            // polling ON かつウィンドウ中だけ読む
            if (BridgeState.isPolling() && BridgeState.isWindowOpen()) {
                // 読取の間だけ CPU を起こしておく（最大 90 秒）
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                PowerManager.WakeLock pollWakeLock = pm == null ? null : pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "envsensor:poll-read");
                if (pollWakeLock != null) {
                    pollWakeLock.setReferenceCounted(false);
                    // The 90-second timeout frees the CPU even if readOnce never returns; because
                    // the lock is not reference-counted, the one release in finally undoes this
                    // acquire.
                    pollWakeLock.acquire(90_000L);
                }
                try {
                    BleReader.readOnce(BridgeService.this);
                } finally {
                    if (pollWakeLock != null && pollWakeLock.isHeld()) {
                        pollWakeLock.release();
                    }
                }
            }
        }
    };

    private HttpServer server;
    private HeartRateListener hr;
    private static volatile HeartRateListener hrListenerStatic;

    /** 稼働中ならリスナーを再起動する */
    public static boolean restartHeartRate() {
        HeartRateListener hr = hrListenerStatic;
        // Returns false when the service is not running or has no listener, for example before the
        // HTTP server has started.
        if (running && hr != null) {
            hr.restart();
            return true;
        }
        return false;
    }

    /**
     * Runs on every FeatureFlags change: it switches sensors on or off to match the steps and
     * shake flags, resyncs gaze, then re-declares the foreground type from the current
     * permissions.
     */
    private final Runnable featureListener = () -> { syncStepsListener(); syncShakeListener(); GazeSensor.sync(this); refreshForegroundType(); };

    private void syncStepsListener() {
        if (FeatureFlags.isEnabled("steps")) PhoneFeatures.startSteps(this); else PhoneFeatures.stopSteps(this);
    }

    private void syncShakeListener() {
        if (FeatureFlags.isEnabled("shake")) PhoneFeatures.startShake(this); else PhoneFeatures.stopShake(this);
    }

    /** 録音権限があれば microphone 型も宣言し、無ければ CONNECTED_DEVICE だけ */
    private int foregroundTypes() {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            return ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
                    | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
        }
        return ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE;
    }

    /** API34 以上で FGS 型を現在の権限に合わせて付け直す。失敗は無視する */
    private void refreshForegroundType() {
        if (android.os.Build.VERSION.SDK_INT < 34) return;
        try {
            startForeground(NOTIFICATION_ID, buildNotification(), foregroundTypes());
        } catch (Exception ignore) {}
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DefaultPack.install(this);
        ReadingStore.init(this);
        BridgeState.init(this);
        FeatureFlags.init(this);
        CaptureAssist.init(this);
        CaptureAssist.ensureChannel(this);
        SensorLogger.init(this);
        PhoneFeatures.loadPersistedPhoto(this);
        CaptureAssist.expirePendingIfStale(this);
        CaptureAssist.repostIfPending(this);
        // Registered before startForeground, so if that call fails and the service stops,
        // onDestroy is what removes this listener and the sensors started here.
        FeatureFlags.addListener(featureListener);
        GazeSensor.start(this);
        syncStepsListener();
        syncShakeListener();
        createChannel();
        Notification notification = buildNotification();
        try {
            // API34+（Android 14）: startForeground に FGS 型を渡す
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(NOTIFICATION_ID, notification, foregroundTypes());
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
        } catch (Exception e) {
            // 権限不足等で落ちる → エラーを記録して停止
            ReadingStore.setError("サービスを開始できませんでした。アプリの権限（近くのデバイス等）を確認してください");
            // Returning here skips the wake lock, poll thread, heart-rate listener and server, so
            // none of them start in a service that is stopping.
            stopSelf();
            return;
        }

        // acquire a partial WakeLock so CPU stays alive even when the screen is off.
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm != null) {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "envsensor:bridge");
            // Not reference-counted, so the single release in onDestroy frees it however often
            // acquire has run.
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire();
        }

        pollThread = new HandlerThread("bridge-poll");
        pollThread.start();
        pollHandler = new Handler(pollThread.getLooper());
        BridgeState.addListener(stateListener);
        // Called after addListener so later setting changes can re-arm the loop; this call starts
        // the first tick when polling is already on.
        rearmPollLoop(); // polling ON なら周期読取（をウィンドウ中だけ）

        // start BLE heart rate listener
        hr = new HeartRateListener(this);
        hr.start();
        hrListenerStatic = hr;

        startedAtMillis = System.currentTimeMillis();
        server = new HttpServer(this, startedAtMillis);
        try {
            server.start();
            running = true;
        } catch (IOException e) {
            ReadingStore.setError("HTTPサーバを起動できません: " + e.getMessage());
            // On failure the service stops itself, and the poll thread, heart-rate listener and
            // wake lock started above are released in onDestroy.
            running = false;
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, possibly with a
        // null intent; no intent data is read here.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        FeatureFlags.removeListener(featureListener);
        PhoneFeatures.stopSteps(this);
        PhoneFeatures.stopShake(this);
        GazeSensor.stop(this);
        BridgeState.removeListener(stateListener);
        // Removing queued ticks and nulling the handler means any later rearmPollLoop call finds
        // no handler and returns at once.
        if (pollHandler != null) { pollHandler.removeCallbacks(pollTick); pollHandler = null; }
        if (pollThread != null) { pollThread.quitSafely(); pollThread = null; }
        if (hr != null) { hr.stop(); hr = null; }
        hrListenerStatic = null;
        if (server != null) { server.stop(); server = null; }
        // release WakeLock
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // --- Notification channel ---

    private void createChannel() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL_ID,
                    "ブリッジサービス",
                    NotificationManager.IMPORTANCE_LOW
            );
            ch.setDescription("Calvolia Muse の待機状態を表示します");
            nm.createNotificationChannel(ch);
        }
    }

    private Notification buildNotification() {
        Intent openApp = new Intent(this, MainActivity.class);
        // FLAG_IMMUTABLE is required for PendingIntents on newer Android versions;
        // FLAG_UPDATE_CURRENT reuses request code 0 and refreshes the intent's extras.
        PendingIntent pi = PendingIntent.getActivity(
                this, 0, openApp,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        return new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle("Calvolia Muse")
                .setContentText("待機中（ポート 8767 で読み取り待ち受け）")
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setContentIntent(pi)
                .setOngoing(true)
                .build();
    }
}
