/*
 * Builds the whole settings screen in code as one vertical layout inside a ScrollView, and each
 * control reads its current value from a store or config class and writes back as soon as the user
 * changes it. onCreate creates every view once and keeps the list sections (voice destinations,
 * voice generators, themes) in container layouts held as fields, so the rebuild helpers can clear
 * and refill them after each edit. Registering a new name calls recreate(), so every text that
 * embeds the name is built again. onResume redraws the theme list and reapplies styling, because
 * both can change while another screen is in front.
 */
package app.calvolia.muse;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Collections;
import java.util.List;

/** Settings screen: name, stage overlay, voice destinations and generators,
 *  patterns, themes, message check pace and camera assist. */
public class ConfigActivity extends Activity {
    /**
     * Filled by updatePatterns, which only onCreate calls, so the pattern list is a snapshot taken
     * when the screen is built.
     */
    private TextView patternsText;
    /**
     * Kept as a field because updateOpacityBtn rewrites its label after every tap.
     */
    private Button opacityBtn;
    /**
     * Container cleared and refilled by rebuildVoiceList after every pick, rename, delete or add.
     */
    private LinearLayout voiceListBox;
    /**
     * Container cleared and refilled by rebuildGenList, in the same way as voiceListBox.
     */
    private LinearLayout voiceGenBox;
    /**
     * Container cleared and refilled by updateThemes, both from its own taps and from onResume.
     */
    private LinearLayout themeBox;

