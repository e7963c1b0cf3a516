/*
 * The phone's own sensors as BridgeService switches them through FeatureFlags: the step counter,
 * shake detection on the accelerometer, and a summary of which cameras offer face detection for
 * GazeSensor. Each listener is registered at most once and only unregistered by its stop method;
 * sensor events arrive on the main thread. All state is static, so /reading can read the step
 * counts without a reference to the service.
 */
package app.calvolia.muse;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayDeque;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 端末センサー（歩数・シェイク）と、カメラの顔検出対応の一覧。 */
final class PhoneFeatures {
    private PhoneFeatures() {}

    // ---- 写真 ----

    /** 最後に保存された写真（files/photo.jpg）。このバージョンでは撮影しない。 */
    private static volatile byte[] photo;

    static void loadPersistedPhoto(Context c) {
        File f = new File(c.getApplicationContext().getFilesDir(), "photo.jpg");
        if (!f.exists()) return;
        try {
            photo = Files.readAllBytes(f.toPath());
        } catch (Exception ignored) {}
    }

    // ---- 歩数 ----

    private static boolean stepsRegistered = false;
    /** 開始後の最初のイベントの累計値（-1＝未受信）と最新値。 */
    private static volatile long stepsAtStart = -1, stepsLatest = -1;
    private static volatile String stepsUpdatedAt;

    private static final SensorEventListener stepsListener = new SensorEventListener() {
        @Override public void onSensorChanged(SensorEvent e) {
            // The step counter reports a cumulative count as a float, so it is cut to a whole
            // number here; the first event after each start becomes the baseline that stepsJson
            // subtracts.
            long v = (long) e.values[0];
            if (stepsAtStart < 0) stepsAtStart = v;
            stepsLatest = v;
            stepsUpdatedAt = ReadingStore.nowIso();
        }
        @Override public void onAccuracyChanged(Sensor s, int accuracy) {}
    };

