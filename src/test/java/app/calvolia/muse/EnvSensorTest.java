/*
 * Runs the environment-sensor path end to end against EnvSensorStub. Each test starts with
 * Bluetooth on, scan and connect permissions granted and a stub at MAC, then creates BridgeService
 * and drives reads over HTTP. Values set on the stub come back through /read and /reading and add
 * to the per-MAC history. They also become events that trigger rules match, which surface as a
 * pending pattern, a caption and an inbox note. tearDown destroys the service before shutting the
 * stub down.
 */
package app.calvolia.muse;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import app.calvolia.muse.stubs.EnvSensorStub;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;

/** The environment sensor end to end: BLE calls → ReadingStore → SensorEvents → TriggerStore. */
@RunWith(RobolectricTestRunner.class)
public class EnvSensorTest {
    /**
     * One fixed address ties the stub, the history lookups and the reading's sensor_mac together.
     */
    static final String MAC = "C4:A1:00:00:00:01";
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<BridgeService> svc;
    private EnvSensorStub sensor;

    /** The phone with Bluetooth on and its permissions granted, the sensor in range, the service up. */
    static EnvSensorStub sensorInRange(Application app, String values) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        EnvSensorStub s = new EnvSensorStub(MAC);
        s.setValues(new JSONObject(values));
        return s;
    }

    @Before public void setUp() throws Exception {
        sensor = sensorInRange(app, "{\"temperature\": 23.45, \"humidity\": 41.2, \"light\": 320,"
                + " \"pressure\": 1013.25, \"noise\": 38.5, \"etvoc\": 12, \"eco2\": 420}");
        svc = Robolectric.buildService(BridgeService.class).create();
    }

    @After public void tearDown() {
        svc.destroy();
        sensor.shutdown();
    }

    @Test public void readShowsExactlyTheSensorsValuesAndGrowsItsHistory() throws Exception {
        // The count is taken first so the check is relative: one /read must add exactly one entry.
        int before = ReadingStore.historyFor(MAC).size();
        JSONObject r = Http.get("/read").getJSONObject("reading");
        assertEquals(23.45, r.getDouble("temperature"), 1e-9);
        assertEquals(41.2, r.getDouble("humidity"), 1e-9);
        assertEquals(320, r.getInt("light"));
        assertEquals(1013.25, r.getDouble("pressure"), 1e-9);
        assertEquals(38.5, r.getDouble("noise"), 1e-9);
        // Some keys differ between stub input and reading output: etvoc comes back as eTVOC and
        // eco2 as eCO2.
        assertEquals(12, r.getInt("eTVOC"));
        assertEquals(420, r.getInt("eCO2"));
        assertEquals(MAC, r.getString("sensor_mac"));
        assertTrue(r.isNull("vibration"));               // no calculation record
        // /reading returns the stored reading without a new read: it matches the /read result
        // exactly and, by the count check below, adds no history.
        assertEquals(r.toString(), Http.get("/reading").getJSONObject("reading").toString());
        assertEquals(before + 1, Http.get("/history?mac=" + MAC).getInt("count"));
        // With only this sensor read, the first MAC in the list is this one.
        assertEquals(MAC, Http.get("/history").getJSONArray("macs").getString(0));
    }

    @Test public void aTemperatureStepFiresItsTriggerAndSeismicIntensityIsAnEvent() throws Exception {
        // note set to true asks the rule to leave an inbox note as well, which the end of the test
        // checks.
        TriggerStore.add(app, new JSONObject("{\"kind\": \"temperature_step\", \"pattern\": \"react_hot\","
                + " \"caption\": \"あつい！\", \"note\": true}"));
        // The first read sets the 23.45 °C baseline that the next reading is compared with.
        Http.get("/read");
        // The second reading goes from 23.45 to 25.45, a step of +2.0 that fires the rule; the
        // calc block supplies derived values such as thi and seismic.
        sensor.setValues(new JSONObject("{\"temperature\": 25.45, \"pressure\": 1013.25,"
                + " \"calc\": {\"thi\": 70.1, \"wbgt\": 21.3, \"vibration\": 2, \"seismic\": 0.25, \"pga\": 3.4}}"));
        JSONObject r = Http.get("/read").getJSONObject("reading");
        assertEquals(0.25, r.getDouble("seismic_intensity"), 1e-9);
        assertEquals(70.1, r.getDouble("thi"), 1e-9);

        JSONArray ev = Http.get("/events?limit=5").getJSONArray("events");
        // Both events come from the second read, with the seismic event listed before the
        // temperature step.
        assertEquals("seismic", ev.getJSONObject(0).getString("kind"));
        assertEquals("temperature_step", ev.getJSONObject(1).getString("kind"));
        // The event keeps from and to values, whose difference is the 2.0 step.
        assertEquals(2.0, ev.getJSONObject(1).getJSONObject("values").getDouble("to")
                - ev.getJSONObject(1).getJSONObject("values").getDouble("from"), 1e-9);
        assertEquals("react_hot", AvatarDirector.consumePending());
        assertEquals("あつい！", LetterDirector.poll());
        java.util.List<InboxStore.Note> notes = InboxStore.list(app);
        // The note is the newest in the inbox and states the change with a sign and one decimal.
        assertEquals("センサートリガー：温度が1回前から +2.0 ℃ 変化しました", notes.get(notes.size() - 1).text);
    }

    @Test public void pollingReadsWithoutARequestAndASettingChangeReArmsIt() throws Exception {
        int before = ReadingStore.historyFor(MAC).size();
        // With a 10 s interval, advancing the shadow clock 11 s makes one read due; the read runs
        // on another thread, hence the wait.
        Http.post("/bridge", "{\"polling\": true, \"poll_interval_sec\": 10}");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        awaitHistory(before + 1);

        Http.post("/bridge", "{\"poll_interval_sec\": 60}");   // re-arms: the next read is 60 s away
        ShadowSystemClock.advanceBy(Duration.ofSeconds(15));
        Thread.sleep(1000);
        // 15 s after re-arming at 60 s, no second read has happened; the real one-second sleep
        // gives any read time to land before the count is checked.
        assertEquals(before + 1, ReadingStore.historyFor(MAC).size());
        // 15 plus 50 is 65 s, past the 60 s interval, so exactly one more read is due.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(50));
        awaitHistory(before + 2);
    }

    private static void awaitHistory(int n) throws InterruptedException {
        // Polls up to 100 times at 100 ms, about ten seconds, then asserts the exact size, so an
        // extra read also fails.
        for (int i = 0; i < 100 && ReadingStore.historyFor(MAC).size() < n; i++) Thread.sleep(100);
        assertEquals(n, ReadingStore.historyFor(MAC).size());
    }

    @Test public void anAbsentSensorGivesAJapaneseErrorAndTheLastReadingStays() throws Exception {
        Http.get("/read");
        // The stub now acts as if out of range; the error names the missing sensor while the
        // reading from the earlier /read stays.
        sensor.setPresent(false);
        JSONObject got = Http.get("/read");
        assertEquals("センサーが見つかりません（Rbt）", got.getString("error"));
        assertEquals(23.45, got.getJSONObject("reading").getDouble("temperature"), 1e-9);
    }
}