    /**
     * Each field must be assigned before its helper runs. For example, opacityBtn is set before
     * updateOpacityBtn, and voiceListBox is added before rebuildVoiceList, since the helpers use
     * those fields directly.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        CaptureAssist.init(this); // show the stored mode even before the service has started
        int pad = dp(16);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this);
        title.setText("Calvolia 設定");
        title.setTextSize(20);
        root.addView(title);

        Button back = new Button(this);
        back.setText("ステージへ戻る");
        back.setOnClickListener(v -> finish());
        root.addView(back);

        // Read once and baked into several texts below, which is why a name change must recreate
        // the activity.
        String chara = CalvoliaConfig.charaName(this);

        // The child's name.
        root.addView(section("うちの子の名前"));
        TextView nameHint = new TextView(this);
        nameHint.setText("アプリの中で使う、この子の名前です。初期表示は muse。ここで登録した名前が、手紙や伝言の表示に使われます。");
        nameHint.setTextSize(13);
        root.addView(nameHint);
        LinearLayout nameRow = new LinearLayout(this);
        nameRow.setOrientation(LinearLayout.HORIZONTAL);
        EditText nameEdit = new EditText(this);
        nameEdit.setText(chara);
        nameEdit.setTextSize(16);
        nameEdit.setLayoutParams(new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        nameRow.addView(nameEdit);
        Button nameBtn = new Button(this);
        nameBtn.setText("登録");
        nameBtn.setOnClickListener(v -> {
            CalvoliaConfig.setCharaName(this, nameEdit.getText().toString());
            Toast.makeText(this, "名前を登録しました", Toast.LENGTH_SHORT).show();
            // recreate runs onCreate again, so the intro and generator description that build in
            // chara show the new name.
            recreate(); // rebuild copy around the new name
        });
        nameRow.addView(nameBtn);
        root.addView(nameRow);

        root.addView(section("ステージの重ね表示"));
        Switch showClock = new Switch(this);
        showClock.setText("時計を表示");
        showClock.setTextSize(16);
        showClock.setChecked(CalvoliaConfig.showClock(this));
        showClock.setOnCheckedChangeListener((cb, on) ->
                CalvoliaConfig.setShowClock(this, on));
        root.addView(showClock);

        TextView chipHead = new TextView(this);
        chipHead.setText("センサー情報（透過で重ねる項目）");
        chipHead.setTextSize(14);
        root.addView(chipHead);

        // One switch per chip key. Each switch reads its own checked state from the stored chip
        // set, and its listener writes back only that key.
        for (String key : CalvoliaConfig.CHIP_KEYS) {
            Switch sw = new Switch(this);
            sw.setText(CalvoliaConfig.chipLabel(key));
            sw.setTextSize(16);
            sw.setChecked(CalvoliaConfig.chips(this).contains(key));
            sw.setOnCheckedChangeListener((cb, on) ->
                    CalvoliaConfig.setChip(this, key, on));
            root.addView(sw);
        }

        opacityBtn = new Button(this);
        // Opacity cycles through 0, 1, 2: from 2, (2 + 1) % 3 gives 0, so the fourth tap returns
        // to the first level.
        opacityBtn.setOnClickListener(v -> {
            CalvoliaConfig.setOpacity(this,
                    (CalvoliaConfig.opacity(this) + 1) % 3);
            updateOpacityBtn();
        });
        root.addView(opacityBtn);
        // The button has no text until this first call.
        updateOpacityBtn();

        root.addView(section("声の行き先"));
        TextView intro = new TextView(this);
        intro.setText(chara + "が声を出す前にここを読みます。選ぶだけで、その時の希望が"
                + "言葉なしで伝わります。一覧は編集できます（配布先ごとに、"
                + "自分の環境の行き先を並べてください）。");
        intro.setTextSize(13);
        root.addView(intro);
        voiceListBox = new LinearLayout(this);
        voiceListBox.setOrientation(LinearLayout.VERTICAL);
        root.addView(voiceListBox);
        rebuildVoiceList();
        LinearLayout voiceAdd = new LinearLayout(this);
        voiceAdd.setOrientation(LinearLayout.HORIZONTAL);
        EditText voiceName = new EditText(this);
        voiceName.setHint("新しい行き先の名前");
        voiceName.setTextSize(14);
        voiceName.setLayoutParams(new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        voiceAdd.addView(voiceName);
        Button voiceAddBtn = new Button(this);
        voiceAddBtn.setText("追加");
        // Blank or whitespace-only names are ignored. After an add, the field is cleared and the
        // list rebuilt so the new entry appears.
        voiceAddBtn.setOnClickListener(v -> {
            String n = voiceName.getText().toString().trim();
            if (n.isEmpty()) return;
            VoiceDestStore.add(this, n);
            voiceName.setText("");
            rebuildVoiceList();
        });
        voiceAdd.addView(voiceAddBtn);
        root.addView(voiceAdd);

        root.addView(section("声の生成元"));
        TextView genDesc = new TextView(this);
        genDesc.setText("声をどこで作るかの一覧です。ここでは選んで名前を付けるだけ。"
                + "技術的な中身（URLなど）は" + chara
                + "が API 経由で整えます。");
        genDesc.setTextSize(13);
        root.addView(genDesc);
        voiceGenBox = new LinearLayout(this);
        voiceGenBox.setOrientation(LinearLayout.VERTICAL);
        root.addView(voiceGenBox);
        rebuildGenList();
        LinearLayout genAdd = new LinearLayout(this);
        genAdd.setOrientation(LinearLayout.HORIZONTAL);
        EditText genName = new EditText(this);
        genName.setHint("新しい生成元の名前");
        genName.setTextSize(14);
        genName.setLayoutParams(new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        genAdd.addView(genName);
        Button genAddBtn = new Button(this);
        genAddBtn.setText("追加");
        genAddBtn.setOnClickListener(v -> {
            String n = genName.getText().toString().trim();
            if (n.isEmpty()) return;
            // The name is the only thing the user supplies here, and every entry added from this
            // screen gets the kind "custom" and an empty third value.
            VoiceGenStore.add(this, n, "custom", "");
            genName.setText("");
            rebuildGenList();
        });
        genAdd.addView(genAddBtn);
        root.addView(genAdd);

        root.addView(section("パターン"));
        patternsText = new TextView(this);
        patternsText.setTextSize(14);
        root.addView(patternsText);
        updatePatterns();
        TextView patHint = new TextView(this);
        patHint.setText("パターンは動画・静止画のコマの並びです。Muse"
                + " が /media で素材を置き、/pattern で組み立てます"
                + "（idle が待機、react_〜 が反応）。ファイルを avatar フォルダへ直接置いても構いません。");
        patHint.setTextSize(13);
        root.addView(patHint);

        root.addView(section("ステージのテーマ（お部屋）"));
        themeBox = new LinearLayout(this);
        themeBox.setOrientation(LinearLayout.VERTICAL);
        root.addView(themeBox);
        // onResume follows onCreate, so on the first showing this list is built twice.
        updateThemes();
        TextView themeHint = new TextView(this);
        themeHint.setText("テーマはステージの背景と浮遊UIの色合いです。v0.8.0 からは置き場所や飾りまで含めた"
                + "「ステージ設計」もできます。背景の絵や設計は Muse"
                + " が /media と /theme で登録します。透過素材のアバターは背景の部屋の中に立って見えます。"
                + "右下の ⋯ は設計で消えない固定メニューです。");
        themeHint.setTextSize(13);
        root.addView(themeHint);

        root.addView(section("伝言の確認ペース"));
        TextView paceBtn = new TextView(this);
        paceBtn.setTextSize(16);
        paceBtn.setPadding(0, dp(8), 0, dp(8));
        // Reads the stored pace on each run, so calling it after a change shows the new label.
        Runnable refreshPace = () -> paceBtn.setText("ペース："
                + CalvoliaConfig.patrolPaceLabel(CalvoliaConfig.patrolPace(this))
                + "（タップで選択）");
        refreshPace.run();
        paceBtn.setOnClickListener(v -> {
            String[] ids = CalvoliaConfig.PACE_IDS;
            // The dialog's "which" index picks from both labels and PACE_IDS, so labels[i] must
            // describe PACE_IDS[i] and the two arrays must keep the same order.
            String[] labels = {"おとなり（5秒ごと。すぐそばにいる感じ）",
                    "のんびり（1分ごと）", "おやすみ（8時間ごと。起こさないで）"};
            // Stays 0 if the stored pace matches no id, so the first choice is then preselected.
            int idx = 0;
            for (int i = 0; i < ids.length; i++)
                if (ids[i].equals(CalvoliaConfig.patrolPace(this))) idx = i;
            new AlertDialog.Builder(this)
                    .setTitle("伝言の確認ペース")
                    .setSingleChoiceItems(labels, idx, (d, which) -> {
                        CalvoliaConfig.setPatrolPace(this, ids[which]);
                        refreshPace.run();
                        d.dismiss();
                    })
                    .setNegativeButton("やめる", null)
                    .show();
        });
        root.addView(paceBtn);
        TextView paceHint = new TextView(this);
        paceHint.setText("設定は、Muse が次に確認しに来た時に伝わります。");
        paceHint.setTextSize(13);
        root.addView(paceHint);

        root.addView(section("カメラ"));
        TextView camBtn = new TextView(this);
        camBtn.setTextSize(16);
        camBtn.setPadding(0, dp(8), 0, dp(8));
        // Any mode other than "tap" or "fullscreen" gets the "none" label, including null, because
        // the constant is the receiver of equals.
        Runnable refreshMode = () -> {
            String m = CaptureAssist.getMode();
            String label = "tap".equals(m) ? "通知タップ"
                    : ("fullscreen".equals(m) ? "フルスクリーン" : "なし・直接撮影");
            camBtn.setText("撮影アシスト：" + label + "（タップで選択）");
        };
        refreshMode.run();
        camBtn.setOnClickListener(v -> {
            String[] modes = {"none", "tap", "fullscreen"};
            String[] labels = {"なし・直接撮影（アプリが前面の時だけ）",
                    "通知タップ（背面では通知をタップして撮影）",
                    "フルスクリーン（撮影画面を直接開く）"};
            int idx = 0;
            // If the current mode matches none of the modes, index 0 ("none") is preselected.
            for (int i = 0; i < modes.length; i++)
                if (modes[i].equals(CaptureAssist.getMode())) idx = i;
            new AlertDialog.Builder(this)
                    .setTitle("撮影アシスト")
                    .setSingleChoiceItems(labels, idx, (d, which) -> {
                        CaptureAssist.setMode(modes[which]);
                        refreshMode.run();
                        d.dismiss();
                    })
                    .setNegativeButton("やめる", null)
                    .show();
        });
        root.addView(camBtn);
        TextView camHint = new TextView(this);
        camHint.setText("なし＝アプリが前面の時だけ撮影。タップ＝背面では通知を出し、タップで撮影。"
                + "フルスクリーン＝撮影画面を直接開きます。カメラ機能が OFF の間は使えません。");
        camHint.setTextSize(13);
        root.addView(camHint);

        // Every section is added to root, which is wrapped in a ScrollView so the long page can
        // scroll.
        ScrollView sv = new ScrollView(this);
        sv.addView(root);
        setContentView(sv);
        UiStyle.styleActivity(this);
    }

    @Override protected void onResume() {
        super.onResume();
        // Themes can be registered or switched elsewhere while this screen is paused, so the list
        // and styling are refreshed each time it comes back.
        if (themeBox != null) updateThemes(); // refresh the theme list
        UiStyle.styleActivity(this); // reflect theme changes made elsewhere
    }

    /**
     * Clears and rebuilds one row per stored theme, marking with ● the theme whose name equals the
     * active name. A tap only saves the choice and redraws the list; the styling itself is
     * reapplied on the next onResume.
     */
    private void updateThemes() {
        themeBox.removeAllViews();
        String active = ThemeStore.activeName(this);
        for (ThemeStore.Theme t : ThemeStore.list(this)) {
            TextView tv = new TextView(this);
            tv.setTextSize(16);
            tv.setPadding(0, dp(8), 0, dp(8));
            tv.setText((t.name.equals(active) ? "● " : "○ ") + t.title);
            tv.setOnClickListener(v -> {
                ThemeStore.setActive(this, t.name);
                updateThemes();
            });
            themeBox.addView(tv);
        }
    }

