/*
 * Checks what the service writes to the app's files directory on each /read. latest.json holds the
 * values of the last successful read, and sensor_log.jsonl gains one JSON line for each one. The
 * environment sensor comes from EnvSensorTest.sensorInRange, first with a temperature of 19.5. A
 * read made while Bluetooth is disabled must add no line.
 */
package app.calvolia.muse;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import app.calvolia.muse.stubs.EnvSensorStub;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** What a read leaves in files/: latest.json and one log line per new reading (its own JVM: the stores keep their first folder). */
@RunWith(RobolectricTestRunner.class)
public class SensorLogTest {
    @Test public void eachSuccessfulReadIsSavedAndLoggedOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        EnvSensorStub sensor = EnvSensorTest.sensorInRange(app, "{\"temperature\": 19.5}");
        ServiceController<BridgeService> svc = Robolectric.buildService(BridgeService.class).create();
        try {
            File log = new File(app.getFilesDir(), "sensor_log.jsonl");
            Http.get("/read");
            // latest.json already holds the first read's temperature after one call.
            assertEquals(19.5, new JSONObject(new String(Files.readAllBytes(
                    new File(app.getFilesDir(), "latest.json").toPath()), "UTF-8")).getDouble("temperature"), 1e-9);
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
            Http.get("/read");                                   // an error: nothing logged
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            // New values for the third read, so its log line can be told apart from the first.
            sensor.setValues(new JSONObject("{\"temperature\": 20.25}"));
            Http.get("/read");
            List<String> lines = Files.readAllLines(log.toPath());
            // Two lines, from the first and third reads; the failed second read left none, and the
            // last line holds 20.25.
            assertEquals(2, lines.size());
            assertEquals(20.25, new JSONObject(lines.get(1)).getDouble("temperature"), 1e-9);
        } finally {
            svc.destroy();
            sensor.shutdown();
        }
    }
}
