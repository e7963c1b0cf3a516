/*
 * Tracks the user's face with the front camera's built-in face detection on its own handler
 * thread, and turns the largest face into smoothed, screen-oriented coordinates. Each face frame
 * updates a zone (left, right, up, down or front); once a zone has held for a dwell time it is
 * reported to TriggerStore, and the same frame also feeds an automatic center calibration.
 * evaluate() is the single decision point: start, sync, suspend and a two-second watchdog all run
 * it, and it opens or closes the camera from the stored mode, the "gaze" feature flag, the suspend
 * deadline, the accelerometer hold state and a 30-minute run cap. While a session runs, a
 * rotation-vector listener supplies device orientation, so the face direction can become world
 * elevation and azimuth angles and offsets from the calibrated center. All state is static and
 * mostly volatile, so the public getters can read it from other threads.
 */
package app.calvolia.muse;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Size;
import android.util.SizeF;
import android.view.Surface;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

// 前面カメラの顔検出で顔中心の zone（左右上下）を判定し、一定時間とどまったら
// TriggerStore に通知する。モードが `off` ならカメラは開かない。`auto` は
// 加速度計で端末を手に持っている（直近に動いた）と判定した時だけ開く
// （pseudo3d 有効時は保持に関係なく開く）。
public final class GazeSensor {
    /**
     * Values stored under the "mode" preference; getMode reads any other stored value back as
     * MODE_OFF.
     */
    public static final String MODE_OFF = "off";
    public static final String MODE_ON = "on";
    public static final String MODE_AUTO = "auto";

    /**
     * Preferences file that holds both "mode" and "pseudo3d".
     */
    private static final String PREFS = "gaze_sensor";
    /**
     * Period of the watchdog re-evaluation. A lapsed suspend or a change in heldNow reaches the
     * camera only on the next evaluate, so it can take up to this long unless sync or suspend
     * posts one sooner.
     */
    private static final long WATCHDOG_MS = 2_000;
    /**
     * A face older than this counts as absent. Smoothing restarts from scratch when the gap
     * exceeds twice this value (2.4 s).
     */
    private static final long FACE_STALE_MS = 1_200;
    // 連続稼働の上限。超えたら mode を off に戻してカメラを止める。
    private static final long MAX_ON_MS = 30 * 60_000;

    // 同じ zone にこのミリ秒とどまったら発火する。
    private static final long ZONE_DWELL_MS = 700;

    /**
     * Set by start, sync and sync's callers on their own threads, and read on the worker thread by
     * evaluate, toDisplay, trackZone and the rotation listener.
     */
    private static volatile Context appContext;
    /**
     * Created in start and cleared in stop. Camera and sensor callbacks are all delivered on this
     * handler, so session objects are changed from this one thread.
     */
    private static HandlerThread thread;
    private static Handler handler;

    /**
     * Owned by the current session; stopSession closes and nulls all four.
     */
    private static CameraDevice device;
    private static CameraCaptureSession session;
    private static SurfaceTexture surfaceTexture;
    private static Surface surface;
    /**
     * True from openCamera until its first device callback, on the worker thread only; while it
     * is set, stop leaves the looper running so that callback can still close the camera.
     */
    private static boolean opening = false;

    /**
     * Filled from the chosen camera's characteristics in startSession. toDisplay uses the
     * orientation, and FaceCallback uses the active array to normalise face bounds.
     */
    private static int sensorOrientation = 0;
    private static Rect activeArray = null;
    /**
     * Becomes true only after the repeating request is set in onConfigured, and is cleared by
     * stopSession and by a camera disconnect or error. A sessionStartMs of 0 means no session is
     * running.
     */
    private static volatile boolean running = false;
    private static volatile long sessionStartMs = 0;

    // スムージング済みの最新顔状態（画面正規化座標、0.5=中央）
    private static volatile boolean facePresent = false;
    /**
     * Wall-clock time of the last frame that contained a face.
     */
    private static volatile long lastFaceMs = 0;
    /**
     * smSize is the face width as a fraction of the active array width.
     */
    private static volatile double smCx = 0.5, smCy = 0.5, smSize = 0.0;
    // viewAngles() 用の追従の速い平滑位置（zone 判定用の smCx/smCy より強い EMA）。
    private static volatile double angCx = 0.5, angCy = 0.5;
    /**
     * pendingZone is the zone seen on the latest face frame and pendingZoneMs is when it began.
     * firedZone keeps one zone from firing twice in a row: it can fire again only after another
     * zone has fired or the face has gone stale.
     */
    private static volatile String pendingZone = "none";
    private static volatile long pendingZoneMs = 0;
    private static volatile String firedZone = "none";
    /**
     * False means the next face frame seeds all the averages instead of blending into them.
     */
    private static volatile boolean hasSmooth = false;

    private static SensorManager sensorManager;
    private static Sensor rotSensor;    // GameRotationVector、なければ RotationVector
    /**
     * hasRot becomes true once the listener has computed pitch and roll; statusJson reports those
     * values only after that.
     */
    private static boolean rotRegistered = false;
    private static volatile boolean hasRot = false;
    /**
     * Pitch and roll in degrees, after remapping to the current display rotation; maybeCalibrate
     * watches them for stillness.
     */
    private static volatile double devPitchDeg = 0, devRollDeg = 0;