    /**
     * Builds a section header with fixed colour and size, plus top and bottom margins in dp so
     * spacing stays the same across screen densities.
     */
    private TextView section(String label) {
        TextView tv = new TextView(this);
        tv.setText(label);
        tv.setTextColor(0xFF5B6FE0);
        tv.setTextSize(17);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(18);
        lp.bottomMargin = dp(6);
        tv.setLayoutParams(lp);
        return tv;
    }

    /**
     * The stored opacity is used directly as an index into the three labels, so it is expected to
     * be 0, 1 or 2, which the cycling in onCreate keeps.
     */
    private void updateOpacityBtn() {
        String[] labels = {"薄い", "標準", "濃い"};
        opacityBtn.setText("重ね表示の濃さ: " + labels[CalvoliaConfig.opacity(this)]);
    }

    /**
     * Rebuilds every destination row from the store. The selected entry is matched by id, so if
     * selected is null every row shows ○.
     */
    private void rebuildVoiceList() {
        voiceListBox.removeAllViews();
        VoiceDestStore.Entry selected = VoiceDestStore.selected(this);
        for (VoiceDestStore.Entry e : VoiceDestStore.entries(this)) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            Button pick = new Button(this);
            pick.setText((selected != null && selected.id.equals(e.id) ? "● " : "○ ")
                    + e.name);
            pick.setLayoutParams(new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            // Copied into a local so that the pick, rename and delete lambdas all act on this
            // row's id.
            String id = e.id;
            pick.setOnClickListener(v -> {
                VoiceDestStore.select(this, id);
                rebuildVoiceList();
            });
            row.addView(pick);
            // entries of kind "none" cannot be renamed or removed
            if (!"none".equals(e.kind)) {
                Button ren = new Button(this);
                ren.setText("名前変更");
                ren.setOnClickListener(v -> {
                    EditText et = new EditText(this);
                    et.setText(e.name);
                    // Puts the cursor after the current name so the user can edit it at the end.
                    et.setSelection(et.getText().length());
                    new AlertDialog.Builder(this)
                            .setTitle("行き先の名前").setView(et)
                            .setPositiveButton("変更", (d, w) -> {
                                String n = et.getText().toString().trim();
                                // A blank rename is ignored and keeps the old name.
                                if (!n.isEmpty()) {
                                    VoiceDestStore.rename(this, id, n);
                                    rebuildVoiceList();
                                }
                            })
                            .setNegativeButton("やめる", null)
                            .show();
                });
                row.addView(ren);
                Button del = new Button(this);
                del.setText("削除");
                del.setOnClickListener(v -> {
                    // Deletes at once without asking, then rebuilds so the row disappears.
                    VoiceDestStore.remove(this, id);
                    rebuildVoiceList();
                });
                row.addView(del);
            }
            voiceListBox.addView(row);
        }
    }

