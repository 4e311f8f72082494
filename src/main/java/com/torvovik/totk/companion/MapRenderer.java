/*
 * Renders the map onto a canvas, either full-size or as a minimap, in a fixed order: background
 * grid, layer overview image, zoom-dependent detail tiles, pins and stamps from the snapshot,
 * bundled world markers on the full map only, the player marker, then the frame and north label.
 * draw computes cx, cy and pixelsPerWorld, and pan and scale depend on those values, so gestures
 * do nothing to the centre until one frame has been drawn. following and automaticLayer let draw
 * track the player's position and layer until a gesture turns following off; recenter turns both
 * back on.
 */
package com.torvovik.totk.companion;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.util.SparseArray;

import org.json.JSONArray;
import org.json.JSONObject;

/** Draws the map, its markers and the player, either full-size or as a minimap. */
final class MapRenderer {
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final AssetStore assets;
    private final RectF box = new RectF();
    private final Path path = new Path();
    /**
     * One SRC_IN filter per ARGB colour, created on first use and reused on later frames.
     */
    private final SparseArray<ColorFilter> tints = new SparseArray<>();
    private float density;
    /**
     * zoom multiplies the fit-to-bounds scale and scale keeps it in the range 1 to 32; draw
     * recomputes pixelsPerWorld on every frame.
     */
    float zoom = 2.0f, pixelsPerWorld;
    private double minX, maxX, minZ, maxZ;
    double centerX, centerZ;
    /**
     * Screen centre of the last drawn bounds; centerX and centerZ are the world point drawn there.
     */
    private float cx, cy;
    boolean following = true;
    String layer = "Ground";
    boolean automaticLayer = true;

    MapRenderer(AssetStore assets, float density) { this.assets = assets; this.density = density; }

