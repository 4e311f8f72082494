package com.torvovik.totk.companion;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The second-screen companion: page 0 is the full map, pages 1 to 8 are the inventory tabs of
 * Snapshot.CATEGORIES, each with a square minimap. Touch only: the presentation window takes no
 * keys, so every control, the confirm step included, is drawn here.
 */
final class CompanionView extends View {
    /** The text domain of every fixed label; each lookup carries its English fallback. */
    private static final String DOMAIN = "ui";
    private static final String[] PAGES = {"map", "weapons", "bows", "shields", "armor", "materials", "food", "zonai", "keyItems"};
    private static final String[] TITLES = {"Map", "Weapons", "Bows", "Shields", "Armor", "Materials", "Food", "Zonai", "Key Items"};
    private static final String[] LAYERS = {"Sky", "Ground", "UnderGround"};
    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /** The page bar, the page below it and the controls on it, laid out on each size change. */
    final RectF bar = new RectF(), content = new RectF(), chip = new RectF(), grid = new RectF(),
            mini = new RectF(), panel = new RectF(), button = new RectF();
    private final RectF box = new RectF();
    private final SnapshotPoller poller;
    private final GestureDetector gestures;
    private final ScaleGestureDetector pinch;
    private final float unit;
    /** Never null: MapRenderer reads its player. */
    Snapshot snapshot = Snapshot.waiting();
    private boolean stale;
    /** Made on attach and closed on detach; the renderers hold it, so they follow it. */
    private AssetStore assets;
    private MapRenderer mapFull, mapMini;
    int page;
    /** The selected slot of the shown tab and its actor; the panel shows only while both match. */
    private int selected = -1;
    private String selectedActor = "";
    private float scroll, cell;
    /** The palette's text, gold and dim colours, read at the start of each draw. */
    private int ink, gold, dim;
    private boolean onMap;