    /**
     * Works like rebuildVoiceList, but no entry kind is exempt, so every row gets rename and
     * delete buttons.
     */
    private void rebuildGenList() {
        voiceGenBox.removeAllViews();
        VoiceGenStore.Entry selected = VoiceGenStore.selected(this);
        for (VoiceGenStore.Entry g : VoiceGenStore.entries(this)) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            Button pick = new Button(this);
            pick.setText((selected != null && selected.id.equals(g.id) ? "● " : "○ ")
                    + g.name);
            pick.setLayoutParams(new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            String id = g.id;
            pick.setOnClickListener(v -> {
                VoiceGenStore.select(this, id);
                rebuildGenList();
            });
            row.addView(pick);
            // every generator can be renamed or removed
            Button ren = new Button(this);
            ren.setText("名前変更");
            ren.setOnClickListener(v -> {
                EditText et = new EditText(this);
                et.setText(g.name);
                et.setSelection(et.getText().length());
                new AlertDialog.Builder(this)
                        .setTitle("生成元の名前").setView(et)
                        .setPositiveButton("変更", (d, w) -> {
                            String n = et.getText().toString().trim();
                            if (!n.isEmpty()) {
                                // Renames only when the trimmed text is non-empty, then rebuilds
                                // so the new name shows.
                                VoiceGenStore.rename(this, id, n);
                                rebuildGenList();
                            }
                        })
                        .setNegativeButton("やめる", null)
                        .show();
            });
            row.addView(ren);
            Button del = new Button(this);
            del.setText("削除");
            del.setOnClickListener(v -> {
                // Removes at once and rebuilds the list.
                VoiceGenStore.remove(this, id);
                rebuildGenList();
            });
            row.addView(del);
            voiceGenBox.addView(row);
        }
    }

