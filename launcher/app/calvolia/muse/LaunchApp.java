/*
 * THE HOST, not app code and not a test: starts the app for a person under Robolectric. It plays
 * Android's part and no more: grants the app's runtime permissions, turns Bluetooth on, gives the
 * phone a step counter, an accelerometer and a front camera with face detection, creates
 * MainActivity, builds what the app asks to start (BridgeService, ConfigActivity) on a simple
 * activity stack, and keeps the main looper and the clock going in step with real time until
 * -Dmuse.seconds have passed or /stop is called. The stand-in sensors from stubs/ and the phone's
 * steps and face take their values from the JSON file named by -Dmuse.sensors, re-read whenever it
 * changes. A second HTTP server (port 8768) shows the screen as a PNG and taps, swipes, types,
 * shakes the phone and goes back as a person would; its requests are run on this, the main, thread.
 *
 *   mvn -q test -Dtest=LaunchApp -Dmuse.seconds=600 -Dmuse.sensors=launcher/sensors.json
 */
package app.calvolia.muse;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.calvolia.muse.stubs.EnvSensorStub;
import app.calvolia.muse.stubs.FrontCameraStub;
import app.calvolia.muse.stubs.HeartRateSensorStub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import fi.iki.elonen.NanoHTTPD;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

/**
 * Runs as a single JUnit test under Robolectric; NATIVE graphics mode makes View.draw render real
 * pixels, which the /screen picture depends on, and FrontCameraStub is registered as a shadow for
 * the whole run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = FrontCameraStub.class)
public class LaunchApp {
    /**
     * Port of the Screen server only; the start message prints HttpServer.PORT separately as the
     * API's address.
     */
    static final int SCREEN_PORT = 8768;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The head of the deque (push, peek, pop) is the activity in front; run's loop ends once this
     * empties, so finishing the last activity ends the session.
     */
    private final ArrayDeque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /**
     * Filled by Screen's request threads through onMain and drained only by run's loop, so every
     * view, dialog and sensor call made for a request happens on the main thread, between looper
     * idles.
     */
    private final ConcurrentLinkedQueue<Runnable> uiWork = new ConcurrentLinkedQueue<>();
    /**
     * Built on the first start request for BridgeService and reused for later ones; it is
     * destroyed only in run's finally block.
     */
    private ServiceController<BridgeService> service;
    /**
     * Written by a Screen request thread on /stop and read by the main loop, hence volatile.
     */
    private volatile boolean stopped;

    private File sensorsFile;
    /**
     * Starts at -1 so the first reloadSensors call reads an existing file whatever its
     * modification time.
     */
    private long sensorsMtime = -1;
    private EnvSensorStub env;
    private HeartRateSensorStub heart;
    /**
     * Stays empty until the file has a heart_rate object, so has("bpm") is false and no beat is
     * sent before then.
     */
    private JSONObject heartValues = new JSONObject();
    private final SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    private final Sensor stepCounter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    /**
     * Remembers the last step count sent, so a count reaches listeners once per change rather than
     * once per file check.
     */
    private long stepsSent = -1;
    /**
     * The phone.face object from the file, or null when the file has no such object; the loop
     * reads it every 250 ms.
     */
    private JSONObject face;

    @Test public void run() throws Exception {
        long seconds = Long.getLong("muse.seconds", 600);
        String sensors = System.getProperty("muse.sensors");
        // Without -Dmuse.sensors this stays null and reloadSensors returns at once, so no sensor
        // objects are built and no steps or face are sent.
        if (sensors != null) sensorsFile = new File(sensors).getAbsoluteFile();

        PackageInfo pi = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        // Grants every permission the manifest requests, so checks such as
        // BleReader.hasConnectPerm pass.
        shadowOf(app).grantPermissions(pi.requestedPermissions);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(sensorManager).addSensor(stepCounter);
        shadowOf(sensorManager).addSensor(accelerometer);
        FrontCameraStub.install(app);
        // The first read happens before MainActivity is set up, so the environment and heart-rate
        // objects described in the file already exist when the app starts.
        reloadSensors();

        Screen screen = new Screen();
        screen.start();
        System.out.println("Calvolia Muse is running: API http://localhost:" + HttpServer.PORT
                + "/ , screen http://localhost:" + SCREEN_PORT + "/screen (for " + seconds + " s)");
        // setup() takes MainActivity through create, start and resume and makes it visible before
        // it becomes the first entry on the stack.
        stack.push(Robolectric.buildActivity(MainActivity.class).setup());
        long end = System.currentTimeMillis() + seconds * 1000;
        long last = System.nanoTime(), lastSensorCheck = 0, lastFace = 0;
        try {
            while (!stopped && System.currentTimeMillis() < end && !stack.isEmpty()) {
                // Work queued by requests runs before the looper idles, so anything the work posts
                // runs in this same pass.
                for (Runnable r; (r = uiWork.poll()) != null; ) r.run();
                long now = System.nanoTime();
                // The clock moves with real time, so delayed work (ticks, polls, retries) runs on time.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
                last = now;
                // Called after idling, so services and activities the app asked for during the
                // work just run are built in the same pass.
                followTheApp();
                // While a face is there and the app's camera session repeats, a few frames a second show it.
                if (System.currentTimeMillis() - lastFace >= 250) {
                    lastFace = System.currentTimeMillis();
                    // With the face present but x or y missing, it is reported at the centre (0.5,
                    // 0.5).
                    if (face != null && face.optBoolean("present", false)) FrontCameraStub.face(face.optDouble("x", 0.5), face.optDouble("y", 0.5));
                }
                if (System.currentTimeMillis() - lastSensorCheck >= 1000) {
                    lastSensorCheck = System.currentTimeMillis();
                    reloadSensors();
                    // "present" defaults to true; with bpm 72 in the file, 72 is sent once a
                    // second for as long as the file keeps it.
                    if (heart != null && heartValues.optBoolean("present", true) && heartValues.has("bpm")) {
                        heart.sendBpm(heartValues.optInt("bpm"), heartValues.optBoolean("uint16", false));
                    }
                }
                // Sets the pace at roughly fifty passes a second; the looper still catches up by
                // the real time elapsed.
                Thread.sleep(20);
            }
        } finally {
            screen.stop();
            while (!stack.isEmpty()) stack.pop().pause().stop().destroy();
            if (service != null) service.destroy();
            if (env != null) env.shutdown();
            if (heart != null) heart.shutdown();
        }
    }

    /** Builds what the app asked to start, and unwinds finished activities. */
    private void followTheApp() {
        // Each call consumes one recorded start request; intents for anything other than
        // BridgeService are dropped.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (!BridgeService.class.getName().equals(i.getComponent().getClassName())) continue;
            if (service == null) service = Robolectric.buildService(BridgeService.class, i).create();
            // Each request is delivered as a start command with flags 0 and start id 1.
            service.withIntent(i).startCommand(0, 1);
        }
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (!ConfigActivity.class.getName().equals(i.getComponent().getClassName())) continue;
            // The activity in front is paused and stopped before ConfigActivity is pushed over it;
            // other activity intents are dropped.
            stack.peek().pause().stop();
            stack.push(Robolectric.buildActivity(ConfigActivity.class, i).setup());
        }
        // A loop rather than a single check, so several activities that finished in the same pass
        // are all unwound, and each one uncovered is restarted and resumed.
        while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
            stack.pop().pause().stop().destroy();
            if (!stack.isEmpty()) stack.peek().restart().resume();
        }
    }

    /** Re-reads the sensors file when it changed; the stand-ins are made on the first read. */
    private void reloadSensors() {
        if (sensorsFile == null || !sensorsFile.exists() || sensorsFile.lastModified() == sensorsMtime) return;
        // Set before parsing, so a file that fails to parse is not read again until it changes.
        sensorsMtime = sensorsFile.lastModified();
        try {
            JSONObject all = new JSONObject(new String(Files.readAllBytes(sensorsFile.toPath()), StandardCharsets.UTF_8));
            JSONObject e = all.optJSONObject("environment");
            if (e != null) {
                // The address and name are used only when the object is first built; later changes
                // to them in the file have no effect.
                if (env == null) env = new EnvSensorStub(e.optString("address", "C4:A1:00:00:00:01"));
                env.setValues(e);
                env.setPresent(e.optBoolean("present", true));
            }
            JSONObject h = all.optJSONObject("heart_rate");
            if (h != null) {
                if (heart == null) heart = new HeartRateSensorStub(h.optString("address", "D0:5F:00:00:00:48"),
                        h.optString("name", "HRM"));
                heart.setPresent(h.optBoolean("present", true));
                // Kept whole; the loop in run sends the bpm, not this method.
                heartValues = h;
            }
            JSONObject phone = all.optJSONObject("phone");
            if (phone != null) {
                // Replaced on each read, so a phone object without a face yields null and the face
                // frames stop.
                face = phone.optJSONObject("face");
                // A missing steps value reads as -1 and is ignored; with 1200, then 1200 again,
                // then 1250, only 1200 and 1250 are sent.
                long steps = phone.optLong("steps", -1);
                if (steps >= 0 && steps != stepsSent) {
                    stepsSent = steps;
                    sense(stepCounter, steps);
                }
            }
        } catch (Exception ex) {
            System.out.println("sensors file not read: " + ex);
        }
    }

    /** One event of the phone's sensor s, to the listeners registered for it. */
    private void sense(Sensor s, float... values) {
        // Builds a single SensorEvent carrying these values and sends it only to listeners
        // registered for sensor s.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(s, values).build(), s);
    }

    /** Runs work on the main thread and waits for its answer. */
    private <T> T onMain(Callable<T> work) throws Exception {
        CompletableFuture<T> f = new CompletableFuture<>();
        // The wrapper completes the future either way, so a failure inside the work surfaces in
        // the waiting request instead of stopping the main loop.
        uiWork.add(() -> {
            try {
                f.complete(work.call());
            } catch (Throwable t) {
                f.completeExceptionally(t);
            }
        });
        // Waits at most 10 seconds and then throws TimeoutException; failures from the work arrive
        // wrapped in ExecutionException, so serve answers them with 500, not 400.
        return f.get(10, TimeUnit.SECONDS);
    }

    private static Dialog openDialog() {
        // Only the most recently created dialog is considered, and it counts only while it is
        // showing.
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    private byte[] screenshot() {
        View v = stack.peek().get().getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        v.draw(c);
        Dialog d = openDialog();
        if (d != null) {
            View dv = d.getWindow().getDecorView();
            // Darkens the activity with black at alpha 0x99, about 60%, before the dialog is drawn
            // over it.
            c.drawARGB(0x99, 0, 0, 0);
            c.save();
            // Centres the dialog; for an activity of 1080×1920 and a dialog of 900×600 the offset
            // is (90, 660), the same offset that touch subtracts.
            c.translate((b.getWidth() - dv.getWidth()) / 2f, (b.getHeight() - dv.getHeight()) / 2f);
            dv.draw(c);
            c.restore();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Taps the view showing text (exact first, then starting with it); a dialog comes first. */
    private String tap(String text) {
        Dialog d = openDialog();
        if (d instanceof AlertDialog) {
            // A list dialog's items match by prefix only, and an item wins over any view in that
            // dialog.
            CharSequence[] items = shadowOf((AlertDialog) d).getItems();
            for (int i = 0; items != null && i < items.length; i++) {
                if (items[i].toString().startsWith(text)) {
                    shadowOf((AlertDialog) d).clickOnItem(i);
                    return items[i].toString();
                }
            }
        }
        View root = d != null ? d.getWindow().getDecorView() : stack.peek().get().getWindow().getDecorView();
        TextView v = find(root, text, false);
        // The exact search covers the whole tree before the prefix search runs, so for "OK" a view
        // reading exactly "OK" beats an earlier "OK later".
        if (v == null) v = find(root, text, true);
        if (v == null) return null;
        v.performClick();
        return v.getText().toString();
    }

    /**
     * A finger on the screen's picture: down at (x0, y0), moves toward (x1, y1), up there, each
     * event dispatched through the window of the open dialog (drawn centred) or of the activity on top.
     */
    private String touch(float x0, float y0, float x1, float y1, int moves) {
        Activity a = stack.peek().get();
        Dialog d = openDialog();
        float ox = 0, oy = 0;
        if (d != null) {
            View av = a.getWindow().getDecorView(), dv = d.getWindow().getDecorView();
            ox = (av.getWidth() - dv.getWidth()) / 2f;
            oy = (av.getHeight() - dv.getHeight()) / 2f;
        }
        long t = SystemClock.uptimeMillis();
        // Sends moves + 2 events: down at i = 0, moves at 1..moves and up at moves + 1. With moves
        // 0 that is a down and an up at one point, which is a tap.
        for (int i = 0; i <= moves + 1; i++) {
            // With moves 8, f steps by 1/9 from 0 to 1 and the ten events are 30 ms apart, 270 ms
            // in all.
            float f = (float) i / (moves + 1);
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i > moves ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(t, t + i * 30L, action,
                    x0 + (x1 - x0) * f - ox, y0 + (y1 - y0) * f - oy, 0);
            if (d != null) d.dispatchTouchEvent(e);
            else a.dispatchTouchEvent(e);
            e.recycle();
        }
        return x0 + "," + y0 + (moves > 0 ? " → " + x1 + "," + y1 : "");
    }

    private static float num(NanoHTTPD.IHTTPSession s, String name) {
        String v = s.getParms().get(name);
        // Float.parseFloat's NumberFormatException is also an IllegalArgumentException, so both a
        // missing and an unparsable number give 400.
        if (v == null) throw new IllegalArgumentException(name + " を指定してください");
        return Float.parseFloat(v);
    }

    private static TextView find(View v, String text, boolean prefix) {
        // A view that is not VISIBLE is skipped together with its whole subtree; the search is
        // depth-first and the first hit wins.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView) {
            String t = ((TextView) v).getText().toString();
            if (prefix ? t.startsWith(text) : t.equals(text)) return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView hit = find(((ViewGroup) v).getChildAt(i), text, prefix);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    private static EditText field(View v, String hintOrText) {
        // Matches the hint or the current text exactly; unlike find, it does not check visibility.
        if (v instanceof EditText && (hintOrText.equals(String.valueOf(((EditText) v).getHint()))
                || hintOrText.equals(((EditText) v).getText().toString()))) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText hit = field(((ViewGroup) v).getChildAt(i), hintOrText);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /** The screen for a person: GET /screen, POST /tap?text= or ?x=&y=, /swipe?x0=&y0=&x1=&y1=, /type?field=&text=, /shake, /back, /stop. */
    private final class Screen extends NanoHTTPD {
        /**
         * serve runs on NanoHTTPD's request threads, never the main thread, so every touch of app
         * state goes through onMain.
         */
        Screen() { super(SCREEN_PORT); }

        @Override public Response serve(IHTTPSession s) {
            String path = s.getUri();
            String text = s.getParms().get("text");
            try {
                switch (path) {
                    case "/screen": {
                        byte[] png = onMain(LaunchApp.this::screenshot);
                        return newFixedLengthResponse(Response.Status.OK, "image/png", new ByteArrayInputStream(png), png.length);
                    }
                    case "/tap": {
                        // Text takes priority: coordinates are used only when text is absent and x
                        // is given.
                        if (text == null && s.getParms().containsKey("x")) {
                            float x = num(s, "x"), y = num(s, "y");
                            return answer(Response.Status.OK, "tapped", onMain(() -> touch(x, y, x, y, 0)));
                        }
                        if (text == null) return answer(Response.Status.BAD_REQUEST, "error", "text か x と y を指定してください");
                        String hit = onMain(() -> tap(text));
                        return hit == null ? answer(Response.Status.NOT_FOUND, "error", "見つかりません: " + text)
                                : answer(Response.Status.OK, "tapped", hit);
                    }
                    case "/swipe": {
                        float x0 = num(s, "x0"), y0 = num(s, "y0"), x1 = num(s, "x1"), y1 = num(s, "y1");
                        return answer(Response.Status.OK, "swiped", onMain(() -> touch(x0, y0, x1, y1, 8)));
                    }
                    case "/shake":
                        // A person shaking the phone: three strong accelerometer samples within a second.
                        onMain(() -> {
                            // Each of the three samples has 30 m/s² on z and zero on x and y, all
                            // sent in one run on the main thread.
                            for (int i = 0; i < 3; i++) sense(accelerometer, 0, 0, 30);
                            return null;
                        });
                        return answer(Response.Status.OK, "ok", "shaken");
                    case "/type": {
                        String which = s.getParms().get("field");
                        if (which == null || text == null) return answer(Response.Status.BAD_REQUEST, "error", "field と text を指定してください");
                        Boolean ok = onMain(() -> {
                            Dialog d = openDialog();
                            // Looks in the open dialog if there is one, otherwise in the activity
                            // in front; setText replaces the whole content.
                            EditText f = field((d != null ? d.getWindow() : stack.peek().get().getWindow()).getDecorView(), which);
                            if (f != null) f.setText(text);
                            return f != null;
                        });
                        return ok ? answer(Response.Status.OK, "typed", text) : answer(Response.Status.NOT_FOUND, "error", "入力欄が見つかりません: " + which);
                    }
                    case "/back":
                        onMain(() -> {
                            Dialog d = openDialog();
                            // Back closes the dialog first; an activity that finishes on back is
                            // unwound by the next followTheApp.
                            if (d != null) d.dismiss();
                            else stack.peek().get().onBackPressed();
                            return null;
                        });
                        return answer(Response.Status.OK, "ok", "back");
                    case "/stop":
                        // The loop sees the flag on its next check, and its finally block stops
                        // this server after this answer is sent.
                        stopped = true;
                        return answer(Response.Status.OK, "ok", "stopping");
                    default:
                        return answer(Response.Status.NOT_FOUND, "error", "/screen /tap /swipe /type /shake /back /stop");
                }
            } catch (IllegalArgumentException e) {
                // Reached from num, which runs on the request thread; exceptions raised inside
                // onMain work arrive wrapped and land in the general case instead.
                return answer(Response.Status.BAD_REQUEST, "error", String.valueOf(e.getMessage()));
            } catch (Exception e) {
                return answer(Response.Status.INTERNAL_ERROR, "error", String.valueOf(e));
            }
        }

        private Response answer(Response.Status st, String key, String value) {
            JSONObject o = new JSONObject();
            try { o.put(key, value); } catch (Exception ignored) {}
            // Each body is a single-key JSON object, for example {"tapped":"OK"} or
            // {"error":"..."}.
            return newFixedLengthResponse(st, "application/json; charset=utf-8", o.toString());
        }
    }
}
