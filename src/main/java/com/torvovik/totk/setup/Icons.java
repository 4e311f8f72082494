/*
 * Supplies named outline icons as Android Path objects. A static table maps each id to SVG-style
 * path data in a 30-unit square, and get parses an entry the first time it is requested and caches
 * the result. parse walks the string with the Reader tokenizer, tracking the current point, the
 * subpath start and the last cubic control point. It hands elliptical arcs to arc, which converts
 * the endpoint form into an oval rectangle and angles for Path.arcTo. The table and the cache are
 * plain HashMaps with no locking of their own.
 */
package com.torvovik.totk.setup;

import android.graphics.Path;
import android.graphics.RectF;

import java.util.HashMap;
import java.util.Map;

/**
 * Outline icon glyphs, each a 30-unit SVG path string parsed into a
 * {@link Path} on demand and cached.
 */
final class Icons {
    /** Design-space edge of every icon path. */
    static final float BOX = 30f;

    /** Design-space stroke width. */
    static final float STROKE = 1.8f;

    /**
     * Keys are the ids accepted by get; each value uses only the commands that parse implements.
     */
    private static final Map<String, String> DATA = new HashMap<>();

    static {
        DATA.put("perf", "M4 18a10 10 0 1 1 22 0M15 18l6-7M13 18a2 2 0 1 0 4 0a2 2 0 1 0-4 0");
        DATA.put("picture", "M5 6h20a2 2 0 0 1 2 2v13a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2V8a2 2 0 0 1 2-2zM3 20l7-7 5 5 4-4 8 7M18 11a2 2 0 1 0 4 0a2 2 0 1 0-4 0");
        DATA.put("screen", "M5 7h20a3 3 0 0 1 3 3v9a3 3 0 0 1-3 3H5a3 3 0 0 1-3-3v-9a3 3 0 0 1 3-3zM9 26h12M22.5 14.5a1.5 1.5 0 1 0 3 0a1.5 1.5 0 1 0-3 0");
        DATA.put("controls", "M7 10h16a5 5 0 0 1 4.8 6.3l-1.6 6a3 3 0 0 1-5.2 1.1L18 20h-6l-3 3.4a3 3 0 0 1-5.2-1.1l-1.6-6A5 5 0 0 1 7 10zM9 14v4M7 16h4M20 15a1 1 0 1 0 2 0a1 1 0 1 0-2 0M22 18a1 1 0 1 0 2 0a1 1 0 1 0-2 0");
        DATA.put("audio", "M5 12h5l6-5v16l-6-5H5zM20 11a5 5 0 0 1 0 8M23 8a9 9 0 0 1 0 14");
        DATA.put("play", "M10 6l14 9-14 9z");
        DATA.put("data", "M5 7a10 3.5 0 1 0 20 0a10 3.5 0 1 0-20 0M5 7v16c0 2 4.5 3.5 10 3.5S25 25 25 23V7M5 15c0 2 4.5 3.5 10 3.5S25 17 25 15");
        DATA.put("code", "M11 8l-7 7 7 7M19 8l7 7-7 7M17 6l-4 18");
        DATA.put("check", "M6 15.5l6 6L24 9");
        DATA.put("about", "M4 15a11 11 0 1 0 22 0a11 11 0 1 0-22 0M15 13v8M15 9v.5");
        DATA.put("gfx", "M10 15a5 5 0 1 0 10 0a5 5 0 1 0-10 0M15 3v3M15 24v3M3 15h3M24 15h3M6.5 6.5l2.1 2.1M21.4 21.4l2.1 2.1M6.5 23.5l2.1-2.1M21.4 8.6l2.1-2.1");
        DATA.put("key", "M4 15a5 5 0 1 0 10 0a5 5 0 1 0-10 0M14 15h13M22 15v4M26 15v3");
        DATA.put("cart", "M9 4h12a2 2 0 0 1 2 2v20H7V6a2 2 0 0 1 2-2zM11 9h8M11 13h8M12 22h6");
        DATA.put("refresh", "M24.5 15a9.5 9.5 0 1 1-2.8-6.7M22 3.5v5.3h-5.3");
        DATA.put("trash", "M6 9h18M12 9V6h6v3M8 9l1.5 16h11L22 9M13 13v8M17 13v8");
        DATA.put("chip", "M9 9h12v12H9zM12 9V5M18 9V5M12 21v4M18 21v4M9 12H5M9 18H5M21 12h4M21 18h4");
        DATA.put("globe", "M4 15a11 11 0 1 0 22 0a11 11 0 1 0-22 0M4 15h22M15 4c-4.5 4-4.5 18 0 22M15 4c4.5 4 4.5 18 0 22");
        DATA.put("book", "M6 5h13l5 5v15H6zM19 5v5h5M10 15h10M10 19h7");
        DATA.put("folder", "M4 8a2 2 0 0 1 2-2h6l3 3h9a2 2 0 0 1 2 2v11a2 2 0 0 1-2 2H6a2 2 0 0 1-2-2z");
        DATA.put("back", "M18 7l-8 8 8 8");
        DATA.put("save", "M7 4h13l5 5v16a1 1 0 0 1-1 1H7a1 1 0 0 1-1-1V5a1 1 0 0 1 1-1zM10 4v6h9V4M10 26v-8h10v8");
        DATA.put("export", "M15 19V5M9 10l6-6 6 6M5 18v5a2 2 0 0 0 2 2h16a2 2 0 0 0 2-2v-5");
        DATA.put("import", "M15 4v14M9 12l6 6 6-6M5 18v5a2 2 0 0 0 2 2h16a2 2 0 0 0 2-2v-5");
        DATA.put("clock", "M4 15a11 11 0 1 0 22 0a11 11 0 1 0-22 0M15 8v7l5 3");
        DATA.put("sd", "M10 4h10l5 5v16a1 1 0 0 1-1 1H10a1 1 0 0 1-1-1V5a1 1 0 0 1 1-1zM13 8v4M16.5 8v4M20 9v3");
    }

