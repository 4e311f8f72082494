/*
 * Builds a plain-text setup report of bounded size: a header with the scrubbed message, then
 * excerpts of the hactool logs from the game directory's .import folder, plus shaders.log when the
 * stage is "shaders". build splits the remaining byte budget evenly across the logs. log reads
 * each file through a seekable channel and keeps whole lines from its start and end. scrub masks
 * user inputs, URIs, absolute paths and long hex runs, and bounded cuts any text over its limit
 * down to a head and a tail around an omitted-bytes marker.
 */
package com.torvovik.totk.setup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

final class SetupDetails {
    /**
     * UTF-8 byte size the report is planned against; build subtracts the header and a 512-byte
     * reserve for section labels before sharing the rest among the logs.
     */
    static final int MAX_BYTES = 64 * 1024;
    /**
     * A first or last line longer than this makes readLine return null, and LONG_LINE is shown in
     * its place.
     */
    private static final int MAX_LINE = 1 << 20;
    private static final String LONG_LINE = "[a line longer than 1 MiB is not included]\n";
    static final String PRIVACY =
        "No game files or keys are included; nothing is sent until you choose an app.";

    private SetupDetails() {}

    static String build(String message, File gameDir, String stage, List<String> userInputs) {
        String head = "TotK Native setup details\n" + PRIVACY + "\n"
            + "Share details before Resume to include the logs.\n\n"
            + bounded(scrub(message, Collections.emptyList()), 8 << 10) + "\n";
        String[] names = "shaders".equals(stage)
            ? new String[] { "hactool-romfs.log", "hactool-exefs.log", "shaders.log" }
            : new String[] { "hactool-romfs.log", "hactool-exefs.log" };
        // Example: a 300-byte header with two logs gives (65536 - 512 - 300) / 2 = 32362 bytes per
        // log.
        int share = (MAX_BYTES - 512 - utf8Length(head)) / names.length;
        StringBuilder report = new StringBuilder(head);
        File dir = new File(gameDir, ".import");
        for (String name : names) {
            report.append("\n--- .import/").append(name).append(" ---\n")
                .append(log(dir, name, share, userInputs)).append('\n');
        }
        // Hex is masked again on the assembled report, so a run formed where separately scrubbed
        // pieces meet is also replaced.
        return HEX.matcher(report).replaceAll("<hex>");
    }

    private static int utf8Length(String value) {
        return value.getBytes(StandardCharsets.UTF_8).length;
    }

    private static String decode(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    static String extension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        String extension = dot < 0 ? "" : fileName.substring(dot);
        // Example: "a.TXT" gives ".txt" and "a.tar.gz" gives ".gz", while "archive" or a suffix
        // longer than 12 characters gives "(none)".
        return extension.matches("\\.[a-zA-Z0-9]{1,12}")
            ? extension.toLowerCase(Locale.ROOT) : "(none)";
    }

    private static boolean isHex(byte value) {
        return value >= '0' && value <= '9'
            || value >= 'a' && value <= 'f'
            || value >= 'A' && value <= 'F';
    }