    // センター校正 — 端末姿勢が静止した時点の視線角を中央（ゼロ偏差）とみなし、
    // 以後のオフセットと距離比はそこからの相対で出す。
    private static volatile boolean calibValid = false;
    /**
     * Values captured by captureCalibration: viewAngles elevation/azimuth and smSize. viewOffset,
     * distRatio and statusJson measure relative to them.
     */
    private static volatile double calibElev = 0, calibAzim = 0;
    private static volatile double calibSize = 0;
    private static volatile boolean calibRequested = false;   // requestCalibrate からワーカースレッドへ
    /**
     * The 999 sentinel makes the first comparison in maybeCalibrate fail, so the stillness timer
     * starts on the first frame using the real pitch and roll.
     */
    private static double lastOriPitch = 999, lastOriRoll = 999;
    /**
     * 0 means the stillness timer has not started.
     */
    private static long oriStillSinceMs = 0;
    /**
     * Last offset computed by viewOffset; it is returned again on frames where viewAngles gives
     * null.
     */
    private static double[] lastViewOff = null;
    private static final float[] rotVec = new float[5];   // 最新の回転ベクトル値
    /**
     * True once rotVec holds a sample; viewAngles requires it.
     */
    private static volatile boolean rotVecOk = false;
    /**
     * Previous rotation matrix and its event timestamp in nanoseconds, used to derive the rotation
     * rate.
     */
    private static float[] rotPrevM = null;
    private static long rotPrevTs = 0;
    /**
     * Wall-clock time of the last rate update; rotRateDps() treats older values as zero.
     */
    private static volatile double rotRateDps = 0;
    private static volatile long rotRateAtMs = 0;

    // 端末の回転レート（°/s）。300ms 以上更新がなければ 0。
    public static double rotRateDps() {
        // Once the listener stops or keeps skipping short intervals, the last smoothed rate would
        // otherwise persist indefinitely.
        if (System.currentTimeMillis() - rotRateAtMs > 300) return 0;
        return rotRateDps;
    }

    // 前面カメラの水平/垂直半画角の正接。既定値は startSession() でカメラ特性から上書きされる。
    private static double tanH = Math.tan(Math.toRadians(31.0));
    /**
     * The defaults give roughly a 62° by 48° full field of view.
     */
    private static double tanV = Math.tan(Math.toRadians(24.0));

    // 加速度計による保持判定（直近 3.5s 以内に動きがあれば heldNow）。
    private static Sensor accelSensor;
    /**
     * grav is a low-pass estimate of gravity. gravOld is a reference snapshot of it taken at
     * gravOldAtMs and used for tilt detection. lastMoveMs is the time of the last detected motion.
     */
    private static boolean accelRegistered = false;
    private static final float[] grav = new float[3];
    private static boolean gravInit = false;
    private static float[] gravOld = null;
    private static long gravOldAtMs = 0;
    private static volatile long lastMoveMs = 0;
    /**
     * Read by evaluate in auto mode. It is set by the accelerometer listener and registerAccel,
     * and reset to false by evaluate outside auto mode.
     */
    private static volatile boolean heldNow = false;

    /**
     * Static-only holder; it is never instantiated.
     */
    private GazeSensor() {}

    /**
     * A missing or unrecognised stored value reads as "off".
     */
    public static String getMode(Context context) {
        String stored = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString("mode", MODE_OFF);
        if (MODE_ON.equals(stored) || MODE_AUTO.equals(stored)) return stored;
        return MODE_OFF;
    }

