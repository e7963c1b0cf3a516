/*
 * Drives the stage-content endpoints of a freshly created BridgeService: media upload and listing,
 * pattern definitions, default touch zones and themes. Each test uploads or posts through Http and
 * then checks both the reply and the stores the server writes to. That way each endpoint is seen
 * to change the same state the rest of the app reads. Refused requests are checked for their
 * status, their Japanese error text and the state they must leave unchanged.
 */
package app.calvolia.muse;

import static org.junit.Assert.*;

import android.app.Application;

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

/** The stage's content through the HTTP API: /media, /pattern, /touch, /theme. */
@RunWith(RobolectricTestRunner.class)
public class HttpContentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<BridgeService> svc;

    @Before public void setUp() {
        svc = Robolectric.buildService(BridgeService.class).create();
    }

    @After public void tearDown() {
        svc.destroy();
    }

    @Test public void uploadedMediaIsListed_bytesThatDoNotMatchTheExtensionAreRefused() throws Exception {
        // PUT with raw bytes stores the file under the path's name; PNG bytes under a .png name
        // are accepted.
        assertTrue(Http.call("PUT", "/media/wave.png", MainActivityTest.PNG).getBoolean("ok"));
        JSONArray media = Http.get("/media").getJSONArray("media");
        assertTrue(media.toString(), media.toString().contains("\"wave.png\""));

        // The same PNG bytes under a .jpg name fail the content check with 415.
        JSONObject refused = Http.call("PUT", "/media/fake.jpg", MainActivityTest.PNG);
        assertEquals(415, Http.lastStatus);
        assertTrue(refused.getString("error").startsWith("中身が拡張子と合いません"));
        // A name with a space, sent percent-encoded, is refused with 400.
        Http.call("PUT", "/media/Bad%20Name.png", MainActivityTest.PNG);
        assertEquals(400, Http.lastStatus);
        // The refused upload left no file behind.
        assertFalse(AvatarStore.mediaExists(app, "fake.jpg"));
    }

    @Test public void aPatternOverUploadedMediaIsListedAndShownInSettings_missingMediaIsRefused() throws Exception {
        Http.call("PUT", "/media/wave.png", MainActivityTest.PNG);
        // The category is sent with surrounding spaces, and the settings screen later shows it
        // trimmed to あいさつ.
        JSONObject ok = Http.post("/pattern", "{\"name\": \"react_wave\", \"category\": \" あいさつ \","
                + " \"transition\": \"SLIDE\", \"transition_ms\": 5000,"
                + " \"frames\": [{\"group\": [{\"file\": \"wave.png\", \"ms\": 300}], \"repeat\": 2}]}");
        assertTrue(ok.getBoolean("ok"));
        JSONObject list = Http.get("/pattern");
        assertTrue(list.getJSONArray("names").toString().contains("react_wave"));
        PatternStore.Def d = PatternStore.defined(app, "react_wave");
        // One group repeated twice expands into two stored frames.
        assertEquals(2, d.frames.size());
        // The transition name is lower-cased, and a requested 5000 ms transition is stored as
        // 2000.
        assertEquals("slide", d.transition);
        assertEquals(2000, d.transitionMs);
        // Opening the settings screen after the upload shows the new pattern under its trimmed
        // category heading.
        ConfigActivity settings = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        assertNotNull(Ui.find(Ui.root(settings), "【あいさつ】\n・react_wave"));

        // A frame naming a file that was never uploaded is refused, and the error names that file.
        JSONObject refused = Http.post("/pattern", "{\"name\": \"react_x\", \"frames\": [{\"file\": \"nothing.png\"}]}");
        assertEquals(400, Http.lastStatus);
        assertEquals("メディアがありません: nothing.png", refused.getString("error"));
        Http.delete("/pattern?name=react_wave");
        assertNull(PatternStore.defined(app, "react_wave"));
    }

    @Test public void defaultTouchZonesAreSetAndCleared() throws Exception {
        // The rect is given as fractions of the character box, so [0, 0, 1, 0.3] spans the full
        // width and the top 30%.
        Http.post("/touch", "{\"touch\": [{\"region\": \"頭\", \"rect\": [0, 0, 1, 0.3]}]}");
        assertEquals("頭", PatternStore.defaultZones(app).get(0).region);
        assertEquals("頭", Http.get("/touch").getJSONArray("touch").getJSONObject(0).getString("region"));
        // An empty region name is refused with 400.
        Http.post("/touch", "{\"touch\": [{\"region\": \"\", \"rect\": [0, 0, 1, 1]}]}");
        assertEquals(400, Http.lastStatus);
        // An empty array clears all zones, both over HTTP and in the store.
        Http.post("/touch", "{\"touch\": []}");
        assertEquals(0, Http.get("/touch").getJSONArray("touch").length());
        assertTrue(PatternStore.defaultZones(app).isEmpty());
    }

    @Test public void aThemeIsPutAndMadeActive_anUnknownActiveNameIsRefused() throws Exception {
        Http.call("PUT", "/media/room.png", MainActivityTest.PNG);
        // The revision is read first; activating a theme must raise it.
        long rev = Http.get("/theme").getLong("rev");
        Http.post("/theme", "{\"name\": \"room\", \"title\": \"わたしの部屋\", \"background\": \"room.png\","
                + " \"avatar\": {\"x\": 0.3, \"y\": 0.6, \"scale\": 3}}");
        JSONObject after = Http.post("/theme/active", "{\"name\": \"room\"}");
        assertEquals("room", after.getString("active"));
        assertTrue(after.getLong("rev") > rev);
        ThemeStore.Theme t = ThemeStore.active(app);
        assertEquals("room.png", t.background);
        // The posted scale of 3 is stored as 2.0.
        assertEquals(2.0, t.avatarScale, 0);

        JSONObject refused = Http.post("/theme/active", "{\"name\": \"nowhere\"}");
        assertEquals(400, Http.lastStatus);
        assertEquals("テーマがありません: nowhere", refused.getString("error"));
        // A theme without a name is refused, and neither refusal changes the active theme.
        Http.post("/theme", "{\"title\": \"名無し\"}");
        assertEquals(400, Http.lastStatus);
        assertEquals("room", ThemeStore.activeName(app));
    }
}
