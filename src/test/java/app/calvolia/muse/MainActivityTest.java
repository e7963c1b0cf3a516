/*
 * Exercises the stage activity by building it, advancing the main looper in fixed steps with run,
 * and reading its exposed views and fields. Those cover the avatar image and face resource, the
 * caption, clock, chips, background and touch box. Content is put in place through the stores or
 * the HTTP server before open(), and later changes appear only after run lets the stage's posted
 * updates happen. tearDown pauses, stops and destroys the activity, then destroys the service if a
 * test started one.
 */
package app.calvolia.muse;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** The stage, through MainActivity itself. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** A real 1×1 PNG. */
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
    /** A real 2×1 PNG. */
    static final byte[] PNG_2x1 = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAIAAAABCAIAAAB7QOjdAAAADUlEQVR4nGP4z8AARAAI/gH/xp559wAAAABJRU5ErkJggg==");
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> stage;
    private ServiceController<BridgeService> svc;

    /**
     * setup() brings the activity to resumed; 300 ms of looper time then let its first pattern
     * choice and frame happen before assertions.
     */
    private MainActivity open() {
        stage = Robolectric.buildActivity(MainActivity.class).setup();
        run(300);
        return stage.get();
    }

    /**
     * Runs every main-looper task due within ms of simulated time; no real time passes.
     */
    private static void run(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @After public void tearDown() {
        if (stage != null) stage.pause().stop().destroy();
        if (svc != null) svc.destroy();
    }

    /** idle.png and a react_wave pattern of one 600 ms still, with the default fade. */
    private void idleAndWave() throws Exception {
        // Both files hold the same 1×1 image, so these tests tell patterns apart by name, not by
        // picture.
        AvatarStore.saveMedia(app, "idle.png", PNG);
        AvatarStore.saveMedia(app, "wave.png", PNG);
        PatternStore.Def d = new PatternStore.Def("react_wave");
        d.frames.add(new PatternStore.Frame("wave.png", 600));
        // put must succeed, or later nowPlaying checks would fail for an unrelated reason.
        assertTrue(PatternStore.put(app, d));
    }

    /**
     * Converts fractions of the view's size into pixels and sends a down and then an up 50 ms
     * later at the same point, which makes a tap.
     */
    private static void touch(View v, double x, double y) {
        float px = (float) (x * v.getWidth()), py = (float) (y * v.getHeight());
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, px, py, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, px, py, 0));
    }

    @Test public void aRequestedPatternPlaysAndIdleReturnsAfterIt() throws Exception {
        idleAndWave();
        open();
        assertEquals("idle", AvatarDirector.nowPlaying());
        AvatarDirector.request("react_wave");
        // 500 ms in, the 600 ms still is playing; after another 1000 ms it has ended and idle is
        // back.
        run(500);
        assertEquals("react_wave", AvatarDirector.nowPlaying());
        run(1000);
        assertEquals("idle", AvatarDirector.nowPlaying());
    }

    @Test public void aChangedPatternRestartsAtOnce_aRemovedOneGivesWayToTheFace() throws Exception {
        // The service is created so patterns can be posted over HTTP.
        svc = Robolectric.buildService(BridgeService.class).create();
        AvatarStore.saveMedia(app, "one.png", PNG);
        AvatarStore.saveMedia(app, "two.png", PNG_2x1);
        Http.post("/pattern", "{\"name\": \"idle\", \"loop\": true, \"frames\": [{\"file\": \"one.png\"}]}");
        MainActivity a = open();
        assertEquals("idle", AvatarDirector.nowPlaying());
        // Width 1 tells the 1×1 one.png from the 2×1 two.png.
        assertEquals(1, ((BitmapDrawable) a.charaImage.getDrawable()).getBitmap().getWidth());

        // Redefining idle while it plays switches the image within 300 ms, without waiting for the
        // pattern to end.
        Http.post("/pattern", "{\"name\": \"idle\", \"loop\": true, \"frames\": [{\"file\": \"two.png\"}]}");
        run(300);
        assertEquals(2, ((BitmapDrawable) a.charaImage.getDrawable()).getBitmap().getWidth());
        Http.delete("/pattern?name=idle");
        run(300);
        // With idle deleted, the stage falls back to a built-in face and the status reports
        // nothing playing.
        assertNotEquals(0, a.faceRes);
        assertTrue(Http.get("/").isNull("now_playing"));
    }

    @Test public void aCaptionShowsForAboutFourSeconds() {
        MainActivity a = open();
        // The caption appears within 300 ms and is hidden again by 4800 ms in total.
        LetterDirector.post("おはよう");
        run(300);
        assertEquals(View.VISIBLE, a.captionView.getVisibility());
        assertEquals("おはよう", a.captionView.getText().toString());
        run(4500);
        assertEquals(View.GONE, a.captionView.getVisibility());
    }

    @Test public void clockAndChipsFollowTheSettings() {
        CalvoliaConfig.setShowClock(app, false);
        CalvoliaConfig.setChips(app, new HashSet<>(Arrays.asList("temp", "humidity")));
        ReadingStore.Reading r = new ReadingStore.Reading();
        r.temperature = 21.5;
        r.humidity = 40;
        // The reading is stored before open, so the chips show its values at once: 21.5 as 21.5℃
        // and 40 as 40%.
        ReadingStore.update(r);
        MainActivity a = open();
        assertEquals(View.GONE, a.clockView.getVisibility());
        assertNotNull(Ui.find(a.chipsBox, "21.5℃"));
        assertNotNull(Ui.find(a.chipsBox, "40%"));

        CalvoliaConfig.setShowClock(app, true);          // as the settings screen does meanwhile
        CalvoliaConfig.setChips(app, new HashSet<>());
        // A pause and resume, as when returning from the settings screen, lets the stage pick up
        // the changed settings.
        stage.pause().resume();
        run(300);
        assertEquals(View.VISIBLE, a.clockView.getVisibility());
        // The clock is shown as two-digit hours and minutes.
        assertTrue(a.clockView.getText().toString().matches("\\d\\d:\\d\\d"));
        // An empty chip set hides the whole chips box.
        assertEquals(View.GONE, a.chipsBox.getVisibility());
    }

    @Test public void pickingAnotherThemeChangesTheBackground() {
        // Installing the default pack provides the themes and their backgrounds; the active
        // classic theme has no image.
        DefaultPack.install(app);
        MainActivity a = open();
        assertNull(a.bgView.getDrawable());              // classic: a plain colour
        ThemeStore.setActive(app, "yumenoshima");
        run(300);
        assertNotNull(a.bgView.getDrawable());
    }

    @Test public void withoutMediaTheFaceFollowsTheState() {
        svc = Robolectric.buildService(BridgeService.class).create();
        MainActivity a = open();
        // With no media stored, an error shows one of the two error faces.
        ReadingStore.setError("センサーが見つかりません");
        run(300);
        List<Integer> error = Arrays.asList(R.drawable.chara_error_1, R.drawable.chara_error_2);
        assertTrue(error.contains(a.faceRes));
        ReadingStore.update(new ReadingStore.Reading());
        run(300);
        int ok = a.faceRes;
        assertTrue(ok == R.drawable.chara_ok_1 || ok == R.drawable.chara_ok_2);
        // Another 500 ms is enough for the face to switch frames.
        run(500);
        assertNotEquals(ok, a.faceRes);                   // _1 and _2 alternate
        // Destroying by hand and clearing svc keeps tearDown from destroying again; without the
        // service the stage shows a sleep face.
        svc.destroy();
        svc = null;
        run(300);
        assertTrue(Arrays.asList(R.drawable.chara_sleep_1, R.drawable.chara_sleep_2).contains(a.faceRes));
    }

    @Test public void aTapInAZoneReactsAndLeavesANote_aTapOutsideDoesNothing() throws Exception {
        idleAndWave();
        // The zone covers the top 40% of the character box, and a tap there plays react_wave.
        PatternStore.setTouchDefault(app, new JSONArray(
                "[{\"region\": \"頭\", \"rect\": [0, 0, 1, 0.4], \"gesture\": \"tap\", \"react\": \"react_wave\"}]"));
        MainActivity a = open();
        int notes = InboxStore.list(app).size();
        // At y 0.8 the tap is below the zone, so nothing plays and no note is added.
        touch(a.charaBox, 0.5, 0.8);
        run(300);
        assertEquals("idle", AvatarDirector.nowPlaying());
        assertEquals(notes, InboxStore.list(app).size());

        // At y 0.2 the tap is inside the zone, so react_wave plays and one note is added at index
        // notes.
        touch(a.charaBox, 0.5, 0.2);
        run(500);
        assertEquals("react_wave", AvatarDirector.nowPlaying());
        InboxStore.Note n = InboxStore.list(app).get(notes);
        assertEquals("touch", n.source);
        assertEquals("タッチ反応：頭をタップされた", n.text);
        // The note's touch record keeps the gesture, the tap position as a fraction and the
        // pattern that was playing when tapped, idle.
        assertEquals("tap", n.touch.getString("gesture"));
        assertEquals(0.2, n.touch.getDouble("y"), 0.01);
        assertEquals("idle", n.touch.getString("pattern"));
    }

    @Test public void theStageStartsTheServiceAndItsFuncButtonOpensTheSettings() {
        MainActivity a = open();
        // Opening the stage starts BridgeService, and the stage counts as visible while resumed.
        assertEquals(BridgeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(StageState.isStageVisible());
        Ui.tap(a, "⋯");
        assertEquals(ConfigActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // After pause the stage no longer counts as visible; resume puts it back so tearDown's
        // pause has a resumed activity to pause.
        stage.pause();
        assertFalse(StageState.isStageVisible());
        stage.resume();
    }
}
