/*
 * Renders a stored letter as a PNG page. renderPng makes sure the work runs on the main looper.
 * renderOnMain builds a vertical layout of title, body text and a dated footer, and measures it at
 * a fixed width. It then paints the background colour and an optional center-cropped stationery
 * image, draws the layout on top and compresses the bitmap. Colour, font and image come from the
 * letter's style fields, with black ink on white as fallbacks, and any failure yields null instead
 * of an exception.
 */
package app.calvolia.muse;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

final class LetterRenderer {

    /**
     * Layout width and unscaled output width in pixels; the page height comes from the measured
     * content.
     */
    static final int WIDTH = 1080;

    /**
     * Pixel budget for the output bitmap; pages whose width times height exceeds it are scaled
     * down.
     */
    private static final long MAX_PIXELS = 9_000_000L;

    private LetterRenderer() {}

    /**
     * Views may only be built and drawn on the main thread, so a call from any other thread posts
     * the work there and blocks until it finishes. Returns null when rendering fails, when the
     * wait is interrupted, or when 15 seconds pass first; after a timeout the posted render still
     * runs later and its result is dropped.
     */
    static byte[] renderPng(Context context, LetterStore.Letter letter) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return renderOnMain(context, letter);
        }
        // One-element array so the lambda can hand its result back to the waiting thread.
        byte[][] out = new byte[1][];
        CountDownLatch latch = new CountDownLatch(1);
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                out[0] = renderOnMain(context, letter);
            } catch (Exception ignored) {}
            // Counted down even when rendering threw, so the waiter wakes at once and returns the
            // null in out[0] instead of waiting out the timeout.
            latch.countDown();
        });
        try {
            if (!latch.await(15, TimeUnit.SECONDS)) return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
        return out[0];
    }

    private static byte[] renderOnMain(Context context, LetterStore.Letter letter) {
        // An unparseable or empty colour string keeps the default instead of aborting the render.
        int ink = Color.BLACK;
        try {
            if (!letter.ink.isEmpty()) ink = Color.parseColor(letter.ink);
        } catch (Exception ignored) {}
        int bg = 0xFFFFFFFF;
        try {
            if (!letter.bg.isEmpty()) bg = Color.parseColor(letter.bg);
        } catch (Exception ignored) {}
        try {
            LinearLayout body = new LinearLayout(context);
            body.setOrientation(LinearLayout.VERTICAL);
            body.setPadding(72, 84, 72, 84);

            TextView title = new TextView(context);
            title.setText(letter.title);
            title.setTextColor(ink);
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, 54);
            title.setTypeface(StationeryStore.typefaceFor(letter.font, Typeface.BOLD));
            body.addView(title);

            TextView text = new TextView(context);
            text.setText(letter.text);
            text.setTextColor(ink);
            text.setTypeface(StationeryStore.typefaceFor(letter.font, Typeface.NORMAL));
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, 46);
            text.setLineSpacing(12f, 1f);
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            tp.topMargin = 40;
            body.addView(text, tp);

            // The footer date uses a fixed pattern with US locale in the device's default time
            // zone, followed by the name from CalvoliaConfig.charaName.
            SimpleDateFormat fmt =
                    new SimpleDateFormat("yyyy/M/d HH:mm", Locale.US);
            TextView footer = new TextView(context);
            footer.setText(fmt.format(new Date(letter.createdAtMs))
                    + " ・ " + CalvoliaConfig.charaName(context));
            footer.setTextColor(ink);
            footer.setTypeface(StationeryStore.typefaceFor(letter.font, Typeface.NORMAL));
            footer.setAlpha(0.75f);
            footer.setTextSize(TypedValue.COMPLEX_UNIT_PX, 34);
            LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            fp.topMargin = 56;
            body.addView(footer, fp);

            // Exact width with unlimited height, so the measured height is what the wrapped text
            // actually needs.
            body.measure(
                    View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            // At least 200 pixels tall, even for an empty letter.
            int height = Math.max(200, body.getMeasuredHeight());
            body.layout(0, 0, WIDTH, height);

            // Downscale the output bitmap when it would exceed the pixel budget.
            float scale = 1f;
            long pixels = (long) WIDTH * height;
            // The square root shrinks both sides by the same factor so the area lands on the
            // budget: a 1080 x 10000 page (10.8M pixels) gives sqrt(9/10.8) ≈ 0.913, so a 986 x
            // 9129 bitmap.
            if (pixels > MAX_PIXELS) scale = (float) Math.sqrt((double) MAX_PIXELS / pixels);
            int outW = Math.max(1, Math.round(WIDTH * scale));
            int outH = Math.max(1, Math.round(height * scale));

            Bitmap bmp = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            // Scaling the canvas lets every draw below keep using unscaled layout coordinates.
            if (scale != 1f) canvas.scale(scale, scale);

            Paint paint = new Paint();
            paint.setColor(bg);
            canvas.drawRect(0, 0, WIDTH, height, paint);

            Bitmap sheet = StationeryStore.loadImageSized(
                    context, letter.image, outW, outH);
            if (sheet != null) {
                // Center-crop the stationery image to cover the whole page.
                float fit = Math.max(
                        (float) WIDTH / sheet.getWidth(),
                        (float) height / sheet.getHeight());
                // fit is the larger ratio so the image covers both axes, and srcW x srcH is the
                // page size measured in image pixels, centred. For a 2000 x 1000 image on a 1080 x
                // 2000 page, fit is 2.0, so the 540 x 1000 strip from x 730 to 1270 is stretched
                // over the page.
                float srcW = WIDTH / fit;
                float srcH = height / fit;
                Rect src = new Rect(
                        Math.round((sheet.getWidth() - srcW) / 2f),
                        Math.round((sheet.getHeight() - srcH) / 2f),
                        Math.round((sheet.getWidth() + srcW) / 2f),
                        Math.round((sheet.getHeight() + srcH) / 2f));
                canvas.drawBitmap(sheet, src,
                        new RectF(0, 0, WIDTH, height), null);
            }

            // Drawn after the background and image so the text sits on top of both.
            body.draw(canvas);

            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, buf);
            return buf.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }
}