    private static String bounded(String text, int maxBytes) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if (bytes.length <= maxBytes) return text;
        // Only about a third of the budget is kept, minus 128 bytes, split into a head and a tail;
        // for 8192 bytes, part is 2688, so 1344 bytes come from each end.
        int part = (maxBytes - 128) / 3;
        int headEnd = part / 2;
        int tailStart = bytes.length - (part - headEnd);
        while (headEnd > 0 && isHex(bytes[headEnd - 1])) headEnd--;
        while (tailStart < bytes.length && isHex(bytes[tailStart])) tailStart++;
        return decode(Arrays.copyOf(bytes, headEnd))
            + omitted(tailStart - headEnd)
            + decode(Arrays.copyOfRange(bytes, tailStart, bytes.length));
    }

    /**
     * Scans backwards in 4 KiB blocks for the last newline that is not the final byte, and returns
     * the offset just after it, or 0 if there is none; for "a\nbc\n" it returns 2.
     */
    private static long lastLineStart(SeekableByteChannel channel, long size)
        throws IOException {
        long position = size;
        while (position > 0) {
            int read = (int) Math.min(4096, position);
            position -= read;
            channel.position(position);
            byte[] bytes = read(channel, read);
            for (int scan = bytes.length - 1; scan >= 0; scan--) {
                if (bytes[scan] == '\n' && position + scan < size - 1) {
                    return position + scan + 1;
                }
            }
        }
        return 0;
    }

    // Keeps whole lines from the start and end of the log; the middle is reported as omitted.
    private static String log(File directory, String name, int budget, List<String> userInputs) {
        File file = new File(directory, name);
        // The directory and the file are both refused if they are links, and the open below also
        // uses NOFOLLOW_LINKS.
        if (Files.isSymbolicLink(directory.toPath()) || Files.isSymbolicLink(file.toPath())) {
            return "[not included: symbolic link]";
        }
        if (!Files.exists(file.toPath(), LinkOption.NOFOLLOW_LINKS)) return "[missing]";
        if (!Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            return "[not included: not a regular log]";
        }
        try (SeekableByteChannel channel = Files.newByteChannel(
            file.toPath(), StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
            long size = channel.size();
            int part = (budget - 128) / 3;
            // Small logs are read whole; with a 32362-byte budget, part is 10744, so any file of
            // at most 10744 bytes is read in full.
            if (size <= part) {
                return bounded(scrub(decode(read(channel, (int) size)), userInputs), budget);
            }
            byte[] head = read(channel, part / 2);
            channel.position(size - (part - head.length));
            byte[] tail = read(channel, part - head.length);
            // headCut backs up to just after the last newline in head, and tailCut skips past the
            // first newline in tail, so both pieces hold only whole lines.
            int headCut = head.length;
            while (headCut > 0 && head[headCut - 1] != '\n') headCut--;
            int tailCut = 0;
            while (tailCut < tail.length && tail[tailCut] != '\n') tailCut++;
            if (tailCut < tail.length) tailCut++;
            long headLength = headCut, tailLength = tail.length - tailCut;
            String beginning;
            // With no newline in head, the first line is longer than the head chunk, so it is read
            // again in full; if that line is the whole file, it is returned on its own.
            if (headCut == 0) {
                channel.position(0);
                byte[] firstLine = readLine(channel);
                if (firstLine != null && firstLine.length == size) {
                    return bounded(scrub(decode(firstLine), userInputs), budget);
                }
                // The kept length is the real line length, so the omitted count stays correct; a
                // line over 1 MiB counts as 0.
                headLength = firstLine == null ? 0 : firstLine.length;
                beginning = firstLine == null ? LONG_LINE
                    : bounded(scrub(decode(firstLine), userInputs), (budget - 128) / 2);
            } else {
                beginning = scrub(new String(head, 0, headCut, StandardCharsets.UTF_8), userInputs);
            }
            String ending;
            // With no newline in the tail, the last line is read in full from the offset found by
            // lastLineStart.
            if (tailCut == tail.length) {
                channel.position(lastLineStart(channel, size));
                byte[] lastLine = readLine(channel);
                tailLength = lastLine == null ? 0 : lastLine.length;
                ending = lastLine == null ? LONG_LINE
                    : bounded(scrub(decode(lastLine), userInputs), (budget - 128) / 2);
            } else {
                ending = scrub(
                    new String(tail, tailCut, tail.length - tailCut, StandardCharsets.UTF_8),
                    userInputs);
            }
            // Whatever is not in the kept head or tail is reported as omitted.
            long omittedBytes = size - headLength - tailLength;
            return bounded(
                beginning + (omittedBytes > 0 ? omitted(omittedBytes) : "") + ending, budget);
        } catch (IOException | SecurityException exception) {
            return "[unavailable: could not read log]";
        }
    }

    private static String omitted(long bytes) {
        return "\n[… " + bytes + " bytes omitted …]\n";
    }

    private static byte[] read(SeekableByteChannel channel, int length) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(length);
        // Reads until the buffer is full or the channel ends, so a short array means end of file.
        while (buffer.hasRemaining() && channel.read(buffer) != -1) {}
        return Arrays.copyOf(buffer.array(), buffer.position());
    }

    private static byte[] readLine(SeekableByteChannel channel) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        ByteBuffer buffer = ByteBuffer.allocate(4096);
        int read;
        while ((read = channel.read(buffer)) != -1) {
            int end = 0;
            while (end < read && buffer.array()[end] != '\n') end++;
            // The newline, when found, is kept as part of the line.
            line.write(buffer.array(), 0, end < read ? end + 1 : end);
            if (line.size() > MAX_LINE) return null;
            if (end < read) break;
            buffer.clear();
        }
        return line.toByteArray();
    }

    // Replaces user inputs, URIs, absolute paths and long hex runs with placeholders.
    static String scrub(String text, List<String> userInputs) {
        // Null and empty inputs are skipped. User inputs are replaced first, before the URI and
        // path patterns can reshape the text around them.
        for (String userInput : userInputs) if (userInput != null && !userInput.isEmpty()) {
            text = text.replace(userInput, "<input>");
        }
        text = URI.matcher(text).replaceAll("<uri>");
        text = PATH.matcher(text).replaceAll("<path>");
        return HEX.matcher(text).replaceAll("<hex>");
    }

    private static final Pattern HEX = Pattern.compile("[0-9a-fA-F]{32,}");
    private static final Pattern URI = Pattern.compile("[a-zA-Z][a-zA-Z0-9+.-]*://[^\\s\"<>]+");
    /**
     * The lookbehind skips slashes that follow a word character or a dot, so "a/b" and "./x" stay,
     * while "/home/x" becomes <path>.
     */
    private static final Pattern PATH = Pattern.compile("(?<![\\w.])/[^\\s\"<>]+");
}
