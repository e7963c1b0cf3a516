/*
 * Applies one color scheme to views in code: styleActivity hands the Activity's content root to
 * styleTree, which walks every descendant depth-first and restyles each Button and Switch it
 * meets. Every styled button gets its own newly built rounded drawables, whose corner radius is
 * converted from dp with the screen density.
 */
package app.calvolia.muse;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Switch;

/**
 * 画面の配色をまとめて当てる。配色の値はここに集める。
 */
final class UiStyle {
    private UiStyle() {}

    static final int ACCENT = 0xFF5B6FE0;
    static final int HEADER_LINE = 0xFFD8DBEF;  // 見出しの線
    private static final int DANGER_FILL = 0xFFF9E3E3;
    private static final int DANGER_FILL_PRESSED = 0xFFF3C6C6;
    private static final int DANGER_TEXT = 0xFFB3261E;

    private static final int BTN_TEXT = 0xFF2E3560;
    private static final int BTN_FILL = 0xFFE4E7F7;
    private static final int BTN_FILL_PRESSED = 0xFFC6CDF0;

    /**
     * Converts dp to pixels with the display density; e.g. 12 dp at density 2.0 gives 24 px.
     */
    private static float dp(Context c, float v) {
        return v * c.getResources().getDisplayMetrics().density;
    }

    private static GradientDrawable rounded(Context c, int color) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(c, 12));
        return d;
    }

    /** 角丸の塗り背景（押下時は濃い色）。danger なら危険色。 */
    private static StateListDrawable buttonBg(Context c, boolean danger) {
        StateListDrawable sld = new StateListDrawable();
        sld.addState(new int[]{android.R.attr.state_pressed},
                rounded(c, danger ? DANGER_FILL_PRESSED : BTN_FILL_PRESSED));
        sld.addState(new int[]{},
                rounded(c, danger ? DANGER_FILL : BTN_FILL));
        return sld;
    }

    /** ビュー木をたどり、ボタン／スイッチへ一括で色と大きさを当てる。 */
    static void styleTree(View v, Context c) {
        if (v instanceof Button) {
            Button b = (Button) v;
            CharSequence t = b.getText();
            // The danger look is chosen by the label alone: any button whose text contains 消去 gets
            // the red fill and text.
            boolean danger = t != null && t.toString().contains("消去"); // 「消去」ボタンは危険色
            b.setBackground(buttonBg(c, danger));
            b.setTextColor(danger ? DANGER_TEXT : BTN_TEXT);
            // Sets a 48 dp minimum height, and only left and right padding change; the button's
            // own top and bottom padding are kept.
            b.setMinHeight((int) dp(c, 48));
            int pad = (int) dp(c, 16);
            b.setPadding(pad, b.getPaddingTop(), pad, b.getPaddingBottom());
        } else if (v instanceof Switch) {
            // スイッチ＝オンはアクセント色、オフは灰色
            Switch sw = (Switch) v;
            // As in buttonBg, the checked state comes before the empty catch-all so that it can
            // match.
            int[][] states = {{android.R.attr.state_checked}, {}};
            ColorStateList thumb = new ColorStateList(
                    states, new int[]{ACCENT, 0xFFF5F5F5});
            ColorStateList track = new ColorStateList(
                    states, new int[]{0xFFB9C0EE, 0xFFBDBDBD});
            sw.setThumbTintList(thumb);
            sw.setTrackTintList(track);
        }
        // Recurses into every ViewGroup, so buttons and switches inside nested layouts are
        // reached.
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                styleTree(g.getChildAt(i), c);
            }
        }
    }

    /** Activityのコンテンツ木に一括適用。 */
    static void styleActivity(Activity a) {
        // Styling is skipped when the content root is not found, and views added after this call
        // are not styled by it.
        View root = a.findViewById(android.R.id.content);
        if (root != null) styleTree(root, a);
    }
}
