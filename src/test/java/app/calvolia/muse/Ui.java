package app.calvolia.muse;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Test helper: finds views by their text and taps them as a person would. */
final class Ui {
    private Ui() {}

    static View root(Activity a) {
        return a.findViewById(android.R.id.content);
    }

    /** Every TextView (buttons and switches included) under root whose text starts with prefix. */
    static List<TextView> all(View root, String prefix) {
        List<TextView> out = new ArrayList<>();
        collect(root, prefix, out);
        return out;
    }

    private static void collect(View v, String prefix, List<TextView> out) {
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(prefix)) out.add((TextView) v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), prefix, out);
        }
    }

    /** The one view whose text starts with prefix, or null. */
    static TextView find(View root, String prefix) {
        List<TextView> l = all(root, prefix);
        return l.isEmpty() ? null : l.get(0);
    }

    /** The EditText whose hint is exactly hint. */
    static android.widget.EditText field(View root, String hint) {
        for (TextView v : all(root, "")) {
            if (v instanceof android.widget.EditText && hint.contentEquals(String.valueOf(v.getHint()))) {
                return (android.widget.EditText) v;
            }
        }
        throw new AssertionError("no field with hint " + hint);
    }

    static void tap(View v) {
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tap(Activity a, String prefix) {
        TextView v = find(root(a), prefix);
        if (v == null) throw new AssertionError("no view starting with " + prefix);
        tap(v);
    }
}
