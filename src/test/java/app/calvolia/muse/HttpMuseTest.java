/*
 * Covers the endpoints a client uses to converse with the character: inbox claim and acknowledge,
 * the message log, trigger rules fired by sensor readings, voice destinations and generators, and
 * the config. Several tests set a value on the settings screen and read it back over HTTP, so the
 * screen and the server are checked against the same stored settings. Each test gets a freshly
 * created BridgeService, destroyed afterwards.
 */
package app.calvolia.muse;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.shadows.ShadowAlertDialog;

/** Muse's side of the conversation through the HTTP API: inbox, messages, triggers, voice, config. */
@RunWith(RobolectricTestRunner.class)
public class HttpMuseTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<BridgeService> svc;

    @Before public void setUp() {
        svc = Robolectric.buildService(BridgeService.class).create();
    }

    @After public void tearDown() {
        svc.destroy();
    }

    /**
     * Builds and sets up a new settings activity on each call; taps on it write to the same stored
     * config the server reads.
     */
    private static ConfigActivity settings() {
        return Robolectric.buildActivity(ConfigActivity.class).setup().get();
    }

    @Test public void aClaimedNoteIsWithheldThenAcked_theClaimCarriesThePacePickedInSettings() throws Exception {
        ConfigActivity a = settings();
        Ui.tap(a, "ペース：");
        // Item 2 of the pace dialog is oyasumi, which the claim reports along with a pace of 28800
        // seconds.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        long id = InboxStore.add(app, "おやつの時間", "text").id;

        JSONObject first = Http.post("/inbox/claim", null);
        assertEquals("oyasumi", first.getString("pace"));
        assertEquals(28800, first.getInt("pace_sec"));
        JSONArray notes = first.getJSONArray("notes");
        // The note just added is the last in the claimed list.
        assertEquals(id, notes.getJSONObject(notes.length() - 1).getLong("id"));
        // Claimed notes are withheld from a second claim until acknowledged, so it returns none.
        assertEquals(0, Http.post("/inbox/claim", null).getInt("returned"));
        // Acknowledging by id removes the note from the inbox, while the message log keeps it.
        assertEquals(1, Http.post("/inbox/ack", "{\"ids\": [" + id + "]}").getInt("removed"));
        assertFalse(Http.get("/inbox").toString().contains("おやつの時間"));
        assertTrue(Http.get("/messages").toString().contains("おやつの時間"));
        // An acknowledge body without ids is refused with 400.
        Http.post("/inbox/ack", "{}");
        assertEquals(400, Http.lastStatus);
    }

    @Test public void aRulePostedThroughTriggersFiresOnASensorEvent_anUnknownKindIsRefused() throws Exception {
        JSONObject r = Http.post("/triggers", "{\"kind\": \"pressure_step\", \"pattern\": \"react_look\","
                + " \"caption\": \"気圧が変わったよ\", \"cooldown_sec\": 0}");
        assertTrue(r.getBoolean("ok"));
        ReadingStore.Reading a = new ReadingStore.Reading(), b = new ReadingStore.Reading();
        a.sensorMac = b.sensorMac = "C4:A1:00:00:00:09";
        // Pressure falls from 1013.0 to 1011.9, a change of 1.1 between two updates of the same
        // MAC, which the pressure_step rule fires on.
        a.pressure = 1013.0;
        b.pressure = 1011.9;
        ReadingStore.update(a);
        ReadingStore.update(b);
        // The rule's pattern and caption are queued for the stage and caption directors.
        assertEquals("react_look", AvatarDirector.consumePending());
        assertEquals("気圧が変わったよ", LetterDirector.poll());
        assertEquals("pressure_step", Http.get("/events").getJSONArray("events").getJSONObject(0).getString("kind"));

        // An unknown kind is refused; deleting by the id returned at creation then empties the
        // list.
        Http.post("/triggers", "{\"kind\": \"rainbow\"}");
        assertEquals(400, Http.lastStatus);
        Http.delete("/triggers?id=" + r.getJSONObject("trigger").getLong("id"));
        assertEquals(0, Http.get("/triggers").getInt("count"));
    }

    @Test public void voiceShowsTheDestinationPickedInSettingsAndAGeneratorDetailSetThroughTheApi() throws Exception {
        // Picking a destination on the settings screen shows over HTTP as the selected id device.
        Ui.tap(settings(), "○ 当アプリ端末");
        JSONObject v = Http.get("/voice");
        assertEquals("device", v.getJSONObject("destinations").getString("selected"));

        // POST without an id creates a generator and returns its new id; POST with an id updates
        // that entry's detail.
        String id = Http.post("/voice/gen", "{\"name\": \"ローカルTTS\", \"kind\": \"custom\"}").getString("id");
        Http.post("/voice/gen", "{\"id\": \"" + id + "\", \"detail\": \"http://127.0.0.1:50021\"}");
        assertEquals("http://127.0.0.1:50021", VoiceGenStore.find(app, id).detail);
        // Updating an id that does not exist answers 404.
        Http.post("/voice/gen", "{\"id\": \"g-none\", \"detail\": \"x\"}");
        assertEquals(404, Http.lastStatus);
    }

    @Test public void configRoundTripsChipsWithoutUnknownKeys() throws Exception {
        JSONObject c = Http.post("/config", "{\"chips\": [\"noise\", \"wind\", \"temp\"],"
                + " \"shake_pattern\": \"react_dizzy\", \"shake_caption\": \"  くらくら  \"}");
        // Unknown chip names are dropped, and the reply lists the known ones as temp then noise,
        // not in the order sent.
        assertEquals("[\"temp\",\"noise\"]", c.getJSONArray("chips").toString());
        assertEquals("react_dizzy", Http.get("/config").getString("shake_pattern"));
        // The shake caption is trimmed before storage; chara_name is the default muse since none
        // was set.
        assertEquals("くらくら", CalvoliaConfig.shakeCaption(app));
        assertEquals("muse", c.getString("chara_name"));
    }
}
