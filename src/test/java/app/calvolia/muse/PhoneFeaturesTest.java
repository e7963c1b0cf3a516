/*
 * Runs BridgeService under Robolectric and checks, through its HTTP endpoints and static stores,
 * that phone inputs reach the app: heart rate from a BLE device, step counter and accelerometer
 * events, and face positions from the front camera. setUp grants permissions and turns Bluetooth
 * on. Each test then creates the service with start, switches features on by posting to /features,
 * and feeds input through Robolectric shadows or the stub devices. It then polls with await until
 * background work shows a result. tearDown destroys whatever service is still held in svc.
 */
package app.calvolia.muse;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.SensorManager;

import app.calvolia.muse.stubs.FrontCameraStub;
import app.calvolia.muse.stubs.HeartRateSensorStub;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/** Heart rate, steps, shake and gaze, through BridgeService as it joins them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FrontCameraStub.class)
public class PhoneFeaturesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow of this manager takes the sensors each test adds and delivers their events to the
     * listeners the service registered.
     */
    private final SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    /**
     * Null until start; a test that destroys the service itself sets it back to null so tearDown
     * does not destroy it twice.
     */
    private ServiceController<BridgeService> svc;

    @Before public void setUp() {
        // Granted before any test calls start, so the service is created with scan, connect,
        // activity and camera access already allowed.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.CAMERA);
        // SensorLogTest shows that a read made while the adapter is disabled fails, so each test
        // begins with it enabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After public void tearDown() {
        if (svc != null) svc.destroy();
    }

    private void start() {
        // Only create() runs, so the service gets onCreate but no start command.
        svc = Robolectric.buildService(BridgeService.class).create();
    }

    /**
     * Polls up to 100 times, 50 ms apart, so about five seconds. It then checks once more, so a
     * condition that turns true on the last wait still passes; what names the failure.
     */
    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(what, done.getAsBoolean());
    }

    @Test public void heartRateFromTheSensorReachesTheStoreAndReading_restartReconnects() throws Exception {
        HeartRateSensorStub hr = new HeartRateSensorStub("D0:5F:00:00:00:48", "HRM-Pro");
        try {
            start();
            // One subscriber means the service connected and subscribed to the notifications
            // exactly once.
            await("subscribed", () -> hr.subscribers() == 1);
            hr.sendBpm(72, false);
            await("bpm 72", () -> Integer.valueOf(72).equals(HeartRateStore.getBpm()));
            // /reading reports the connection state, the advertised name and the last bpm
            // together.
            JSONObject h = Http.get("/reading").getJSONObject("heart_rate");
            assertTrue(h.getBoolean("connected"));
            assertEquals("HRM-Pro", h.getString("device"));
            assertEquals(72, h.getInt("bpm"));
            // 300 does not fit in one byte; the test expects it in the store exactly as sent.
            hr.sendBpm(300, true);
            await("bpm 300", () -> Integer.valueOf(300).equals(HeartRateStore.getBpm()));

            // After the restart the same device must again show one subscriber, not two, and a
            // fresh value must still reach the store.
            assertTrue(Http.post("/heartrate/restart", null).getBoolean("ok"));
            await("subscribed again", () -> hr.subscribers() == 1);
            hr.sendBpm(65, false);
            await("bpm 65", () -> Integer.valueOf(65).equals(HeartRateStore.getBpm()));
        } finally {
            hr.shutdown();
        }
    }

    @Test public void heartRateScanResultsQueuedBehindTheFirstOpenNoSecondConnection() throws Exception {
        HeartRateSensorStub hr = new HeartRateSensorStub("D0:5F:00:00:00:48", "HRM-Pro");
        // Absent at first, so the device's own advertising cannot start a connection before the
        // two results below are handed in by hand.
        hr.setPresent(false);
        try {
            start();
            BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
            ShadowBluetoothLeScanner scanner = Shadow.extract(bt.getBluetoothLeScanner());
            await("scanning", () -> !scanner.getActiveScans().isEmpty());
            // The app's own scan callback, so results go straight to it without waiting for an
            // advertising tick.
            ScanCallback scan = scanner.getActiveScans().get(0).scanCallback();
            hr.setPresent(true);
            // A result with no scan record, signal strength -55 and timestamp 0, for the device's
            // address.
            ScanResult ad = new ScanResult(bt.getRemoteDevice(hr.address()), null, -55, 0);
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ad);
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ad);   // a repeat already queued
            await("subscribed", () -> hr.subscribers() == 1);
            // Gives a second connection opened for the repeated result time to subscribe, so the
            // count of 1 below is meaningful.
            Thread.sleep(500);
            assertEquals(1, hr.subscribers());
        } finally {
            hr.shutdown();
        }
    }

    @Test public void stepCounterEventsShowInReading() throws Exception {
        Sensor step = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        shadowOf(sm).addSensor(step);
        start();
        Http.post("/features", "{\"steps\": true}");
        // Before any counter event arrives, steps is null rather than 0.
        assertTrue(Http.get("/reading").isNull("steps"));
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(step, new float[]{1000}).build());
        // The first event, 1000, sets the base; this one gives steps 1012 − 1000 = 12, while
        // counter keeps the raw 1012.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(step, new float[]{1012}).build());
        JSONObject s = Http.get("/reading").getJSONObject("steps");
        assertEquals(12, s.getInt("steps"));
        assertEquals(1012, s.getInt("counter"));
    }

    @Test public void threeStrongSamplesMakeAShake_onlyWhileShakeIsOn() throws Exception {
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sm).addSensor(accel);
        CalvoliaConfig.setShakePattern(app, "react_wobble");
        CalvoliaConfig.setShakeCaption(app, "わわっ");
        start();
        Http.post("/features", "{\"shake\": true}");
        // strong has magnitude 30; weak, at 9.8, is about gravity alone on a phone at rest.
        float[] strong = {0, 0, 30}, weak = {0, 0, 9.8f};
        for (float[] v : new float[][]{strong, strong, weak}) {
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, v).build());
        }
        assertNull(AvatarDirector.consumePending());       // two strong samples are not a shake
        // A third strong sample completes the shake even though a weak one came between; the weak
        // sample does not reset the count.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, strong).build());
        assertEquals("react_wobble", AvatarDirector.consumePending());
        // The configured pattern and caption are each handed over once, through AvatarDirector and
        // LetterDirector.
        assertEquals("わわっ", LetterDirector.poll());

        Http.post("/features", "{\"shake\": false}");
        Thread.sleep(3100);                                 // past the cooldown
        for (int i = 0; i < 3; i++) {
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, strong).build());
        }
        // Three strong samples after the cooldown still give nothing, so it is the shake flag
        // being off that blocks them.
        assertNull(AvatarDirector.consumePending());
    }

    @Test public void gazeOpensTheFrontCameraAndAFaceHeldLeftFiresItsTrigger() throws Exception {
        FrontCameraStub.install(app);
        start();
        // A trigger for the left zone, with a caption and a note, registered before gaze is
        // switched on.
        Http.post("/triggers", "{\"kind\": \"gaze_zone\", \"zone\": \"left\", \"caption\": \"こっち見た\", \"note\": true}");
        Http.post("/gaze", "{\"mode\": \"on\"}");
        Thread.sleep(300);
        // Turning the gaze mode on alone does not start the camera; the gaze feature must also be
        // on.
        assertFalse(GazeSensor.isRunning());                // the "gaze" flag is still off
        Http.post("/features", "{\"gaze\": true}");
        await("camera running", GazeSensor::isRunning);
        JSONObject st = Http.get("/gaze");
        assertTrue(st.getBoolean("supported"));
        assertTrue(st.getBoolean("running"));

        // The front camera mirrors: a face on the sensor's right is on the user's left.
        FrontCameraStub.face(0.8, 0.5);
        // Two frames 900 ms apart with the face in the same place; the test expects that hold to
        // fire the left-zone trigger once.
        Thread.sleep(900);
        FrontCameraStub.face(0.8, 0.5);
        await("gaze_zone fired", () -> InboxStore.list(app).size() == 1);
        // The inbox entry is the text the trigger wrote, and the caption goes to LetterDirector.
        assertEquals("ゾーン反応：左（left）から見られた", InboxStore.list(app).get(0).text);
        assertEquals("こっち見た", LetterDirector.poll());

        Http.post("/gaze", "{\"mode\": \"off\"}");
        // Turning the mode off closes the camera, and /gaze reports it as no longer running.
        await("camera closed", () -> !GazeSensor.isRunning());
        assertFalse(Http.get("/gaze").getBoolean("running"));
    }

    @Test public void gazeOpensTheCameraOnce_givesBackALostOne_andClosesOneOpenedWhileStopping() throws Exception {
        FrontCameraStub.install(app);
        start();
        Http.post("/features", "{\"gaze\": true}");
        Http.post("/gaze", "{\"mode\": \"on\"}");
        await("camera running", GazeSensor::isRunning);

        // Started again with the mode on: its first evaluate and the watchdog's both come before the open ends.
        svc.destroy();
        start();
        await("camera running again", GazeSensor::isRunning);
        Thread.sleep(300);
        // After the restart exactly one session repeats, so the two paths that could open the
        // camera open it only once.
        assertEquals(1, FrontCameraStub.repeating());

        ShadowCameraManager cameras = shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE));
        // Reports the camera as disconnected; the app is expected to close the session it lost.
        cameras.triggerDisconnect();
        await("the lost camera's session closed", () -> FrontCameraStub.repeating() == 0);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));  // the watchdog's next look
        await("camera opened again", GazeSensor::isRunning);
        // The reopened camera again has exactly one repeating session.
        assertEquals(1, FrontCameraStub.repeating());

        svc.destroy();
        svc = null;
        // The static lastDevice field of ShadowCameraManager holds the most recently opened
        // CameraDevice.
        Supplier<CameraDevice> lastOpened = () -> ReflectionHelpers.getStaticField(ShadowCameraManager.class, "lastDevice");
        CameraDevice before = lastOpened.get();
        GazeSensor.start(app);
        // The stop comes before the worker has opened the camera, so the open still completes
        // later.
        GazeSensor.stop(app);                               // before the worker has opened the camera
        await("camera opened", () -> lastOpened.get() != before);
        CameraDevice late = lastOpened.get();
        // The device that opened late must still end up closed, read from its shadow's closed
        // field.
        await("and closed again", () -> ReflectionHelpers.<Boolean>getField(Shadow.extract(late), "closed"));
    }
}