    /**
     * The value is stored as given; getMode later reads anything unrecognised as off. Posting
     * evaluate through sync applies the change at once instead of waiting for the watchdog.
     */
    public static void setMode(Context context, String mode) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString("mode", mode).apply();
        stopReason = null;  // ユーザー操作で自動停止の理由を消す
        sync(context);
    }

    /**
     * In auto mode, true makes evaluate open the camera whether or not the device is held.
     */
    public static boolean isPseudo3d(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean("pseudo3d", false);
    }
    public static void setPseudo3d(Context context, boolean on) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean("pseudo3d", on).apply();
        sync(context);
    }

    /**
     * Synchronized with stop so that creating and tearing down the thread cannot interleave. A
     * repeat call only refreshes the context and re-evaluates. The first call queues one evaluate
     * and then the watchdog, which evaluates again and reschedules itself every WATCHDOG_MS.
     */
    public static synchronized void start(Context context) {
        appContext = context.getApplicationContext();
        if (thread != null) {
            sync(context);
            return;
        }
        thread = new HandlerThread("gaze-sensor");
        thread.start();
        handler = new Handler(thread.getLooper());
        handler.post(GazeSensor::evaluate);
        handler.post(GazeSensor::watchdog);
    }

    /**
     * The cleanup tasks run on the worker, then it quits, which drops the watchdog's future
     * delayed posts. With a camera open still pending, the open's callback quits it instead.
     */
    public static synchronized void stop(Context context) {
        if (handler != null) {
            handler.post(GazeSensor::stopSession);
            handler.post(GazeSensor::unregisterAccel);
            final HandlerThread t = thread;
            handler.post(() -> { if (!opening) t.quitSafely(); });
        }
        thread = null;
        handler = null;
        // Cleared at once so that isRunning reports false before the worker has closed the camera.
        running = false;
    }

    /**
     * Before start there is no handler, so only the context is recorded and nothing is evaluated.
     */
    public static void sync(Context context) {
        appContext = context.getApplicationContext();
        if (handler != null) handler.post(GazeSensor::evaluate);
    }

    /**
     * Wall-clock deadline; until it passes, evaluate keeps the camera closed.
     */
    private static volatile long suspendUntilMs = 0;

    // 指定ミリ秒だけカメラを止める。期限後は watchdog の再評価で再開する。
    public static void suspend(long ms) {
        // Example: suspend(10_000) at time t closes the camera on the posted evaluate, and the
        // first watchdog tick at or after t+10 s reopens it if still wanted.
        suspendUntilMs = System.currentTimeMillis() + ms;
        if (handler != null) handler.post(GazeSensor::evaluate);
    }

    // WATCHDOG_MS ごとに evaluate() を再実行する。
    private static void watchdog() {
        // A worker that stop let go of, kept only for a pending open, evaluates no more.
        if (staleWorker()) return;
        evaluate();
        // After stop clears handler, the chain ends here.
        if (handler != null) handler.postDelayed(GazeSensor::watchdog, WATCHDOG_MS);
    }

    /**
     * True on a worker thread that stop has already let go of.
     */
    private static synchronized boolean staleWorker() {
        return handler == null || handler.getLooper() != Looper.myLooper();
    }

    // 自動停止の理由。statusJson で返す。
    private static volatile String stopReason = null;   // 現状 "max_on_time" のみ

    /**
     * Runs on the worker thread in a fixed order: a base need from flag, mode and suspend; the
     * accelerometer on or off; hold gating in auto; the run-time cap; the start or stop
     * transition; then stale-face cleanup.
     */
    private static void evaluate() {
        Context context = appContext;
        if (context == null) return;
        String mode = getMode(context);
        boolean flagOn = FeatureFlags.isEnabled("gaze");
        boolean needCamera = flagOn && !MODE_OFF.equals(mode)
            && System.currentTimeMillis() >= suspendUntilMs;

        // auto モードでは加速度計を登録して保持判定を行う。
        if (flagOn && MODE_AUTO.equals(mode)) {
            // registerAccel returns early when already registered, so calling it on every tick is
            // cheap.
            registerAccel(context);
        } else {
            // Leaving auto drops the listener and marks the device not held, so statusJson reports
            // "held" false.
            unregisterAccel();
            heldNow = false;
        }
        if (needCamera && MODE_AUTO.equals(mode)) {
            // pseudo3d でなければ、手に持っている時だけカメラを開く。
            needCamera = isPseudo3d(context) || heldNow;
        }

        // The cap is checked only while running, with time measured from onConfigured. Writing
        // "off" to preferences keeps later evaluates from reopening the camera until setMode is
        // called.
        if (running && sessionStartMs > 0
            && System.currentTimeMillis() - sessionStartMs > MAX_ON_MS
        ) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString("mode", MODE_OFF).apply();
            stopReason = "max_on_time";
            needCamera = false;
        }

        // startSession only begins the asynchronous open; running becomes true later, in
        // onConfigured, and until then the surface it made marks the open as under way.
        if (needCamera && !running && surface == null) startSession(context);
        else if (!needCamera && running) stopSession();
        // Face callbacks stop when no face is seen, so staleness is detected here by time.
        // Clearing the zone state lets the same zone fire again when the face returns.
        if (facePresent && System.currentTimeMillis() - lastFaceMs > FACE_STALE_MS) {
            facePresent = false;
            pendingZone = "none";
            firedZone = "none";
        }
    }

    /**
     * Picks the first front camera that offers face detection, opens it, and starts a repeating
     * preview request with face statistics. Every failure is recorded in lastError for statusJson
     * instead of being thrown.
     */
    private static void startSession(Context context) {
        if (context.checkSelfPermission(Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED
        ) {
            lastError = "camera permission";
            return;
        }
        CameraManager cameraManager = (CameraManager) context
            .getSystemService(Context.CAMERA_SERVICE);
        if (cameraManager == null) {
            lastError = "no camera service";
            return;
        }
        try {
            String chosenId = null;
            int faceMode = 0;
            for (String id : cameraManager.getCameraIdList()) {
                CameraCharacteristics ch = cameraManager.getCameraCharacteristics(id);
                Integer facing = ch.get(CameraCharacteristics.LENS_FACING);
                if (facing == null || facing != CameraCharacteristics.LENS_FACING_FRONT) continue;
                int[] modes = ch.get(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES);
                if (modes == null) continue;
                boolean hasSimple = false, hasFull = false;
                for (int mode : modes) {
                    if (mode == CameraCharacteristics.STATISTICS_FACE_DETECT_MODE_SIMPLE) hasSimple = true;
                    if (mode == CameraCharacteristics.STATISTICS_FACE_DETECT_MODE_FULL) hasFull = true;
                }
                // Cameras that list only modes other than SIMPLE or FULL are skipped.
                if (!hasSimple && !hasFull) continue;
                chosenId = id;
                // SIMPLE is chosen whenever it is available; FULL is used only if SIMPLE is
                // absent.
                faceMode = hasSimple
                    ? CameraCharacteristics.STATISTICS_FACE_DETECT_MODE_SIMPLE
                    : CameraCharacteristics.STATISTICS_FACE_DETECT_MODE_FULL;
                // カメラ自身の特性から半画角の正接を再計算する。取れなければ既定値のまま。
                try {
                    SizeF physical = ch.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
                    float[] focals = ch.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
                    Size pixels = ch.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE);
                    Rect active = ch.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                    if (physical != null && focals != null && focals.length > 0
                        && pixels != null && active != null
                        && pixels.getWidth() > 0 && pixels.getHeight() > 0
                    ) {
                        // アクティブ領域ぶんの物理半幅 / 焦点距離
                        double halfW = physical.getWidth() / 2.0
                            * active.width() / pixels.getWidth();
                        double halfH = physical.getHeight() / 2.0
                            * active.height() / pixels.getHeight();
                        // Only the first listed focal length is used.
                        tanH = halfW / focals[0];
                        tanV = halfH / focals[0];
                    }
                } catch (Exception ignored) {}
                Integer orientation = ch.get(CameraCharacteristics.SENSOR_ORIENTATION);
                sensorOrientation = orientation != null ? orientation : 0;
                activeArray = ch.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                // The first qualifying front camera wins.
                break;
            }
            if (chosenId == null) {
                lastError = "face detection unsupported";
                return;
            }
            // The texture only gives the capture session an output target and is never drawn; face
            // results arrive through capture metadata.
            surfaceTexture = new SurfaceTexture(0);
            surfaceTexture.setDefaultBufferSize(640, 480);
            surface = new Surface(surfaceTexture);
            // Copied into an effectively final local so the anonymous callbacks can use it.
            final int useMode = faceMode;
            // The device and session callbacks both run on the worker handler.
            cameraManager.openCamera(chosenId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(@NonNull CameraDevice cam) {
                    opening = false;
                    // stop came while the open was pending and left this looper to close it.
                    if (staleWorker()) { cam.close(); Looper.myLooper().quitSafely(); return; }
                    device = cam;
                    try {
                        cam.createCaptureSession(
                            Collections.singletonList(surface),
                            new CameraCaptureSession.StateCallback() {
                                @Override
                                public void onConfigured(@NonNull CameraCaptureSession sess) {
                                    session = sess;
                                    try {
                                        CaptureRequest.Builder builder = cam.createCaptureRequest(
                                            CameraDevice.TEMPLATE_PREVIEW
                                        );
                                        builder.addTarget(surface);
                                        builder.set(
                                            CaptureRequest.STATISTICS_FACE_DETECT_MODE,
                                            useMode
                                        );
                                        // Each completed frame is delivered to FaceCallback on the
                                        // worker thread.
                                        sess.setRepeatingRequest(builder.build(), faceCallback, handler);
                                        running = true;
                                        sessionStartMs = System.currentTimeMillis();
                                        lastError = null;
                                        // The rotation listener lives only while a session runs;
                                        // stopSession unregisters it.
                                        registerRot(context);
                                    } catch (Exception e) {
                                        lastError = String.valueOf(e);
                                        // Closes whatever was opened so far and resets the
                                        // tracking state.
                                        stopSession();
                                    }
                                }

                                @Override
                                public void onConfigureFailed(@NonNull CameraCaptureSession sess) {
                                    lastError = "session configure failed";
                                    stopSession();
                                }
                            },
                            handler
                        );
                    } catch (Exception e) {
                        lastError = String.valueOf(e);
                        stopSession();
                    }
                }

                @Override
                public void onDisconnected(@NonNull CameraDevice cam) {
                    // Releasing the session lets the next evaluate treat the camera as closed and
                    // try startSession again.
                    opening = false;
                    cam.close();
                    if (staleWorker()) { Looper.myLooper().quitSafely(); return; }
                    if (device == cam) device = null;
                    stopSession();
                }

                @Override
                public void onError(@NonNull CameraDevice cam, int error) {
                    lastError = "camera error " + error;
                    opening = false;
                    cam.close();
                    if (staleWorker()) { Looper.myLooper().quitSafely(); return; }
                    if (device == cam) device = null;
                    stopSession();
                }
            }, handler);
            // The callbacks above run on this same thread, so none can come before this line.
            opening = true;
        } catch (Exception e) {
            lastError = String.valueOf(e);
            // Releases a surface made before the failure, so the next evaluate can try again.
            stopSession();
        }
    }

    /**
     * Also resets smoothing and calibration, so the next session starts fresh. Each close is
     * wrapped separately, so one failure does not stop the remaining cleanup.
     */
    private static void stopSession() {
        unregisterRot();
        running = false;
        sessionStartMs = 0;
        facePresent = false;
        hasSmooth = false;
        calibValid = false;                     // 次のセッションで校正を再取得
        calibRequested = false;
        // Restoring the 999 sentinels and a zero timer makes auto-calibration start over in the
        // next session.
        lastViewOff = null; oriStillSinceMs = 0; lastOriPitch = 999; lastOriRoll = 999;
        try { if (session != null) session.close(); } catch (Exception ignored) {}
        session = null;
        try { if (device != null) device.close(); } catch (Exception ignored) {}
        device = null;
        try { if (surface != null) surface.release(); } catch (Exception ignored) {}
        surface = null;
        try { if (surfaceTexture != null) surfaceTexture.release(); } catch (Exception ignored) {}
        surfaceTexture = null;
    }

    /**
     * Runs for every completed capture and keeps only the largest face. It normalises the face to
     * the active array, rotates it to display orientation and smooths it, then drives zone
     * tracking and calibration.
     */
    private static class FaceCallback extends CameraCaptureSession.CaptureCallback {
        @Override
        public void onCaptureCompleted(
            @NonNull CameraCaptureSession sess,
            @NonNull CaptureRequest request,
            @NonNull TotalCaptureResult result
        ) {
            android.hardware.camera2.params.Face[] faces = result.get(CaptureResult.STATISTICS_FACES);
            // Frames without a face leave the state untouched; absence is detected by time
            // instead.
            if (faces == null || faces.length == 0
                || activeArray == null || activeArray.width() == 0 || activeArray.height() == 0
            ) return;
            // 面積が最大の顔を採用する
            android.hardware.camera2.params.Face biggest = null;
            // -1 lets even a zero-area face be chosen; on equal areas the first face wins.
            int biggestArea = -1;
            for (android.hardware.camera2.params.Face face : faces) {
                Rect b = face.getBounds();
                int area = b.width() * b.height();
                if (area > biggestArea) {
                    biggestArea = area;
                    biggest = face;
                }
            }
            if (biggest == null) return;
            Rect bounds = biggest.getBounds();
            // Example: a 4000×3000 active array at (0,0) and a face centered at (1000,1500) that
            // is 800 wide give cx 0.25, cy 0.5, size 0.2.
            double cx = (double) (bounds.centerX() - activeArray.left) / activeArray.width();
            double cy = (double) (bounds.centerY() - activeArray.top) / activeArray.height();
            // Size is measured against the sensor-oriented width and is not rotated.
            double size = (double) bounds.width() / activeArray.width();
            // センサー座標を画面向きの正規化座標へ変換
            double[] display = toDisplay(cx, cy);
            long now = System.currentTimeMillis();
            // Zone smoothing uses 0.4 and the angle path uses 0.75. Example: with smCx 0.5 and
            // angCx 0.5, a new x of 0.8 gives smCx 0.62 and angCx 0.725.
            if (hasSmooth && (now - lastFaceMs) <= FACE_STALE_MS * 2) {
                smCx += (display[0] - smCx) * 0.4;
                smCy += (display[1] - smCy) * 0.4;
                smSize += (size - smSize) * 0.4;
                angCx += (display[0] - angCx) * 0.75;
                angCy += (display[1] - angCy) * 0.75;
            } else {
                smCx = display[0];
                smCy = display[1];
                smSize = size;
                angCx = display[0];
                angCy = display[1];
                hasSmooth = true;
            }
            lastFaceMs = now;
            facePresent = true;
            // Must come after the smoothed values and facePresent are updated, because zone()
            // reads them.
            trackZone(now);
            maybeCalibrate(now);
        }
    }

    /**
     * One shared instance serves every session.
     */
    private static final CameraCaptureSession.CaptureCallback faceCallback = new FaceCallback();

    // センサー座標（正規化）をセンサー取付け角と画面回転の分だけ回し、左右ミラーして返す。
    private static double[] toDisplay(double cx, double cy) {
        int defaultRotDeg = 0;
        Context ctx = appContext;
        if (ctx != null) {
            WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null && wm.getDefaultDisplay() != null)
                defaultRotDeg = wm.getDefaultDisplay().getRotation() * 90;
        }
        // The double modulo keeps the sum in 0..359; a value that is not a multiple of 90 falls
        // through to the default and is left unrotated.
        int offset = ((sensorOrientation + defaultRotDeg) % 360 + 360) % 360;
        switch (offset) {
            case 90: { double t = cx; cx = 1 - cy; cy = t; break; }
            case 180: cx = 1 - cx; cy = 1 - cy; break;
            case 270: { double t = 1 - cx; cx = cy; cy = t; break; }
            default: break;
        }
        // x is mirrored so the coordinates match a mirrored front-camera view.
        return new double[] { 1 - cx, cy };
    }

    public static boolean isRunning() {
        return running;
    }

    // 最新のエラー文字列。statusJson で返す。
    private static volatile String lastError = null;

    /**
     * Marking the device held on registration makes auto mode open the camera right away; it stays
     * held for at least HOLD_MS unless events show no motion after that.
     */
    private static void registerAccel(Context context) {
        if (accelRegistered) return;
        if (sensorManager == null) {
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        }
        if (sensorManager == null) return;
        if (accelSensor == null) accelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelSensor == null) {
            // 加速度計がなければ常に保持中とみなす
            heldNow = true;
            // Without an accelerometer no events ever arrive, so heldNow stays true.
            lastMoveMs = System.currentTimeMillis();
            return;
        }
        // On failure accelRegistered stays false, so the next evaluate tries again.
        accelRegistered = sensorManager.registerListener(
            accelListener, accelSensor, SensorManager.SENSOR_DELAY_NORMAL, handler);
        if (accelRegistered) {
            lastMoveMs = System.currentTimeMillis();
            heldNow = true;
        }
    }

    /**
     * The gravity filter state is not reset, so a later registration continues from the old
     * estimate.
     */
    private static void unregisterAccel() {
        if (!accelRegistered || sensorManager == null) return;
        try { sensorManager.unregisterListener(accelListener); } catch (Exception ignored) {}
        accelRegistered = false;
    }

    private static final SensorEventListener accelListener = new SensorEventListener() {
        // 重力 LPF からの瞬間的なずれ（揺れ）と、REEVAL_GAP_MS 間隔での重力方向の変化（傾き）を
        // 動きとみなし、最後の動きから HOLD_MS 以内なら保持中とする。
        static final float LPF_ALPHA = 0.15f;
        // Threshold in m/s² for how far a raw sample may differ from filtered gravity before it
        // counts as a shake.
        static final double MOVE_THR = 1.6;
        static final long REEVAL_GAP_MS = 1200;
        static final long HOLD_MS = 3500;

        @Override
        public void onSensorChanged(SensorEvent evt) {
            float x = evt.values[0], y = evt.values[1], z = evt.values[2];
            // The first sample only seeds the filter.
            if (!gravInit) {
                grav[0] = x; grav[1] = y; grav[2] = z;
                gravInit = true;
                return;
            }
            grav[0] += LPF_ALPHA * (x - grav[0]);
            grav[1] += LPF_ALPHA * (y - grav[1]);
            grav[2] += LPF_ALPHA * (z - grav[2]);
            long now = System.currentTimeMillis();
            // Example: at rest grav ≈ (0, 0, 9.8). A sample of (0, 2, 9.8) moves grav.y to 0.3,
            // leaving a deviation of 1.7, which is above 1.6 and counts as a move.
            double deltaMag = Math.sqrt(
                Math.pow(x - grav[0], 2) + Math.pow(y - grav[1], 2) + Math.pow(z - grav[2], 2)
            );
            boolean isMove = deltaMag > MOVE_THR;
            // 前回基準との重力ベクトルの角度（cos）で傾きを検出する
            double cos = Double.NaN;
            // The tilt test runs at most once per REEVAL_GAP_MS. The snapshot is then cleared and
            // retaken below, so each window measures the change since the previous one.
            if (gravOld != null && (now - gravOldAtMs) >= REEVAL_GAP_MS) {
                double dot = grav[0] * gravOld[0]
                           + grav[1] * gravOld[1]
                           + grav[2] * gravOld[2];
                double magNew = Math.sqrt(grav[0] * grav[0] + grav[1] * grav[1] + grav[2] * grav[2]);
                double magOld = Math.sqrt(gravOld[0] * gravOld[0] + gravOld[1] * gravOld[1] + gravOld[2] * gravOld[2]);
                if (magNew > 0 && magOld > 0) {
                    cos = dot / (magNew * magOld);
                }
                gravOld = null;
            }
            boolean isTilt = false;
            if (Double.isFinite(cos)) {
                // cos < 0.995 means the gravity direction turned by more than about 5.7°.
                isTilt = cos < 0.995;
            }
            if (gravOld == null) {
                gravOld = new float[] {grav[0], grav[1], grav[2]};
                gravOldAtMs = now;
            }
            if (isMove || isTilt) {
                lastMoveMs = now;
            }
            // Held means a move or tilt within the last 3.5 s.
            heldNow = (now - lastMoveMs) < HOLD_MS;
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    };

    // 回転ベクトルから回転レートと、画面向きに合わせた端末ピッチ/ロールを求める。
    private static final SensorEventListener rotListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent evt) {
            // Kept in a shared array so viewAngles can build a matrix from the latest sample on
            // demand.
            System.arraycopy(evt.values, 0, rotVec, 0, Math.min(evt.values.length, rotVec.length));
            rotVecOk = true;
            float[] m = new float[9];
            SensorManager.getRotationMatrixFromVector(m, rotVec);
            // Timestamps are in nanoseconds; a non-advancing timestamp skips the rate update but
            // still replaces the reference matrix.
            if (rotPrevM != null && evt.timestamp > rotPrevTs) {
                // trace(Rprev^T R) = 1 + 2cosθ から前フレームとの回転角を出す
                double trace = 0;
                // Summing the element-wise products of two row-major matrices gives the trace of
                // Rprev^T·R.
                for (int k = 0; k < 9; k++) {
                    trace += rotPrevM[k] * m[k];
                }
                // Clamped so rounding cannot push acos out of its domain. Example: trace 2.9 gives
                // cos 0.95, about 18.2°; over 0.02 s that is about 909°/s before smoothing.
                double cosAngle = Math.max(-1.0, Math.min(1.0, (trace - 1.0) / 2.0));
                double dt = (evt.timestamp - rotPrevTs) / 1e9;
                // Intervals of 10 ms or less are skipped so a tiny dt cannot inflate the rate.
                if (dt > 0.01) {
                    double rate = Math.toDegrees(Math.acos(cosAngle)) / dt;
                    rotRateDps += (rate - rotRateDps) * 0.4;
                    rotRateAtMs = System.currentTimeMillis();
                }
            }
            if (rotPrevM == null) rotPrevM = new float[9];
            System.arraycopy(m, 0, rotPrevM, 0, 9);
            rotPrevTs = evt.timestamp;
            int rot = 0;
            Context ctx = appContext;
            if (ctx != null) {
                WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
                if (wm != null && wm.getDefaultDisplay() != null) rot = wm.getDefaultDisplay().getRotation();
            }
            // Same axis remap as viewAngles, so pitch and roll follow the current screen
            // orientation.
            int ax = SensorManager.AXIS_X;
            int ay = SensorManager.AXIS_Y;
            switch (rot) {
                case Surface.ROTATION_90:
                    ax = SensorManager.AXIS_Y;
                    ay = SensorManager.AXIS_MINUS_X;
                    break;
                case Surface.ROTATION_180:
                    ax = SensorManager.AXIS_MINUS_X;
                    ay = SensorManager.AXIS_MINUS_Y;
                    break;
                case Surface.ROTATION_270:
                    ax = SensorManager.AXIS_MINUS_Y;
                    ay = SensorManager.AXIS_X;
                    break;
                default:
                    break;
            }
            float[] m2 = new float[9];
            SensorManager.remapCoordinateSystem(m, ax, ay, m2);
            float[] ori = new float[3];
            SensorManager.getOrientation(m2, ori);
            // getOrientation returns azimuth, pitch and roll in radians; only pitch and roll are
            // kept.
            devPitchDeg = Math.toDegrees(ori[1]);
            devRollDeg = Math.toDegrees(ori[2]);
            hasRot = true;
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    };

    /**
     * Prefers the game rotation vector and falls back to the plain rotation vector. With neither,
     * viewAngles stays null, so calibration and viewOffset never produce values.
     */
    private static void registerRot(Context context) {
        if (rotRegistered) return;
        if (sensorManager == null) {
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        }
        if (sensorManager == null) return;
        if (rotSensor == null) {
            rotSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
            if (rotSensor == null) rotSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        }
        if (rotSensor == null) return;
        rotRegistered = sensorManager.registerListener(
            rotListener, rotSensor, SensorManager.SENSOR_DELAY_GAME, handler);
    }

    /**
     * Clearing rotVecOk makes viewAngles null until new samples arrive. Clearing rotPrevM keeps
     * the first new sample from computing a rate across the gap.
     */
    private static void unregisterRot() {
        if (!rotRegistered || sensorManager == null) return;
        try { sensorManager.unregisterListener(rotListener); } catch (Exception ignored) {}
        rotRegistered = false;
        hasRot = false;
        rotVecOk = false;
        rotPrevM = null;
        rotRateDps = 0;
    }

    /**
     * How long pitch and roll must stay within 1.2° before auto-calibration.
     */
    private static final long CALIB_AUTO_MS = 900;

    /**
     * Example: smCx 0.75 with the default tanH of about 0.601 gives atan(0.30) ≈ 16.7°; positive
     * values are right of center.
     */
    public static double faceYawDeg() {
        return Math.toDegrees(Math.atan((smCx - 0.5) * 2 * tanH));
    }

    public static double facePitchDeg() {
        // The sign is flipped because y grows downward, so a face above center gives a positive
        // pitch.
        return Math.toDegrees(Math.atan((0.5 - smCy) * 2 * tanV));
    }

    /**
     * 顔方向の視線を端末姿勢で世界座標へ回した角度 {仰角°, 方位角°}。取れなければ null。
     */
    public static double[] viewAngles() {
        // Needs a fresh face and at least one rotation sample.
        if (!isFacePresent() || !rotVecOk) return null;
        float[] w = new float[9];
        SensorManager.getRotationMatrixFromVector(w, rotVec);
        Context ctx = appContext;
        int rot = 0;
        if (ctx != null) {
            WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null && wm.getDefaultDisplay() != null) rot = wm.getDefaultDisplay().getRotation();
        }
        int ax = SensorManager.AXIS_X;
        int ay = SensorManager.AXIS_Y;
        switch (rot) {
            case Surface.ROTATION_90:
                ax = SensorManager.AXIS_Y;
                ay = SensorManager.AXIS_MINUS_X;
                break;
            case Surface.ROTATION_180:
                ax = SensorManager.AXIS_MINUS_X;
                ay = SensorManager.AXIS_MINUS_Y;
                break;
            case Surface.ROTATION_270:
                ax = SensorManager.AXIS_MINUS_Y;
                ay = SensorManager.AXIS_X;
                break;
            default:
                break;
        }
        float[] w2 = new float[9];
        SensorManager.remapCoordinateSystem(w, ax, ay, w2);
        // 端末座標での顔方向ベクトル（+X 右、+Y 上、+Z 画面の手前）
        double fx = (angCx - 0.5) * 2 * tanH;
        double fy = (0.5 - angCy) * 2 * tanV;
        double fz = 1.0;
        // The remapped rotation matrix takes the device-frame vector into world coordinates, where
        // world Z points up.
        double vx = w2[0] * fx + w2[1] * fy + w2[2] * fz;
        double vy = w2[3] * fx + w2[4] * fy + w2[5] * fz;
        double vz = w2[6] * fx + w2[7] * fy + w2[8] * fz;
        double norm = Math.sqrt(vx * vx + vy * vy + vz * vz);
        if (norm == 0) return null;
        // Elevation comes from the upward component and is clamped against rounding. Azimuth is
        // measured from world Y toward world X, in the range -180 to 180.
        double elev = Math.toDegrees(Math.asin(Math.max(-1.0, Math.min(1.0, vz / norm))));
        double azim = Math.toDegrees(Math.atan2(vx, vy));
        return new double[]{elev, azim};
    }

    public static boolean isFacePresent() {
        // Both conditions are needed: facePresent is cleared only by evaluate, which runs at most
        // every WATCHDOG_MS.
        return facePresent && (System.currentTimeMillis() - lastFaceMs) <= FACE_STALE_MS;
    }

    // 顔中心の位置による zone。中央なら "front"、顔がなければ "none"。
    public static String zone() {
        // The central band is 0.36 to 0.64 on each axis. Example: smCx 0.3 with smCy 0.7 gives
        // "down_left".
        if (!isFacePresent()) return "none";
        String h = smCx < 0.36 ? "left" : smCx > 0.64 ? "right" : "";
        String v = smCy < 0.36 ? "up" : smCy > 0.64 ? "down" : "";
        if (h.isEmpty() && v.isEmpty()) return "front";
        if (h.isEmpty()) return v;
        if (v.isEmpty()) return h;
        return v + "_" + h;
    }

    /**
     * Called on each face frame. Example: the zone turns "left" at t=0, the first left frame at or
     * after 700 ms reports it, and later left frames are ignored because firedZone already holds
     * it.
     */
    private static void trackZone(long now) {
        String zone = zone();
        if (!zone.equals(pendingZone)) {
            pendingZone = zone;
            pendingZoneMs = now;
            return;
        }
        if ("none".equals(zone) || zone.equals(firedZone)) return;
        if (now - pendingZoneMs < ZONE_DWELL_MS) return;
        firedZone = zone;
        Context context = appContext;
        if (context == null) return;
        TriggerStore.onGazeZone(context, zone);
    }

    // 画面中央からの顔位置オフセット。稼働していなければ null。
    public static double[] faceOffset() {
        // Values lie within ±0.5, with x positive to the right and y positive downward.
        if (!running || !hasSmooth) return null;
        return new double[]{smCx - 0.5, smCy - 0.5};
    }

    /**
     * Example: 350 becomes -10 and -190 becomes 170.
     */
    private static double wrap180(double a) {
        while (a > 180) a -= 360;
        while (a < -180) a += 360;
        return a;
    }

    // 明示要求があれば即校正。未校正なら、端末姿勢が CALIB_AUTO_MS 静止するか
    // セッション開始から 5s 経った時点で校正する。
    private static void maybeCalibrate(long now) {
        if (calibRequested) { calibRequested = false; captureCalibration(); return; }
        if (calibValid) return;
        // The reference pitch and roll move only when the change exceeds 1.2°, so a slow drift
        // counts once it has built up to 1.2° away from the reference.
        boolean stable = Math.abs(devPitchDeg - lastOriPitch) < 1.2
            && Math.abs(devRollDeg - lastOriRoll) < 1.2;
        if (!stable) {
            oriStillSinceMs = now;
            lastOriPitch = devPitchDeg;
            lastOriRoll = devRollDeg;
        } else if (oriStillSinceMs == 0) {
            oriStillSinceMs = now;
        }
        boolean settled = oriStillSinceMs > 0 && (now - oriStillSinceMs) >= CALIB_AUTO_MS;
        // After 5 s of session time, calibration is attempted even if the device never settled.
        boolean timedOut = sessionStartMs > 0 && (now - sessionStartMs) >= 5000;
        if (!settled && !timedOut) return;
        captureCalibration();
    }

    private static void captureCalibration() {
        // The face must span at least 2% of the active width.
        if (smSize < 0.02) return;            // 顔が小さすぎる
        double[] va = viewAngles();
        if (va == null) return;
        calibElev = va[0];
        calibAzim = va[1];
        calibSize = smSize;
        calibValid = true;
    }

    // 次の顔フレームで校正し直す。
    public static void requestCalibrate() {
        // The volatile flag is picked up by the worker on the next face frame.
        calibRequested = true;
    }

    public static boolean isCalibrated() {
        return calibValid;
    }

    /**
     * 校正中央からの視線オフセット（各軸 ±0.5 にクランプ）。視線角が取れないフレームでは
     * 直前の値を返す。未稼働・未校正なら null。
     */
    public static double[] viewOffset() {
        // Example: an azimuth change of -17.5° gives dx 0.25, and an elevation change of +25° or
        // more gives dy -0.5. Changes beyond ±35° or ±25° clamp to ±0.5.
        if (!running || !calibValid) return null;
        double[] va = viewAngles();
        if (va != null) {
            double az = wrap180(va[1] - calibAzim);
            double el = va[0] - calibElev;
            double dx = Math.max(-1.0, Math.min(1.0, -az / 35.0)) * 0.5;
            double dy = Math.max(-1.0, Math.min(1.0, -el / 25.0)) * 0.5;
            lastViewOff = new double[]{dx, dy};
        }
        // This can be null after calibration until viewAngles first succeeds.
        return lastViewOff;
    }

    // 校正時に対する顔サイズの比。未校正なら 1.0。
    public static double distRatio() {
        // A face larger than at calibration gives a ratio above 1; for example 0.3 / 0.2 gives
        // 1.5.
        if (!calibValid || calibSize < 0.02 || smSize <= 0) return 1.0;
        return smSize / calibSize;
    }

    /**
     * Builds a snapshot for diagnostics. An exception part-way through returns whatever keys were
     * already added.
     */
    public static JSONObject statusJson(Context context) {
        JSONObject out = new JSONObject();
        try {
            out.put("enabled", FeatureFlags.isEnabled("gaze"));
            out.put("mode", getMode(context));
            out.put("pseudo3d", isPseudo3d(context));
            JSONObject support = PhoneFeatures.faceDetectJson(context);
            JSONObject front = support.optJSONObject("front");
            boolean supported = false;
            if (front != null) {
                JSONArray modes = front.optJSONArray("modes");
                if (modes != null) {
                    for (int i = 0; i < modes.length(); i++) {
                        // Any mode entry above zero reported for the front camera counts as
                        // supported.
                        if (modes.optInt(i) > 0) {
                            supported = true;
                            break;
                        }
                    }
                }
            }
            out.put("supported", supported);
            out.put("running", running);
            out.put("held", heldNow);
            out.put("face_present", isFacePresent());
            out.put("zone", zone());
            if (isFacePresent()) {
                // Rounded to two decimals; for example 0.4567 becomes 0.46.
                out.put("cx", Math.round(smCx * 100.0) / 100.0);
                out.put("cy", Math.round(smCy * 100.0) / 100.0);
                out.put("size", Math.round(smSize * 100.0) / 100.0);
            }
            out.put("rot", hasRot);
            if (hasRot) {
                out.put("dev_pitch_deg", Math.round(devPitchDeg));
                out.put("dev_roll_deg", Math.round(devRollDeg));
                out.put("rot_rate_dps", Math.round(rotRateDps()));
            }
            if (isFacePresent()) {
                out.put("face_yaw_deg", Math.round(faceYawDeg()));
                out.put("face_pitch_deg", Math.round(facePitchDeg()));
                double[] va = viewAngles();
                if (va != null) {
                    out.put("view_elev_deg", Math.round(va[0]));
                    out.put("view_azim_deg", Math.round(va[1]));
                }
            }
            out.put("calibrated", calibValid);
            if (calibValid) {
                out.put("center_elev_deg", Math.round(calibElev));
                out.put("center_azim_deg", Math.round(calibAzim));
                out.put("dist_ratio", Math.round(distRatio() * 100) / 100.0);
                double[] va = viewAngles();
                if (va != null) {
                    out.put("d_elev_deg", Math.round(va[0] - calibElev));
                    out.put("d_azim_deg", Math.round(wrap180(va[1] - calibAzim)));
                }
            }
            // JSONObject.NULL keeps the key present as a JSON null.
            out.put("stop_reason", stopReason == null ? JSONObject.NULL : stopReason);
            out.put("last_error", lastError == null ? JSONObject.NULL : lastError);
        } catch (Exception ignored) {}
        return out;
    }
}