    /**
     * Filled lazily by get; a parsed Path is reused for every later request of the same id.
     */
    private static final Map<String, Path> CACHE = new HashMap<>();

    private Icons() {
    }

    /** Cached parsed path for a catalogue id. */
    static Path get(String id) {
        // Every call with the same id returns the same Path object, shared by all callers; an
        // unknown id throws IllegalArgumentException carrying the id and caches nothing.
        Path path = CACHE.get(id);
        if (path == null) {
            final String data = DATA.get(id);
            if (data == null) {
                throw new IllegalArgumentException(id);
            }
            path = parse(data);
            CACHE.put(id, path);
        }
        return path;
    }

    /**
     * Minimal SVG path parser: M L H V C S Z and A, absolute and relative.
     * Coordinates without a new command letter repeat the last command
     * (after M as L).
     */
    static Path parse(String data) {
        final Path path = new Path();
        final Reader reader = new Reader(data);
        // command persists across iterations so that bare coordinate groups reuse it; previous
        // records the command just finished, which S needs to decide whether to reflect.
        char command = 0;
        float x = 0f;
        float y = 0f;
        float startX = 0f;
        float startY = 0f;
        float lastControlX = 0f;
        float lastControlY = 0f;
        char previous = 0;
        while (true) {
            reader.skip();
            if (reader.position >= data.length()) {
                return path;
            }
            final char peek = data.charAt(reader.position);
            // A letter starts a new command; otherwise the numbers repeat the current one, with M
            // or m turning into L or l, so M4 18 22 0 moves to (4,18) and then draws a line to
            // (22,0).
            if (Character.isLetter(peek)) {
                command = peek;
                reader.position += 1;
            } else if (command == 'M') {
                command = 'L';
            } else if (command == 'm') {
                command = 'l';
            }
            final boolean relative = Character.isLowerCase(command);
            // Relative commands offset from the current point, so after M15 18 the segment l6-7
            // ends at (21,11).
            final float baseX = relative ? x : 0f;
            final float baseY = relative ? y : 0f;
            switch (Character.toUpperCase(command)) {
                case 'M':
                    x = baseX + reader.next();
                    y = baseY + reader.next();
                    path.moveTo(x, y);
                    // The subpath start is kept so that Z can return the current point to it.
                    startX = x;
                    startY = y;
                    break;
                case 'L':
                    x = baseX + reader.next();
                    y = baseY + reader.next();
                    path.lineTo(x, y);
                    break;
                case 'H':
                    x = baseX + reader.next();
                    path.lineTo(x, y);
                    break;
                case 'V':
                    y = baseY + reader.next();
                    path.lineTo(x, y);
                    break;
                case 'C': {
                    final float c1x = baseX + reader.next();
                    final float c1y = baseY + reader.next();
                    final float c2x = baseX + reader.next();
                    final float c2y = baseY + reader.next();
                    final float endX = baseX + reader.next();
                    final float endY = baseY + reader.next();
                    path.cubicTo(c1x, c1y, c2x, c2y, endX, endY);
                    // The second control point is kept for a following S, which mirrors it about
                    // the end point.
                    lastControlX = c2x;
                    lastControlY = c2y;
                    x = endX;
                    y = endY;
                    break;
                }
                case 'S': {
                    // S reflects the earlier second control point only when the previous command
                    // was C or S; otherwise its first control point is the current point. For
                    // example, after a C ending at (10,10) with second control (8,6), the
                    // reflected control is (12,14).
                    final boolean reflected = "CcSs".indexOf(previous) >= 0;
                    final float c1x = reflected ? x * 2f - lastControlX : x;
                    final float c1y = reflected ? y * 2f - lastControlY : y;
                    final float c2x = baseX + reader.next();
                    final float c2y = baseY + reader.next();
                    final float endX = baseX + reader.next();
                    final float endY = baseY + reader.next();
                    path.cubicTo(c1x, c1y, c2x, c2y, endX, endY);
                    lastControlX = c2x;
                    lastControlY = c2y;
                    x = endX;
                    y = endY;
                    break;
                }
                case 'A': {
                    // The radii are never offset by the current point; the third number is the
                    // x-axis rotation, read only to advance past it.
                    final float rx = reader.next();
                    final float ry = reader.next();
                    reader.next();
                    // In a2 2 0 1 0-4 0 the flags are large=1 and sweep=0, and the end point is
                    // offset by (-4,0).
                    final boolean large = reader.flag();
                    final boolean sweep = reader.flag();
                    final float endX = baseX + reader.next();
                    final float endY = baseY + reader.next();
                    arc(path, x, y, endX, endY, rx, ry, large, sweep);
                    x = endX;
                    y = endY;
                    break;
                }
                case 'Z':
                    path.close();
                    x = startX;
                    y = startY;
                    break;
                default:
                    throw new IllegalArgumentException("path command " + command);
            }
            // After Z the command is cleared, so coordinates that follow it without a new letter
            // reach the default case and throw.
            if (Character.toUpperCase(command) == 'Z') {
                previous = command;
                command = 0;
                continue;
            }
            reader.number();
            previous = command;
        }
    }