    CompanionView(Context context, DataSource source) {
        super(context);
        unit = getResources().getDisplayMetrics().density;
        poller = new SnapshotPoller(source, (next, loading) -> { snapshot = next; stale = loading; invalidate(); });
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDown(MotionEvent e) { onMap = page == 0 && content.contains(e.getX(), e.getY()) && !chip.contains(e.getX(), e.getY()); return true; }
            @Override public boolean onSingleTapUp(MotionEvent e) { tap(e.getX(), e.getY()); return true; }
            @Override public boolean onDoubleTap(MotionEvent e) { if (onMap) { mapFull.recenter(); invalidate(); } return true; }
            @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // distance is previous minus current, so the map moves by its negation.
                if (onMap) mapFull.pan(-dx, -dy);
                else if (page > 0 && grid.contains(e2.getX(), e2.getY())) scroll = Math.max(0, scroll + dy);
                invalidate();
                return true;
            }
        });
        pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector detector) {
                // The focus is in view coordinates, the space of the bounds the map is drawn in.
                if (onMap) { mapFull.scale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY()); invalidate(); }
                return true;
            }
        });
    }

    /** Called before the view is attached: it only stores the page. */
    void setPage(int next) {
        page = next < 0 || next >= PAGES.length ? 0 : next;
        selected = -1;
        scroll = 0;
        invalidate();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        assets = new AssetStore(getContext(), this::invalidate);
        mapFull = new MapRenderer(assets, unit);
        mapMini = new MapRenderer(assets, unit);
        poller.start();
    }

    @Override protected void onDetachedFromWindow() {
        poller.stop();
        assets.close();
        assets = null;
        mapFull = mapMini = null;
        super.onDetachedFromWindow();
    }

    @Override protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        float pad = 8 * unit;
        bar.set(0, 0, w, 44 * unit);
        content.set(0, bar.bottom, w, h);
        chip.set(pad, h - pad - 32 * unit, pad + 120 * unit, h - pad);
        // The minimap clips to a circle of half its width, so it stays square.
        float side = Math.min(content.height() - 2 * pad, w * .4f);
        mini.set(w - pad - side, content.top + pad, w - pad, content.top + pad + side);
        panel.set(pad, h - pad - 112 * unit, mini.left - pad, h - pad);
        grid.set(pad, content.top + pad, mini.left - pad, panel.top - pad);
        button.set(panel.right - 96 * unit, panel.bottom - 40 * unit, panel.right - 8 * unit, panel.bottom - 8 * unit);
        cell = 76 * unit;
    }

    private boolean live() { return "ready".equals(snapshot.status) && !stale; }

    /** The selected item while the slot still holds the selected actor, else null. */
    private JSONObject item() {
        JSONObject item = page == 0 || selected < 0 ? null : snapshot.items(page - 1).optJSONObject(selected);
        return item != null && item.optString("actor", "").equals(selectedActor) ? item : null;
    }

    private void tap(float x, float y) {
        if (bar.contains(x, y)) { setPage((int) (x / bar.width() * PAGES.length)); return; }
        if (page == 0) {
            if (!chip.contains(x, y)) return;
            // The chosen layer holds until a double tap recenters on the player.
            int at = 0;
            while (at < LAYERS.length && !LAYERS[at].equals(mapFull.layer)) at++;
            mapFull.layer = LAYERS[(at + 1) % LAYERS.length];
            mapFull.automaticLayer = false;
        } else if (mini.contains(x, y)) { setPage(0); return; }
        else if (item() != null && button.contains(x, y)) use();
        else if (grid.contains(x, y)) {
            int columns = Math.max(1, (int) (grid.width() / cell));
            int column = (int) ((x - grid.left) / cell), slot = (int) ((y - grid.top + scroll) / cell) * columns + column;
            JSONObject item = column < columns ? snapshot.items(page - 1).optJSONObject(slot) : null;
            selected = item == null ? -1 : slot;
            selectedActor = item == null ? "" : item.optString("actor", "");
        }
        invalidate();
    }

    /** Stages the confirmed "use" of the selected item; the poller sends it. */
    private void use() {
        if (!live()) return;
        poller.actions.tap(new ItemActions.Request("use", snapshot.itemCategory(page - 1, selected), selected, selectedActor,
                snapshot.root.optInt("partition"), snapshot.root.optLong("pouchGen")));
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        pinch.onTouchEvent(event);
        if (!pinch.isInProgress()) gestures.onTouchEvent(event);
        return true;
    }

    @Override protected void onDraw(Canvas canvas) {
        if (assets == null) return;
        canvas.drawColor(assets.color("background", Color.rgb(24, 36, 33)));
        ink = assets.color("text", 0xFFE9E5D5);
        gold = assets.color("gold", 0xFFF4DC98);
        dim = assets.color("accentDim", Color.rgb(48, 68, 60));
        if ("unsupported".equals(snapshot.status)) {
            banner(canvas, assets.label(DOMAIN, "unsupported", "Not supported by this game version"), getHeight() / 2f);
            return;
        }
        for (int i = 0; i < PAGES.length; i++) {
            float w = bar.width() / PAGES.length;
            box.set(i * w, bar.top, (i + 1) * w, bar.bottom);
            Bitmap icon = assets.pageIcon(PAGES[i]);
            if (icon != null) { box.inset((w - bar.height()) / 2 + 6 * unit, 6 * unit); paint.setColor(0xFFFFFFFF); canvas.drawBitmap(icon, null, box, paint); }
            else text(canvas, assets.label(DOMAIN, PAGES[i], TITLES[i]), box.centerX(), box.centerY() + 5 * unit, 13, i == page ? gold : ink, w - 4 * unit);
            if (i == page) { paint.setColor(gold); canvas.drawRect(i * w, bar.bottom - 3 * unit, (i + 1) * w, bar.bottom, paint); }
        }
        if (page == 0) {
            mapFull.draw(canvas, content, snapshot, false);
            fill(canvas, chip);
            text(canvas, assets.label(DOMAIN, mapFull.layer, mapFull.layer), chip.centerX(), chip.centerY() + 5 * unit, 14, ink, chip.width());
        } else inventory(canvas);
        if (stale) banner(canvas, assets.label(DOMAIN, "loading", "Loading…"), bar.bottom + 24 * unit);
        else if (!live()) banner(canvas, assets.label(DOMAIN, "waiting", "Waiting for the game…"), bar.bottom + 24 * unit);
    }

    private void inventory(Canvas canvas) {
        mapMini.draw(canvas, mini, snapshot, true);
        JSONArray items = snapshot.items(page - 1);
        int columns = Math.max(1, (int) (grid.width() / cell));
        // The scroll stops where the last row shows.
        scroll = Math.min(scroll, Math.max(0, (items.length() + columns - 1) / columns * cell - grid.height()));
        canvas.save();
        canvas.clipRect(grid);
        for (int i = 0; i < items.length(); i++) {
            String actor = items.optJSONObject(i) == null ? "" : items.optJSONObject(i).optString("actor", "");
            float left = grid.left + i % columns * cell, top = grid.top + i / columns * cell - scroll;
            box.set(left + 2 * unit, top + 2 * unit, left + cell - 2 * unit, top + cell - 2 * unit);
            if (box.bottom < grid.top || box.top > grid.bottom) continue;
            fill(canvas, box);
            if (i == selected && actor.equals(selectedActor)) outline(canvas, box);
            text(canvas, assets.itemName(actor), box.centerX(), box.bottom - 6 * unit, 10, ink, box.width() - 4 * unit);
            icon(canvas, actor, box.centerX(), box.top + 26 * unit, 20 * unit);
        }
        canvas.restore();
        ItemActions.State state = poller.actions.state();
        if (item() != null) {
            fill(canvas, panel);
            icon(canvas, selectedActor, panel.left + 40 * unit, panel.top + 40 * unit, 30 * unit);
            float x = panel.left + 80 * unit;
            text(canvas, assets.itemName(selectedActor), x + (panel.right - x) / 2, panel.top + 24 * unit, 16, gold, panel.right - x);
            paint.setTextSize(12 * unit);
            paint.setColor(ink);
            paint.setTextAlign(Paint.Align.LEFT);
            String description = assets.itemDescription(selectedActor);
            paint.setTypeface(assets.typeface(description));
            StaticLayout lines = StaticLayout.Builder.obtain(description, 0, description.length(), paint, (int) Math.max(1, button.left - x - 8 * unit))
                    .setAlignment(Layout.Alignment.ALIGN_NORMAL).build();
            canvas.save();
            canvas.clipRect(x, panel.top + 32 * unit, button.left, panel.bottom - 4 * unit);
            canvas.translate(x, panel.top + 32 * unit);
            lines.draw(canvas);
            canvas.restore();
            paint.setColor(live() && !state.busy() ? gold : dim);
            canvas.drawRoundRect(button, 6 * unit, 6 * unit, paint);
            text(canvas, assets.label(DOMAIN, "use", "Use"), button.centerX(), button.centerY() + 5 * unit, 14, 0xFF132B27, button.width());
        }
        // The action's phase and reason stay until ItemActions clears them.
        if (state.phase != ItemActions.Phase.IDLE && state.request != null) {
            String phase = state.busy() ? assets.label(DOMAIN, "working", "Working…")
                    : state.phase == ItemActions.Phase.DONE ? assets.label(DOMAIN, "done", "Done")
                    : state.phase == ItemActions.Phase.REFUSED ? assets.label(DOMAIN, "refused", "Refused") : assets.label(DOMAIN, "failed", "Failed");
            String reason = state.reason.isEmpty() ? "" : " · " + assets.label(DOMAIN, state.reason, switch (state.reason) {
                case "busy" -> "Busy";
                case "notNow" -> "Not now";
                case "unsupported" -> "Not supported";
                case "invalid" -> "Invalid";
                case "noAnswer" -> "No answer";
                default -> state.reason;
            });
            banner(canvas, assets.itemName(state.request.actor) + ": " + phase + reason, panel.top - 16 * unit);
        }
    }

    private void icon(Canvas canvas, String actor, float x, float y, float half) {
        Bitmap icon = assets.icon(actor);
        box.set(x - half, y - half, x + half, y + half);
        if (icon != null) { paint.setColor(0xFFFFFFFF); canvas.drawBitmap(icon, null, box, paint); }
        else { paint.setColor(ink & 0x40FFFFFF); canvas.drawCircle(x, y, half * .7f, paint); }
    }

    private void fill(Canvas canvas, RectF bounds) {
        paint.setColor(dim);
        canvas.drawRoundRect(bounds, 6 * unit, 6 * unit, paint);
    }

    private void outline(Canvas canvas, RectF bounds) {
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2 * unit); paint.setColor(gold);
        canvas.drawRoundRect(bounds, 6 * unit, 6 * unit, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    /** One centred line on a dark strip across the view. */
    private void banner(Canvas canvas, String line, float y) {
        paint.setColor(0xCC000000);
        canvas.drawRect(0, y - 20 * unit, getWidth(), y + 12 * unit, paint);
        text(canvas, line, getWidth() / 2f, y, 15, ink, getWidth());
    }

    /** Centred text in the face AssetStore picks for it, cut to the width. */
    private void text(Canvas canvas, String line, float x, float y, float size, int color, float width) {
        paint.setTypeface(assets.typeface(line));
        paint.setTextSize(size * unit);
        paint.setColor(color);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(TextUtils.ellipsize(line, paint, width, TextUtils.TruncateAt.END).toString(), x, y, paint);
    }
}
