/*
 * Loads a content pack from the companion folder under the game directory and serves it to drawing
 * code: the JSON index, merged localized text, markers, palette colors, decor definitions, an
 * optional font and bitmaps. The constructor queues one job on a single-thread executor that
 * parses the JSON and publishes each result through a volatile field, then posts the change
 * callback to the main looper. Bitmaps load lazily: a lookup returns the cached image or null and
 * queues a decode on the same executor, and the callback fires when it lands so callers redraw and
 * ask again. File reads go through open, which confines paths to the pack root, and close stops
 * the executor, clears caches and silences later callbacks.
 */
package com.torvovik.totk.companion;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.util.SparseIntArray;

import com.torvovik.totk.setup.StorageLocation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Serves the companion pack: the index, icons, decor, palette, localized text
 *  and markers. Missing or malformed files leave the defaults in place. Images
 *  decode on one background thread; loads are coalesced and failed paths are
 *  remembered so they are not retried. */
public final class AssetStore {

    /**
     * Returned by typeface when the current font lacks a glyph; kept apart from font, which the
     * loader may replace.
     */
    private static final Typeface FALLBACK_FONT =
            Typeface.create("sans-serif", Typeface.NORMAL);

    /**
     * One thread runs the index load and every bitmap decode, so tasks run in submission order and
     * decodes queued early wait for the index job.
     */
    private final ExecutorService decoder = Executors.newSingleThreadExecutor();
    /**
     * Used to post change notifications to the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Paths whose decode is queued, so the same path is never queued twice; both sets are guarded
     * by this set's lock.
     */
    private final Set<String> pending = new HashSet<>();
    /**
     * Paths whose decode failed; never cleared, so they are not retried for the store's lifetime
     * even if the file appears later.
     */
    private final Set<String> missing = new HashSet<>();

    private final File root;
    /**
     * Runs on the main thread after a load adds something drawable, unless the store has been
     * closed.
     */
    private final Runnable changed;
    /**
     * Cache for icons, UI and page images, sized in bytes by cache().
     */
    private final LruCache<String, Bitmap> images;

    /**
     * These fields start empty and are replaced whole by the loader thread, so readers see either
     * the default or a fully built value.
     */
    public volatile JSONObject index = new JSONObject();
    public volatile JSONObject text = new JSONObject();
    public volatile JSONArray markers = new JSONArray();
    public volatile Typeface font = Typeface.create("sans-serif", Typeface.NORMAL);
    private volatile Map<String, Decor> decorations = Collections.emptyMap();
    private volatile Map<String, Integer> palette = Collections.emptyMap();

