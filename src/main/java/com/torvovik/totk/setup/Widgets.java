/*
 * Builds the custom-drawn views of a full-screen setup interface: LinearLayout helpers that turn
 * layout-unit sizes into params, focusable rows, cards and buttons that paint their own highlight
 * while focused or pressed, value controls, progress displays and decorative backgrounds. Most
 * views keep a little state that a fluent setter stores before calling invalidate or
 * requestLayout, and they draw everything in onDraw with a Paint held in a field. Row is the hub
 * for editing values: D-pad left and right and taps on a Selector both go through Row.step, which
 * forwards -1 or +1 to the Adjust handler unless the row is dimmed. Row's focus changes are pushed
 * into its Selector or Slider so they light up with it. Board places children on a centred design
 * stage, and Backdrop draws art centred the same way, both from Theme's scale and design size.
 */
package com.torvovik.totk.setup;

import static com.torvovik.totk.setup.Theme.f;
import static com.torvovik.totk.setup.Theme.text;
import static com.torvovik.totk.setup.Theme.u;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Custom-drawn setup widgets. Sizes are given in 1920x1080 layout units and
 * converted to pixels through {@link Theme#u} and {@link Theme#f}.
 */
final class Widgets {

    static final float CAP = 7f;

    /**
     * No instances: the class only holds static helpers and nested view types.
     */
    private Widgets() {}

    /**
     * Child and padding clipping are off, so glows, shadows and the negative side margins from
     * rowParams can paint outside the column instead of being cut off.
     */
    static LinearLayout column(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setClipChildren(false);
        layout.setClipToPadding(false);
        return layout;
    }

    /** A caption in a fixed-width column followed by a value view. */
    static LinearLayout fact(Context context, String caption, View value) {
        LinearLayout layout = row(context);
        // The caption gets a fixed 220-unit width, and the value gets width 0 with weight 1 so it
        // fills whatever is left; stacked facts therefore line their values up in one column, and
        // the 9-unit vertical padding spaces them apart.
        layout.addView(text(context, caption, false, 20, Theme.TEXT3), size(220, -2));
        layout.addView(value, new LinearLayout.LayoutParams(0, -2, 1));
        layout.setPadding(0, u(9), 0, u(9));
        return layout;
    }

    static LinearLayout.LayoutParams margins(LinearLayout.LayoutParams params, float left, float top, float right,
                                             float bottom) {
        // All four margins are converted from layout units and written into the given params, and
        // the same object is returned so the call can wrap size(...) inline. Negative values stay
        // negative and pull the view past its parent's edge.
        params.setMargins(u(left), u(top), u(right), u(bottom));
        return params;
    }

    static LinearLayout row(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    static LinearLayout.LayoutParams rowParams(float height, float bottom) {
        // Full width (-1 becomes MATCH_PARENT) at the given height, with -7 unit left and right
        // margins: the row reaches 7 units past each side of its parent, and Row.onDraw insets its
        // highlight box by the same 7 units, so the drawn highlight lines up with the parent's
        // content edges.
        return margins(size(-1, height), -7, 0, -7, bottom);
    }

    /** Negative sizes are passed through as MATCH_PARENT / WRAP_CONTENT. */
    static LinearLayout.LayoutParams size(float width, float height) {
        // Negative sizes are cast, not converted, so -1 and -2 reach LayoutParams as MATCH_PARENT
        // and WRAP_CONTENT, and a fractional value such as -1.5 truncates to -1. For example,
        // size(220, -2) gives a converted 220-unit width and a wrap-content height.
        return new LinearLayout.LayoutParams(width < 0 ? (int) width : u(width),
                height < 0 ? (int) height : u(height));
    }

    static View space(Context context) {
        // A plain View that draws nothing; its size comes entirely from the params it is added
        // with, as with the weighted spacer in PresetCard.
        return new View(context);
    }

    /** A focusable settings row: label and hint on the left, an optional value view on the right. */
    static final class Row extends LinearLayout {

        /**
         * Corner radius of the lit highlight, fixed in the constructor at 14 units.
         */
        private final float radius;
        private boolean iconCircle;
        /**
         * Set only by icon(): the disc diameter in layout units, which onDraw halves and converts
         * on every draw.
         */
        private float circle;
        final TextView label;
        final TextView hint;
        private Icon icon;
        /**
         * Reused on every draw; onDraw sets the style or shader before each shape and clears the
         * shader and shadow afterwards, so one shape's settings do not carry into the next.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF box = new RectF();

        /**
         * Colour restored to the label whenever the row stops being lit; while lit,
         * drawableStateChanged uses TEXT_LIT instead.
         */
        private int labelColor = Theme.TEXT;
        private boolean dimmed;
        /**
         * Receives steps from D-pad left and right and from a Selector value view; while null, the
         * arrow keys are not taken by this row.
         */
        private Adjust adjust;
        /**
         * Held so that a replacement can remove it and so that focus changes can be forwarded to a
         * Selector or Slider.
         */
        private View value;

        Row(Context context, String title, String hintText, float titleSize, float hintSize) {
            super(context);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            // A ViewGroup skips onDraw by default, so setWillNotDraw(false) is what lets this row
            // paint its highlight and icon disc. Focusable and clickable let both D-pad focus and
            // touch presses drive lit(), and the system focus highlight is turned off because the
            // row draws its own.
            setWillNotDraw(false);
            setFocusable(true);
            setClickable(true);
            setDefaultFocusHighlightEnabled(false);
            // The 37-unit side padding keeps the text clear of the highlight box, which sits 7
            // units in from the row's edges.
            setPadding(u(37), 0, u(37), 0);
            radius = f(14);

            // Label and hint share a column given zero width and weight 1, so it takes the space
            // left by an icon and a value view. Both lines are single-line with an end ellipsis,
            // so long text is cut off instead of wrapping and changing the row's height.
            LinearLayout copy = column(context);
            label = text(context, title, false, titleSize, Theme.TEXT);
            label.setSingleLine(true);
            label.setEllipsize(android.text.TextUtils.TruncateAt.END);
            copy.addView(label);
            // The hint view is created even for a null hint, so the hint field is never null; a
            // null hint only leaves it GONE with empty text.
            hint = text(context, hintText == null ? "" : hintText, false, hintSize, Theme.TEXT3);
            hint.setSingleLine(true);
            hint.setEllipsize(android.text.TextUtils.TruncateAt.END);
            if (hintText == null) hint.setVisibility(GONE);
            copy.addView(hint, margins(size(-1, -2), 0, 4, 0, 0));
            addView(copy, new LayoutParams(0, -2, 1));
        }

        /** Show an icon inside a soft highlighted disc at the leading edge. */
        Row icon(String name, float diameter, float glyph) {
            iconCircle = true;
            circle = diameter;
            // iconCircle turns on the disc in onDraw; the icon starts in ZONAI and
            // drawableStateChanged switches it to SEL while lit.
            icon = new Icon(getContext(), name, Theme.ZONAI);
            LayoutParams iconSize = size(glyph, glyph);
            // The margins centre a glyph-sized view in a diameter-wide slot and then add a 26-unit
            // gap before the text. With diameter 60 and glyph 30, side is 15, so the margins are
            // 15 on the left and 41 on the right. Index 0 puts the icon ahead of the text column.
            float side = (diameter - glyph) / 2f;
            iconSize = margins(iconSize, side, 0, 26 + side, 0);
            addView(icon, 0, iconSize);
            return this;
        }

        /** Sets the label colour used while the row is not lit. */
        Row labelColor(int color) {
            // The colour is stored for later restores and applied at once, even while lit; the
            // next state change then picks TEXT_LIT or this colour from lit().
            labelColor = color;
            label.setTextColor(color);
            return this;
        }

        /** Fades the row; a dimmed row ignores adjustments. */
        Row dimmed(boolean off) {
            // Dimming only changes alpha and the flag that step() reads. The row stays focusable,
            // and onKeyDown still consumes left and right when a handler is set, so a dimmed row
            // takes the arrows without changing anything.
            dimmed = off;
            setAlpha(off ? 0.42f : 1f);
            return this;
        }

        boolean dimmed() {
            return dimmed;
        }

        @Override
        protected void drawableStateChanged() {
            // Runs on each focus or press change and restyles every dependent piece from one lit()
            // check: the label colour and a soft text shadow (radius 0 and colour 0 remove it),
            // the icon colour, and the lit flag of a Selector or Slider value, so their own
            // highlights follow the row. invalidate is needed because the highlight and disc are
            // painted in onDraw, not by a drawable.
            super.drawableStateChanged();
            boolean on = lit();
            label.setTextColor(on ? Theme.TEXT_LIT : labelColor);
            label.setShadowLayer(on ? f(12) : 0, 0, 0, on ? 0x40FFFAD2 : 0);
            if (icon != null) icon.color(on ? Theme.SEL : Theme.ZONAI);
            if (value instanceof Selector) ((Selector) value).lit(on);
            if (value instanceof Slider) ((Slider) value).lit(on);
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The highlight box spans the full height and is inset 7 units from each side;
            // rowParams explains the 7.
            box.set(f(7), 0, getWidth() - f(7), getHeight());
            if (lit()) Theme.selection(canvas, box, radius, paint);
            // The disc is centred on the icon view's current bounds, so it follows the glyph
            // wherever layout puts it. It is filled with a radial gradient that fades to
            // transparent at 70% of the radius, then stroked with a 1.5-unit ring whose colour and
            // glow switch with lit().
            if (iconCircle && icon != null) {
                float cx = icon.getLeft() + icon.getWidth() / 2f, cy = icon.getTop() + icon.getHeight() / 2f;
                float r = f(circle / 2f);
                boolean on = lit();
                paint.setStyle(Paint.Style.FILL);
                paint.setShader(new RadialGradient(
                        cx, cy, r, new int[]{0x1A57DFBF, 0}, new float[]{0f, 0.7f}, Shader.TileMode.CLAMP));
                canvas.drawCircle(cx, cy, r, paint);
                paint.setShader(null);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(f(1.5f));
                paint.setColor(on ? 0xB3D4EA74 : 0xFF3F5149);
                if (on) paint.setShadowLayer(f(8), 0, 0, Theme.SEL_GLOW);
                canvas.drawCircle(cx, cy, r, paint);
                // Clearing the glow here keeps it off the next frame's highlight, which reuses
                // this paint.
                paint.clearShadowLayer();
            }
        }

        Row adjust(Adjust handler) {
            adjust = handler;
            return this;
        }

        void step(int delta) {
            // This is the only place values change: onKeyDown and Selector taps both call it, and
            // nothing reaches the handler when no handler is set or the row is dimmed. Those
            // callers only ever pass -1 or +1.
            if (adjust != null && !dimmed) adjust.adjust(delta);
        }

        Row value(View view) {
            // The old value view is removed first, so at most one view set through this method is
            // attached, and passing null only removes. The new view is appended after the text
            // column at wrap-content size, so it sits at the right end.
            if (value != null) removeView(value);
            value = view;
            if (view != null) addView(view, new LayoutParams(-2, -2));
            return this;
        }

        @Override
        public boolean onKeyDown(int key, KeyEvent event) {
            // Only DPAD_LEFT and DPAD_RIGHT are taken, and only when a handler exists: left steps
            // -1, right steps +1, and returning true stops focus from moving sideways. All other
            // keys, and arrows on rows without a handler, go to the default handling, so normal
            // focus movement applies.
            if (adjust != null && (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT)) {
                step(key == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1);
                return true;
            }
            return super.onKeyDown(key, event);
        }

        boolean lit() {
            // A row is lit while it has focus or is pressed; onDraw, drawableStateChanged and the
            // value views all go by this one test.
            return isFocused() || isPressed();
        }
    }

    /** Receives -1 or +1 when a row's value is stepped. */
    interface Adjust {
        void adjust(int delta);
    }

    /** A status pill with a coloured dot for its kind. */
    static final class Chip extends TextView {
        /**
         * Kinds passed to set(); dot() maps each to a dot colour, and any other number falls back
         * to the IDLE colour.
         */
        static final int IDLE = 0;
        static final int BUSY = 1;
        static final int OK = 2;
        static final int WARN = 3;
        static final int ERROR = 4;

        /**
         * The kind only affects the dot's colour and whether it glows.
         */
        private int kind;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF box = new RectF();

        Chip(Context context) {
            super(context);
            setTypeface(Theme.regular);
            // COMPLEX_UNIT_PX means the value is taken as pixels, so the user's font-scale setting
            // does not resize the chip text.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, f(17));
            setIncludeFontPadding(false);
            setTextColor(Theme.TEXT2);
            setSingleLine(true);
            setEllipsize(android.text.TextUtils.TruncateAt.END);
            // The left padding is wider than the right to leave room for the status dot, which
            // onDraw places from this padding and the text size.
            setPadding(u(35), u(9), u(16), u(9));
            // No background drawable: onDraw paints the pill itself.
            setBackground(null);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.save();
            // TextView's canvas arrives offset by its scroll position, and translating by the
            // scroll cancels that, so the pill and dot stay fixed to the view's bounds even if the
            // text scrolls. restore removes the translation before super.onDraw draws the text on
            // top.
            canvas.translate(getScrollX(), getScrollY());
            // Insetting the box by half a unit keeps the 1-unit stroke inside the view, and a
            // corner radius of half the height turns the rectangle into a pill.
            box.set(f(0.5f), f(0.5f), getWidth() - f(0.5f), getHeight() - f(0.5f));
            float r = box.height() / 2f;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xCC101815);
            canvas.drawRoundRect(box, r, r, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(f(1));
            paint.setColor(Theme.RULE);
            canvas.drawRoundRect(box, r, r, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(dot());
            // Only kinds other than IDLE glow, using the dot colour passed through Theme.alpha
            // with 0.5; the shadow is cleared right after the dot.
            if (kind != IDLE) paint.setShadowLayer(f(6), 0, 0, Theme.alpha(dot(), 0.5f));
            // The dot's centre x is the left padding minus 0.85 of the text size. With the default
            // 35-unit padding and 17-unit text that is 35 - 14.45, about 20.5 units from the left
            // edge, with the 4.5-unit dot centred vertically.
            canvas.drawCircle(getPaddingLeft() - getTextSize() * 0.85f, box.centerY(), f(4.5f), paint);
            paint.clearShadowLayer();
            canvas.restore();
            super.onDraw(canvas);
        }

        Chip set(int kind, String text) {
            // The kind and text are stored together and the view is invalidated, because setText
            // alone would not repaint the dot when only the kind changes.
            this.kind = kind;
            setText(text);
            invalidate();
            return this;
        }

        Chip size(float sp) {
            // Text and padding are rescaled together from one size: left 1.90, top and bottom 0.45
            // and right 0.90 times that size. With 20 this gives 38, 9, 18 and 9 units, and the
            // dot then lands at 38 - 17 = 21 units from the left.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, f(sp));
            setPadding(u(sp * 1.90f), u(sp * 0.45f), u(sp * 0.90f), u(sp * 0.45f));
            return this;
        }

        private int dot() {
            // BUSY and WARN share one colour, and ERROR maps to Theme.WARN; IDLE and any unknown
            // kind fall through to TEXT3.
            switch (kind) {
                case OK:
                    return Theme.ZONAI;
                case BUSY:
                case WARN:
                    return Theme.AMBER;
                case ERROR:
                    return Theme.WARN;
                default:
                    return Theme.TEXT3;
            }
        }
    }

    /** A five-segment meter; {@link #set} updates the lit count. */
    static final class Meter extends View {

        /**
         * The number of segments drawn filled. It is not clamped: values above 5 fill all five and
         * values of 0 or below fill none, because onDraw only compares each segment's index
         * against it.
         */
        private int lit;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Meter(Context context) {
            super(context);
        }

        Meter set(int litSegments) {
            lit = litSegments;
            invalidate();
            return this;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The size is a fixed 160 by 12 units whatever the parent offers; the five segments
            // run from 3 to 157 units across, so they fit with a small margin.
            setMeasuredDimension(u(160), u(12));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Each segment is a parallelogram 26 wide and 10 tall with 6-unit gaps. Its top edge
            // is shifted right by skew = tan(18°) × 10, about 3.25 units. Segment i starts at 3 +
            // 32i units, so the five start at 3, 35, 67, 99 and 131.
            float pipW = f(26), pipH = f(10), gap = f(6), skew = (float) Math.tan(Math.toRadians(18)) * pipH;
            // The colour depends on the count as a whole: with one lit segment (or none) the fill
            // is ZONAI with its glow, and with two or more every lit segment turns AMBER with an
            // amber glow. Unlit segments use one fixed dark colour.
            boolean lowCost = lit <= 1;
            for (int i = 0; i < 5; i++) {
                float x = f(3) + i * (pipW + gap), y = f(1);
                // A new Path is built for each segment on every frame. The paint's style is never
                // changed from the default FILL, so the segments are filled.
                Path pip = new Path();
                pip.moveTo(x + skew, y);
                pip.lineTo(x + pipW, y);
                pip.lineTo(x + pipW - skew, y + pipH);
                pip.lineTo(x, y + pipH);
                pip.close();
                boolean fill = i < lit;
                paint.setColor(fill ? (lowCost ? Theme.ZONAI : Theme.AMBER) : 0xFF2F3B35);
                if (fill) paint.setShadowLayer(f(5), 0, 0, lowCost ? Theme.ZONAI_GLOW : 0x59E3AD55);
                canvas.drawPath(pip, paint);
                paint.clearShadowLayer();
            }
        }
    }

    /** A value from 0 to 100 drawn as a track with a knob. */
    static final class Slider extends View {

        /**
         * Gets the new 0 to 100 value from touch. The slider does not store it, so the owner must
         * call set for the knob to move.
         */
        interface Listener {
            void set(int value);
        }

        /**
         * The owning row, which is focused on touch-down so that dragging the slider also lights
         * the row.
         */
        private final Row row;
        private final Listener listener;
        /**
         * Not clamped by set. onDraw places the knob linearly, so a value outside 0..100 puts the
         * knob off the track.
         */
        private int value;
        private boolean lit;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Slider(Context context, Row row, Listener listener) {
            super(context);
            this.row = row;
            this.listener = listener;
            setClickable(true);
        }

        Slider set(int value) {
            this.value = value;
            invalidate();
            return this;
        }

        void lit(boolean on) {
            // Redraws only when the flag actually changes, since Row.drawableStateChanged calls
            // this on every state change.
            if (lit != on) {
                lit = on;
                invalidate();
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // A fixed 384 by 36 units: the 300-unit track on the left, and the remaining 84 units
            // for the number, which is right-aligned at the view's right edge.
            setMeasuredDimension(u(384), u(36));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float cy = getHeight() / 2f, width = f(300), height = f(8);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Theme.TRACK);
            canvas.drawRoundRect(0, cy - height / 2f, width, cy + height / 2f, height / 2f, height / 2f, paint);
            // The knob centre is at 13 + 274 × value / 100 units: 13 at 0, 150 at 50 and 287 at
            // 100, so the 13-unit inner disc just meets the track's ends at both extremes. The
            // filled part runs from 0 to the knob centre with a gradient that ends in SEL under
            // the knob.
            float fill = f(13) + (width - f(26)) * value / 100f;
            paint.setShader(new LinearGradient(0, 0, fill, 0, Theme.SEL_DIM, Theme.SEL, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(0, cy - height / 2f, fill, cy + height / 2f, height / 2f, height / 2f, paint);
            paint.setShader(null);
            paint.setColor(Theme.SEL);
            // The knob is three stacked discs of 18, 16 and 13 units; the outer disc's glow widens
            // from 4 to 12 units while the row is lit.
            paint.setShadowLayer(f(lit ? 12 : 4), 0, 0, Theme.SEL_GLOW);
            canvas.drawCircle(fill, cy, f(18), paint);
            paint.clearShadowLayer();
            paint.setColor(Theme.INK);
            canvas.drawCircle(fill, cy, f(16), paint);
            paint.setColor(0xFFF4EFD8);
            canvas.drawCircle(fill, cy, f(13), paint);
            paint.setTypeface(Theme.regular);
            paint.setTextSize(f(25));
            paint.setTextAlign(Paint.Align.RIGHT);
            paint.setColor(Theme.TEXT);
            Paint.FontMetrics metrics = paint.getFontMetrics();
            // Moving the baseline by half of ascent plus descent centres the number on cy instead
            // of sitting it on cy.
            canvas.drawText(String.valueOf(value), getWidth(), cy - (metrics.ascent + metrics.descent) / 2f, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // A disabled slider still consumes every touch, so nothing underneath reacts, but it
            // produces no value.
            if (!isEnabled()) return true;
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // On touch-down the parent is told not to intercept, so a scrolling container
                // cannot steal a horizontal drag. The row is also focused, which lights it and,
                // through Row.drawableStateChanged, this slider.
                getParent().requestDisallowInterceptTouchEvent(true);
                if (!row.isFocused()) row.requestFocus();
            }
            // Every event in the gesture, up and cancel included, maps x back to a value with the
            // inverse of the knob formula, clamped to 0..100: x = 150 units gives round(137 / 274
            // × 100) = 50. The listener fires only when that differs from the stored value, so a
            // finger that stays still sends nothing.
            int next = Math.round((event.getX() - f(13)) / (f(300) - f(26)) * 100f);
            next = Math.max(0, Math.min(100, next));
            if (next != value) listener.set(next);
            return true;
        }
    }

    /** A two-armed value control changed by the arrow keys or by its two sides. */
    static final class Selector extends View {

        private final Row row;
        /**
         * The caption is drawn centred; count is the number of option markers drawn underneath,
         * and index is the one highlighted.
         */
        private String text = "";
        private int count;
        private int index;
        private boolean lit;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Selector(Context context, Row row) {
            super(context);
            this.row = row;
            setClickable(true);
        }

        /**
         * Both the caption width and the count feed onMeasure, so a layout pass is requested as
         * well as a redraw. index is not checked: one outside 0..count-1 leaves every marker
         * unhighlighted.
         */
        Selector set(String caption, int options, int current) {
            text = caption;
            count = options;
            index = current;
            requestLayout();
            invalidate();
            return this;
        }

        void lit(boolean on) {
            if (lit != on) {
                lit = on;
                invalidate();
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Measuring sets the same typeface and size onDraw uses, so the width matches the
            // drawn text. The width is at least 300 units, or the caption plus 86 units, which
            // covers the 33 units each arm needs on both sides (20 reach plus 13 length) with room
            // to spare. The height is 34, plus 12 when markers are shown.
            paint.setTypeface(Theme.regular);
            paint.setTextSize(f(25));
            float textWidth = paint.measureText(text);
            setMeasuredDimension(Math.round(Math.max(f(300), textWidth + f(86))),
                    u(34 + (count > 0 ? 12 : 0)));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float cx = getWidth() / 2f, cy = f(17);
            paint.setTypeface(Theme.regular);
            paint.setTextSize(f(25));
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Theme.TEXT);
            Paint.FontMetrics metrics = paint.getFontMetrics();
            canvas.drawText(text, cx, cy - (metrics.ascent + metrics.descent) / 2f, paint);
            // Each arm is a triangle pointing outward: its base sits reach units past the
            // caption's edge, its tip a further arm units out, and it spans 9 units above and
            // below cy. The distance is taken from the measured caption, so the arms move in and
            // out as the caption changes.
            float half = paint.measureText(text) / 2, reach = f(20), arm = f(13), height = f(9);
            paint.setColor(lit ? Theme.SEL : Theme.alpha(Theme.TEXT2, 0.8f));
            Path arms = new Path();
            arms.moveTo(cx - half - reach - arm, cy);
            arms.lineTo(cx - half - reach, cy - height);
            arms.lineTo(cx - half - reach, cy + height);
            arms.close();
            arms.moveTo(cx + half + reach + arm, cy);
            arms.lineTo(cx + half + reach, cy - height);
            arms.lineTo(cx + half + reach, cy + height);
            arms.close();
            canvas.drawPath(arms, paint);
            // With no markers, drawing ends after the caption and arms, matching the shorter
            // height from onMeasure.
            if (count <= 0) return;
            float marker = f(22), thickness = f(4), gap = f(6);
            // The markers are centred: their total width is count × 22 + (count - 1) × 6, so three
            // markers span 78 units, start 39 units left of centre, and sit 4 units tall on the
            // bottom edge.
            float x = cx - (count * marker + (count - 1) * gap) / 2f, y = getHeight() - thickness;
            for (int i = 0; i < count; i++) {
                boolean active = i == index;
                // The active marker is SEL with a glow while lit and TEXT2 otherwise; the rest use
                // PIP.
                paint.setColor(active ? (lit ? Theme.SEL : Theme.TEXT2) : Theme.PIP);
                if (active && lit) paint.setShadowLayer(f(6), 0, 0, Theme.SEL_GLOW);
                canvas.drawRoundRect(x, y, x + marker, y + thickness, thickness / 2f, thickness / 2f, paint);
                paint.clearShadowLayer();
                x += marker + gap;
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Only ACTION_UP acts, so a tap gives exactly one step: the left half sends -1 and the
            // right half +1 through row.step, which applies the dimmed check and the handler. The
            // row is focused first so the tap lights it. Every event is consumed.
            if (event.getAction() == MotionEvent.ACTION_UP && isEnabled()) {
                if (!row.isFocused()) row.requestFocus();
                row.step(event.getX() < getWidth() / 2f ? -1 : 1);
            }
            return true;
        }
    }

    /** A horizontal divider, optionally broken by a small diamond at the centre. */
    static final class Rule extends View {

        private final int color;
        private final boolean joint;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Rule(Context context, boolean withJoint, int color) {
            super(context);
            joint = withJoint;
            this.color = color;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float width = getWidth(), y = getHeight() / 2f;
            paint.setStyle(Paint.Style.STROKE);
            // The stroke is at least 1 pixel wide, so the line does not vanish at small scales.
            paint.setStrokeWidth(Math.max(1f, f(1)));
            paint.setColor(color);
            canvas.drawLine(0, y, width, y, paint);
            if (!joint) return;
            // The joint is a 6-unit diamond at the centre, filled with DEEP to cover the line
            // beneath it and then outlined in a fixed colour.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Theme.DEEP);
            Theme.diamond(canvas, width / 2f, y, f(6), paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(0xFF6F7D62);
            Theme.diamond(canvas, width / 2f, y, f(6), paint);
        }
    }

    /** A progress ring showing a large value, the stage and an estimate at its centre. */
    static final class Ring extends View {

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Rect bounds = new Rect();
        /**
         * Progress from 0 to 1; any negative value means indeterminate, and values above 1 draw as
         * full.
         */
        private float fraction;
        private String big = "";
        private String stage = "";
        private String eta = "";

        Ring(Context context) {
            super(context);
        }

        void set(float progress, String bigText, String stageText, String etaText) {
            // Returning early when nothing changed keeps frequent progress updates from causing
            // redraws. The stored strings are compared with equals and later drawn through
            // centered, which calls isEmpty, so callers pass non-null strings and use "" to hide a
            // line.
            if (fraction == progress && big.equals(bigText) && stage.equals(stageText) && eta.equals(etaText)) return;
            fraction = progress;
            big = bigText;
            stage = stageText;
            eta = etaText;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Everything is laid out on a 560-unit square scaled to the view's shorter side: a
            // 560-pixel view gives unit 1, a 280-pixel one 0.5. The ticks sit at outer = 240
            // units, and the progress ring sits track = 56 units inside that, at radius 184.
            float unit = Math.min(getWidth(), getHeight()) / 560f;
            float cx = getWidth() / 2f, cy = getHeight() / 2f, track = unit * 56, outer = unit * 240;
            boolean indeterminate = fraction < 0;
            float filled = indeterminate ? 0 : Math.min(1, fraction);
            paint.setStyle(Paint.Style.FILL);
            // The background glow is a filled disc of radius 210 units that fades to transparent
            // at its edge.
            paint.setShader(new RadialGradient(
                    cx, cy, unit * 240 - unit * 30, 0xFF1D3830, 0x000D1512, Shader.TileMode.CLAMP));
            canvas.drawCircle(cx, cy, unit * 240 - unit * 30, paint);
            paint.setShader(null);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(3 * unit);
            // There are 72 ticks, one every 5 degrees starting from the top (the -90 degree
            // offset). Every sixth tick, one each 30 degrees, is 18 units long and the rest are 9.
            // A tick lights when i/72 is below the filled fraction: at 0.5, ticks 0 to 35 light,
            // the right half going clockwise from the top.
            for (int i = 0; i < 72; i++) {
                double angle = i / 72.0 * Math.PI * 2 - Math.PI / 2;
                float inner = outer - ((i % 6 == 0) ? 18 : 9) * unit;
                paint.setColor(i / 72f < filled ? Theme.ZONAI : 0xFF33433B);
                canvas.drawLine(cx + outer * (float) Math.cos(angle), cy + outer * (float) Math.sin(angle),
                        cx + inner * (float) Math.cos(angle), cy + inner * (float) Math.sin(angle), paint);
            }
            paint.setStrokeWidth(2 * unit);
            paint.setColor(Theme.alpha(Theme.GOLD_DIM, 0.6f));
            // A thin decorative circle at 200 units, between the ticks and the progress ring.
            canvas.drawCircle(cx, cy, outer - 40 * unit, paint);

            float radius = outer - track;
            paint.setStrokeWidth(10 * unit);
            paint.setColor(0xFF26332D);
            canvas.drawCircle(cx, cy, radius, paint);
            RectF arc = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
            paint.setColor(Theme.SEL);
            paint.setShadowLayer(8 * unit, 0, 0, Theme.SEL_GLOW);
            // Indeterminate mode draws a 70-degree arc that turns once every 2400 ms of uptime and
            // posts another invalidate for the next frame, so the view keeps redrawing for as long
            // as fraction stays negative. Determinate mode sweeps clockwise from the top by filled
            // × 360 degrees and draws nothing at 0.
            if (indeterminate) {
                float spin = (android.os.SystemClock.uptimeMillis() % 2400) / 2400f;
                canvas.drawArc(arc, spin * 360 - 90, 70, false, paint);
                postInvalidateOnAnimation();
            } else if (filled > 0) {
                canvas.drawArc(arc, -90, filled * 360, false, paint);
            }
            paint.clearShadowLayer();

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Theme.GOLD);
            // A gold diamond marks the start of the progress ring at the top.
            Theme.diamond(canvas, cx, cy - outer + track, 11 * unit, paint);

            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setTypeface(Theme.semibold);
            paint.setTextSize(96 * unit);
            paint.setColor(0xFFF6F0D8);
            paint.setShadowLayer(30 * unit, 0, 0, Theme.ZONAI_GLOW);
            // The large text is centred on its own glyph bounds (cap true) 26 units above the
            // centre. The stage and estimate lines below are centred by font metrics instead, so
            // their differing glyph heights do not shift their baselines.
            centered(canvas, big, cx, cy - 26 * unit, true);
            paint.clearShadowLayer();
            paint.setTypeface(Theme.regular);
            paint.setTextSize(22 * unit);
            paint.setColor(Theme.TEXT2);
            centered(canvas, stage, cx, cy + 50 * unit, false);
            paint.setTextSize(18 * unit);
            paint.setColor(Theme.TEXT3);
            centered(canvas, eta, cx, cy + 86 * unit, false);
        }

        private void centered(Canvas canvas, String value, float cx, float baseline, boolean cap) {
            // Empty strings are skipped. Horizontal centring uses the measured glyph bounds with
            // LEFT alignment, which accounts for the glyph's side bearing; vertical centring uses
            // the glyph bounds when cap is true and the font's ascent and descent otherwise.
            if (value.isEmpty()) return;
            paint.getTextBounds(value, 0, value.length(), bounds);
            Paint.FontMetrics metrics = paint.getFontMetrics();
            canvas.drawText(value, cx - bounds.exactCenterX(),
                    baseline - (cap ? bounds.exactCenterY() : (metrics.ascent + metrics.descent) / 2f), paint);
        }
    }

    /** One numbered step with a state marker, a title and a detail line. */
    static final class Step extends LinearLayout {

        /**
         * The state is final and set in the constructor, so a step that changes state is shown by
         * building a new Step.
         */
        static final int UPCOMING = 0;
        static final int CURRENT = 1;
        static final int DONE = 2;
        static final int FAILED = 3;

        private final int state;
        private final int number;
        private final boolean last;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Step(Context context, int number, String title, String detail, int state, boolean last) {
            super(context);
            this.state = state;
            this.number = number;
            this.last = last;
            setOrientation(HORIZONTAL);
            setWillNotDraw(false);
            LinearLayout copy = column(context);
            // The title is 26 units and uses TEXT_LIT for the current step; the detail turns WARN
            // for a failed step. The text column starts 66 units in, clearing the 42-unit marker
            // that onDraw paints at the left.
            copy.addView(text(context, title, false, 26, state == CURRENT ? Theme.TEXT_LIT : Theme.TEXT),
                    margins(size(-1, -2), 0, 6, 0, 0));
            TextView body = text(context, detail, false, 18, state == FAILED ? Theme.WARN : Theme.TEXT3);
            body.setLineSpacing(0, 1.3f);
            copy.addView(body, margins(size(-1, -2), 0, 6, 0, 0));
            addView(copy, margins(new LayoutParams(-1, -2), 66, 0, 0, 0));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float cx = f(22), cy = f(22), r = f(21);
            // The connector to the next step runs from 28 units below the marker's centre, 7 units
            // under its circle, down to 6 units above the bottom, and the last step leaves it out.
            // A finished step gets a gradient connector; the others get one flat fixed colour.
            if (!last) {
                paint.setStyle(Paint.Style.FILL);
                if (state == DONE) {
                    paint.setShader(new LinearGradient(0, cy + f(28), 0, getHeight(),
                            Theme.ZONAI, 0xFF2F6F60, Shader.TileMode.CLAMP));
                } else {
                    paint.setColor(0xFF33433B);
                }
                canvas.drawRect(cx - f(1), cy + f(28), cx + f(1), getHeight() - f(6), paint);
                paint.setShader(null);
            }

            paint.setStyle(Paint.Style.FILL);
            // The disc is filled SEL with a glow for the current step and DEEP otherwise. The ring
            // is ZONAI when done, SEL when current, WARN when failed, and a fixed grey for
            // upcoming or any other value.
            paint.setColor(state == CURRENT ? Theme.SEL : Theme.DEEP);
            if (state == CURRENT) paint.setShadowLayer(f(9), 0, 0, Theme.SEL_GLOW);
            canvas.drawCircle(cx, cy, r, paint);
            paint.clearShadowLayer();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(f(2));
            paint.setColor(state == DONE ? Theme.ZONAI : state == CURRENT ? Theme.SEL : state == FAILED ? Theme.WARN : 0xFF44554C);
            if (state == DONE) paint.setShadowLayer(f(6), 0, 0, Theme.ZONAI_GLOW);
            canvas.drawCircle(cx, cy, r, paint);
            paint.clearShadowLayer();
            // A finished step shows a 24-unit check icon in place of text and returns. The others
            // print "!" when failed or the step number otherwise, centred in the disc by font
            // metrics.
            if (state == DONE) {
                Icon.draw(canvas, "check", cx - f(12), cy - f(12), f(24), Theme.ZONAI, paint);
                return;
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setTypeface(Theme.semibold);
            paint.setTextSize(f(20));
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(state == CURRENT ? Theme.KEY_INK : state == FAILED ? Theme.WARN : Theme.TEXT3);
            Paint.FontMetrics metrics = paint.getFontMetrics();
            canvas.drawText(state == FAILED ? "!" : String.valueOf(number), cx,
                    cy - (metrics.ascent + metrics.descent) / 2f, paint);
        }
    }

    /** A grid of slots, each a picture with a title and a time, scaled down to fit. */
    static final class SlotGrid extends View {

        static final class Cell {

            /**
             * picture may be null; onDraw then shows a placeholder icon in its place.
             */
            final Bitmap picture;
            final String title;
            final String time;

            Cell(Bitmap picture, String title, String time) {
                this.picture = picture;
                this.title = title;
                this.time = time;
            }
        }

        /**
         * Cell geometry in layout units before scaling: a 224 by 126 picture, 24 units between
         * columns, and 50 units below each picture for the title and time, so each grid row is 176
         * units tall.
         */
        static final float W = 224;
        static final float H = 126;
        static final float GAP = 24;
        static final float LABEL = 50;
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        private final TextPaint label = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        /**
         * set copies the given cells into this list, so later changes to the caller's list do not
         * reach the grid until set is called again.
         */
        private final java.util.List<Cell> cells = new java.util.ArrayList<>();
        private final RectF frame = new RectF();
        private final android.graphics.Path clip = new android.graphics.Path();
        /**
         * Chosen in onMeasure and read by onDraw; before the first measure the grid draws 2
         * columns at full scale.
         */
        private int columns = 2;
        private float scale = 1f;

        SlotGrid(Context context) {
            super(context);
        }

        SlotGrid set(java.util.List<Cell> value) {
            cells.clear();
            cells.addAll(value);
            requestLayout();
            invalidate();
            return this;
        }

        private int rows(int span) {
            // Ceiling division: 5 cells in 2 columns give (5 + 1) / 2 = 3 rows, and in 3 columns
            // (5 + 2) / 3 = 2.
            return (cells.size() + span - 1) / span;
        }

        private static float width(int span) {
            // The width of span tiles plus the gaps between them: 472 units for 2 and 720 for 3.
            return f(span * W + (span - 1) * GAP);
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            int widthMode = MeasureSpec.getMode(widthSpec), heightMode = MeasureSpec.getMode(heightSpec);
            // An UNSPECIFIED dimension counts as unlimited, so only a real bound can shrink the
            // grid.
            float availW = widthMode == MeasureSpec.UNSPECIFIED ? Float.MAX_VALUE : MeasureSpec.getSize(widthSpec);
            float availH = heightMode == MeasureSpec.UNSPECIFIED ? Float.MAX_VALUE : MeasureSpec.getSize(heightSpec);
            columns = 2;
            scale = 1f;
            float best = -1f;
            // Tries 2 and then 3 columns, working out for each the scale, at most 1, at which the
            // whole grid fits both ways. A span replaces the current choice only if its scale is
            // more than 0.001 larger, so ties stay at 2 columns, and the loop stops at the first
            // span that fits unscaled. Taking units as pixels, 5 cells in 800 by 300: 2 columns
            // need 472 by 528, a scale of 0.568; 3 columns need 720 by 352, a scale of 0.852, so 3
            // columns win.
            for (int span = 2; span <= 3; span++) {
                float candidate = Math.min(1f,
                        Math.min(availW / width(span), availH / Math.max(1f, f(rows(span) * (H + LABEL)))));
                if (candidate > best + 0.001f) {
                    columns = span;
                    scale = candidate;
                    best = candidate;
                }
                if (candidate >= 1f) break;
            }
            // The final size is the scaled grid rounded up. An EXACTLY spec overrides it;
            // otherwise it is capped at the available space, which for UNSPECIFIED is
            // Float.MAX_VALUE clamped to Integer.MAX_VALUE before the cast.
            int fullWidth = (int) Math.ceil(width(columns) * scale);
            int fullHeight = (int) Math.ceil(f(rows(columns) * (H + LABEL)) * scale);
            setMeasuredDimension(widthMode == MeasureSpec.EXACTLY ? MeasureSpec.getSize(widthSpec)
                            : Math.min(fullWidth, (int) Math.min(availW, Integer.MAX_VALUE)),
                    heightMode == MeasureSpec.EXACTLY ? MeasureSpec.getSize(heightSpec)
                            : Math.min(fullHeight, (int) Math.min(availH, Integer.MAX_VALUE)));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (scale <= 0f) return;
            canvas.save();
            // All cells are drawn at unscaled layout positions under one canvas scale, so
            // shrinking the grid shrinks pictures and text together.
            canvas.scale(scale, scale);
            float radius = f(8);
            for (int i = 0; i < cells.size(); i++) {
                Cell cell = cells.get(i);
                // Cells fill row by row: with 3 columns, index 4 sits in column 1 of row 1, at x =
                // 248 and y = 176 units.
                float x = f((i % columns) * (W + GAP));
                float y = f((i / columns) * (H + LABEL));
                frame.set(x, y, x + f(W), y + f(H));
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Theme.SLATE);
                canvas.drawRoundRect(frame, radius, radius, paint);

                if (cell.picture != null) {
                    canvas.save();
                    clip.rewind();
                    // The picture is clipped to the tile's rounded rectangle and stretched to fill
                    // it, since a null source rectangle means the whole bitmap. The clip is saved
                    // and restored for each cell so it does not cut off the outline and text drawn
                    // after it.
                    clip.addRoundRect(frame, radius, radius, android.graphics.Path.Direction.CW);
                    canvas.clipPath(clip);
                    canvas.drawBitmap(cell.picture, null, frame, paint);
                    canvas.restore();
                } else {
                    paint.setColor(Theme.TEXT3);
                    Icon.draw(canvas, "save", frame.centerX() - f(18), frame.centerY() - f(18), f(36),
                            Theme.TEXT3, paint);
                }
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(Math.max(1f, f(1)));
                paint.setColor(Theme.RULE);
                canvas.drawRoundRect(frame, radius, radius, paint);

                paint.setStyle(Paint.Style.FILL);
                paint.setTypeface(Theme.semibold);
                paint.setTextSize(f(19));
                paint.setColor(Theme.TEXT);
                // The title's baseline is 24 units below the picture (150 against 126) and it is
                // drawn as is. The time line at 170 is ellipsized to the tile width so it cannot
                // run into the next column.
                canvas.drawText(cell.title, x, y + f(150), paint);
                label.setTypeface(Theme.regular);
                label.setTextSize(f(16));
                label.setColor(Theme.TEXT2);
                CharSequence shown = android.text.TextUtils.ellipsize(
                        cell.time, label, f(W), android.text.TextUtils.TruncateAt.END);
                canvas.drawText(shown.toString(), x, y + f(170), label);
            }
            canvas.restore();
        }
    }

    /** One stage with a state marker, a detail line, a small progress bar and a status text. */
    static final class StageRow extends LinearLayout {

        /**
         * Any value other than these falls back to TEXT3 in set and to the fixed grey ring in
         * onDraw.
         */
        static final int PENDING = 0;
        static final int ACTIVE = 1;
        static final int DONE = 2;
        static final int FAILED = 3;
        static final int SKIPPED = 4;

        /**
         * Both this row's onDraw and the anonymous mini bar read state and fraction, so set
         * updates them before invalidating both views.
         */
        private int state;
        private float fraction;
        private final TextView status;
        private final TextView detail;
        private final View mini;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        StageRow(Context context, String title, String label) {
            super(context);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            setWillNotDraw(false);
            LinearLayout copy = column(context);
            LinearLayout top = row(context);
            // Bottom gravity puts the smaller uppercased label near the title's baseline, and its
            // 3-unit bottom margin lifts it slightly.
            top.setGravity(Gravity.BOTTOM);
            top.addView(text(context, title, false, 24, Theme.TEXT));
            if (label != null) {
                // Uppercasing with Locale.ROOT makes the result the same whatever the device
                // language, which matters for letters such as i in Turkish.
                TextView badge = text(context, label.toUpperCase(java.util.Locale.ROOT),
                        false, 14, Theme.TEXT3);
                badge.setLetterSpacing(0.14f);
                top.addView(badge, margins(size(-2, -2), 12, 0, 0, 3));
            }
            copy.addView(top);
            detail = text(context, "", false, 17, Theme.TEXT3);
            detail.setSingleLine(true);
            detail.setEllipsize(android.text.TextUtils.TruncateAt.END);
            copy.addView(detail, margins(size(-1, -2), 0, 3, 0, 0));
            mini = new View(context) {
                @Override
                protected void onDraw(Canvas canvas) {
                    float width = getWidth(), height = getHeight();
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(0xFF2A3530);
                    canvas.drawRoundRect(0, 0, width, height, height / 2, height / 2, paint);
                    // The bar's track fills the whole view. A fraction from 0 to 1 fills from the
                    // left, values above 1 fill it completely, and 0 draws no segment because end
                    // is not greater than start.
                    float end = fraction < 0 ? width
                            : Math.min(1, fraction) * width;
                    float start = 0;
                    // A negative fraction shows a sweeping indeterminate segment.
                    if (fraction < 0) {
                        float cycle = (android.os.SystemClock.uptimeMillis() % 1600) / 1600f;
                        // center runs from 0 to 1.4 widths over 1600 ms, trailing a 0.4-wide
                        // window clipped to the bar. At cycle 0.5 center is 0.7, and the segment
                        // spans 0.3 to 0.7 of the width. Near the end of the cycle start reaches
                        // the width and nothing is drawn.
                        float center = cycle * 1.4f;
                        start = Math.max(0, (center - 0.4f) * width);
                        end = Math.min(width, center * width);
                        postInvalidateOnAnimation();
                    }
                    if (end > start) {
                        paint.setColor(Theme.SEL);
                        canvas.drawRoundRect(start, 0, end, height, height / 2, height / 2, paint);
                    }
                }
            };
            // The mini bar is 520 by 5 units, and set shows it only for ACTIVE stages, so its own
            // animation runs only while the stage is active.
            copy.addView(mini, margins(size(520, 5), 0, 10, 0, 0));
            // The text column starts 62 units in, clearing the state ring drawn at x = 20 with
            // radius 19.
            addView(copy, margins(new LayoutParams(0, -2, 1), 62, 0, 0, 0));
            status = text(context, "", false, 19, Theme.TEXT3);
            status.setGravity(Gravity.END);
            addView(status, margins(new LayoutParams(-2, -2), 12, 0, 0, 0));
            // A minimum width of 180 units keeps the status text of stacked rows aligned on the
            // right even when it is short.
            status.setMinWidth(u(180));
        }

        void set(int value, float progress, String result, String current) {
            state = value;
            fraction = progress;
            status.setText(result);
            // The status colour follows the state: ZONAI when done, SEL when active, WARN when
            // failed, AMBER when skipped, and TEXT3 otherwise.
            status.setTextColor(value == DONE ? Theme.ZONAI : value == ACTIVE ? Theme.SEL
                    : value == FAILED ? Theme.WARN : value == SKIPPED ? Theme.AMBER : Theme.TEXT3);
            detail.setText(current == null ? "" : current);
            // The detail line collapses when null or empty, so the row shrinks instead of keeping
            // a blank line.
            detail.setVisibility(current == null || current.isEmpty() ? GONE : VISIBLE);
            mini.setVisibility(value == ACTIVE ? VISIBLE : GONE);
            mini.invalidate();
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float cx = f(20), cy = getHeight() / 2f, radius = f(19);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(f(2));
            // The ring uses the same mapping as the status colour in set, except that a fixed grey
            // replaces TEXT3.
            int ring = state == DONE ? Theme.ZONAI : state == ACTIVE ? Theme.SEL
                    : state == FAILED ? Theme.WARN : state == SKIPPED ? Theme.AMBER : 0xFF44554C;
            paint.setColor(ring);
            if (state == ACTIVE) paint.setShadowLayer(f(7), 0, 0, Theme.SEL_GLOW);
            canvas.drawCircle(cx, cy, radius, paint);
            paint.clearShadowLayer();
            if (state == DONE) {
                Icon.draw(canvas, "check", cx - f(11), cy - f(11), f(22), Theme.ZONAI, paint);
            } else if (state == ACTIVE) {
                // The active marker pulses over a 1400 ms cycle with glow = 0.5 + 0.5 sin(2π
                // phase), so the shadow radius runs from 3 units at phase 0.75 to 8 units at phase
                // 0.25. postInvalidateOnAnimation keeps it redrawing while the state is ACTIVE.
                float phase = (android.os.SystemClock.uptimeMillis() % 1400) / 1400f;
                float glow = (float) (0.5 + 0.5 * Math.sin(phase * Math.PI * 2));
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Theme.SEL);
                paint.setShadowLayer(f(3 + glow * 5), 0, 0, Theme.SEL_GLOW);
                Theme.diamond(canvas, cx, cy, f(8.5f), paint);
                paint.clearShadowLayer();
                postInvalidateOnAnimation();
            } else if (state == FAILED || state == SKIPPED) {
                // Failed and skipped stages show a 14-unit dash inside the ring, in the ring's
                // colour.
                paint.setStrokeWidth(f(2));
                paint.setStrokeCap(Paint.Cap.ROUND);
                canvas.drawLine(cx - f(7), cy, cx + f(7), cy, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Theme.RULE_SOFT);
            // A hairline separator at least 1 pixel tall across the bottom of each row.
            canvas.drawRect(0, getHeight() - Math.max(1, f(1)), getWidth(), getHeight(), paint);
        }
    }

    /** The full-screen background: a radial glow, seeded contour rings and the screen frame. */
    static final class Backdrop extends View {

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * One closed contour path per ring, in design units; the styles entry at the same index
         * holds its colour and stroke width.
         */
        private final java.util.List<android.graphics.Path> paths = new java.util.ArrayList<>();
        private final java.util.List<int[]> styles = new java.util.ArrayList<>();
        private final RectF box = new RectF();
        // Each entry: centre x, centre y, ring count, first radius, ring gap, strength.
        private static final float[][] CENTERS = {
                {1430, 470, 26, 30, 24, 1.0f},
                {260, 930, 18, 40, 26, 0.80f},
                {880, 60, 12, 60, 28, 0.60f},
        };

        Backdrop(Context context, int seed) {
            super(context);
            // The seed is read as an unsigned 32-bit value and held in a one-element array so
            // next() can advance it in place. Every random number is drawn in a fixed order, so
            // the same seed always gives the same contours.
            long[] state = {seed & 0xFFFFFFFFL};
            for (float[] spec : CENTERS) {
                float cx = spec[0], cy = spec[1], baseR = spec[3], gap = spec[4], strength = spec[5];
                double[][] harmonics = new double[4][];
                // Each centre gets four harmonics, at frequencies 1, 2, 3 and 5. The amplitude is
                // drawn in [0.05, 0.13) and stored as amp / frequency × 2, so higher frequencies
                // wobble less: a draw of 0.5 gives amp 0.09, stored as 0.18 for frequency 1 and
                // 0.036 for frequency 5. The phase is drawn in [0, 6.28).
                int[] harmonicHz = {1, 2, 3, 5};
                for (int i = 0; i < harmonics.length; i++) {
                    double amp = next(state) * 0.08 + 0.05;
                    harmonics[i] = new double[]{harmonicHz[i], amp / harmonicHz[i] * 2,
                            next(state) * 6.28};
                }
                // Ring radii step outward from the first radius by the gap, e.g. 30, 54 and 78 for
                // the first centre. Each ring has 97 points; every frequency is a whole number, so
                // the point at 2π repeats the first.
                for (int ring = 0; ring < spec[2]; ring++) {
                    double baseline = baseR + ring * gap;
                    android.graphics.Path path = new android.graphics.Path();
                    for (int i = 0; i <= 96; i++) {
                        double angle = i / 96.0 * Math.PI * 2;
                        double radius = baseline;
                        for (double[] harmonic : harmonics) {
                            // Each harmonic adds a share of the ring's own radius, so outer rings
                            // wobble in the same proportion as inner ones. The ring × 0.07 ×
                            // frequency phase shift turns each harmonic a little further on every
                            // ring, so neighbouring rings stay similar but drift.
                            radius += harmonic[1] * baseline
                                    * Math.sin(harmonic[0] * angle + harmonic[2] + ring * 0.07 * harmonic[0]);
                        }
                        // Stretching by 1.25 horizontally and 0.82 vertically flattens the
                        // contours into wide ovals.
                        float x = (float) (cx + Math.cos(angle) * radius * 1.25);
                        float y = (float) (cy + Math.sin(angle) * radius * 0.82);
                        if (i == 0) path.moveTo(x, y);
                        else path.lineTo(x, y);
                    }
                    path.close();
                    paths.add(path);
                    // Every fifth ring (indices 4, 9, 14 and so on) is an accent: alpha 0.12
                    // instead of 0.055, scaled by the centre's strength, a lighter tint, and
                    // stroke 14 instead of 10. The stroke is stored in tenths of a unit, which
                    // onDraw divides by 10 to get 1.4 or 1.0. The three centres give 26 + 18 + 12
                    // = 56 rings.
                    boolean accent = ring % 5 == 4;
                    float alpha = (accent ? 0.12f : 0.055f) * strength;
                    int tint = accent ? 0xFFAABE96 : 0xFF96AF8C;
                    styles.add(new int[]{Theme.alpha(tint, alpha), accent ? 14 : 10});
                }
            }
        }

        /** A linear congruential step returning a value in [0, 1). */
        private static double next(long[] state) {
            // The state is multiplied and incremented, then masked back to 32 bits; dividing by
            // 2^32 maps it into [0, 1).
            state[0] = (1664525L * state[0] + 1013904223L) & 0xFFFFFFFFL;
            return state[0] / 4294967296.0;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float unit = Theme.scale;
            float width = getWidth(), height = getHeight();
            // The design-sized art area is centred in the view at Theme.scale, and left and top
            // may be negative when the view is smaller than the art.
            float artWidth = Theme.DESIGN_W * unit;
            float left = (width - artWidth) / 2;
            float artHeight = Theme.DESIGN_H * unit;
            float top = (height - artHeight) / 2;
            // The gradient is defined on a unit circle, and the matrix stretches it to an ellipse
            // 0.70 of the art width by 0.80 of its height, centred 68% across and 42% down the
            // art. Because the rectangle covers the whole view, margins outside the art still get
            // the outer colour.
            RadialGradient glow = new RadialGradient(0, 0, 1,
                    new int[]{0xFF1C2C26, 0xFF101915, 0xFF070B0A},
                    new float[]{0, 0.48f, 1}, Shader.TileMode.CLAMP);
            Matrix matrix = new Matrix();
            matrix.setScale(artWidth * 0.70f, artHeight * 0.80f);
            matrix.postTranslate(left + artWidth * 0.68f, top + artHeight * 0.42f);
            glow.setLocalMatrix(matrix);
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(glow);
            canvas.drawRect(0, 0, width, height, paint);
            paint.setShader(null);

            canvas.save();
            // From here on, drawing is in design units: the contour paths were built in them, and
            // the frame box 26..1894 by 26..1054 sits 26 units inside a 1920 by 1080 area.
            canvas.translate(left, top);
            canvas.scale(unit, unit);
            paint.setStyle(Paint.Style.STROKE);
            for (int i = 0; i < paths.size(); i++) {
                paint.setColor(styles.get(i)[0]);
                paint.setStrokeWidth(styles.get(i)[1] / 10f);
                canvas.drawPath(paths.get(i), paint);
            }
            box.set(26, 26, 1894, 1054);
            // Ten 8-unit strokes, inset 8, 16 and so on up to 80 units inside the frame, build an
            // inner shadow, black at alpha 0.10 falling by 0.01 each step. Their radius shrinks by
            // 8 each time (34, 26, 18, 10) and is held at 4 from the fifth stroke on.
            for (int i = 0; i < 10; i++) {
                paint.setColor(Theme.alpha(0xFF000000, (10 - i) / 10f * 0.10f));
                paint.setStrokeWidth(8);
                RectF shadow = new RectF(box);
                shadow.inset(8 + i * 8, 8 + i * 8);
                canvas.drawRoundRect(shadow, Math.max(4, 34 - i * 8), Math.max(4, 34 - i * 8), paint);
            }
            paint.setStrokeWidth(5);
            paint.setColor(0xE6121B17);
            RectF bezel = new RectF(box);
            bezel.inset(4, 4);
            canvas.drawRoundRect(bezel, 30, 30, paint);
            paint.setStrokeWidth(1);
            paint.setColor(0xFF26332C);
            bezel.inset(3, 3);
            canvas.drawRoundRect(bezel, 27, 27, paint);
            paint.setColor(0x99000000);
            bezel.set(box);
            bezel.inset(1.5f, 1.5f);
            canvas.drawRoundRect(bezel, 32, 32, paint);
            paint.setStrokeWidth(2);
            paint.setColor(0xFF2F3C35);
            canvas.drawRoundRect(box, 34, 34, paint);
            paint.setStyle(Paint.Style.FILL);
            // Two short highlights from 900 to 1020 units across sit on the top and bottom edges
            // of the frame and fade out at both ends; the same shader serves both draws.
            paint.setShader(new LinearGradient(900, 0, 1020, 0,
                    new int[]{0, 0xFF4B5C52, 0}, null, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(900, 23, 1020, 27, 2, 2, paint);
            canvas.drawRoundRect(900, 1053, 1020, 1057, 2, 2, paint);
            paint.setShader(null);
            canvas.restore();
        }
    }

    /** A focusable button; the primary one is filled. */
    static final class Action extends TextView {

        /**
         * A primary button gets a gradient fill and KEY_INK text; the others get a flat GLASS2
         * fill and TEXT.
         */
        private final boolean primary;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF box = new RectF();

        Action(Context context, String caption, boolean primary, View.OnClickListener onClick) {
            super(context);
            this.primary = primary;
            setText(caption);
            setTypeface(Theme.semibold);
            setTextSize(TypedValue.COMPLEX_UNIT_PX, f(22));
            setIncludeFontPadding(false);
            setGravity(Gravity.CENTER);
            setSingleLine(true);
            setTextColor(primary ? Theme.KEY_INK : Theme.TEXT);
            // Padding, a 200-unit minimum width and centred single-line text give buttons a
            // consistent size; the background is removed because onDraw paints it.
            setPadding(u(36), u(16), u(36), u(16));
            setMinWidth(u(200));
            setFocusable(true);
            setClickable(true);
            setOnClickListener(onClick);
            setDefaultFocusHighlightEnabled(false);
            setBackground(null);
        }

        @Override
        protected void drawableStateChanged() {
            super.drawableStateChanged();
            // Focus and press changes only need a repaint, since onDraw reads isFocused and
            // isPressed directly.
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.save();
            // The same scroll compensation as in Chip keeps the drawn button on the view's bounds;
            // super.onDraw draws the text afterwards.
            canvas.translate(getScrollX(), getScrollY());
            float radius = f(14);
            // The box is inset 8 units on the left and right, leaving room for the 7-unit diamonds
            // that are centred on its side edges when lit.
            box.set(f(8), f(2), getWidth() - f(8), getHeight() - f(2));
            boolean on = isFocused() || isPressed();
            paint.setStyle(Paint.Style.FILL);
            if (primary) paint.setShader(new LinearGradient(0, box.top, 0, box.bottom,
                    Theme.SEL, Theme.SEL_DIM, Shader.TileMode.CLAMP));
            else paint.setColor(Theme.GLASS2);
            if (on) paint.setShadowLayer(f(14), 0, 0, Theme.SEL_GLOW);
            canvas.drawRoundRect(box, radius, radius, paint);
            paint.setShader(null);
            paint.clearShadowLayer();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(f(on ? 2 : 1));
            // The border is TEXT_LIT on a lit primary, SEL on a lit secondary, SEL on an unlit
            // primary and RULE on an unlit secondary. It is 2 units wide when lit and 1 otherwise.
            paint.setColor(on ? (primary ? Theme.TEXT_LIT : Theme.SEL) : (primary ? Theme.SEL : Theme.RULE));
            canvas.drawRoundRect(box, radius, radius, paint);
            if (on) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Theme.SEL);
                paint.setShadowLayer(f(6), 0, 0, Theme.SEL_GLOW);
                Theme.diamond(canvas, box.left, box.centerY(), f(7), paint);
                Theme.diamond(canvas, box.right, box.centerY(), f(7), paint);
                paint.clearShadowLayer();
            }
            canvas.restore();
            super.onDraw(canvas);
        }

        @Override
        public void setEnabled(boolean value) {
            // A disabled button fades to 40% and becomes unfocusable, so D-pad navigation skips
            // it; enabling it again restores both.
            super.setEnabled(value);
            setAlpha(value ? 1f : 0.40f);
            setFocusable(value);
        }
    }

    /** A rounded vertical panel, optionally marked with two corner notches. */
    static final class Panel extends LinearLayout {

        private final boolean notch;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF box = new RectF();

        Panel(Context context, boolean withNotch, float padX, float padY) {
            super(context);
            notch = withNotch;
            setOrientation(VERTICAL);
            setWillNotDraw(false);
            setClipChildren(false);
            setClipToPadding(false);
            // The padding is symmetric on each axis, and clipping is off so the drop shadow and
            // children can extend past the panel.
            setPadding(u(padX), u(padY), u(padX), u(padY));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float width = getWidth(), height = getHeight();
            float radius = f(18);
            box.set(0, 0, width, height);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Theme.GLASS);
            // The body casts a shadow shifted 18 units down with a 20-unit blur; the shadow is
            // cleared before the strokes so only the fill casts it.
            paint.setShadowLayer(f(20), 0, f(18), 0x59000000);
            canvas.drawRoundRect(box, radius, radius, paint);
            paint.clearShadowLayer();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(f(4));
            paint.setColor(0x590A100E);
            // An inner dark stroke 2.5 units in, with the radius reduced by 2 so it follows the
            // outer corner.
            box.inset(f(2.5f), f(2.5f));
            canvas.drawRoundRect(box, radius - f(2), radius - f(2), paint);
            paint.setStrokeWidth(f(1));
            paint.setColor(0x0AFFFFFF);
            // A faint highlight line along the top, stopping one radius short of each end so it
            // stays off the rounded corners.
            canvas.drawLine(radius, f(1.5f), width - radius, f(1.5f), paint);
            box.set(f(0.5f), f(0.5f), width - f(0.5f), height - f(0.5f));
            paint.setColor(Theme.RULE);
            canvas.drawRoundRect(box, radius, radius, paint);
            // The notches are two L-shaped brackets with a rounded 8-unit corner and 22-unit arms,
            // placed 11 units in from the top-left and bottom-right corners.
            if (notch) {
                paint.setStrokeWidth(f(2));
                paint.setColor(0xFF5D6B65);
                float inset = f(11), arm = f(22), corner = f(8);
                android.graphics.Path path = new android.graphics.Path();
                path.moveTo(inset, inset + arm);
                path.lineTo(inset, inset + corner);
                path.quadTo(inset, inset, inset + corner, inset);
                path.lineTo(inset + arm, inset);
                canvas.drawPath(path, paint);
                path.reset();
                path.moveTo(width - inset, height - inset - arm);
                path.lineTo(width - inset, height - inset - corner);
                path.quadTo(width - inset, height - inset, width - inset - corner, height - inset);
                path.lineTo(width - inset - arm, height - inset);
                canvas.drawPath(path, paint);
            }
        }
    }

    /** A focusable preset card whose badge is shown while it is active. */
    static final class PresetCard extends LinearLayout {

        private final TextView badge;
        private boolean active;
        private final RectF box = new RectF();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        PresetCard(Context context, String title, String body, String recommendation, String badgeText,
                   View.OnClickListener onClick) {
            super(context);
            setOrientation(VERTICAL);
            setWillNotDraw(false);
            setFocusable(true);
            setClickable(true);
            setOnClickListener(onClick);
            setDefaultFocusHighlightEnabled(false);
            setPadding(u(25), u(12), u(21), u(12));

            badge = text(context, badgeText, true, 13, Theme.ZONAI);
            badge.setLetterSpacing(0.12f);
            badge.setGravity(Gravity.END);
            // The badge starts INVISIBLE rather than GONE, so its height is always reserved and
            // switching active does not shift the rest of the card.
            badge.setVisibility(INVISIBLE);
            addView(badge, size(-1, -2));

            LinearLayout top = row(context);
            Icon mark = new Icon(context, "perf", Theme.ZONAI);
            top.addView(mark, size(26, 26));
            TextView name = text(context, title, false, 24, Theme.TEXT);
            name.setSingleLine(true);
            top.addView(name, margins(size(-2, -2), 12, 0, 0, 0));
            addView(top, margins(size(-1, -2), 0, 2, 0, 0));
            TextView detail = text(context, body, false, 17, Theme.TEXT3);
            detail.setSingleLine(true);
            detail.setEllipsize(android.text.TextUtils.TruncateAt.END);
            addView(detail, margins(size(-1, -2), 0, 10, 0, 0));
            // The weighted spacer pushes the recommendation text to the bottom when the card is taller
            // than its content.
            addView(space(context), new LayoutParams(-1, 0, 1));
            // A null recommendation still gets a view, left GONE, so the card has the same
            // children either way.
            TextView recommendationText = text(context, recommendation == null ? "" : recommendation, false, 14, Theme.AMBER);
            recommendationText.setLineSpacing(0, 1.1f);
            recommendationText.setVisibility(recommendation == null ? GONE : VISIBLE);
            addView(recommendationText);
        }

        PresetCard active(boolean value) {
            // Active only switches the badge and the drawn fill and border; focus is separate, so
            // a card can be active, focused, both or neither.
            active = value;
            badge.setVisibility(value ? VISIBLE : INVISIBLE);
            invalidate();
            return this;
        }

        @Override
        protected void drawableStateChanged() {
            super.drawableStateChanged();
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The box is inset 7 units on both sides: the left edge is set to 7, and the right
            // edge is the width minus 7.
            float inset = f(7), width = getWidth() - inset, height = getHeight(), radius = f(16);
            box.set(inset, 0, width, height);
            boolean on = isFocused() || isPressed();
            paint.setStyle(Paint.Style.FILL);
            // Active cards get a vertical gradient fill; the others get a flat GLASS2 fill.
            if (active) paint.setShader(new LinearGradient(0, 0, 0, height,
                    0x1F57DFBF, 0xCC141F1B, Shader.TileMode.CLAMP));
            else paint.setColor(Theme.GLASS2);
            canvas.drawRoundRect(box, radius, radius, paint);
            paint.setShader(null);
            // A focused or pressed card draws the shared selection over the fill and returns, so
            // the active outline and its glow are not drawn while lit.
            if (on) {
                Theme.selection(canvas, box, radius, paint);
                return;
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(f(active ? 1.5f : 1));
            paint.setColor(active ? 0xB357DFBF : Theme.RULE);
            if (active) paint.setShadowLayer(f(11), 0, 0, 0x2657DFBF);
            canvas.drawRoundRect(box.left + f(0.75f), f(0.75f), width - f(0.75f),
                    height - f(0.75f), radius, radius, paint);
            paint.clearShadowLayer();
        }
    }

    /** A focusable card with an icon, a title and hint, and a state column on the right. */
    static final class Card extends LinearLayout {

        final TextView label;
        final TextView state;
        final TextView detail;
        final TextView hint;
        private final Icon icon;
        private final RectF box = new RectF();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Card(Context context, String iconName, String title, String body, View.OnClickListener onClick) {
            super(context);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            setWillNotDraw(false);
            setFocusable(true);
            setClickable(true);
            setOnClickListener(onClick);
            setDefaultFocusHighlightEnabled(false);
            setPadding(u(30), u(18), u(30), u(18));

            // The icon is padded 19 units on every side of its 78-unit square, leaving a 40-unit
            // glyph area; the same square is the plate onDraw paints behind it, and a 28-unit
            // right margin separates it from the text.
            icon = new Icon(context, iconName, Theme.ZONAI);
            int padding = u(19);
            icon.setPadding(padding, padding, padding, padding);
            addView(icon, margins(size(78, 78), 0, 0, 28, 0));
            LinearLayout copy = column(context);
            label = text(context, title, false, 28, Theme.TEXT);
            copy.addView(label);
            hint = text(context, body, false, 18, Theme.TEXT3);
            hint.setLineSpacing(0, 1.25f);
            copy.addView(hint, margins(size(-1, -2), 0, 6, 0, 0));
            addView(copy, new LayoutParams(0, -2, 1));
            // The right-hand status column is end-aligned and at least 200 units wide: a 19-unit
            // state line above a detail line of up to three lines that ellipsizes in the middle.
            LinearLayout status = column(context);
            status.setGravity(Gravity.END);
            state = text(context, "", false, 19, Theme.TEXT2);
            state.setGravity(Gravity.END);
            status.addView(state, size(-2, -2));
            this.detail = text(context, "", false, 16, Theme.TEXT3);
            this.detail.setGravity(Gravity.END);
            this.detail.setMaxLines(3);
            this.detail.setEllipsize(android.text.TextUtils.TruncateAt.MIDDLE);
            status.addView(this.detail, margins(size(-2, -2), 0, 4, 0, 0));
            addView(status, margins(new LayoutParams(-2, -2), 20, 0, 0, 0));
            status.setMinimumWidth(u(200));
        }

        Card state(String value, int color, String note) {
            state.setText(value);
            stateColor = color;
            // Only the default TEXT2 is swapped for SEL while lit; any other colour is shown as
            // given. For example, state("Ready", Theme.TEXT2, null) on a focused card shows SEL
            // text and hides the detail line. requestLayout is needed because both status texts
            // can change size.
            state.setTextColor(lit() && color == Theme.TEXT2 ? Theme.SEL : color);
            detail.setText(note == null ? "" : note);
            detail.setVisibility(note == null || note.isEmpty() ? GONE : VISIBLE);
            requestLayout();
            return this;
        }

        Card stateWidth(float width) {
            // Caps both status lines at the same width, so longer text wraps or ellipsizes instead
            // of squeezing the title column.
            detail.setMaxWidth(u(width));
            state.setMaxWidth(u(width));
            return this;
        }

        /**
         * Although declared after the methods, this instance field's initializer runs before the
         * constructor body, so it already holds TEXT2 there.
         */
        private int stateColor = Theme.TEXT2;

        private boolean lit() {
            return isFocused() || isPressed();
        }

        @Override
        protected void drawableStateChanged() {
            super.drawableStateChanged();
            boolean on = lit();
            // The icon colour follows the lit state, and the state text is recoloured by the same
            // TEXT2 rule as in state(); invalidate redraws the border and plate.
            icon.color(on ? Theme.SEL : Theme.ZONAI);
            // Only the default state colour is highlighted while lit.
            if (state != null) state.setTextColor(on && stateColor == Theme.TEXT2 ? Theme.SEL : stateColor);
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float width = getWidth(), height = getHeight(), radius = f(16);
            box.set(0, 0, width, height);
            boolean on = lit();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Theme.GLASS2);
            canvas.drawRoundRect(box, radius, radius, paint);
            // A lit card adds a horizontal wash that fades out at 70% of the width and a 2-unit
            // glowing SEL border; an unlit card gets a 1-unit RULE hairline. Each border is inset
            // by half its stroke.
            if (on) {
                paint.setShader(new LinearGradient(0, 0, width, 0,
                        new int[]{Theme.SEL_FILL, 0}, new float[]{0, 0.7f}, Shader.TileMode.CLAMP));
                canvas.drawRoundRect(box, radius, radius, paint);
                paint.setShader(null);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(f(2));
                paint.setColor(Theme.SEL);
                paint.setShadowLayer(f(13), 0, 0, Theme.SEL_GLOW);
                canvas.drawRoundRect(f(1), f(1), width - f(1), height - f(1), radius, radius, paint);
                paint.clearShadowLayer();
            } else {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(f(1));
                paint.setColor(Theme.RULE);
                canvas.drawRoundRect(f(.5f), f(.5f), width - f(.5f), height - f(.5f), radius, radius, paint);
            }

            // The plate takes the icon view's laid-out bounds, so it follows the icon's 78-unit
            // box. A parent's onDraw runs before its children are drawn, so the plate ends up
            // under the glyph.
            float left = icon.getLeft();
            float top = icon.getTop();
            RectF plate = new RectF(left, top, left + icon.getWidth(), top + icon.getHeight());
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(new RadialGradient(plate.centerX(), plate.centerY(), plate.width() / 2,
                    new int[]{0x1F57DFBF, 0}, new float[]{0, 0.7f}, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(plate, f(16), f(16), paint);
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(f(1.5f));
            paint.setColor(on ? 0xB3D4EA74 : 0xFF3F5149);
            plate.inset(f(0.75f), f(0.75f));
            canvas.drawRoundRect(plate, f(16), f(16), paint);
        }
    }

    /**
     * Places children at layout-unit coordinates on a centred 1920x1080 stage;
     * a negative size such as {@link #WRAP} measures the child to fit.
     */
    static final class Board extends ViewGroup {

        /**
         * WRAP, or any other negative w or h, measures the child AT_MOST the board's size; the
         * anchor constants choose which edge of the child, or its centre, lands on the spot.
         */
        static final float WRAP = -1;
        static final int START = 0;
        static final int END = 1;
        static final int CENTER = 2;

        static final class Spot extends LayoutParams {

            /**
             * All four values are in layout units and are only converted during measure and
             * layout.
             */
            final float x, y, w, h;
            final int anchorX, anchorY;

            Spot(float x, float y, float w, float h, int anchorX, int anchorY) {
                // The base params are wrap-content on both axes, but Board reads only the Spot
                // fields.
                super(-2, -2);
                this.x = x;
                this.y = y;
                this.w = w;
                this.h = h;
                this.anchorX = anchorX;
                this.anchorY = anchorY;
            }
        }

        Board(Context context) {
            super(context);
            setClipChildren(false);
            setClipToPadding(false);
        }

        <T extends View> T put(T view, float x, float y, float w, float h) {
            // The default anchors put the child's top-left corner on the spot.
            return put(view, x, y, w, h, START, START);
        }

        <T extends View> T put(T view, float x, float y, float w, float h, int anchorX, int anchorY) {
            // The child is returned itself, so a view can be created, placed and kept in one
            // expression.
            addView(view, new Spot(x, y, w, h, anchorX, anchorY));
            return view;
        }

        float originX() {
            // The left edge of the centred design stage: at scale 1 on a 2400-pixel-wide board,
            // the stage starts 240 pixels in.
            return (getWidth() - Theme.DESIGN_W * Theme.scale) / 2;
        }

        float originY() {
            return (getHeight() - Theme.DESIGN_H * Theme.scale) / 2;
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // The board takes the full size of whatever spec it gets, whatever the mode. Every
            // child must carry Spot params, since each is cast without a check; fixed sizes are
            // measured EXACTLY and negative ones AT_MOST the board's size.
            int width = MeasureSpec.getSize(widthSpec), height = MeasureSpec.getSize(heightSpec);
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                Spot spec = (Spot) child.getLayoutParams();
                child.measure(spec.w < 0 ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST)
                                : MeasureSpec.makeMeasureSpec(u(spec.w), MeasureSpec.EXACTLY),
                        spec.h < 0 ? MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST)
                                : MeasureSpec.makeMeasureSpec(u(spec.h), MeasureSpec.EXACTLY));
            }
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            float originX = originX(), originY = originY();
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                Spot spec = (Spot) child.getLayoutParams();
                int width = child.getMeasuredWidth(), height = child.getMeasuredHeight();
                // Spot x and y are offsets from the stage origin; END subtracts the whole measured
                // width or height and CENTER half of it. For example, put(v, 1920, 1080, WRAP,
                // WRAP, END, END) puts the child's bottom-right corner on the stage's bottom-right
                // corner.
                float x = originX + f(spec.x), y = originY + f(spec.y);
                if (spec.anchorX == END) x -= width;
                else if (spec.anchorX == CENTER) x -= width / 2f;
                if (spec.anchorY == END) y -= height;
                else if (spec.anchorY == CENTER) y -= height / 2f;
                // Only the position is rounded, and the measured size is added to it unchanged, so
                // rounding never alters a child's size.
                child.layout(Math.round(x), Math.round(y),
                        Math.round(x) + width, Math.round(y) + height);
            }
        }
    }

    /** An on/off switch drawn as a pill with a sliding knob. */
    static final class Toggle extends View {

        private boolean on;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Toggle(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The pill's radius is half its height. The knob's diameter is the height minus 10
            // units, and it sits 5 units from the left edge when off and from the right edge when
            // on, centred vertically.
            float width = getWidth(), height = getHeight(), radius = height / 2f;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(on ? 0xFF4D5A2C : 0xFF26312C);
            canvas.drawRoundRect(0, 0, width, height, radius, radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(f(1));
            paint.setColor(on ? Theme.SEL_DIM : Theme.RULE);
            canvas.drawRoundRect(f(0.5f), f(0.5f), width - f(0.5f), height - f(0.5f), radius, radius, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(on ? Theme.SEL : 0xFF79806F);
            if (on) paint.setShadowLayer(f(8), 0, 0, Theme.SEL_GLOW);
            float knob = height - f(10);
            canvas.drawCircle(on ? width - f(5) - knob / 2f : f(5) + knob / 2f, radius, knob / 2f, paint);
            paint.clearShadowLayer();
        }

        /**
         * Repaints only on a real change; the toggle handles no input itself, so its owner calls
         * set.
         */
        void set(boolean value) {
            if (on != value) {
                on = value;
                invalidate();
            }
        }
    }

    /** A navigation tab with an icon and caption, highlighted while on. */
    static final class Tab extends LinearLayout {

        private boolean on;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Icon icon;
        private final TextView label;

        Tab(Context context, String iconName, String title, View.OnClickListener onClick) {
            super(context);
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER);
            setWillNotDraw(false);
            setClickable(true);
            setOnClickListener(onClick);
            // Tabs are clickable but never focusable, so D-pad focus never lands on them; they
            // respond to touch or to callers using on().
            setFocusable(false);
            // The 16-unit bottom padding reserves the strip where onDraw puts the diamond under
            // the highlight.
            setPadding(0, 0, 0, u(16));
            icon = new Icon(context, iconName, Theme.TEXT3);
            addView(icon, size(30, 30));
            label = text(context, title, false, 15, Theme.TEXT3);
            addView(label, margins(size(-2, -2), 0, 5, 0, 0));
        }

        void on(boolean value) {
            on = value;
            // The icon and label use TEXT when on and TEXT3 when off; invalidate shows or removes
            // the highlight.
            icon.color(value ? Theme.TEXT : Theme.TEXT3);
            label.setTextColor(value ? Theme.TEXT : Theme.TEXT3);
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (!on) return;
            // The highlight covers the tab minus the 16-unit bottom strip, and the diamond is
            // centred 7 units below it, inside that strip.
            float width = getWidth(), height = getHeight() - f(16), radius = f(14);
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(new LinearGradient(0, 0, 0, height, 0x24D4EA74, 0x05D4EA74, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(0, 0, width, height, radius, radius, paint);
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(f(1.5f));
            paint.setColor(0x8CD4EA74);
            paint.setShadowLayer(f(11), 0, 0, 0x2ED4EA74);
            canvas.drawRoundRect(f(0.75f), f(0.75f), width - f(0.75f), height - f(0.75f), radius, radius, paint);
            paint.clearShadowLayer();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Theme.SEL);
            paint.setShadowLayer(f(5), 0, 0, Theme.SEL_GLOW);
            Theme.diamond(canvas, width / 2f, height + f(7), f(7), paint);
            paint.clearShadowLayer();
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // The height is always forced to 86 units whatever the parent asks; the width follows
            // the normal LinearLayout measure.
            super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(u(86), MeasureSpec.EXACTLY));
        }
    }

    /** A storage bar showing the used share and the share an install would add. */
    static final class StorageBar extends View {

        /**
         * Both are shares of the whole bar, and set keeps used plus adding at most 1.
         */
        private float used;
        private float adding;
        private boolean enough = true;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        StorageBar(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float width = getWidth(), height = getHeight(), radius = height / 2f;
            canvas.save();
            Path outline = new Path();
            outline.addRoundRect(0, 0, width, height, radius, radius, Path.Direction.CW);
            // Everything is clipped to the rounded pill, so the square-ended fills get rounded
            // ends.
            canvas.clipPath(outline);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFF26312C);
            canvas.drawRect(0, 0, width, height, paint);
            paint.setColor(Theme.ZONAI);
            canvas.drawRect(0, 0, width * used, height, paint);
            // The added share starts where the used share ends.
            float start = width * used, end = width * (used + adding);
            paint.setColor(enough ? 0xFF9FB257 : Theme.WARN);
            canvas.drawRect(start, 0, end, height, paint);
            paint.setColor(enough ? Theme.SEL : 0xFFF0A080);
            paint.setStrokeWidth(f(6));
            paint.setStyle(Paint.Style.STROKE);
            // The hatching is clipped to the added segment. Each 45-degree line is one height
            // wide, so starting one height before the segment and ending one height after it
            // covers both ends with partial lines; the lines are 17 units apart.
            canvas.clipRect(start, 0, end, height);
            // Diagonal hatching over the added share.
            for (float x = start - height; x < end + height; x += f(17)) {
                canvas.drawLine(x, height, x + height, 0, paint);
            }
            canvas.restore();
        }

        void set(long total, long free, long needed) {
            // Example: total 100, free 30, needed 50 gives used 0.7, and adding is 50 / 100 = 0.5
            // capped to the 0.3 left, so the bar fills completely. Free is below needed, so enough
            // is false and the added part turns WARN. A total of 0 or less draws an empty bar.
            used = total <= 0 ? 0 : Math.max(0f, Math.min(1f, (float) (total - free) / total));
            adding = total > 0 ? Math.max(0f, Math.min(1f - used, (float) needed / total)) : 0;
            enough = free >= needed;
            invalidate();
        }
    }

    /** A key glyph followed by a caption, clickable when given a listener. */
    static final class Prompt extends LinearLayout {

        final Key key;
        final TextView text;

        Prompt(Context context, String keyLabel, String caption, View.OnClickListener onClick) {
            super(context);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            // A 38-unit key glyph followed by a 22-unit caption 12 units to its right.
            key = new Key(context, keyLabel, 38);
            addView(key);
            text = text(context, caption, false, 22, Theme.TEXT2);
            addView(text, margins(size(-2, -2), 12, 0, 0, 0));
            // A prompt becomes clickable only when given a listener, and it is never focusable.
            if (onClick != null) {
                setClickable(true);
                setOnClickListener(onClick);
            }
            setFocusable(false);
        }

        @Override
        protected void dispatchSetPressed(boolean pressed) {
            super.dispatchSetPressed(pressed);
            // Pressing fades the prompt to 0.6; on release the alpha returns to 1 or 0.45
            // depending on enabled, matching setEnabled.
            setAlpha(pressed ? 0.6f : isEnabled() ? 1f : 0.45f);
        }

        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            // Enabled is passed on to the key, whose cap colour depends on it in Key.onDraw.
            key.setEnabled(enabled);
            setAlpha(enabled ? 1f : 0.45f);
        }
    }

    /** A controller button glyph: a round or pill cap with a label, plus, minus or d-pad arrows. */
    static final class Key extends View {

        /**
         * A label equal to this draws two arrows instead of text.
         */
        static final String DPAD = "dpad";
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final String label;
        /**
         * In layout units; every proportion of the glyph is derived from it.
         */
        private final float size;

        Key(Context context, String label, float size) {
            super(context);
            this.label = label;
            this.size = size;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float width = getWidth(), height = getHeight(), edge = f(2);
            // The cap is inset 2 units. The dark 4-unit stroke is drawn first, centred on the
            // cap's edge, so once the fill covers its inner half, a 2-unit dark rim shows outside
            // the cap.
            RectF cap = new RectF(edge, edge, width - edge, height - edge);
            // Pill keys use a corner radius of 0.26 of size; the others use half the cap height,
            // which makes them round.
            float radius = pill() ? f(size * 0.26f) : cap.height() / 2f;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(edge * 2);
            paint.setColor(0x80000000);
            canvas.drawRoundRect(cap, radius, radius, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(isEnabled() ? Theme.KEY : 0xFF6B6A5F);
            canvas.drawRoundRect(cap, radius, radius, paint);
            paint.setColor(Theme.KEY_INK);
            if (label.equals(DPAD)) {
                // The arrows are laid out on a 24-unit grid scaled to the cap height: each
                // triangle's tip is 9 grid units from the centre, its base 3 units, and it is 10
                // units tall.
                float cx = width / 2f, cy = height / 2f, unit = cap.height() / 24f;
                Path arrows = new Path();
                arrows.moveTo(cx - 9 * unit, cy);
                arrows.lineTo(cx - 3 * unit, cy - 5 * unit);
                arrows.lineTo(cx - 3 * unit, cy + 5 * unit);
                arrows.close();
                arrows.moveTo(cx + 9 * unit, cy);
                arrows.lineTo(cx + 3 * unit, cy - 5 * unit);
                arrows.lineTo(cx + 3 * unit, cy + 5 * unit);
                arrows.close();
                canvas.drawPath(arrows, paint);
                return;
            }
            // Any label other than + and the minus sign (U+2212) is drawn as text, at half of size
            // or 0.42 of it on pills, centred by font metrics.
            if (!label.equals("+") && !label.equals("\u2212")) {
                paint.setTypeface(Theme.semibold);
                paint.setTextSize(f(size * (pill() ? 0.42f : 0.5f)));
                paint.setTextAlign(Paint.Align.CENTER);
                Paint.FontMetrics metrics = paint.getFontMetrics();
                canvas.drawText(label, width / 2f, height / 2f - (metrics.ascent + metrics.descent) / 2f, paint);
                return;
            }
            float cx = width / 2f, cy = height / 2f;
            // Plus and minus are round-capped strokes 0.06 of size wide, with a half-length of
            // 0.27 of the cap height for plus and 0.24 for minus; plus adds the vertical stroke.
            float reach = cap.height() * (label.equals("+") ? 0.27f : 0.24f);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(f(size * 0.06f));
            paint.setStrokeCap(Paint.Cap.ROUND);
            canvas.drawLine(cx - reach, cy, cx + reach, cy, paint);
            if (label.equals("+")) canvas.drawLine(cx, cy - reach, cx, cy + reach, paint);
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // For size 38 a pill is 0.84 × 38 = 31.92 tall and max(31.92, 0.63 × 38 + 0.64 × 38) =
            // 48.26 wide, while a round key is 38 by 38. Four units are added on each axis for the
            // rim.
            float height = pill() ? size * 0.84f : size;
            float width = pill() ? Math.max(height, 0.63f * size + size * 2f * 0.32f) : size;
            setMeasuredDimension(Math.round(f(width) + f(4)), Math.round(f(height) + f(4)));
        }

        boolean pill() {
            // Exactly three labels get the pill shape: L, R and the minus sign.
            return label.equals("L") || label.equals("R") || label.equals("\u2212");
        }
    }

    /** A stroked glyph from {@link Icons}, drawn on a 30-unit grid. */
    static final class Icon extends View {

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private String name;
        private int color;

        Icon(Context context, String name, int color) {
            super(context);
            this.name = name;
            this.color = color;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        static void draw(Canvas canvas, String name, float x, float y, float size, int color, Paint paint) {
            canvas.save();
            canvas.translate(x, y);
            // Scales a path defined on an Icons.BOX grid to the requested size and draws it at (x,
            // y) as a round-capped stroke. The stroke width is set in grid units before the scale
            // applies, so it thickens with the icon. The paint is left in stroke style, so a
            // caller that fills afterwards sets the style again.
            float scale = size / Icons.BOX;
            canvas.scale(scale, scale);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setColor(color);
            paint.setStrokeWidth(Icons.STROKE);
            canvas.drawPath(Icons.get(name), paint);
            canvas.restore();
        }

        Icon color(int value) {
            // Redraws only when the colour changes; Row and Card call this on every state change.
            if (color != value) {
                color = value;
                invalidate();
            }
            return this;
        }

        Icon icon(String value) {
            // Redraws only when the name changes; comparing with value.equals means the new name
            // must be non-null.
            if (!value.equals(name)) {
                name = value;
                invalidate();
            }
            return this;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The glyph is the largest square inside the padding, centred along the longer axis: a
            // 78-unit Card icon with 19 units of padding draws a 40-unit glyph.
            float width = getWidth() - getPaddingLeft() - getPaddingRight();
            float height = getHeight() - getPaddingTop() - getPaddingBottom();
            float side = Math.min(width, height);
            draw(canvas, name, getPaddingLeft() + (width - side) / 2f, getPaddingTop() + (height - side) / 2f, side,
                    color, paint);
        }
    }

    /** The round setup emblem, drawn on a 360-unit square. */
    static final class Emblem extends View {

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Emblem(Context context) {
            super(context);
            // A software layer makes the shadow layers on circles and paths render;
            // hardware-accelerated drawing before API 28 applies shadow layers only to text.
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }

        static void draw(Canvas canvas, Paint paint, float size) {
            float c = size / 2f;
            float r = c - 8;
            // The glow is 5 units at size 360.
            float glow = 5 * size / 360f;
            // Only the outer circle, its glow and the gradient follow size; every other shape is a
            // fixed offset from the centre on the 360-unit design, so the emblem keeps its
            // proportions only at size 360, which onDraw uses after scaling the canvas. reset
            // first clears whatever the passed paint carried in.
            paint.reset();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(new RadialGradient(c, size * 0.45f, size * 0.6f, 0xFF1F3A31, 0xFF0C1411,
                    Shader.TileMode.CLAMP));
            canvas.drawCircle(c, c, r, paint);
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setColor(Theme.ZONAI);
            paint.setStrokeWidth(4);
            paint.setShadowLayer(glow * 2, 0, 0, Theme.ZONAI);
            canvas.drawCircle(c, c, r, paint);
            paint.clearShadowLayer();
            paint.setColor(Theme.alpha(Theme.GOLD_DIM, 0.85f));
            paint.setStrokeWidth(2);
            canvas.drawCircle(c, c, r - 28, paint);

            paint.setColor(Theme.alpha(Theme.ZONAI, 0.8f));
            paint.setStrokeCap(Paint.Cap.BUTT);
            // 48 ticks, one every 7.5 degrees, starting 10 units inside the rim; every fourth
            // tick, one each 30 degrees, is 16 units long and the rest are 7.
            for (int i = 0; i < 48; i++) {
                double angle = i / 48.0 * Math.PI * 2;
                float length = i % 4 == 0 ? 16 : 7;
                float cos = (float) Math.cos(angle), sin = (float) Math.sin(angle);
                float outer = r - 10, inner = outer - length;
                canvas.drawLine(cos * outer + c, sin * outer + c, cos * inner + c, c + sin * inner, paint);
            }

            Path spiral = new Path();
            // The spiral has 221 points over 5.2π radians (2.6 turns), its radius growing from 8
            // to about 64 units. It is flattened to 0.55 vertically, centred 34 units below the
            // centre, and drawn faintly under the later shapes.
            for (int i = 0; i <= 220; i++) {
                double t = i / 220.0 * Math.PI * 5.2;
                double radius = i * 0.255 + 8;
                float x = (float) (c + Math.cos(t) * radius);
                float y = (float) (c + 34f + Math.sin(t) * radius * 0.55);
                if (i == 0) spiral.moveTo(x, y);
                else spiral.lineTo(x, y);
            }
            paint.setColor(Theme.alpha(Theme.ZONAI, 0.18f));
            paint.setStrokeWidth(1.5f);
            canvas.drawPath(spiral, paint);
            paint.setStrokeCap(Paint.Cap.ROUND);

            Path shield = new Path();
            // The shield is a pentagon with a 140-unit top edge at c - 52, narrowing to 68 units
            // at c - 18 and ending in a tip at c + 2; it is filled dark, then outlined in gold
            // with a glow.
            float top = c - 52, middle = c - 18, tip = c + 2;
            shield.moveTo(c - 70, top);
            shield.lineTo(c + 70, top);
            shield.lineTo(c + 34, middle);
            shield.lineTo(c, tip);
            shield.lineTo(c - 34, middle);
            shield.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFF14231E);
            canvas.drawPath(shield, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Theme.GOLD);
            paint.setStrokeWidth(4);
            paint.setShadowLayer(glow, 0, 0, Theme.GOLD);
            canvas.drawPath(shield, paint);

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Theme.ZONAI);
            paint.setShadowLayer(glow, 0, 0, Theme.ZONAI);
            // A glowing dot 86 units above the centre; the ridge that follows reuses the shield's
            // tip as one of its vertices.
            canvas.drawCircle(c, c - 86, 11, paint);

            Path ridge = new Path();
            float base = c + 92;
            ridge.moveTo(c - 100, base);
            ridge.lineTo(c - 42, c + 24);
            ridge.lineTo(c - 12, c + 56);
            ridge.lineTo(c + 30, tip);
            ridge.lineTo(c + 104, base);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(7);
            canvas.drawPath(ridge, paint);

            paint.setColor(Theme.GOLD);
            paint.setStrokeWidth(3);
            paint.setShadowLayer(glow, 0, 0, Theme.GOLD);
            // A 240-unit ground line at c + 100, with a diamond 19 units below it; clearing the
            // shadow last leaves the paint without a glow.
            float ground = c + 100;
            canvas.drawLine(c - 120, ground, c + 120, ground, paint);
            paint.setStyle(Paint.Style.FILL);
            Theme.diamond(canvas, c, c + 119, 9.9f, paint);
            paint.clearShadowLayer();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The square design is centred in the view and scaled from 360 units to the shorter
            // side; a zero-sized view draws nothing.
            float side = Math.min(getWidth(), getHeight());
            if (side <= 0) return;
            canvas.save();
            canvas.translate((getWidth() - side) / 2f, (getHeight() - side) / 2f);
            float scale = side / 360f;
            canvas.scale(scale, scale);
            draw(canvas, paint, 360);
            canvas.restore();
        }
    }
}
