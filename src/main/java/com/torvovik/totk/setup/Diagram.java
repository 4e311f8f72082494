/*
 * Draws a small illustration of one setting, picked by a key string, using the current values from
 * a Settings object. show() stores the key, the settings and the second-display flag and asks for
 * a redraw. onDraw() fits the drawing to the reference height from height() and then hands off to
 * one private drawing method per key. Each drawing method reads live values through value() and
 * builds its picture from shared pieces: frameBorder, tag and label for outlines and text, mini
 * and landscape for the scenes, and bitmaps for the cached scene images. All of these share one
 * Paint and the box rectangle, and keys with no drawing case leave the view blank.
 */
package com.torvovik.totk.setup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

// Custom-drawn diagrams illustrating individual settings.
final class Diagram extends View {
    /**
     * One paint is shared by every helper, so each helper must undo any shader, color filter,
     * shadow layer, path effect or text alignment it sets. Otherwise that setting leaks into the
     * next drawing. Colours are not undone: a bitmap is drawn with the paint's alpha, so the
     * helpers that draw the scene bitmaps make it opaque first. FILTER_BITMAP_FLAG smooths the
     * third-size bitmap when it is stretched back to full size.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Scratch rectangle reused by most drawing methods. Each method sets it again before use, so a
     * value left over from an earlier method is never relied on.
     */
    private final RectF box = new RectF();
    /**
     * Empty until show() is called; while settings is still null, onDraw returns before the key is
     * looked at.
     */
    private String key = "";
    /**
     * Null until show(); onDraw draws nothing and value() returns an empty string while it is
     * null.
     */
    private Settings settings;
    /**
     * Only dual() reads this, to show a notice when no second display is present.
     */
    private boolean secondScreen;
    /**
     * Cached landscape images built by bitmaps(): full at the requested size and low at one third
     * of each side, so stretching low over the same box gives a visibly blurrier picture.
     */
    private Bitmap full, low;
    /**
     * The size the cached bitmaps were built for; bitmaps() rebuilds them only when a different
     * size is asked for.
     */
    private int bitmapW, bitmapH;

    Diagram(Context context) { super(context); }

    /**
     * Reference height for a key, in the units passed to f(). onDraw shrinks the drawing when the
     * view is shorter than this. motion and rumble return 0 and have no drawing case in onDraw,
     * and any key not listed gets 300.
     */
    static float height(String key) {
        switch (key) {
            case "upscaler":
            case "sharpness_fsr":
            case "sharpness_sgsr":
            case "shadows":
            case "native_hud":
            case "buttons":
            case "overlay":
            case "overlay_pos":
            case "second_screen":
                return 300;
            case "frame_rate":
            case "frame_gen":
                return 150;
            case "latency":
            case "aa":
            case "audio_latency":
                return 200;
            case "game_language":
                return 170;
            case "motion":
            case "rumble":
                return 0;
            default:
                return 300;
        }
    }

    /**
     * Returns this so the call can be chained. The cached bitmaps are kept, because they depend
     * only on size and not on the key or the settings.
     */
    Diagram show(String key, Settings settings, boolean secondScreen) {
        this.key = key;
        this.settings = settings;
        this.secondScreen = secondScreen;
        invalidate();
        return this;
    }

    @Override protected void onDraw(Canvas canvas) {
        if (settings == null) return;
        float width = getWidth(), height = getHeight();
        float referenceH = f(height(key));
        // Scale the diagram down to fit when the view is shorter than its reference height.
        if (height < referenceH) {
            float ratio = height / referenceH;
            // Worked example: a reference of 300 in a view 240 tall gives ratio 0.8. The translate
            // of width × 0.1 followed by the 0.8 scale places the drawing between 0.1 and 0.9 of
            // the width, which centres it. height is then set to the reference so the helpers lay
            // out at full reference size.
            canvas.translate(width * (1 - ratio) / 2, 0);
            canvas.scale(ratio, ratio);
            height = referenceH;
        }
        switch (key) {
            case "frame_rate":
                // A frame_rate of "60" gives six panels and any other value gives three; no panel
                // is marked as generated here.
                frames(canvas, width, height, !value("frame_rate").equals("60") ? 3 : 6, false);
                break;
            case "frame_gen":
                // Always three panels; the middle one is marked as generated only when frame_gen
                // is "on".
                frames(canvas, width, height, 3, value("frame_gen").equals("on"));
                break;
            case "sharpness_fsr":
            case "sharpness_sgsr":
                // The sharpness keys read their own percentage through settings.number(key).
                split(canvas, width, height, false);
                break;
            case "upscaler":
                // The upscaler diagram uses a fixed strength of 50, with the mode name shown as
                // the label.
                split(canvas, width, height, true);
                break;
            case "shadows":
                shadows(canvas, width, height);
                break;
            case "aa":
                edges(canvas, width, height);
                break;
            case "latency":
                queue(canvas, width, height);
                break;
            case "audio_latency":
                audio(canvas, width, height);
                break;
            case "native_hud":
                hud(canvas, width, height);
                break;
            case "overlay":
            case "overlay_pos":
                handheld(canvas, width, height);
                break;
            case "render_res":
                resolution(canvas, width, height);
                break;
            case "second_screen":
                dual(canvas, width, height);
                break;
            case "console_mode":
                consoles(canvas, width, height);
                break;
            case "buttons":
                buttons(canvas, width, height);
                break;
            case "game_language":
                language(canvas, width, height);
                break;
        }
    }

    /**
     * Drawing methods call equals() on the result, so a missing Settings object gives "" here
     * rather than null.
     */
    private String value(String name) { return settings == null ? "" : settings.get(name); }