    /**
     * SVG elliptical arc converted to center form and drawn with
     * {@link Path#arcTo}; the x-axis rotation is not applied.
     */
    private static void arc(Path path, float x1, float y1,
                            float x2, float y2, float width, float height,
                            boolean large, boolean sweep) {
        // A zero radius degenerates to a straight line to the end point.
        if (width == 0f || height == 0f) {
            path.lineTo(x2, y2);
            return;
        }
        // dx and dy are half the vector from the end point to the start point, which is the start
        // point measured from the chord midpoint.
        final double dx = (x1 - x2) / 2.0;
        final double dy = (y1 - y2) / 2.0;
        float rx = width;
        float ry = height;
        final double radiusCheck = (dx * dx) / (rx * rx) + (dy * dy) / (ry * ry);
        // Radii too small to span the chord are scaled up uniformly until they just fit; for
        // example, rx=ry=0.5 across a chord of length 2 gives radiusCheck 4, so both become 1.
        if (radiusCheck > 1) {
            rx = (float) (rx * Math.sqrt(radiusCheck));
            ry = (float) (ry * Math.sqrt(radiusCheck));
        }
        // The sign picks one of the two candidate centers and is negative when the large-arc and
        // sweep flags match. Worked case: start (0,0), end (2,0) and rx=ry=1 give coefficient 0,
        // center (1,0), a start angle of 180 degrees and a raw sweep of -180, which becomes +180
        // when sweep is set.
        final double coefficient = ((large == sweep) ? -1 : 1)
                * Math.sqrt(Math.max(0, (rx * rx * ry * ry - rx * rx * dy * dy - ry * ry * dx * dx)
                / (rx * rx * dy * dy + ry * ry * dx * dx)));
        final double centerX = coefficient * (rx * dy / ry) + (x1 + x2) / 2.0;
        final double centerY = coefficient * (-ry * dx / rx) + (y1 + y2) / 2.0;
        final double startAngle = Math.atan2((dy - coefficient * (-ry * dx / rx)) / ry,
                (dx - coefficient * (rx * dy / ry)) / rx);
        double sweepAngle = Math.atan2((-dy - coefficient * (-ry * dx / rx)) / ry,
                (-dx - coefficient * (rx * dy / ry)) / rx) - startAngle;
        // Adding or subtracting one full turn makes the sweep positive when the sweep flag is set
        // and negative otherwise.
        if (sweep && sweepAngle < 0) {
            sweepAngle += 2 * Math.PI;
        } else if (!sweep && sweepAngle > 0) {
            sweepAngle -= 2 * Math.PI;
        }
        // forceMoveTo is false, so arcTo joins the arc to the current point with a line if the two
        // differ.
        path.arcTo(new RectF((float) (centerX - rx), (float) (centerY - ry),
                        (float) (centerX + rx), (float) (centerY + ry)),
                (float) Math.toDegrees(startAngle),
                (float) Math.toDegrees(sweepAngle), false);
    }

