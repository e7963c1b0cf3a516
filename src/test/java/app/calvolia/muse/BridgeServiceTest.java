/*
 * Drives BridgeService under Robolectric and checks it from outside, mostly through the local HTTP
 * server that its creation opens. The tests cover the foreground notification and status, a
 * feature flag that registers a sensor listener, the polling window, reading errors, and the
 * themes and media a first start installs. Each test builds the service with start(), which keeps
 * the controller in svc so the @After method can destroy it. A test that destroys the service
 * itself sets svc to null, so teardown does not destroy it a second time.
 */
package app.calvolia.muse;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.time.Duration;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

/** The service's start and stop, its flags, its poll loop and its first-start content. */
@RunWith(RobolectricTestRunner.class)
public class BridgeServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<BridgeService> svc;

    /**
     * Only create() is called, so the service's onCreate has run but no start command is
     * delivered; the notification and the server are expected from creation alone.
     */
    private BridgeService start() {
        svc = Robolectric.buildService(BridgeService.class).create();
        return svc.get();
    }

    /**
     * The null check covers tests that already destroyed the service and cleared svc.
     */
    @After public void stop() {
        if (svc != null) svc.destroy();
    }

    /** Waits up to five seconds for another thread to record a reading error. */
    static String awaitError() throws InterruptedException {
        // Returns as soon as any error is recorded; a null result means none arrived in time,
        // which the caller turns into an assertion failure.
        for (int i = 0; i < 50 && ReadingStore.getLastError() == null; i++) Thread.sleep(100);
        return ReadingStore.getLastError();
    }

    @Test public void startsWithNotificationAndServer_stopReleasesEverything() throws Exception {
        BridgeService s = start();
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("Calvolia Muse", n.extras.getString(Notification.EXTRA_TITLE));
        // The status endpoint must report the same start time the service recorded, formatted by
        // the inbox's ISO formatter, so the two formats have to stay in step.
        JSONObject st = Http.get("/");
        assertEquals(InboxStore.isoOf(BridgeService.startedAtMillis), st.getString("started_at"));
        assertTrue(BridgeService.running);

        // Destroying by hand and clearing svc keeps the @After method from destroying a second
        // time.
        svc.destroy();
        svc = null;
        assertFalse(BridgeService.running);
        // Once the service is gone, the static restart call must report failure.
        assertFalse(BridgeService.restartHeartRate());
        // A ConnectException, rather than an HTTP error status, shows that destroy closed the
        // server socket.
        try {
            Http.get("/");
            fail("port still open");
        } catch (java.net.ConnectException expected) {
        }
    }

    @Test public void shakeFlagStartsAndStopsTheAccelerometerListener() throws Exception {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Registers an accelerometer with the shadow sensor manager so the shake feature has a
        // sensor to attach a listener to.
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        start();
        // No listener right after start means the shake flag is off by default.
        assertTrue(shadowOf(sm).getListeners().isEmpty());
        assertTrue(Http.post("/features", "{\"shake\": true}").getBoolean("shake"));
        assertEquals(1, shadowOf(sm).getListeners().size());
        Http.post("/features", "{\"shake\": false}");
        assertTrue(shadowOf(sm).getListeners().isEmpty());
        // unknown names are refused and change nothing
        Http.post("/features", "{\"wings\": true}");
        // Only the status is checked here; Http.call still parses the error body as JSON.
        assertEquals(400, Http.lastStatus);
    }

    @Test public void pollLoopReadsOnlyInsideTheWindow() throws Exception {
        start();
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Hours h+2 to h+4 modulo 24 form a window that excludes the current hour; at 22, for
        // example, it becomes 0 to 2, so a due poll must not read.
        Http.post("/bridge", "{\"polling\": true, \"poll_interval_sec\": 10, \"window_start_hour\": "
                + (h + 2) % 24 + ", \"window_end_hour\": " + (h + 4) % 24 + "}");
        // Advancing the shadow clock past the 10 s interval makes a poll due, and the half-second
        // real sleep gives the loop's thread time to act.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        Thread.sleep(500);
        // Any read in this test ends in a recorded error, so a null error shows the loop skipped
        // reading outside the window.
        assertNull(ReadingStore.getLastError());

        // Equal start and end hours are reported as an open window.
        JSONObject b = Http.post("/bridge", "{\"window_start_hour\": 0, \"window_end_hour\": 0}");
        assertTrue(b.getBoolean("window_open"));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        // Here a read is expected to fail, and the error it leaves is the evidence that the loop
        // ran.
        assertNotNull("the poll loop did not read", awaitError());
    }

    @Test public void readWithBluetoothOffRecordsAnErrorAndKeepsTheLastReading() throws Exception {
        start();
        // Seeds a last good reading directly in the store so the failed read can be shown not to
        // overwrite it.
        ReadingStore.Reading r = new ReadingStore.Reading();
        r.temperature = 21.5;
        r.sensorMac = "AA:BB:CC:DD:EE:FF";
        ReadingStore.update(r);
        // With Bluetooth disabled, /read answers with the error text while its reading field still
        // carries the seeded values.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        JSONObject got = Http.get("/read");
        assertEquals("BluetoothがOFFです", got.getString("error"));
        assertEquals(21.5, got.getJSONObject("reading").getDouble("temperature"), 0);
    }

    @Test public void firstStartInstallsTheFourThemesAndTheirBackgrounds() {
        start();
        // A first create installs exactly four themes; each background must be empty or name a
        // stored media file, and three media files come with them.
        assertEquals(4, ThemeStore.list(app).size());
        for (ThemeStore.Theme t : ThemeStore.list(app)) {
            assertTrue(t.name, t.background.isEmpty() || AvatarStore.mediaExists(app, t.background));
        }
        assertEquals(3, AvatarStore.listMedia(app).size());
    }
}