    /**
     * Returns at once; the load runs on the decoder thread and reports through changed.
     */
    public AssetStore(Context context, Runnable changed) {
        root = root(context);
        this.changed = changed;
        ActivityManager manager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Memory class is the per-app heap in megabytes; 128 is assumed when the service is
        // unavailable.
        int heap = manager == null ? 128 : manager.getMemoryClass();
        // A twelfth of the heap, clamped to 8 to 32 MB: a 256 MB heap gives 21 MB, a 64 MB heap
        // gives 8 MB, a 512 MB heap gives 32 MB.
        int budget = Math.min(32, Math.max(8, heap / 12)) * 1024 * 1024;
        images = cache(budget);
        // Tiles get the larger of 24 MB and the small-image budget, so 24 to 32 MB; decor gets a
        // fixed 48 MB.
        tiles = cache(Math.max(24 << 20, budget));
        decorImages = cache(48 << 20);
        decoder.execute(() -> {
            // Index first, because every later step reads keys from it; a missing or broken index
            // gives an empty object and everything below keeps its defaults.
            index = json("index.json");
            Map<String, Decor> loaded = new HashMap<>();
            JSONObject decor = index.optJSONObject("decor");
            if (decor != null) {
                Iterator<String> keys = decor.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    JSONObject one = decor.optJSONObject(key);
                    // Entries that are not objects are skipped.
                    if (one != null) loaded.put(key, new Decor(one));
                }
            }
            // Published only once complete, so draw calls never see a half-filled map.
            decorations = loaded;
            Map<String, Integer> tints = new HashMap<>();
            JSONObject colors = index.optJSONObject("palette");
            if (colors != null) {
                Iterator<String> keys = colors.keys();
                while (keys.hasNext()) {
                    String name = keys.next();
                    try {
                        // Unparseable colors become opaque white; any exception skips just that
                        // entry.
                        tints.put(name, parseColor(colors.getString(name), 0xFFFFFFFF));
                    } catch (Exception ignored) {
                    }
                }
            }
            palette = tints;
            JSONArray languages = index.optJSONArray("languages");
            // The fallback language's file is the base that the chosen language overlays.
            String fallback = index.optString("defaultLanguage", "USen");
            String chosen = language(Locale.getDefault(), languages, fallback);
            JSONObject merged = json("text/" + fallback + ".json");
            // Only a different language is read as an overlay, so the base file is not read twice.
            JSONObject overlay = chosen.equals(fallback)
                    ? new JSONObject() : json("text/" + chosen + ".json");
            Iterator<String> domains = overlay.keys();
            while (domains.hasNext()) {
                String domain = domains.next();
                JSONObject entries = overlay.optJSONObject(domain);
                if (entries == null) continue;
                // Merges key by key rather than replacing a whole domain: overlay entries are
                // written into the domain object taken from the base, which is then stored back.
                JSONObject target = Snapshot.object(merged, domain);
                Iterator<String> names = entries.keys();
                while (names.hasNext()) {
                    String name = names.next();
                    Snapshot.put(target, name, entries.opt(name));
                }
                Snapshot.put(merged, domain, target);
            }
            // Published after the merge completes.
            text = merged;
            String markersFile = index.optString("markers", "map/markers.json");
            try (InputStream in = open(markersFile)) {
                String raw = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                // Accepts a bare array or an object holding a markers array, deciding by the first
                // non-blank character; any read or parse failure keeps the empty default.
                markers = raw.stripLeading().startsWith("[")
                        ? new JSONArray(raw) : Snapshot.array(new JSONObject(raw), "markers");
            } catch (Exception ignored) {}
            // The font path is relative to the pack root; a failed createFromFile keeps the
            // sans-serif default.
            String face = Snapshot.object(index, "fonts").optString("main", "");
            if (!face.isEmpty()) {
                try { font = Typeface.createFromFile(new File(root, face)); }
                catch (RuntimeException ignored) {}
            }
            // A single notification once all index-derived data is in place.
            notifyChanged();
        });
    }

    /**
     * Runs no load: true when index.json exists as a regular file in the pack folder.
     */
    public static boolean available(Context context) {
        File dir = root(context);
        return dir != null && new File(dir, "index.json").isFile();
    }

    /**
     * Underscores become spaces and a space goes between each lower-to-upper case pair:
     * Iron_BigHammer gives Iron BigHammer, then Iron Big Hammer.
     */
    public static String humanize(String raw) {
        return raw.replace('_', ' ')
                .replaceAll("([a-z])([A-Z])", "$1 $2");
    }

    /**
     * Returns the cached bitmap, or null while a decode is queued, after a failure, or once
     * closed; the first miss queues the decode and later misses add nothing until it lands.
     */
    private Bitmap bitmap(String relative, LruCache<String, Bitmap> cache) {
        if (closed) return null;
        Bitmap cached = cache.get(relative);
        if (cached != null) return cached;
        synchronized (pending) {
            // Checking missing and claiming pending under one lock keeps each path failed, queued
            // or free, never queued twice.
            if (missing.contains(relative) || !pending.add(relative)) return null;
        }
        decoder.execute(() -> {
            Bitmap decoded = null;
            try (InputStream in = open(relative)) {
                // decodeStream gives null for unreadable data; that and any open error mark the
                // path missing.
                decoded = BitmapFactory.decodeStream(in);
            } catch (Exception ignored) {}
            synchronized (pending) {
                pending.remove(relative);
                // The path leaves pending before its result is recorded, and nothing is cached
                // once closed.
                if (decoded == null) missing.add(relative);
                else if (!closed) cache.put(relative, decoded);
            }
            // Failures do not notify, since nothing new can be drawn.
            if (decoded != null) notifyChanged();
        });
        return null;
    }

    /** Localized item name, or the humanized id when none is shipped. */
    public String itemName(String actor) {
        // Looks up the items domain with the key pouchActor resolves, so aliases and capsule
        // variants find their text.
        JSONObject entry = Snapshot.object(Snapshot.object(text, "items"),
                pouchActor(actor));
        String name = entry.optString("name", "");
        // With no name shipped, a leading letters-then-Obj_ prefix is stripped before humanizing:
        // SpObj_FireBall gives Fire Ball.
        return name.isEmpty() ? humanize(actor
                .replaceFirst("^[A-Za-z]*Obj_", "")) : name;
    }

    /** The description text shipped for the same item, empty when none. */
    public String itemDescription(String actor) {
        JSONObject entry = Snapshot.object(Snapshot.object(text, "items"),
                pouchActor(actor));
        return entry.optString("desc", "");
    }

    public Bitmap icon(String actor) {
        // Resolved first so the icon alias is looked up under the same key as the text.
        actor = pouchActor(actor);
        // The index may alias an actor to another icon file; icons are WebP files under icons/ and
        // use the small-image cache.
        String file = "icons/" + Snapshot.object(index, "iconAliases")
                .optString(actor, actor) + ".webp";
        return bitmap(file, false);
    }

    /** The item key that has text for an actor id: the id itself, its icon
     *  alias, or the capsule variant of an SpObj id; else the id unchanged. */
    private String pouchActor(String actor) {
        JSONObject items = text.optJSONObject("items");
        // With no items table there is nothing to match, so the id is returned unchanged.
        if (items == null || items.has(actor)) return actor;
        String alias = Snapshot.object(index, "iconAliases")
                .optString(actor, actor);
        if (items.has(alias)) return alias;
        // Insert the `_Capsule` infix before the `_A_` suffix of SpObj ids that lack it.
        int split = actor.lastIndexOf("_A_");
        if (actor.startsWith("SpObj_") && !actor.contains("_Capsule_")
                && split >= 0) {
            // Splits at the last _A_: SpObj_Foo_A_01 becomes SpObj_Foo_Capsule_A_01.
            String capsule = actor.substring(0, split)
                    + "_Capsule" + actor.substring(split);
            if (items.has(capsule)) return capsule;
        }
        return actor;
    }

    public Bitmap ui(String key) {
        String file = Snapshot.object(index, "ui").optString(key, "");
        // Null when the index lists no file for the key, without touching any cache.
        return file.isEmpty() ? null : bitmap(file, false);
    }

    /** Localized label from the text table, or the caller's fallback when absent. */
    public String label(String domain, String key, String fallback) {
        return Snapshot.object(text, domain).optString(key, fallback);
    }

    /** Page glyph listed in the index, or null when none is listed. */
    public Bitmap pageIcon(String page) {
        String file = Snapshot.object(index, "pageIcons").optString(page, "");
        return file.isEmpty() ? null : bitmap(file, false);
    }

    public int color(String name, int fallback) {
        Integer tint = palette.get(name);
        // Names missing from the palette, including every name before the load finishes, return
        // the fallback.
        return tint == null ? fallback : tint;
    }

    public boolean hasDecor(String name) {
        // False until the loader publishes decor, and again after close.
        return decorations.containsKey(name);
    }

    /** Width-to-height ratio authored for a decor part, or the fallback when unknown. */
    public float decorAspect(String name, float fallback) {
        Decor decor = decorations.get(name);
        // Aspect is 0 when the index gave no positive height, and non-positive values take the
        // fallback.
        return decor == null || decor.aspect <= 0 ? fallback : decor.aspect;
    }

    /** Paints one authored part; returns false when unsupplied or still
     *  decoding, so callers keep their own drawing as the fallback. The scale
     *  applies to the border (9-slice) and the tile repeat, never to a frame
     *  stretched to its bounds. */
    public boolean decor(Canvas canvas, String name, RectF bounds, float scale) {
        return decor(canvas, name, bounds, scale, 0xFF);
    }

    /** Same as above, drawn with the given alpha. */
    public boolean decor(Canvas canvas, String name, RectF bounds, float scale, int alpha) {
        // Decor bitmaps always use the decor cache, whatever their path prefix.
        Decor decor = decorations.get(name);
        if (decor == null || decor.path.isEmpty() || bounds.isEmpty()) return false;
        Bitmap bitmap = bitmap(decor.path, decorImages);
        // Null while the decode is queued or after it failed; the change callback prompts a redraw
        // once it lands.
        if (bitmap == null) return false;
        // White base color so only the bitmap and the optional tint decide the output; decorPaint
        // is shared by both draw methods and reset at the end.
        decorPaint.setColor(0xFFFFFFFF);
        decorPaint.setAlpha(alpha);
        decorPaint.setColorFilter(decor.tint);
        if (decor.tile) {
            // The shader is kept on the Decor and rebuilt only when the cached bitmap object
            // changes, as after eviction and a fresh decode.
            if (decor.bitmap != bitmap) {
                decor.bitmap = bitmap;
                decor.shader = new BitmapShader(
                        bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            }
            // Scale, then translate, so the pattern starts at the bounds' top-left: at scale 2 a
            // 16-pixel tile repeats every 32 pixels from bounds.left.
            tileMatrix.setScale(scale, scale);
            tileMatrix.postTranslate(bounds.left, bounds.top);
            decor.shader.setLocalMatrix(tileMatrix);
            decorPaint.setShader(decor.shader);
            canvas.drawRect(bounds, decorPaint);
            // Cleared so the shared paint does not carry the shader into later bitmap draws.
            decorPaint.setShader(null);
        } else if (decor.nine != null) {
            int width = bitmap.getWidth(), height = bitmap.getHeight();
            // Insets are capped at half the bitmap size so opposite slices cannot overlap in the
            // source.
            int left = Math.min(decor.nine[0], width / 2);
            int top = Math.min(decor.nine[1], height / 2);
            int right = Math.min(decor.nine[2], width / 2);
            int bottom = Math.min(decor.nine[3], height / 2);
            // Shrink the border when the bounds cannot hold it at full scale.
            float fit = Math.min(scale, Math.min(
                    bounds.width() / Math.max(1, left + right),
                    bounds.height() / Math.max(1, top + bottom)));
            // Nine cells, row by row: corners keep their inset size times fit, edge cells stretch
            // along one axis and the centre stretches along both.
            for (int row = 0; row < 3; row++) for (int column = 0; column < 3; column++) {
                source.set(
                        column == 0 ? 0 : column == 1 ? left : width - right,
                        row == 0 ? 0 : row == 1 ? top : height - bottom,
                        column == 0 ? left : column == 1 ? width - right : width,
                        row == 0 ? top : row == 1 ? height - bottom : height);
                destination.set(
                        column == 0 ? bounds.left
                                : column == 1 ? bounds.left + left * fit
                                : bounds.right - right * fit,
                        row == 0 ? bounds.top
                                : row == 1 ? bounds.top + top * fit
                                : bounds.bottom - bottom * fit,
                        column == 0 ? bounds.left + left * fit
                                : column == 1 ? bounds.right - right * fit : bounds.right,
                        row == 0 ? bounds.top + top * fit
                                : row == 1 ? bounds.bottom - bottom * fit : bounds.bottom);
                // Collapsed cells are skipped: with left and right insets of 10, bounds 30 wide
                // and scale 2, fit is min(2, 30/20) = 1.5, so each side column is 15 wide and the
                // middle column is empty.
                if (!source.isEmpty() && !destination.isEmpty()) {
                    canvas.drawBitmap(bitmap, source, destination, decorPaint);
                }
            }
        } else {
            // A plain frame is stretched to fill the bounds; scale plays no part.
            canvas.drawBitmap(bitmap, null, bounds, decorPaint);
        }
        // Reset so the next draw starts from an opaque, unfiltered paint.
        decorPaint.setColorFilter(null);
        decorPaint.setAlpha(0xFF);
        return true;
    }

    /**
     * Reused by decor and softDecor; source and destination are refilled for each 9-slice cell
     * rather than allocated.
     */
    private final Paint decorPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Rect source = new Rect();
    private final RectF destination = new RectF();

    /** Whole-cell parts drawn stretched to the bounds with their edges faded to
     *  transparent; tiled and 9-slice parts are drawn by {@link #decor}. */
    public boolean softDecor(Canvas canvas, String name, RectF bounds, float scale) {
        Decor decor = decorations.get(name);
        if (decor == null || decor.path.isEmpty() || bounds.isEmpty()) return false;
        // Tiled and 9-slice parts are drawn by decor, without the faded edge.
        if (decor.nine != null || decor.tile) return decor(canvas, name, bounds, scale);
        Bitmap bitmap = bitmap(decor.path, decorImages);
        if (bitmap == null) return false;
        // Only one soft shader is cached; it is rebuilt when the part, bitmap, bounds or scale
        // differ from the last call, so alternating between two parts rebuilds it on every call.
        if (softPart != decor || softImage != bitmap || !softBounds.equals(bounds)
                || softScale != scale) {
            softPart = decor;
            softImage = bitmap;
            softBounds.set(bounds);
            softScale = scale;
            BitmapShader shader = new BitmapShader(
                    bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            // Maps the whole bitmap onto the bounds, the same stretch as a plain frame.
            softMatrix.setScale(
                    bounds.width() / bitmap.getWidth(),
                    bounds.height() / bitmap.getHeight());
            softMatrix.postTranslate(bounds.left, bounds.top);
            shader.setLocalMatrix(softMatrix);
            // Fade width is 24 per unit of scale, capped at 15% of the shorter side: scale 2 on a
            // 400 by 100 cell gives min(48, 15) = 15 pixels.
            float run = Math.min(scale * 24,
                    Math.min(bounds.width(), bounds.height()) * 0.15f);
            // Fade width as fractions for the gradient stops: 15 over 400 gives 0.0375 across and
            // 15 over 100 gives 0.15 down.
            float across = run / bounds.width(), down = run / bounds.height();
            // Each ramp is transparent at both ends and opaque between the inner stops.
            Shader rampX = new LinearGradient(bounds.left, bounds.top,
                    bounds.right, bounds.top, EDGE_ALPHA,
                    new float[] { 0, across, 1 - across, 1 },
                    Shader.TileMode.CLAMP);
            Shader rampY = new LinearGradient(bounds.left, bounds.top,
                    bounds.left, bounds.bottom, EDGE_ALPHA,
                    new float[] { 0, down, 1 - down, 1 },
                    Shader.TileMode.CLAMP);
            // DST_IN multiplies one ramp by the other's alpha, giving a mask that is opaque inside
            // and fades along all four edges.
            Shader fade = new ComposeShader(rampX, rampY, PorterDuff.Mode.DST_IN);
            // The bitmap is masked the same way, so its alpha falls to zero at the bounds.
            softShader = new ComposeShader(shader, fade, PorterDuff.Mode.DST_IN);
        }
        decorPaint.setColor(0xFFFFFFFF);
        decorPaint.setColorFilter(decor.tint);
        decorPaint.setShader(softShader);
        canvas.drawRect(bounds, decorPaint);
        decorPaint.setShader(null);
        decorPaint.setColorFilter(null);
        return true;
    }

    /**
     * Key of the cached soft shader; the bitmap reference matters because an evicted image decodes
     * into a new object.
     */
    private Decor softPart;
    private Bitmap softImage;
    private final RectF softBounds = new RectF();
    private float softScale;
    private final Matrix softMatrix = new Matrix();
    private Shader softShader;
    /**
     * Transparent, opaque, opaque, transparent; the stops place the opaque run between the two
     * fade widths.
     */
    private static final int[] EDGE_ALPHA = { 0, 0xFFFFFFFF, 0xFFFFFFFF, 0 };

    /**
     * Reused for every tiled draw; decor sets it fully before use.
     */
    private final Matrix tileMatrix = new Matrix();

    /** The bundled face, or the system sans-serif when it lacks a glyph for any
     *  non-whitespace character of the text. */
    public Typeface typeface(String text) {
        // Read once so a font swapped by the loader mid-call cannot mix two faces' results.
        Typeface font = this.font;
        // The support table belongs to one font, so a new font clears it.
        if (probedFont != font) {
            probedFont = font;
            glyphProbe.setTypeface(font);
            glyphSupport.clear();
        }
        for (int i = 0; i < text.length(); ) {
            int code = text.codePointAt(i);
            i += Character.charCount(code);
            if (Character.isWhitespace(code)) continue;
            // SparseIntArray gives 0 for absent keys, which means not yet probed; 1 and -1 are the
            // known states.
            int supported = glyphSupport.get(code);
            if (supported == 0) {
                supported = glyphProbe.hasGlyph(new String(Character.toChars(code)))
                        ? 1 : -1;
                glyphSupport.put(code, supported);
            }
            // One unsupported character switches the whole string to the fallback, so a string is
            // never split across faces.
            if (supported < 0) return FALLBACK_FONT;
        }
        return font;
    }

    /** Glyph support per code point for the probed font: 1 present, -1 absent. */
    private Typeface probedFont;
    private final Paint glyphProbe = new Paint();
    private final SparseIntArray glyphSupport = new SparseIntArray();

    /** One decor entry from the index. */
    private static final class Decor {
        /**
         * Pack-relative image path; empty means the part is not drawn.
         */
        final String path;
        /**
         * Null unless the part is a mask; then SRC_IN paints the given color wherever the image is
         * opaque.
         */
        final ColorFilter tint;
        final boolean tile;
        final float aspect;
        final int[] nine;
        /**
         * Shader cache for tiled parts, tied to the bitmap it was built from.
         */
        Bitmap bitmap;
        BitmapShader shader;

        Decor(JSONObject part) {
            path = part.optString("path", "");
            // Ratio of w to h in the index: w 300 and h 100 give 3.0; a missing or non-positive
            // height gives 0.
            aspect = part.optInt("h") > 0
                    ? (float) part.optInt("w") / part.optInt("h") : 0;
            JSONArray nine = part.optJSONArray("nine");
            // Exactly four insets, read by decor as left, top, right, bottom; negatives clamp to
            // zero and any other length disables slicing.
            this.nine = nine != null && nine.length() == 4
                    ? new int[] {
                            Math.max(0, nine.optInt(0)), Math.max(0, nine.optInt(1)),
                            Math.max(0, nine.optInt(2)), Math.max(0, nine.optInt(3)),
                    } : null;
            tile = part.optBoolean("tile");
            tint = part.optBoolean("mask")
                    ? new PorterDuffColorFilter(parseColor(part.optString("color"), 0xFFFFFFFF),
                            PorterDuff.Mode.SRC_IN)
                    : null;
        }
    }

    private static int parseColor(String value, int fallback) {
        try {
            // A nine-character string is read as #RRGGBBAA and reordered to ARGB: #11223380 gives
            // 0x80112233; other forms go to Color.parseColor.
            if (value.length() == 9 && value.charAt(0) == '#') {
                long argb = Long.parseLong(value.substring(1), 16);
                return (int) ((argb & 0xFF) << 24 | (argb >>> 8));
            }
            return Color.parseColor(value);
        } catch (RuntimeException ignored) {
            // Any parse failure returns the fallback.
            return fallback;
        }
    }

    /** Best language the pack ships for this locale, else the fallback. */
    private static String language(Locale locale, JSONArray languages, String fallback) {
        String tag = locale.getLanguage();
        String country = locale.getCountry();
        // Chinese picks the traditional set for the Hant script or TW and HK; French and Spanish
        // pick the US variant for the listed American countries; others use EUen for GB and USen
        // otherwise.
        String preferred = switch (tag) {
            case "ko" -> "KRko";
            case "ja" -> "JPja";
            case "zh" -> locale.getScript().equals("Hant") || country.equals("TW")
                    || country.equals("HK") ? "TWzh" : "CNzh";
            case "ru" -> "EUru";
            case "pt" -> "USpt";
            case "de" -> "EUde";
            case "fr" -> country.equals("CA") || country.equals("US") ? "USfr" : "EUfr";
            case "it" -> "EUit";
            case "nl" -> "EUnl";
            case "es" -> country.equals("US") || country.equals("MX") ? "USes" : "EUes";
            default -> country.equals("GB") ? "EUen" : "USen";
        };
        // The preferred code is used only when the index lists it; with no list or no match, the
        // fallback.
        if (languages == null) return fallback;
        for (int i = 0; i < languages.length(); i++) {
            if (preferred.equals(languages.optString(i))) return preferred;
        }
        return fallback;
    }

    /**
     * A missing file or parse error gives an empty object, so callers use opt lookups without null
     * checks.
     */
    private JSONObject json(String relative) {
        try (InputStream in = open(relative)) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    private InputStream open(String relative) throws IOException {
        File file = new File(root, relative);
        // A path must not climb out of the pack.
        if (root == null || !file.getCanonicalPath()
                .startsWith(root.getCanonicalPath() + File.separator)) {
            // A path with .. resolving outside the root is rejected, and the trailing separator
            // keeps a sibling folder such as companion2 or the root itself from passing.
            throw new FileNotFoundException(relative);
        }
        return new FileInputStream(file);
    }

    /** After close, lookups return null and queued change callbacks are dropped. */
    public void close() {
        // Set first so decodes that finish and callbacks already posted see it.
        closed = true;
        // Interrupts the running task and drops queued decodes, and the load if it has not run
        // yet.
        decoder.shutdownNow();
        images.evictAll();
        tiles.evictAll();
        decorImages.evictAll();
        // Decor lookups fail from here on, so both draw methods return false.
        decorations = Collections.emptyMap();
        softPart = null;
        softImage = null;
        softShader = null;
    }

    private volatile boolean closed;

    private void notifyChanged() {
        // Skip the callback when the store was closed before it ran.
        main.post(() -> {
            if (!closed) changed.run();
        });
    }

    public static File root(Context context) {
        return new File(StorageLocation.gameDir(context), "companion");
    }

    /** Separate caches so map tiles and decor do not evict the small assets. */
    private final LruCache<String, Bitmap> tiles;
    private final LruCache<String, Bitmap> decorImages;

    /**
     * Tiles when asked, decor/ paths to the decor cache, everything else to the small-image cache.
     */
    public Bitmap bitmap(String relative, boolean tile) {
        return bitmap(relative, tile ? tiles
                : relative.startsWith("decor/") ? decorImages : images);
    }

    private static LruCache<String, Bitmap> cache(int budget) {
        return new LruCache<>(budget) {
            @Override protected int sizeOf(String key, Bitmap value) {
                // Entry cost is the bitmap's allocation in bytes, matching the byte budgets passed
                // in.
                return value.getAllocationByteCount();
            }
        };
    }
}
