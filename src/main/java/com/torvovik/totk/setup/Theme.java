/*
 * Holds the setup screens' shared palette, a global scale and two fonts. fit() sets the scale that
 * f() and u() read, and init() loads the fonts that text() and paragraph() apply. Views built
 * before those calls pick up the fields as they then stand: a scale of 1 and null fonts.
 * selection() draws the highlight using diamond() and f(), so it also depends on fit() having run.
 */
package com.torvovik.totk.setup;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

/** Colours, fonts and scaling for the setup screens. */
final class Theme {
    static final int INK = 0xFF0A100E, DEEP = 0xFF0F1714, SLATE = 0xFF17221E;
    static final int GLASS = 0xD1141F1B, GLASS2 = 0xC71C2924;
    static final int NOTCH = 0xFF5D6B55, RULE_SOFT = 0x38788C78, RULE = 0xFF3A4A41, KEY = 0xFFE9E3CC;
    static final int TEXT = 0xFFECE5CF, TEXT2 = 0xFFB3B39F, TEXT3 = 0xFF7F8677, GOLD = 0xFFE1C070, GOLD_DIM = 0xFFC8A85A;
    static final int AMBER = 0xFFE3AD55, WARN = 0xFFE07A5A, PIP = 0xFF3A463F, TRACK = 0xFF2B3731, ZONAI = 0xFF57DFBF;
    static final int KEY_INK = 0xFF121A17;
    static final int SEL = 0xFFD4EA74, SEL_DIM = 0xFF8FA65A, SEL_FILL = 0x21D4EA74, SEL_GLOW = 0x6BD4EA74;
    static final int ZONAI_GLOW = 0x5957DFBF;
    static final int TEXT_LIT = 0xFFFBF6DF;

    static final float DESIGN_W = 1920, DESIGN_H = 1080;
    /**
     * Mutable and shared by every caller; only fit() changes it.
     */
    static float scale = 1;

    static Typeface regular, semibold;

    private Theme() {}

    static int alpha(int color, float fraction) {
        // Replaces the alpha byte and keeps the RGB. For example, alpha(GOLD, 0.5f) rounds 127.5
        // to 128 and gives 0x80E1C070. A fraction outside 0 to 1 is not clamped.
        return color & 0x00FFFFFF | Math.round(fraction * 255) << 24;
    }

    static void diamond(Canvas canvas, float x, float y, float radius, Paint paint) {
        // A new path is built on each call, with its points at top, right, bottom and left, each a
        // radius from the centre.
        Path path = new Path();
        path.moveTo(x, y - radius);
        path.lineTo(x + radius, y);
        path.lineTo(x, y + radius);
        path.lineTo(x - radius, y);
        path.close();
        canvas.drawPath(path, paint);
    }

    /** Pixels in design space, at the current scale. */
    static float f(float px) {
        return px * scale;
    }

    /** Scales the 1920x1080 design to fit the given size, never below a quarter. */
    static void fit(int width, int height) {
        // Taking the smaller ratio keeps the aspect ratio. For example, 1280x800 gives min(0.667,
        // 0.741) = 0.667.
        scale = Math.max(0.25f, Math.min(width / DESIGN_W, height / DESIGN_H));
    }

    private static Typeface font(Context context, String asset, Typeface fallback) {
        try {
            return Typeface.createFromAsset(context.getAssets(), "fonts/" + asset);
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    static void init(Context context) {
        // Fonts are loaded only once; later calls keep the first result whatever context they
        // pass.
        if (regular != null) return;
        regular = font(context, "NotoSans-Regular.ttf", Typeface.SANS_SERIF);
        semibold = font(context, "NotoSans-SemiBold.ttf", Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
    }

    /** Regular text with 1.4 line spacing. */
    static TextView paragraph(Context context, String s, float designSizePx, int color) {
        TextView paragraph = text(context, s, false, designSizePx, color);
        paragraph.setLineSpacing(0, 1.4f);
        return paragraph;
    }

    /**
     * The selection: a fill fading out to the right, a glowing outline, and a diamond
     * at either end.
     */
    static void selection(Canvas canvas, RectF box, float radius, Paint paint) {
        paint.setStyle(Paint.Style.FILL);
        // The fill goes from SEL_FILL at the left, through the same colour at alpha 0x08 at 70%,
        // to transparent at the right.
        paint.setShader(new LinearGradient(box.left, 0, box.right, 0, new int[]{
                SEL_FILL, (SEL_FILL & 0x00FFFFFF) | 0x08000000, 0},
                new float[]{0, 0.7f, 1}, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(box, radius, radius, paint);
        // The shader is cleared so the stroke below uses the plain SEL colour.
        paint.setShader(null);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(f(2f));
        paint.setColor(SEL);
        paint.setShadowLayer(f(13f), 0, 0, SEL_GLOW);
        // The outline is inset by one design pixel so the 2-pixel stroke sits inside the box.
        canvas.drawRoundRect(box.left + f(1f), box.top + f(1f), box.right - f(1f),
                box.bottom - f(1f), radius, radius, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setShadowLayer(f(6f), 0, 0, SEL_GLOW);
        diamond(canvas, box.left, box.centerY(), f(7f), paint);
        diamond(canvas, box.right, box.centerY(), f(7f), paint);
        // Leaves the caller's paint without a glow, but still in FILL style and SEL colour.
        paint.clearShadowLayer();
    }

    /** A text view in the app's font, sized in design pixels. */
    static TextView text(Context context, String s, boolean bold, float designSizePx, int color) {
        TextView view = new TextView(context);
        view.setText(s);
        view.setTypeface(bold ? semibold : regular);
        view.setTextColor(color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, f(designSizePx));
        view.setIncludeFontPadding(false);
        view.setLetterSpacing(0.010f);
        return view;
    }

    /** Measure/layout integers of a design size, scaled. */
    static int u(float designPx) {
        // Rounds to the nearest pixel. For example, 13 at scale 0.667 gives 8.67, which becomes 9.
        return Math.round(designPx * scale);
    }
}