    /** 歩数計が無い、または身体活動の許可が無ければ何もしない。 */
    static synchronized void startSteps(Context c) {
        // A second start while registered is a no-op, so the baseline taken on the first start is
        // kept.
        if (stepsRegistered) return;
        if (c.checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION)
                != PackageManager.PERMISSION_GRANTED) return;
        SensorManager sm = (SensorManager) c.getSystemService(Context.SENSOR_SERVICE);
        Sensor s = sm == null ? null : sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        if (s == null) return;
        // Clearing the baseline makes the next event the new zero, so steps counted before this
        // start are not included.
        stepsAtStart = -1;
        // If registration fails the flag stays false, so a later call to startSteps tries again.
        stepsRegistered = sm.registerListener(stepsListener, s, SensorManager.SENSOR_DELAY_NORMAL);
    }

    static synchronized void stopSteps(Context c) {
        // Stopping when not registered does nothing, and the last counts stay readable through
        // stepsJson.
        if (!stepsRegistered) return;
        SensorManager sm = (SensorManager) c.getSystemService(Context.SENSOR_SERVICE);
        if (sm != null) sm.unregisterListener(stepsListener);
        stepsRegistered = false;
    }

    /** /reading の steps。イベントがまだ無ければ null。 */
    static JSONObject stepsJson() {
        // stepsLatest is only set by the listener, so this is null until the first step event
        // arrives.
        if (stepsLatest < 0) return null;
        JSONObject o = new JSONObject();
        try {
            // Steps since start: with a first event of 1200 and a latest of 1250, this reports
            // steps 50 and counter 1250.
            o.put("steps", stepsLatest - stepsAtStart);
            o.put("counter", stepsLatest);
            o.put("updated_at", stepsUpdatedAt);
        } catch (JSONException ignored) {}
        return o;
    }

    // ---- シェイク ----

    /** 2.5 G を超えるサンプルが 1 秒以内に 3 回でシェイク、発火は 3 秒に 1 回まで。 */
    private static final double SHAKE_G = 2.5;
    private static final int SHAKE_COUNT = 3;
    private static final long SHAKE_WINDOW_MS = 1000;
    private static final long SHAKE_COOLDOWN_MS = 3000;

    private static boolean shakeRegistered = false;
    private static volatile Context shakeContext;
    private static final ArrayDeque<Long> strongAt = new ArrayDeque<>();
    private static long lastShakeMs = 0;

    private static final SensorEventListener shakeListener = new SensorEventListener() {
        @Override public void onSensorChanged(SensorEvent e) {
            // The magnitude of the acceleration vector in units of Earth gravity, so a phone at
            // rest reads about 1.0 and a reading of 3 × 9.81 on one axis gives 3.0.
            double g = Math.sqrt(e.values[0] * e.values[0] + e.values[1] * e.values[1]
                    + e.values[2] * e.values[2]) / SensorManager.GRAVITY_EARTH;
            if (g > SHAKE_G) onStrongSample(System.currentTimeMillis());
        }
        @Override public void onAccuracyChanged(Sensor s, int accuracy) {}
    };

    /**
     * Synchronized on the class like startShake and stopShake, so the deque and lastShakeMs are
     * never changed by two threads at once.
     */
    private static synchronized void onStrongSample(long now) {
        strongAt.addLast(now);
        while (now - strongAt.peekFirst() > SHAKE_WINDOW_MS) strongAt.removeFirst();
        if (strongAt.size() < SHAKE_COUNT) return;
        // The window is emptied before the cooldown check, so samples taken during the cooldown
        // are discarded. For example, strong samples at 0, 400 and 900 ms fire a shake at 900, and
        // the next shake can fire no earlier than 3900 ms, and only after three fresh samples.
        strongAt.clear();
        if (now - lastShakeMs < SHAKE_COOLDOWN_MS) return;
        lastShakeMs = now;
        Context c = shakeContext;
        // A shake detected before any startShake has set a context is counted for the cooldown but
        // has no effect.
        if (c == null) return;
        // The pattern and caption are read from the config on each shake, so a change to the
        // config applies to the next shake.
        AvatarDirector.request(CalvoliaConfig.shakePattern(c));
        LetterDirector.post(CalvoliaConfig.shakeCaption(c));
    }

    static synchronized void startShake(Context c) {
        if (shakeRegistered) return;
        SensorManager sm = (SensorManager) c.getSystemService(Context.SENSOR_SERVICE);
        Sensor s = sm == null ? null : sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (s == null) return;
        // The application context is stored before registration, so the first event already finds
        // it, and the static field keeps no Activity alive.
        shakeContext = c.getApplicationContext();
        shakeRegistered = sm.registerListener(shakeListener, s, SensorManager.SENSOR_DELAY_GAME);
    }

    static synchronized void stopShake(Context c) {
        if (!shakeRegistered) return;
        SensorManager sm = (SensorManager) c.getSystemService(Context.SENSOR_SERVICE);
        if (sm != null) sm.unregisterListener(shakeListener);
        shakeRegistered = false;
        // Clearing the samples means a restart needs three new strong samples, but lastShakeMs is
        // kept, so the cooldown still holds across a stop and start.
        strongAt.clear();
    }

    // ---- カメラの顔検出 ----

    /** 前面・背面それぞれ最初のカメラの id と顔検出モード。無い向きは含めない。 */
    static JSONObject faceDetectJson(Context c) {
        JSONObject out = new JSONObject();
        CameraManager cm = (CameraManager) c.getSystemService(Context.CAMERA_SERVICE);
        if (cm == null) return out;
        try {
            for (String id : cm.getCameraIdList()) {
                CameraCharacteristics ch = cm.getCameraCharacteristics(id);
                Integer facing = ch.get(CameraCharacteristics.LENS_FACING);
                String key = facing == null ? null
                        : facing == CameraCharacteristics.LENS_FACING_FRONT ? "front"
                        : facing == CameraCharacteristics.LENS_FACING_BACK ? "back" : null;
                // Only the first camera listed for each direction is recorded; external cameras
                // and cameras with unknown facing are skipped.
                if (key == null || out.has(key)) continue;
                JSONArray modes = new JSONArray();
                int[] m = ch.get(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES);
                // The face detection mode constants are passed through as plain ints, and a camera
                // without the key gets an empty array.
                if (m != null) for (int v : m) modes.put(v);
                JSONObject cam = new JSONObject();
                cam.put("id", id);
                cam.put("modes", modes);
                out.put(key, cam);
            }
        } catch (Exception ignored) {}
        return out;
    }
}