    /**
     * Sorts ids by category and then by id, and prints a header each time the category changes. An
     * empty category becomes "その他" in both the sort and the grouping, so each group stays
     * together. Example: react_a in "react" and idle in "" gives
     * "【react】\n・react_a\n【その他】\n・idle", because "react" sorts before "その他" by character code.
     */
    private void updatePatterns() {
        List<String> ids = PatternStore.names(this);
        if (ids.isEmpty()) {
            patternsText.setText("（まだありません）");
            return;
        }
        // categoryOf is called on every comparison, so each id is looked up several times during
        // the sort.
        Collections.sort(ids, (a, b) -> {
            String ca = PatternStore.categoryOf(this, a);
            String cb = PatternStore.categoryOf(this, b);
            if (ca.isEmpty()) ca = "その他";
            if (cb.isEmpty()) cb = "その他";
            int cmp = ca.compareTo(cb);
            return cmp != 0 ? cmp : a.compareTo(b);
        });
        StringBuilder sb = new StringBuilder();
        String lastCat = null;
        for (String id : ids) {
            String cat = PatternStore.categoryOf(this, id);
            if (cat.isEmpty()) cat = "その他";
            // lastCat starts as null, so the first id always opens a header. The newline before a
            // header is skipped only when it is the first one.
            if (!cat.equals(lastCat)) {
                if (sb.length() > 0) sb.append("\n");
                sb.append("【").append(cat).append("】");
                lastCat = cat;
            }
            sb.append("\n・").append(id);
        }
        patternsText.setText(sb.toString());
    }

    /**
     * Converts dp to pixels and rounds to nearest by adding 0.5 before truncating. For example, 18
     * at density 2.75 gives 49.5 + 0.5 = 50.
     */
    private int dp(int v) {
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }
}