    /** Tokenizer for the path mini-language (numbers, flags, commas). */
    private static final class Reader {
        final String text;
        int position;

        Reader(String text) {
            this.text = text;
        }

        /**
         * Spaces and commas are the only separators; tabs and newlines are not skipped.
         */
        void skip() {
            while (position < text.length()
                    && (text.charAt(position) == ' ' || text.charAt(position) == ',')) {
                position += 1;
            }
        }

        boolean number() {
            skip();
            if (position >= text.length()) {
                return false;
            }
            final char peek = text.charAt(position);
            return peek == '-' || peek == '.' || Character.isDigit(peek);
        }

        /**
         * Reads an optional minus sign, digits and at most one decimal point, so 1.5.5 yields 1.5
         * and leaves .5, and 0-4 stops at the minus. A leading plus or an exponent is not
         * consumed, and calling this at the end of the text makes charAt throw.
         */
        float next() {
            skip();
            final int start = position;
            // sign
            if (text.charAt(position) == '-') {
                position += 1;
            }
            boolean decimal = false;
            while (position < text.length()) {
                final char peek = text.charAt(position);
                if (Character.isDigit(peek)) {
                    position += 1;
                } else if (peek == '.' && !decimal) {
                    decimal = true;
                    position += 1;
                } else {
                    break;
                }
            }
            return Float.parseFloat(text.substring(start, position));
        }

        /** Single 0/1 flag for the SVG arc (adjacent flags are legal). */
        boolean flag() {
            // Exactly one character is consumed, and any character other than 1, including 0,
            // reads as false.
            skip();
            final char flag = text.charAt(position);
            position += 1;
            return flag == '1';
        }
    }
}