    /**
     * Before/after split. The left half always shows the third-size image stretched to full size.
     * The right half shows the full-size image with a contrast and saturation filter whose
     * strength comes from the percentage, unless the upscaler is off. The two save/restore pairs
     * nest: the inner one clips to one half, the outer one to the rounded corners.
     */
    private void split(Canvas canvas, float width, float height, boolean plainControl) {
        box.set(0, 0, width, height);
        bitmaps(Math.round(width), Math.round(height));
        paint.setAlpha(255);
        canvas.save();
        Path clip = new Path();
        clip.addRoundRect(box, f(12), f(12), Path.Direction.CW);
        canvas.clipPath(clip);

        String mode = value("upscaler");
        // plainControl is true only for the upscaler key, which has no percentage of its own, so
        // 50 stands in as a fixed strength.
        int percent = plainControl ? 50 : settings.number(key);

        canvas.save();
        canvas.clipRect(0, 0, width / 2, height);
        canvas.drawBitmap(low, null, box, paint);
        canvas.restore();

        canvas.save();
        canvas.clipRect(width / 2, 0, width, height);
        // With the upscaler off, both halves show the same blurred image, so there is no visible
        // difference.
        if (plainControl && mode.equals("off")) {
            canvas.drawBitmap(low, null, box, paint);
        } else {
            float p = percent;
            // Contrast scales each channel around mid-grey 128. At 100 percent, contrast is 1.3
            // and offset is (1 − 1.3) × 128 = −38.4, so 128 stays 128 while 200 becomes 221.6. At
            // 0 percent, contrast is 1 and offset is 0, which leaves the image unchanged.
            float contrast = 1 + 0.3f * p / 100;
            float offset = (1 - contrast) * 128;
            ColorMatrix sharp = new ColorMatrix(new float[]{
                    contrast, 0, 0, 0, offset, 0, contrast, 0, 0, offset,
                    0, 0, contrast, 0, offset, 0, 0, 0, 1, 0
            });
            ColorMatrix saturation = new ColorMatrix();
            saturation.setSaturation(1 + 0.1f * p / 100);
            // postConcat applies the saturation step after the contrast step. At 100 percent the
            // saturation is 1.1.
            sharp.postConcat(saturation);
            paint.setColorFilter(new ColorMatrixColorFilter(sharp));
            canvas.drawBitmap(full, null, box, paint);
            paint.setColorFilter(null);
        }
        canvas.restore();
        canvas.restore();

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Theme.SEL);
        paint.setShadowLayer(f(8), 0, 0, Theme.SEL_GLOW);
        // Divider two f(1) wide, centred on the midline. The glow from the shadow layer is removed
        // straight away so later fills stay flat.
        canvas.drawRect(width / 2 - f(1), 0, width / 2 + f(1), height, paint);
        paint.clearShadowLayer();
        frameBorder(canvas, box, f(12), Theme.RULE, f(1), false);
        if (plainControl) {
            // Plain mode labels the left side "plain" and the right side with the upscaler's name;
            // otherwise the two sides show the range ends, 0 and the current percentage.
            tag(canvas, "plain", f(12), height - f(12), false);
            tag(canvas, Strings.upscalerName(mode), width - f(12), height - f(12), true);
        } else {
            tag(canvas, "0", f(12), height - f(12), false);
            tag(canvas, String.valueOf(percent), width - f(12), height - f(12), true);
        }
    }

    /**
     * Sky and ground gradients with a tree trunk whose shadow is built from square blocks. "high"
     * uses 3-unit blocks, "medium" uses 7, and any other value uses 12, so lower quality gives a
     * coarser edge.
     */
    private void shadows(Canvas canvas, float width, float height) {
        String mode = value("shadows");
        float step = f(mode.equals("high") ? 3 : mode.equals("medium") ? 7 : 12);
        box.set(0, 0, width, height);
        canvas.save();
        Path clip = new Path();
        clip.addRoundRect(box, f(12), f(12), Path.Direction.CW);
        canvas.clipPath(clip);
        paint.setStyle(Paint.Style.FILL);
        float split = height * 0.45f;
        paint.setShader(new LinearGradient(0, 0, 0, split, 0xff7fb7c9, 0xffcfe0c8, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, width, split, paint);
        paint.setShader(new LinearGradient(0, split, 0, height, 0xff5f8a55, 0xff2f4a33, Shader.TileMode.CLAMP));
        canvas.drawRect(0, split, width, height, paint);
        paint.setShader(null);

        // The trunk stands at 30% of the width with its foot at 78% of the height. half is 7% of
        // the width and sets the trunk width. The shadow reaches treeW, 55% of the width, to the
        // right of the trunk.
        float groundX = width * 0.30f, groundY = height * 0.78f, half = width * 0.07f, trunkH = height * 0.50f, treeW = width * 0.55f;
        paint.setColor(0xa0142018);
        // Shadow drawn as blocks whose size depends on the shadow quality.
        for (float y = groundY - half; y < treeW * 0.18f + groundY + half; y += step)
            for (float x = groundX - half / 2; x < groundX + treeW; x += step) {
                // p is how far along the shadow a block's centre lies: 0 at the trunk, 1 at the
                // far end. At p = 0 the band is centred at groundY − 0.05 × half and is 0.45 ×
                // half wide. At p = 1 it has moved down by 0.18 × treeW and widened by half again,
                // to 0.675 × half.
                float centerX = x + step / 2, p = (centerX - groundX) / treeW;
                float shadowCenter = groundY - half * 0.05f + Math.max(0, p) * treeW * 0.18f;
                float shadowWidth = half * 0.45f * (1 + Math.max(0, p) * 0.5f);
                // A block is drawn only if its centre is within half a band width of the band
                // centre. Blocks beyond p = 1 or to the left of the trunk edge are skipped.
                if (p <= 1 && centerX >= groundX - half / 2 && Math.abs(y + step / 2 - shadowCenter) <= shadowWidth / 2)
                    canvas.drawRect(x, y, x + step, y + step, paint);
            }
        paint.setColor(0xffcfc2a0);
        canvas.drawRect(groundX - half / 2, groundY - trunkH, groundX + half / 2, groundY, paint);
        paint.setColor(0xffa89c7c);
        // A darker strip over the right part of the trunk, from 0.15 × half right of centre to the
        // trunk's right edge.
        canvas.drawRect(groundX + half * 0.15f, groundY - trunkH, groundX + half / 2, groundY, paint);
        paint.setColor(0xd9fff4cf);
        canvas.drawCircle(width * 0.12f, height * 0.14f, f(26), paint);
        canvas.restore();
        frameBorder(canvas, box, f(12), Theme.RULE, f(1), false);
        // The resolution label for the mode comes from Strings.shadowRes.
        tag(canvas, Strings.shadowRes(mode), width - f(12), height - f(12), true);
    }

    /**
     * Draws count panels of equal width side by side. Example: a width of 600 with three panels
     * gives panels (600 − 2 × gap) / 3 wide. Each panel shows the mini scene with its sun moved a
     * little further along.
     */
    private void frames(Canvas canvas, float width, float height, int count, boolean generatedOn) {
        float gap = f(14), frameW = (width - gap * (count - 1)) / count;
        // Spreads the sun position from 52 to 108 across the panels in mini's 180-unit space.
        // Three panels give 52, 80 and 108; six give steps of 11.2. The max() avoids division by
        // zero for a single panel.
        float spread = 56f / Math.max(1, count - 1);
        for (int i = 0; i < count; i++) {
            box.set((frameW + gap) * i, 0, (frameW + gap) * i + frameW, height);
            boolean generated = generatedOn && i == 1;
            canvas.save();
            Path clip = new Path();
            clip.addRoundRect(box, f(10), f(10), Path.Direction.CW);
            canvas.clipPath(clip);
            mini(canvas, box, 52 + i * spread);
            canvas.restore();
            if (generated) {
                paint.setShadowLayer(f(10), 0, 0, Theme.SEL_GLOW);
                frameBorder(canvas, box, f(10), Theme.SEL, f(1.5f), true);
                paint.clearShadowLayer();
            } else frameBorder(canvas, box, f(10), Theme.RULE, f(1), false);
            // The generated panel is labelled as such. With more than three panels, the others are
            // numbered from 1; with three, they read "real".
            String label = generated ? "generated" : count > 3 ? String.valueOf(i + 1) : "real";
            tag(canvas, label, box.left + f(10), box.bottom - f(8), false);
        }
    }

    /**
     * Handheld device drawn in a 520 × 300 design space, scaled by s. It takes 88% of the view
     * width, capped at f(520), and is centred, with the overlay box in the selected corner of its
     * screen.
     */
    private void handheld(Canvas canvas, float width, float height) {
        float designWidth = 520f, designHeight = 300f;
        float outerWidth = Math.min(width * 0.88f, f(designWidth));
        float outerHeight = outerWidth * designHeight / designWidth;
        float left = (width - outerWidth) / 2, top = (height - outerHeight) / 2;
        RectF outer = new RectF(left, top, left + outerWidth, top + outerHeight);
        // s turns design units into pixels. For example, an outerWidth of 260 gives s = 0.5, so
        // the 30-unit corner radius becomes 15.
        float s = outerWidth / designWidth;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xff0d1412);
        paint.setShadowLayer(f(15), 0, f(10), 0x66000000);
        canvas.drawRoundRect(outer, 30 * s, 30 * s, paint);
        paint.clearShadowLayer();
        frameBorder(canvas, outer, 30 * s, 0xff34433b, 3 * s, false);
        RectF insetBox = new RectF(outer); insetBox.inset(6 * s, 6 * s);
        frameBorder(canvas, insetBox, 26 * s, 0xff121b18, 8 * s, false);

        // The screen is inset 56 design units from each side and 22 from the top and bottom,
        // leaving the side areas for the two stick circles.
        RectF screen = new RectF(outer.left + 56 * s, outer.top + 22 * s, outer.right - 56 * s, outer.bottom - 22 * s);
        canvas.save();
        Path clip = new Path(); clip.addRoundRect(screen, 10 * s, 10 * s, Path.Direction.CW);
        canvas.clipPath(clip);
        // The landscape is painted directly into the clipped screen rather than from the cached
        // bitmaps, so the device can be any size without rebuilding the cache.
        canvas.save(); canvas.translate(screen.left, screen.top); landscape(canvas, screen.width(), screen.height()); canvas.restore();
        canvas.restore();

        paint.setStyle(Paint.Style.FILL); paint.setColor(0xff1d2824);
        canvas.drawCircle(outer.left + 29 * s, outer.top + 137 * s, 17 * s, paint);
        canvas.drawCircle(outer.right - 29 * s, outer.top + 187 * s, 17 * s, paint);

        String position = value("overlay_pos");
        String overlay = value("overlay");
        String[] corners = {"tl", "tr", "bl", "br"};
        // While the position itself is being edited, the box stays visible even when the overlay
        // is off, so the chosen corner can be seen. In that case it is drawn with a faint dashed
        // border and dimmed text.
        boolean changing = key.equals("overlay_pos");
        for (String corner : corners) {
            boolean right = corner.endsWith("r"), bottom = corner.startsWith("b");
            float x = right ? screen.right - 10 * s : screen.left + 10 * s;
            float y = bottom ? screen.bottom - 10 * s : screen.top + 10 * s;
            if (corner.equals(position) && (!overlay.equals("off") || changing)) {
                // "full" shows three lines; any other value shows only the frame-rate line.
                String[] lines = overlay.equals("full")
                        ? new String[]{"30 fps", "33.3 ms \u00b7 HH", "1280\u00d7720 \u2192 1920\u00d71080"}
                        : new String[]{"30 fps"};
                paint.setTypeface(Theme.regular); paint.setTextSize(13 * s * Theme.scale);
                float textWidth = 0;
                for (String line : lines) textWidth = Math.max(textWidth, paint.measureText(line));
                // The box is the widest line plus 20s of padding across, and 18s × Theme.scale per
                // line plus 12s down. It is anchored at the corner point and grows inward:
                // leftward for right corners, upward for bottom corners.
                float boxWidth = textWidth + 20 * s, boxHeight = lines.length * 18 * s * Theme.scale + 12 * s;
                float boxLeft = right ? x - boxWidth : x, boxTop = bottom ? y - boxHeight : y;
                float boxRight = right ? x : x + boxWidth, boxBottom = bottom ? y : y + boxHeight;
                RectF label = new RectF(boxLeft, boxTop, boxRight, boxBottom);
                paint.setStyle(Paint.Style.FILL); paint.setColor(0xc7080c0b); canvas.drawRoundRect(label, 6 * s, 6 * s, paint);
                paint.setShadowLayer(f(7), 0, 0, Theme.SEL_GLOW);
                frameBorder(canvas, label, 6 * s, Theme.alpha(Theme.SEL, overlay.equals("off") ? 0.3f : 0.6f), f(1), overlay.equals("off"));
                paint.clearShadowLayer();
                paint.setStyle(Paint.Style.FILL);
                for (int line = 0; line < lines.length; line++) {
                    paint.setColor(overlay.equals("off") ? Theme.TEXT3 : line == 0 ? Theme.SEL : 0xfff3eed8);
                    // Baseline of line n: label.top + 6s + (n + 1) × 18s × Theme.scale − 4s, so
                    // each line sits in its own 18s band.
                    canvas.drawText(lines[line], label.left + 10 * s, label.top + 6 * s + (line + 1) * 18 * s * Theme.scale - 4 * s, paint);
                }
            } else {
                // Each corner that is not showing the overlay gets a dashed 16s square marking
                // where it could go.
                float markerLeft = right ? x - 16 * s : x, markerTop = bottom ? y - 16 * s : y;
                float markerRight = right ? x : x + 16 * s, markerBottom = bottom ? y : y + 16 * s;
                frameBorder(canvas, new RectF(markerLeft, markerTop, markerRight, markerBottom), 4 * s, Theme.alpha(Theme.TEXT, 0.35f), 2 * s, true);
            }
        }
    }

    /**
     * Three frame slots between "Game" and "Screen", filled from the right end. responsive, or a
     * locked latency, fills one slot; balanced fills two; any other value fills three.
     */
    private void queue(Canvas canvas, float width, float height) {
        int fill = settings.latencyLocked() || value("latency").equals("responsive") ? 1 : value("latency").equals("balanced") ? 2 : 3;
        float center = height / 2, boxW = f(84), boxH = f(60), gap = f(16);
        // The group is three boxes plus two gaps wide and is centred horizontally.
        float groupW = boxW * 3 + gap * 2, left = (width - groupW) / 2;
        label(canvas, "Game", left - f(24), center + f(7), 20, Theme.TEXT2, Paint.Align.RIGHT);
        label(canvas, "Screen", left + groupW + f(24), center + f(7), 20, Theme.TEXT2, Paint.Align.LEFT);
        for (int i = 0; i < 3; i++) {
            box.set(left + i * (boxW + gap), center - boxH / 2, left + i * (boxW + gap) + boxW, center + boxH / 2);
            // i >= 3 − fill fills the rightmost slots first. For example, fill 2 fills i = 1 and i
            // = 2.
            boolean filled = i >= 3 - fill;
            if (filled) {
                canvas.save();
                Path clip = new Path(); clip.addRoundRect(box, f(8), f(8), Path.Direction.CW);
                // Each filled slot shows the mini scene with its sun at 60, 90 or 120, so the
                // queued frames differ slightly.
                canvas.clipPath(clip); mini(canvas, box, 60 + i * 30); canvas.restore();
            }
            frameBorder(canvas, box, f(8), filled ? Theme.SEL : 0xff33433b, f(filled ? 1.5f : 1), !filled);
        }
        paint.setStyle(Paint.Style.FILL); paint.setColor(Theme.SEL);
        Path arrow = new Path();
        // Arrowhead just right of the last slot, pointing toward the "Screen" label.
        float arrowX = left + groupW + f(10);
        arrow.moveTo(arrowX, center - f(8)); arrow.lineTo(arrowX + f(10), center); arrow.lineTo(arrowX, center + f(8)); arrow.close();
        canvas.drawPath(arrow, paint);
        // The waiting text for the filled count comes from Strings.waiting and sits centred below
        // the slots.
        label(canvas, Strings.waiting(fill), width / 2, center + boxH / 2 + f(40), 18, Theme.TEXT3, Paint.Align.CENTER);
    }

    /**
     * Shows a diagonal edge on a 16 × 8 grid of cells. Each cell is tinted by how much of it lies
     * below the true edge, and then rounded according to the anti-aliasing mode.
     */
    private void edges(Canvas canvas, float w, float h) {
        String mode = value("aa");
        // The cell size is the smaller of h/9 and w/18, so the grid fits both ways with some
        // margin, and it is centred.
        float size = Math.min(h / 9f, w / 18f), grid = 16 * size, left = (w - grid) / 2, top = (h - 8 * size) / 2;
        for (int y = 0; y < 8; y++) for (int x = 0; x < 16; x++) {
            // In grid units the edge at the centre of column x lies at row 8 − (x + 0.5) / 2, and
            // coverage is the part of row y below it, clamped to 0..1. For x = 0 the edge is at
            // 7.75, so row 7 gets 0.25 and row 6 gets 0. For x = 15 the edge is at 0.25, so row 0
            // gets 0.75.
            double coverage = Math.max(0, Math.min(1, y + 1 - (8 - (x + 0.5) * 8 / 16)));
            // "off" snaps coverage to 0 or 1 at the 0.5 mark, and "fxaa" rounds it to 0, 0.5 or 1.
            // Any other value keeps the exact coverage. For example, 0.25 becomes 0 when off and
            // 0.5 under fxaa, since Math.round(0.5) is 1.
            if (mode.equals("off")) coverage = coverage >= 0.5 ? 1 : 0;
            else if (mode.equals("fxaa")) coverage = Math.round(coverage * 2) / 2.0;
            int alpha = (int) Math.round(coverage * 255);
            paint.setStyle(Paint.Style.FILL); paint.setColor(0xff1a2a25);
            // Each cell is drawn one f(1) short on two sides to leave grid gaps. The dark base
            // goes first and the tint is drawn over it with alpha set by coverage.
            canvas.drawRect(left + x * size, top + y * size, left + (x + 1) * size - f(1), top + (y + 1) * size - f(1), paint);
            paint.setColor(alpha << 24 | 0xd4ea74);
            canvas.drawRect(left + x * size, top + y * size, left + (x + 1) * size - f(1), top + (y + 1) * size - f(1), paint);
        }
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(f(1.5f)); paint.setColor(Theme.alpha(Theme.TEXT, 0.5f));
        paint.setPathEffect(new DashPathEffect(new float[]{f(6), f(5)}, 0));
        // A dashed line along the true edge, from the bottom-left to the top-right of the grid, as
        // a reference.
        canvas.drawLine(left, top + 8 * size, left + grid, top, paint);
        paint.setPathEffect(null);
    }

    /**
     * Audio buffer bars next to a waveform. "low" lights two of eight bars, "balanced" four, and
     * any other value all eight.
     */
    private void audio(Canvas canvas, float width, float height) {
        int bars = value("audio_latency").equals("low") ? 2 : value("audio_latency").equals("balanced") ? 4 : 8;
        float center = height * 0.42f, left = width * 0.55f;
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(f(2)); paint.setColor(Theme.ZONAI); paint.setStrokeCap(Paint.Cap.ROUND);
        Path wave = new Path();
        for (int i = 0; i <= 120; i++) {
            // 121 points across the right 45% of the width. Multiplying a fast sine by a slow one
            // gives a rising and falling amplitude, peaking at f(30).
            float x = left + (width - left) * i / 120, y = center + (float) (Math.sin(i * 0.35) * Math.sin(i * 0.05) * f(30));
            if (i == 0) wave.moveTo(x, y); else wave.lineTo(x, y);
        }
        canvas.drawPath(wave, paint);
        // Buffer bars are laid out right to left, ending just before the wave.
        float barW = f(26), gap = f(5);
        for (int i = 0; i < 8; i++) {
            // Bar i ends at left − f(18) − i × (barW + gap), so bar 0 stops f(18) before the wave
            // and each later bar lies one step further left.
            float x = left - f(18) - (i + 1) * (barW + gap) + gap; box.set(x, center - f(26), x + barW, center + f(26));
            boolean lit = i < bars;
            // Unlit bars get a fully transparent fill, so only their dashed outline shows.
            paint.setStyle(Paint.Style.FILL); paint.setColor(lit ? 0x33d4ea74 : 0x00000000); canvas.drawRoundRect(box, f(5), f(5), paint);
            frameBorder(canvas, box, f(5), lit ? Theme.SEL : 0xff33433b, f(lit ? 1.5f : 1), !lit);
        }
        // The label passes bars × 5 (10, 20 or 40) to Strings.buffer and centres it under the lit
        // bars.
        label(canvas, Strings.buffer(bars * 5), left - f(18) - bars * (barW + gap) / 2, center + f(64), 18, Theme.TEXT2, Paint.Align.CENTER);
    }

    /**
     * The full-resolution scene sits behind a HUD of hearts and a caption. The HUD is drawn into
     * its own bitmap and stretched over the box, so the non-native setting looks soft.
     */
    private void hud(Canvas canvas, float w, float h) {
        boolean nativeHud = value("native_hud").equals("on");
        box.set(0, 0, w, h); bitmaps(Math.round(w), Math.round(h)); paint.setAlpha(255);
        canvas.save(); Path clip = new Path(); clip.addRoundRect(box, f(12), f(12), Path.Direction.CW); canvas.clipPath(clip);
        canvas.drawBitmap(full, null, box, paint);
        // The HUD layer is drawn at reduced resolution and stretched when not native.
        float scale = nativeHud ? 1 : 3;
        // With scale 3 a 600 × 300 view gives a 200 × 100 layer. Drawing coordinates stay
        // full-size because layerCanvas is scaled by 1/3. The max() keeps each side at least 1
        // pixel.
        Bitmap layer = Bitmap.createBitmap(Math.max(1, Math.round(w / scale)), Math.max(1, Math.round(h / scale)), Bitmap.Config.ARGB_8888);
        Canvas layerCanvas = new Canvas(layer); layerCanvas.scale(1 / scale, 1 / scale); Paint layerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        int hearts = 5, filledHearts = 4;
        for (int i = 0; i < hearts; i++) {
            // Five hearts spaced f(40) apart, the first four filled and the last drawn as an empty
            // dark shape.
            float x = f(28) + i * f(40), y = f(34);
            Path heart = new Path();
            heart.moveTo(x, y + f(10)); heart.cubicTo(x - f(16), y - f(2), x - f(6), y - f(16), x, y - f(6));
            heart.cubicTo(x + f(6), y - f(16), x + f(16), y - f(2), x, y + f(10)); heart.close();
            layerPaint.setColor(i < filledHearts ? 0xffe0524a : 0x66000000); layerCanvas.drawPath(heart, layerPaint);
            // The outline is stroked, then the style is set back to FILL so the next heart's body
            // is filled.
            layerPaint.setStyle(Paint.Style.STROKE); layerPaint.setStrokeWidth(f(2)); layerPaint.setColor(0xfff3eed8); layerCanvas.drawPath(heart, layerPaint); layerPaint.setStyle(Paint.Style.FILL);
        }
        layerPaint.setTypeface(Theme.semibold); layerPaint.setTextSize(f(24)); layerPaint.setColor(0xfff3eed8);
        layerPaint.setShadowLayer(f(3), 0, f(1), 0xcc000000); layerCanvas.drawText("Sample caption 123", f(28), h - f(34), layerPaint);
        // The layer bitmap is made again on every draw and recycled once it has been drawn onto
        // the canvas.
        paint.setFilterBitmap(true); canvas.drawBitmap(layer, null, box, paint); layer.recycle();
        canvas.restore();
        frameBorder(canvas, box, f(12), Theme.RULE, f(1), false);
        tag(canvas, nativeHud ? "panel resolution" : "enlarged", w - f(12), h - f(12), true);
    }

    /**
     * A 16:9 screen outline with the rendered area drawn inside it, anchored at its bottom-left
     * corner and shrunk in proportion to the chosen render size.
     */
    private void resolution(Canvas canvas, float w, float h) {
        // Example: a 600 × 300 view gives min(480, 300 × 0.9 × 16 / 9 = 480), so the window is 480
        // wide and 270 tall.
        float width = Math.min(w * 0.8f, h * 0.9f * 16 / 9), height = width * 9 / 16;
        float left = (w - width) / 2, top = (h - height) / 2;
        RectF window = new RectF(left, top, left + width, top + height);
        String value = value("render_res");
        // "1280x720" and "game" fill the window, "1152x648" fills 0.9 of it, and any other value
        // fills 0.75.
        float scale = value.equals("1280x720") || value.equals("game") ? 1 : value.equals("1152x648") ? 0.9f : 0.75f;
        RectF rendered = new RectF(left, top + height * (1 - scale), left + width * scale, top + height);
        // The cache is built at window size but drawn into the smaller rendered rectangle, so the
        // whole scene is shown shrunk rather than cropped. Switching between this diagram and the
        // full-box ones rebuilds the cache, since it holds only one size.
        bitmaps(Math.round(width), Math.round(height)); paint.setAlpha(255);
        canvas.save(); canvas.clipRect(rendered); canvas.drawBitmap(full, null, rendered, paint); canvas.restore();
        frameBorder(canvas, window, f(8), Theme.RULE, f(2), false);
        frameBorder(canvas, rendered, f(4), value.equals("game") ? Theme.ZONAI : Theme.SEL, f(2), value.equals("game"));
        // "game" gets the label "game chooses"; any other value is shown with its x replaced by a
        // spaced multiplication sign.
        tag(canvas, value.equals("game") ? "game chooses" : value.replace("x", " \u00d7 "), rendered.left + f(10), rendered.bottom - f(10), false);
        tag(canvas, "screen", window.right - f(10), window.top + f(34), true);
    }

    /**
     * A speech bubble with a tail at the lower left, showing the name of the chosen language in
     * the middle.
     */
    private void language(Canvas canvas, float w, float h) {
        String language = value("game_language");
        box.set(w * 0.12f, h * 0.08f, w * 0.88f, h * 0.72f);
        paint.setStyle(Paint.Style.FILL); paint.setColor(Theme.SLATE); canvas.drawRoundRect(box, f(18), f(18), paint);
        Path tail = new Path(); tail.moveTo(box.left + f(60), box.bottom - f(1)); tail.lineTo(box.left + f(48), h * 0.95f); tail.lineTo(box.left + f(100), box.bottom - f(1)); tail.close(); canvas.drawPath(tail, paint);
        frameBorder(canvas, box, f(18), Theme.ZONAI, f(1.5f), false);
        paint.setStyle(Paint.Style.FILL); paint.setTypeface(Theme.semibold); paint.setTextSize(f(34)); paint.setTextAlign(Paint.Align.CENTER); paint.setColor(Theme.TEXT);
        // Subtracting (ascent + descent) / 2 from the centre places the text's vertical middle on
        // the bubble's centre, because ascent is negative. Text alignment is then set back to LEFT
        // for later helpers.
        Paint.FontMetrics metrics = paint.getFontMetrics(); canvas.drawText(Strings.languageName(language), box.centerX(), box.centerY() - (metrics.ascent + metrics.descent) / 2, paint); paint.setTextAlign(Paint.Align.LEFT);
    }

    /**
     * Builds both cached landscape images, but only on the first call or when the size changes.
     * For example, 600 × 300 gives a low image of 200 × 100. The max() calls keep every side at
     * least 1 pixel, so a zero-sized view still gets valid bitmaps.
     */
    private void bitmaps(int width, int height) {
        if (full != null && bitmapW == width && bitmapH == height) return;
        bitmapW = width; bitmapH = height;
        full = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        landscape(new Canvas(full), width, height);
        int lowW = Math.max(1, width / 3), lowH = Math.max(1, height / 3);
        low = Bitmap.createBitmap(lowW, lowH, Bitmap.Config.ARGB_8888);
        landscape(new Canvas(low), lowW, lowH);
    }

    /**
     * A handheld console on the left and a docked screen on the right. The active mode gets the
     * SEL border colour, a thicker stroke and a highlighted label; the other is drawn dim.
     */
    private void consoles(Canvas canvas, float w, float h) {
        boolean docked = value("console_mode").equals("docked");
        float centerY = h / 2;
        RectF handheld = new RectF(w * 0.06f, centerY - f(60), w * 0.44f, centerY + f(60));
        RectF dock = new RectF(w * 0.54f, centerY - f(95), w * 0.94f, centerY + f(70));
        paint.setStyle(Paint.Style.FILL); paint.setColor(0xff0d1412);
        canvas.drawRoundRect(handheld, f(30), f(30), paint);
        frameBorder(canvas, handheld, f(30), docked ? 0xff34433b : Theme.SEL, f(docked ? 2 : 3), false);
        RectF handheldScreen = new RectF(handheld.left + f(44), handheld.top + f(14), handheld.right - f(44), handheld.bottom - f(14));
        canvas.save(); Path handheldClip = new Path(); handheldClip.addRoundRect(handheldScreen, f(8), f(8), Path.Direction.CW);
        canvas.clipPath(handheldClip); mini(canvas, handheldScreen, 90); canvas.restore();
        paint.setStyle(Paint.Style.FILL); paint.setColor(0xff1d2824);
        canvas.drawCircle(handheld.left + f(22), centerY - f(12), f(12), paint);
        canvas.drawCircle(handheld.right - f(22), centerY + f(12), f(12), paint);

        paint.setColor(0xff0d1412); canvas.drawRoundRect(dock, f(10), f(10), paint);
        frameBorder(canvas, dock, f(10), docked ? Theme.SEL : 0xff34433b, f(docked ? 3 : 2), false);
        RectF dockScreen = new RectF(dock.left + f(10), dock.top + f(10), dock.right - f(10), dock.bottom - f(10));
        canvas.save(); Path dockClip = new Path(); dockClip.addRoundRect(dockScreen, f(4), f(4), Path.Direction.CW);
        canvas.clipPath(dockClip); mini(canvas, dockScreen, 90); canvas.restore();
        paint.setStyle(Paint.Style.FILL); paint.setColor(0xff34433b);
        // A thin bar below the dock screen, drawn as its stand.
        canvas.drawRect(dock.centerX() - f(30), dock.bottom + f(6), dock.centerX() + f(30), dock.bottom + f(10), paint);

        label(canvas, "Handheld · up to 1280 × 720", handheld.centerX(), handheld.bottom + f(36), 18, docked ? Theme.TEXT3 : Theme.SEL, Paint.Align.CENTER);
        label(canvas, "Docked · up to 1920 × 1080", dock.centerX(), dock.bottom + f(40), 18, docked ? Theme.SEL : Theme.TEXT3, Paint.Align.CENTER);
    }

    /**
     * Two stacked screens. The upper one always shows the mini scene. The lower one shows a grid
     * with markers when the setting is on and the word "off" otherwise. An amber notice is added
     * when show() was given false for secondScreen.
     */
    private void dual(Canvas canvas, float w, float h) {
        boolean enabled = value("second_screen").equals("on");
        // The screen width is the smaller of 60% of the view width and 110% of its height, centred
        // horizontally.
        float width = Math.min(w * 0.60f, h * 1.10f), left = (w - width) / 2;
        RectF top = new RectF(left, 0, left + width, h * 0.48f);
        RectF bottom = new RectF(left + width * 0.08f, h * 0.52f, left + width * 0.92f, h);
        paint.setStyle(Paint.Style.FILL); paint.setColor(0xff0d1412);
        canvas.drawRoundRect(top, f(16), f(16), paint); canvas.drawRoundRect(bottom, f(16), f(16), paint);
        frameBorder(canvas, top, f(16), 0xff34433b, f(2), false);
        frameBorder(canvas, bottom, f(16), enabled ? Theme.SEL : 0xff34433b, f(enabled ? 2.5f : 2), false);

        RectF topScreen = new RectF(top); topScreen.inset(f(12), f(12));
        canvas.save(); Path clip = new Path(); clip.addRoundRect(topScreen, f(6), f(6), Path.Direction.CW);
        canvas.clipPath(clip); mini(canvas, topScreen, 90); canvas.restore();

        RectF bottomScreen = new RectF(bottom); bottomScreen.inset(f(12), f(12));
        paint.setStyle(Paint.Style.FILL); paint.setColor(enabled ? 0xff1b2c26 : 0xff080c0b);
        canvas.drawRoundRect(bottomScreen, f(6), f(6), paint);
        if (enabled) {
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(f(1)); paint.setColor(0x4057dfbf);
            // Grid lines every f(18), starting one step in from the left and top edges of the
            // lower screen.
            for (float x = bottomScreen.left + f(18); x < bottomScreen.right; x += f(18)) canvas.drawLine(x, bottomScreen.top, x, bottomScreen.bottom, paint);
            for (float y = bottomScreen.top + f(18); y < bottomScreen.bottom; y += f(18)) canvas.drawLine(bottomScreen.left, y, bottomScreen.right, y, paint);
            paint.setStyle(Paint.Style.FILL); paint.setColor(Theme.SEL);
            paint.setShadowLayer(f(6), 0, 0, Theme.SEL_GLOW);
            Theme.diamond(canvas, bottomScreen.centerX(), bottomScreen.centerY(), f(7), paint); paint.clearShadowLayer();
            paint.setColor(Theme.alpha(Theme.AMBER, 0.8f));
            canvas.drawCircle(bottomScreen.left + bottomScreen.width() * 0.25f, bottomScreen.top + bottomScreen.height() * 0.35f, f(4), paint);
            canvas.drawCircle(bottomScreen.left + bottomScreen.width() * 0.7f, bottomScreen.top + bottomScreen.height() * 0.7f, f(4), paint);
        } else label(canvas, "off", bottomScreen.centerX(), bottomScreen.centerY() + f(7), 18, Theme.TEXT3, Paint.Align.CENTER);
        if (!secondScreen) label(canvas, "No second display on this device right now", w / 2, h - f(4), 16, Theme.AMBER, Paint.Align.CENTER);
    }

    /**
     * Four face buttons in a diamond, labelled top, left, right and bottom in that order. The
     * right-hand button (index 2) is always highlighted: it reads "B" in the xbox layout and "A"
     * otherwise, which the side label explains.
     */
    private void buttons(Canvas canvas, float w, float h) {
        boolean xbox = value("buttons").equals("xbox");
        String[] labels = xbox ? new String[]{"Y", "X", "B", "A"} : new String[]{"X", "Y", "A", "B"};
        // Neighbouring centers are about 1.41 × spacing apart, and the two radii add up to 1.04 ×
        // spacing, so the circles never touch.
        float cx = w / 2, cy = h / 2, spacing = Math.min(h * 0.30f, f(80)), r = spacing * 0.52f;
        float[][] centers = {{cx, cy - spacing}, {cx - spacing, cy}, {cx + spacing, cy}, {cx, cy + spacing}};
        for (int i = 0; i < 4; i++) {
            boolean highlighted = i == 2;
            paint.setStyle(Paint.Style.FILL); paint.setColor(highlighted ? Theme.KEY : 0xff26312c);
            if (highlighted) paint.setShadowLayer(f(14), 0, 0, Theme.SEL_GLOW);
            canvas.drawCircle(centers[i][0], centers[i][1], r, paint); paint.clearShadowLayer();
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(f(2)); paint.setColor(highlighted ? Theme.SEL : Theme.RULE);
            canvas.drawCircle(centers[i][0], centers[i][1], r, paint); paint.setStyle(Paint.Style.FILL);
            paint.setTypeface(Theme.semibold); paint.setTextSize(r); paint.setTextAlign(Paint.Align.CENTER); paint.setColor(highlighted ? Theme.KEY_INK : Theme.TEXT2);
            // Same vertical centring as in language(): the label's middle is placed on the
            // circle's centre.
            Paint.FontMetrics m = paint.getFontMetrics(); canvas.drawText(labels[i], centers[i][0], centers[i][1] - (m.ascent + m.descent) / 2, paint);
        }
        label(canvas, xbox ? "acts as A" : "A is A", centers[2][0] + r + f(16), centers[2][1] + f(7), 18, Theme.SEL, Paint.Align.LEFT);
        paint.setTextAlign(Paint.Align.LEFT);
    }

    /**
     * A small scene drawn in a 180 × 150 unit space and stretched to fit rect, which can distort
     * its proportions. sunX moves the hanging pentagon and its light together, which is how panels
     * and slots are told apart.
     */
    private void mini(Canvas canvas, RectF rect, float sunX) {
        canvas.save(); canvas.clipRect(rect); canvas.translate(rect.left, rect.top);
        canvas.scale(rect.width() / 180, rect.height() / 150);
        paint.setStyle(Paint.Style.FILL); paint.setShader(new LinearGradient(0, 0, 0, 150, new int[]{0xff24443c, 0xff1a2f29, 0xff13201c}, new float[]{0, 0.55f, 1}, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, 180, 150, paint); paint.setShader(null);
        Path far = poly(0, 118, 40, 92, 70, 104, 110, 80, 150, 100, 180, 90, 180, 150, 0, 150);
        paint.setColor(0xff0f1a17); canvas.drawPath(far, paint);
        Path sword = poly(sunX - 30, 52, sunX + 30, 52, sunX + 16, 66, sunX, 74, sunX - 16, 66);
        paint.setColor(0xff2c4a40); canvas.drawPath(sword, paint); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.5f); paint.setColor(Theme.ZONAI); canvas.drawPath(sword, paint);
        paint.setStyle(Paint.Style.FILL); paint.setColor(Theme.SEL); canvas.drawCircle(sunX, 38, 5, paint);
        paint.setColor(Theme.alpha(Theme.AMBER, 0.5f)); canvas.drawCircle(150, 28, 10, paint);
        canvas.restore();
    }

    /**
     * Takes coordinates in x, y pairs: moves to the first pair, draws lines through the rest and
     * closes the shape. The array must have an even length of at least two, or it is indexed past
     * its end.
     */
    private static Path poly(float... points) {
        Path path = new Path(); path.moveTo(points[0], points[1]);
        for (int i = 2; i < points.length; i += 2) path.lineTo(points[i], points[i + 1]);
        path.close(); return path;
    }

    /**
     * Strokes a rounded outline, dashed f(5) on and f(4) off when asked. The paint is left in
     * STROKE style, so callers set FILL again before any fill.
     */
    private void frameBorder(Canvas canvas, RectF rect, float radius, int color, float width, boolean dashed) {
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(width); paint.setColor(color);
        paint.setPathEffect(dashed ? new DashPathEffect(new float[]{f(5), f(4)}, 0) : null);
        canvas.drawRoundRect(rect, radius, radius, paint); paint.setPathEffect(null);
    }

    /**
     * A rounded translucent pill with text, whose bottom edge sits at y. When right is true, x is
     * the pill's right edge and the pill is moved left by its own width. The pill is f(19) + 2 ×
     * f(3) tall.
     */
    private void tag(Canvas canvas, String text, float x, float y, boolean right) {
        paint.setTypeface(Theme.regular); paint.setTextSize(f(15)); paint.setTextAlign(Paint.Align.LEFT);
        float width = paint.measureText(text), pad = f(8), padY = f(3), height = f(19);
        if (right) x -= width + pad * 2;
        paint.setStyle(Paint.Style.FILL); paint.setColor(0x80000000);
        canvas.drawRoundRect(x, y - height - padY * 2, x + width + pad * 2, y, f(6), f(6), paint);
        paint.setColor(Theme.TEXT); canvas.drawText(text, x + pad, y - padY - f(5), paint);
    }

    /**
     * Draws text at the given alignment and size, then sets alignment back to LEFT, as every
     * helper is expected to.
     */
    private void label(Canvas canvas, String text, float x, float y, float size, int color, Paint.Align align) {
        paint.setStyle(Paint.Style.FILL); paint.setTypeface(Theme.regular); paint.setTextSize(f(size)); paint.setTextAlign(align); paint.setColor(color); canvas.drawText(text, x, y, paint); paint.setTextAlign(Paint.Align.LEFT);
    }

    /**
     * The main scene in a 1200 × 600 unit space, scaled to the given size: a sky gradient, a sun,
     * two layers of hills, a floating shape with a domed top and a pale vertical strip, and 140
     * grass blades. The blades are spread by (i × 97) % 1200 across and 470 + (i × 53) % 120 down;
     * for example, blade 13 lands at x 61, y 559.
     */
    private void landscape(Canvas canvas, float width, float height) { canvas.save(); canvas.scale(width / 1200, height / 600); paint.setStyle(Paint.Style.FILL); paint.setShader(new LinearGradient(0, 0, 0, 600, new int[]{0xff7fb7c9, 0xffcfe0c8, 0xffe8dcb0}, new float[]{0, 0.6f, 1}, Shader.TileMode.CLAMP)); canvas.drawRect(0, 0, 1200, 600, paint); paint.setShader(null); paint.setColor(0xd9fff4cf); canvas.drawCircle(980, 120, 54, paint); paint.setColor(0xb38aa7a0); canvas.drawPath(poly(0, 360, 120, 300, 260, 340, 420, 260, 560, 330, 700, 280, 860, 340, 1000, 290, 1200, 330, 1200, 600, 0, 600), paint); paint.setShader(new LinearGradient(0, 360, 0, 600, 0xff5f8a55, 0xff2f4a33, Shader.TileMode.CLAMP)); canvas.drawPath(poly(0, 430, 160, 380, 300, 420, 480, 360, 640, 420, 820, 370, 1000, 430, 1200, 400, 1200, 600, 0, 600), paint); paint.setShader(null); Path aurum = poly(440, 150, 760, 150, 700, 196, 600, 236, 500, 196); paint.setColor(0xff6a5a44); canvas.drawPath(aurum, paint); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(4); paint.setColor(0xff3a3024); canvas.drawPath(aurum, paint); paint.setStyle(Paint.Style.FILL); paint.setColor(0xff6f9a5c); Path dome = new Path(); dome.moveTo(440, 150); dome.cubicTo(520, 128, 680, 128, 760, 150); dome.close(); canvas.drawPath(dome, paint); paint.setColor(0xccd9eef0); canvas.drawRect(612, 196, 622, 356, paint); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(3); paint.setColor(0xff9fc27a); for (int i = 0; i < 140; i++) { float x = (i * 97) % 1200, y = 470 + (i * 53) % 120; Path grass = new Path(); grass.moveTo(x, y); grass.lineTo(x + 6, y - 22); grass.lineTo(x + 10, y); canvas.drawPath(grass, paint); } canvas.restore(); }

    /**
     * All sizes in this class go through Theme.f, so the drawing keeps the same proportions across
     * screens.
     */
    private float f(float dp) { return Theme.f(dp); }
}
