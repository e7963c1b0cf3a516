/*
 * Exercises the settings screen through the real activity, finding views by their visible text
 * with the Ui helper. Each test then checks the effect in CalvoliaConfig and in the voice, theme,
 * pattern and capture-assist stores. Taps that rebuild the screen leave old view references stale,
 * so tests look rows up again from controller.get() or Ui.root after each change. Dialogs are
 * reached as ShadowAlertDialog's latest dialog and driven by clicking an item or the positive
 * button.
 */
package app.calvolia.muse;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings screen's jobs S1–S11, each through ConfigActivity itself. */
@RunWith(RobolectricTestRunner.class)
public class ConfigActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<ConfigActivity> controller;

    /**
     * setup() runs create, start and resume and makes the activity visible, so the view tree
     * exists for Ui lookups.
     */
    private ConfigActivity open() {
        controller = Robolectric.buildActivity(ConfigActivity.class).setup();
        return controller.get();
    }

    /**
     * Works on whichever alert dialog opened last, so it must be called right after the tap that
     * opens a rename dialog; the dialog's view must be a single EditText.
     */
    private static void renameInDialog(String newName) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(newName);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets posted work from the click, such as the list rebuild, finish
        // before the caller looks up the renamed row.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void registersNameAndRebuildsAroundIt_blankGivesMuse() {
        ConfigActivity a = open();
        ((EditText) Ui.find(Ui.root(a), "muse")).setText("  ミミ ");
        Ui.tap(a, "登録");
        assertEquals("ミミ", CalvoliaConfig.charaName(app));
        // Text that names the character is rebuilt around the new name, which shows the screen was
        // redrawn after registering.
        assertNotNull(Ui.find(Ui.root(controller.get()), "ミミが声を出す前に"));

        ((EditText) Ui.find(Ui.root(controller.get()), "ミミ")).setText("   ");
        Ui.tap(controller.get(), "登録");
        assertEquals("muse", CalvoliaConfig.charaName(app));
    }

    @Test public void clockSwitch() {
        ConfigActivity a = open();
        // The clock is shown by default, and one tap on its switch turns it off.
        assertTrue(CalvoliaConfig.showClock(app));
        Ui.tap(a, "時計を表示");
        assertFalse(CalvoliaConfig.showClock(app));
    }

    @Test public void sensorChipSwitches() {
        ConfigActivity a = open();
        // Each tap toggles one chip, so the expected end set holding only humidity also depends on
        // which chips are on by default.
        Ui.tap(a, "湿度");
        Ui.tap(a, "気温");
        assertEquals(java.util.Collections.singleton("humidity"), CalvoliaConfig.chips(app));
    }

    @Test public void opacityCyclesThreeLevels() {
        ConfigActivity a = open();
        // Each tap moves the label 標準 → 濃い → 薄い → 標準, so each tap targets the label currently
        // shown; 濃い stores 2 and 標準 stores 1.
        Ui.tap(a, "重ね表示の濃さ: 標準");
        assertEquals(2, CalvoliaConfig.opacity(app));
        Ui.tap(a, "重ね表示の濃さ: 濃い");
        Ui.tap(a, "重ね表示の濃さ: 薄い");
        assertNotNull(Ui.find(Ui.root(a), "重ね表示の濃さ: 標準"));
        assertEquals(1, CalvoliaConfig.opacity(app));
    }

    @Test public void voiceDestinations_pickRenameDeleteAdd() {
        ConfigActivity a = open();
        int before = VoiceDestStore.entries(app).size();
        Ui.tap(a, "追加");                                     // blank: ignored
        assertEquals(before, VoiceDestStore.entries(app).size());
        Ui.field(Ui.root(a), "新しい行き先の名前").setText("寝室");
        Ui.tap(a, "追加");
        // Unselected entries show ○ and the selected one ●, so tapping the ○ row selects it and
        // its label changes to ●.
        Ui.tap(a, "○ 寝室");
        // The row's parent holds the label at index 0, then the rename and delete buttons at 1 and
        // 2; the tests reach the buttons by index, so that order must hold.
        TextView row = Ui.find(Ui.root(a), "● 寝室");
        assertEquals("寝室", VoiceDestStore.selected(app).name);
        Ui.tap(((ViewGroup) row.getParent()).getChildAt(1));   // 名前変更
        renameInDialog("書斎");
        row = Ui.find(Ui.root(a), "● 書斎");
        Ui.tap(((ViewGroup) row.getParent()).getChildAt(2));   // 削除: the selection falls back to PC
        assertNull(Ui.find(Ui.root(a), "● 書斎"));
        // The entry count also returns to its value before the add, so deleting removed exactly
        // the entry that was added.
        assertEquals("pc", VoiceDestStore.selected(app).id);
        assertEquals(before, VoiceDestStore.entries(app).size());
        // 声なし has no rename or delete button
        assertEquals(1, ((ViewGroup) Ui.find(Ui.root(a), "○ 声なし").getParent()).getChildCount());
    }

    @Test public void voiceGenerators_pickRenameDeleteAdd() {
        ConfigActivity a = open();
        Ui.tap(Ui.all(Ui.root(a), "○ muse").get(1));            // [0] is the destination of that name
        assertEquals("muse", VoiceGenStore.selected(app).id);
        Ui.field(Ui.root(a), "新しい生成元の名前").setText("クラウド");
        // The second 追加 button belongs to the generator list, the first to destinations.
        Ui.all(Ui.root(a), "追加").get(1).performClick();
        TextView row = Ui.find(Ui.root(a), "○ クラウド");
        // A generator added from the screen gets kind custom and lands at index 2, after the two
        // entries already present.
        assertEquals("custom", VoiceGenStore.entries(app).get(2).kind);
        Ui.tap(((ViewGroup) row.getParent()).getChildAt(1));
        renameInDialog("雲");
        Ui.tap(((ViewGroup) Ui.find(Ui.root(a), "○ 雲").getParent()).getChildAt(2));
        // Deleting the renamed entry brings the list back to two.
        assertEquals(2, VoiceGenStore.entries(app).size());
        assertNull(Ui.find(Ui.root(a), "○ 雲"));
    }

    @Test public void patternListGroupedByCategory() throws Exception {
        // A short byte array that saveMedia accepts under a .png name in this test.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 0, 0, 0, 0};
        AvatarStore.saveMedia(app, "idle.png", png);
        AvatarStore.saveMedia(app, "wave.png", png);
        PatternStore.Def d = new PatternStore.Def("react_wave");
        d.category = "react";
        d.frames.add(new PatternStore.Frame("wave.png", 500));
        // The pattern is stored before the screen opens, since the list is built when the activity
        // is set up.
        assertTrue(PatternStore.put(app, d));
        ConfigActivity a = open();
        // Named categories come first, then the 【その他】 group; idle has only idle.png and no
        // definition, yet it is listed under that group, with one ・name line per entry.
        assertNotNull(Ui.find(Ui.root(a), "【react】\n・react_wave\n【その他】\n・idle"));
    }

    @Test public void themeListTapMakesActive() {
        // The themes are installed directly, without starting the service; クラシック is active at
        // first.
        ThemeStore.ensureDefaults(app);
        ConfigActivity a = open();
        assertNotNull(Ui.find(Ui.root(a), "● クラシック"));
        Ui.tap(a, "○ ゆめの島");
        assertEquals("yumenoshima", ThemeStore.activeName(app));
        assertNotNull(Ui.find(Ui.root(a), "● ゆめの島"));
    }

    @Test public void messageCheckPaceDialog() {
        ConfigActivity a = open();
        Ui.tap(a, "ペース：のんびり");
        // Item 0 of the pace dialog is おとなり, and the button label updates to match.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(CalvoliaConfig.PACE_OTONARI, CalvoliaConfig.patrolPace(app));
        assertNotNull(Ui.find(Ui.root(a), "ペース：おとなり"));
    }

    @Test public void captureAssistModeDialog_storedModeShownBeforeServiceStarts() {
        // The mode is written to the capture_assist preferences before the activity opens, so the
        // screen must read it from storage without a running service.
        app.getSharedPreferences("capture_assist", Context.MODE_PRIVATE).edit().putString("mode", "fullscreen").commit();
        ConfigActivity a = open();
        assertNotNull(Ui.find(Ui.root(a), "撮影アシスト：フルスクリーン"));
        // Tapping by the label prefix finds the button whatever mode it shows; item 1 is the
        // notification-tap mode, stored as "tap".
        Ui.tap(a, "撮影アシスト：");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("tap", CaptureAssist.getMode());
        assertNotNull(Ui.find(Ui.root(a), "撮影アシスト：通知タップ"));
    }

    @Test public void backToTheStage() {
        ConfigActivity a = open();
        // The button finishes the activity, which isFinishing reports before destruction.
        Ui.tap(a, "ステージへ戻る");
        assertTrue(a.isFinishing());
    }
}