    /**
     * pin selects pin_ icons coloured by pinColor, world selects marker_ icons with a shrine
     * default type, and anything else uses stamp_ icons; markers outside the visible bounds are
     * skipped.
     */
    private void markers(Canvas canvas, JSONArray list, boolean pin, boolean world, RectF bounds) {
        for (int i = 0; i < list.length(); i++) {
            JSONObject marker = list.optJSONObject(i);
            if (marker == null) continue;
            // When layer is empty it is derived from y (>800 Sky, <-100 UnderGround, else Ground).
            // A marker with neither layer nor y passes the filter.
            String markerLayer = marker.optString("layer", "");
            if (markerLayer.isEmpty() && marker.has("y")) {
                double y = marker.optDouble("y", 0);
                markerLayer = y > 800 ? "Sky" : y < -100 ? "UnderGround" : "Ground";
            }
            if (!markerLayer.isEmpty() && !markerLayer.equals(layer)) continue;
            double x = marker.optDouble("x", Double.NaN), z = marker.optDouble("z", Double.NaN);
            // A marker with a missing or non-finite x or z has no screen position, so it is
            // dropped.
            if (!Double.isFinite(x) || !Double.isFinite(z)) continue;
            float sx = screenX(x), sy = screenY(z);
            if (!bounds.contains(sx, sy)) continue;
            String type = marker.optString("type", world ? "shrine" : "Star");
            Bitmap icon = assets.ui((pin ? "pin_" : world ? "marker_" : "stamp_") + type);
            float size = (world ? 7 : 9) * density;
            if (icon != null) {
                int color = pin ? pinColor(type) : world ? 0xFF75D9B9 : 0xFFF2D18B;
                ColorFilter filter = tints.get(color);
                // SRC_IN replaces the icon's colours with the tint and keeps its alpha.
                if (filter == null) tints.put(color, filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
                paint.setColorFilter(filter);
                box.set(sx - size, sy - size, sx + size, sy + size);
                paint.setColor(0xFFFFFFFF);
                canvas.drawBitmap(icon, null, box, paint);
                // The paint is shared with all later drawing, so the filter must be cleared here.
                paint.setColorFilter(null);
            } else {
                paint.setColor(pin ? pinColor(type) : world ? 0xFF75D9B9 : 0xFFF2D18B);
                if (pin) { canvas.drawCircle(sx, sy - size / 2, size / 2, paint); canvas.drawLine(sx, sy, sx, sy + size, paint); }
                else { paint.setTextAlign(Paint.Align.CENTER); paint.setTextSize(size * 2); canvas.drawText(world ? "◇" : "✦", sx, sy + size / 2, paint); }
            }
        }
    }

    /** Maps a pin colour name to an ARGB colour; unknown names give red. */
    private static int pinColor(String color) {
        return switch (color) {
            case "LightBlue" -> 0xFF81E5ED;
            case "Blue" -> 0xFF69A9EF;
            case "Green" -> 0xFF6FCE93;
            case "Yellow" -> 0xFFEFD16C;
            case "Purple" -> 0xFFC08DE2;
            default -> 0xFFEF756C;
        };
    }

    /**
     * Linear world-to-screen mapping, e.g. centerX 1000, pixelsPerWorld 0.5, cx 200: world x 1400
     * gives 200 + 400 × 0.5 = 400. Larger z is drawn lower on screen.
     */
    private float screenX(double value) { return cx + (float) (value - centerX) * pixelsPerWorld; }
    private float screenY(double value) { return cy + (float) (value - centerZ) * pixelsPerWorld; }

    void draw(Canvas canvas, RectF bounds, Snapshot snapshot, boolean mini) {
        // World bounds and tile grid come from the asset index.
        JSONObject map = Snapshot.object(assets.index, "map");
        JSONObject world = Snapshot.object(map, "world");
        minX = world.optDouble("minX", -6000); maxX = world.optDouble("maxX", 6000);
        minZ = world.optDouble("minZ", -5000); maxZ = world.optDouble("maxZ", 5000);
        // Zero or inverted world extents would make the fit scale infinite or negative, so nothing
        // is drawn.
        if (maxX <= minX || maxZ <= minZ) return;
        // The minimap always follows the player's layer and overwrites the stored layer, which the
        // full map then uses if automaticLayer is off.
        if (automaticLayer || mini) layer = snapshot.player.optString("layer", "Ground");
        double playerX = snapshot.coordinate(0), playerZ = snapshot.coordinate(2);
        if ((following || mini) && Double.isFinite(playerX) && Double.isFinite(playerZ)) {
            centerX = playerX;
            centerZ = playerZ;
        }
        cx = bounds.centerX(); cy = bounds.centerY();
        // Example: 600×500 bounds over the default 12000×10000 world gives min(0.05, 0.05) = 0.05,
        // so zoom 2 yields 0.1 px per world unit; the minimap always uses a factor of 9.
        float fit = Math.min(bounds.width() / (float) (maxX - minX), bounds.height() / (float) (maxZ - minZ));
        pixelsPerWorld = fit * (mini ? 9f : zoom);

        canvas.save();
        // The minimap clips to a circle only when there is no frame art; otherwise clip to the bounds.
        if (!mini || assets.hasDecor("map_frame")) canvas.clipRect(bounds);
        else { path.reset(); path.addCircle(cx, cy, bounds.width() / 2, Path.Direction.CW); canvas.clipPath(path); }
        canvas.drawColor(assets.color("background", Color.rgb(24, 36, 33)));
        paint.setColor(assets.color("accentDim", Color.rgb(48, 68, 60))); paint.setStrokeWidth(density);
        // Grid lines fall every 1000 world units, from -12000 to 12000 on both axes.
        for (int i = -12; i <= 12; i++) { double v = i * 1000.0; float px = screenX(v), py = screenY(v); canvas.drawLine(px, bounds.top, px, bounds.bottom, paint); canvas.drawLine(bounds.left, py, bounds.right, py, paint); }
        paint.setColor(0xFFFFFFFF);
        Bitmap full = assets.bitmap("map/" + layer + "/overview.webp", true);
        box.set(screenX(minX), screenY(minZ), screenX(maxX), screenY(maxZ));
        if (full != null) canvas.drawBitmap(full, null, box, paint);

        // Clamping to at least 1 keeps the tile size division from dividing by zero.
        int cols = Math.max(1, map.optInt("cols", 12)), rows = Math.max(1, map.optInt("rows", 10));
        double tileW = (maxX - minX) / cols, tileZ = (maxZ - minZ) / rows;
        // Detail tiles are drawn only once a tile spans more than 200 px: level 1 beyond 500 px, else level 2.
        float spanPixels = (float) tileW * pixelsPerWorld;
        // With the defaults (12 columns over 12000 units) a tile spans 1000 units, so at fit 0.05,
        // zoom 8 gives 400 px and level 2, and zoom 16 gives 800 px and level 1.
        if (spanPixels > 200f) {
            int level = spanPixels > 500f ? 1 : 2;
            // Each screen edge is converted back to world units by inverting screenX, turned into
            // a tile index, and clamped to the grid, so only visible tiles are loaded.
            int first = Math.max(0, (int) Math.floor((centerX + (bounds.left - cx) / pixelsPerWorld - minX) / tileW));
            int last = Math.min(cols - 1, (int) Math.floor((centerX + (bounds.right - cx) / pixelsPerWorld - minX) / tileW));
            int topRow = Math.max(0, (int) Math.floor((centerZ + (bounds.top - cy) / pixelsPerWorld - minZ) / tileZ));
            int bottomRow = Math.min(rows - 1, (int) Math.floor((centerZ + (bounds.bottom - cy) / pixelsPerWorld - minZ) / tileZ));
            for (int row = topRow; row <= bottomRow; row++) for (int col = first; col <= last; col++) {
                Bitmap detail = assets.bitmap("map/" + layer + "/" + level + "/" + col + "_" + row + ".webp", true);
                if (detail == null) continue;
                box.set(screenX(minX + col * tileW), screenY(minZ + row * tileZ), screenX(minX + (col + 1) * tileW), screenY(minZ + (row + 1) * tileZ));
                canvas.drawBitmap(detail, null, box, paint);
            }
        }

        // Pins and stamps from the snapshot; the bundled world markers only on the full map.
        JSONObject mapData = Snapshot.object(snapshot.root, "map");
        markers(canvas, Snapshot.array(mapData, "pins"), true, false, bounds);
        markers(canvas, Snapshot.array(mapData, "stamps"), false, false, bounds);
        if (!mini) markers(canvas, assets.markers, false, true, bounds);

        // The player is drawn only when the displayed layer matches the player's own, so choosing
        // another layer by hand hides the marker.
        if (Double.isFinite(playerX) && Double.isFinite(playerZ) && layer.equals(snapshot.player.optString("layer", "Ground"))) {
            float px = screenX(playerX), py = screenY(playerZ), marker = (mini ? 9 : 11) * density;
            // Rotates by the heading value about the player's point; the inner restore undoes this
            // before the frame is drawn.
            canvas.save(); canvas.rotate((float) snapshot.player.optDouble("heading", 0), px, py);
            Bitmap player = assets.ui("map_player");
            if (player != null) { box.set(px - marker, py - marker, px + marker, py + marker); paint.setColor(0xFFFFFFFF); canvas.drawBitmap(player, null, box, paint); }
            else {
                path.reset();
                // A heading gives an arrow pointing up before rotation; without one, a circle is
                // drawn because direction is unknown.
                if (snapshot.player.has("heading") && !snapshot.player.isNull("heading")) { path.moveTo(px, py - marker); path.lineTo(px + marker * .65f, py + marker); path.lineTo(px, py + marker * .5f); path.lineTo(px - marker * .65f, py + marker); path.close(); }
                else path.addCircle(px, py, marker * .6f, Path.Direction.CW);
                paint.setStyle(Paint.Style.FILL); paint.setColor(assets.color("gold", 0xFFF4DC98)); canvas.drawPath(path, paint);
                paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2 * density); paint.setColor(0xFF132B27); canvas.drawPath(path, paint); paint.setStyle(Paint.Style.FILL);
            }
            canvas.restore();
        }
        // Removes the clip, so the frame and north label can be drawn on the edge.
        canvas.restore();

        // When no frame art is drawn, the fallback outline matches the clip shape: a circle for
        // the minimap, a rectangle otherwise.
        if (!assets.decor(canvas, "map_frame", bounds, density)) {
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2 * density); paint.setColor(assets.color("gold", 0xFFAA9562));
            if (mini) canvas.drawCircle(cx, cy, bounds.width() / 2, paint); else canvas.drawRect(bounds, paint);
            paint.setStyle(Paint.Style.FILL);
        }
        float northSize = (mini ? 48f : 64f) * density;
        // The north box is northSize wide and 0.32 of that tall, inset 12 dp from the right and 10
        // dp from the top.
        box.set(bounds.right - northSize - 12 * density, bounds.top + 10 * density, bounds.right - 12 * density, bounds.top + northSize * .32f + 10 * density);
        if (!assets.decor(canvas, "map_north", box, density)) { paint.setTypeface(assets.font); paint.setTextAlign(Paint.Align.CENTER); paint.setTextSize(14 * density); paint.setColor(assets.color("text", 0xFFE9E5D5)); canvas.drawText("N", box.centerX(), box.centerY(), paint); }
    }

    void pan(float dx, float dy) {
        // Before the first draw pixelsPerWorld is 0, and dividing by it would give infinite
        // centres.
        if (pixelsPerWorld <= 0) return;
        following = false;
        // Subtracting moves the map with the finger, e.g. a 50 px drag at 0.1 px per unit shifts
        // the centre by 500 units.
        centerX -= dx / pixelsPerWorld; centerZ -= dy / pixelsPerWorld;
        // Clamped to the world bounds read during the last draw.
        centerX = Math.max(minX, Math.min(maxX, centerX)); centerZ = Math.max(minZ, Math.min(maxZ, centerZ));
    }
    void recenter() { following = true; automaticLayer = true; }
    void scale(float factor, float focusX, float focusY) {
        // The zoom clamp applies even before the first draw; only the recentring waits for
        // pixelsPerWorld.
        float old = zoom; zoom = Math.max(1, Math.min(32, zoom * factor));
        if (pixelsPerWorld <= 0) return; following = false; float scale = 1 - old / zoom;
        // Keeps the world point under the focus fixed. For example, zooming from 2 to 4 with the
        // focus 100 px right of centre at 0.1 px per unit gives scale 0.5, so the centre moves 500
        // units toward it; at the next draw's 0.2 px per unit, the point is again 100 px from
        // centre.
        centerX += (focusX - cx) / pixelsPerWorld * scale; centerZ += (focusY - cy) / pixelsPerWorld * scale;
    }
    /**
     * Updates the density used for marker, stroke, text and label sizes from the next draw onward.
     */
    void setUnit(float density) { this.density = density; }
}
