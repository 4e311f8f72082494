/*
 * Installs an ELF64 AArch64 shared library at a destination file, from either a raw ELF stream or
 * a zip archive. Zip input is first spooled to a scratch file, its end-of-central-directory record
 * is validated, and the library entry is chosen from meta.json's libraryName or as the archive's
 * only .so. It is then copied with size and CRC checks against the entry. Output is written to
 * destination.tmp and renamed into place, so the destination only ever receives a fully checked
 * file. The returned detail comes from meta.json's name and version, or else the caller's detail.
 * Invalid's zip flag records which path rejected the input.
 */
package com.torvovik.totk.setup;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

final class DriverImport {

    /**
     * The size caps bound how much disk and memory a hostile archive can consume: the whole
     * archive, the extracted library, the entry count and meta.json each have a ceiling.
     */
    static final long MAX_ARCHIVE = 160L * 1024 * 1024;

    static final long MAX_DRIVER = 128L * 1024 * 1024;

    static final int MAX_ENTRIES = 256;

    static final int MAX_META = 64 * 1024;

    /**
     * zip is true when the zip path rejected the input. The raw path passes a null entry, so its
     * rejections carry false.
     */
    static final class Invalid extends IOException {
        final boolean zip;

        Invalid(boolean isZip) {
            super(isZip ? "no usable driver in zip" : "not an ELF64 AArch64 driver");
            this.zip = isZip;
        }
    }

    static String install(InputStream source, File destination, File scratch, String detail)
            throws IOException {
        // Writing beside the destination and renaming afterwards means that a failed or rejected
        // import never leaves a partial file under the destination name.
        File temp = new File(destination.getPath() + ".tmp");
        try {
            try (InputStream in = new BufferedInputStream(source)) {
                boolean isZip;
                // mark and reset let the first bytes be inspected without consuming them, so the
                // ELF check still sees the full header. A stream shorter than two bytes is treated
                // as raw and then fails the ELF check.
                in.mark(4);
                byte[] head = in.readNBytes(4);
                in.reset();
                isZip = head.length >= 2 && head[0] == 'P' && head[1] == 'K';
                if (!isZip) {
                    try (OutputStream out = new FileOutputStream(temp)) {
                        driver(in, out, null);
                    }
                } else {
                    try {
                        try (OutputStream out = new FileOutputStream(scratch)) {
                            copy(in, out, MAX_ARCHIVE, null);
                        }
                        checkDirectory(scratch);
                        try (ZipFile reader = new ZipFile(scratch)) {
                            detail = extract(reader, temp, detail);
                        }
                    } catch (Invalid | ZipException | EOFException | RuntimeException
                            | OutOfMemoryError corrupt) {
                        throw new Invalid(true);
                    }
                }
            }
            // If the rename fails, the finally block removes the temp file and the old destination
            // is left untouched.
            if (!temp.renameTo(destination)) {
                throw new IOException("driver rename failed");
            }
        } finally {
            // After a successful rename the temp file no longer exists, so this delete only cleans
            // up failed attempts. The scratch file is removed whether or not it was ever created.
            temp.delete();
            scratch.delete();
        }
        return detail;
    }

    /**
     * Duplicate entry names are rejected, so getEntry cannot resolve to a different entry than the
     * one scanned. meta.json counts only as that exact root name, while .so is matched
     * case-insensitively. When meta.json exists, the single-.so fallback is not used and
     * libraryName must name the entry. Example: a.so plus b.so without meta.json gives libCount 2
     * and a null choice, so the import is rejected.
     */
    private static String extract(ZipFile archive, File out, String fallback) throws IOException {
        if (archive.size() > MAX_ENTRIES) throw new Invalid(true);
        HashSet<String> names = new HashSet<>();
        ZipEntry metaEntry = null;
        ZipEntry onlyLib = null;
        int libCount = 0;
        ZipEntry chosen = null;
        Enumeration<? extends ZipEntry> all = archive.entries();
        while (all.hasMoreElements()) {
            ZipEntry entry = all.nextElement();
            if (!names.add(entry.getName())) throw new Invalid(true);
            if (entry.isDirectory()) continue;
            if (entry.getName().equals("meta.json")) metaEntry = entry;
            if (entry.getName().toLowerCase(Locale.ROOT).endsWith(".so")) {
                onlyLib = entry;
                libCount++;
            }
        }
        String detail = fallback;
        if (metaEntry != null) {
            // An unknown size of -1 passes here, but then fails checkEntry, since the copied count
            // can never equal -1.
            if (metaEntry.getSize() > MAX_META) throw new Invalid(true);
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (InputStream in = archive.getInputStream(metaEntry)) {
                copy(in, raw, MAX_META, metaEntry);
            }
            Map<?, ?> meta = metadata(raw.toString(StandardCharsets.UTF_8));
            String lib = string(meta, "libraryName");
            if (!lib.isEmpty()) chosen = archive.getEntry(lib);
            String name = string(meta, "name");
            String version = string(meta, "driverVersion");
            if (!name.isEmpty()) {
                // Example: name "X" with driverVersion "2" yields "X · 2", and an empty version
                // yields just "X".
                detail = name + (version.isEmpty() ? "" : " · " + version);
            }
        } else if (libCount == 1) {
            chosen = onlyLib;
        }
        // The chosen == metaEntry test stops libraryName from pointing back at meta.json itself.
        if (chosen == null || chosen.isDirectory() || chosen == metaEntry
                || chosen.getSize() > MAX_DRIVER) throw new Invalid(true);
        try (InputStream in = archive.getInputStream(chosen);
             OutputStream target = new FileOutputStream(out)) {
            driver(in, target, chosen);
        }
        return detail;
    }

    // Requires exactly one end-of-central-directory record, ending the file, describing a
    // single-disk archive whose central directory directly precedes it.
    private static void checkDirectory(File archive) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(archive, "r")) {
            // The record is 22 fixed bytes plus a comment of up to 65535 bytes, so its start must
            // lie within this tail. A smaller file is read whole.
            int tailLen = (int) Math.min(file.length(), 22L + 65535);
            byte[] tail = new byte[tailLen];
            file.seek(file.length() - tailLen);
            file.readFully(tail);
            int eocd = -1;
            // Scans every position from the last possible record start backwards. A second
            // signature anywhere in the tail, even inside a comment, rejects the archive.
            for (int i = tailLen - 22; i >= 0; i--) {
                if (u32(tail, i) != 0x06054b50L) continue;
                if (eocd != -1) throw new Invalid(true);
                eocd = i;
            }
            // The comment length at offset 20 must make the record end exactly at the end of the
            // file.
            if (eocd < 0 || eocd + 22 + u16(tail, eocd + 20) != tailLen) throw new Invalid(true);
            int count = u16(tail, eocd + 10);
            // Offsets 4 and 6 are the disk numbers, 8 and 10 the entry counts on this disk and in
            // total, 12 the directory size and 16 its offset. Example: a 300-byte directory before
            // a record at absolute position 4978 must start at 4678.
            if (u16(tail, eocd + 4) != 0 || u16(tail, eocd + 6) != 0
                    || u16(tail, eocd + 8) != count || count > MAX_ENTRIES
                    || u32(tail, eocd + 12) > 2L * 1024 * 1024
                    || u32(tail, eocd + 16) + u32(tail, eocd + 12)
                    != file.length() - tailLen + eocd) {
                throw new Invalid(true);
            }
        }
    }

    /**
     * Reads the 64-byte ELF64 header. header[19] is the high byte of the little-endian machine
     * field. The CRC covers the header, so checkEntry compares the whole entry, and the cap counts
     * the header toward MAX_DRIVER.
     */
    private static void driver(InputStream source, OutputStream out, ZipEntry entry)
            throws IOException {
        byte[] header = source.readNBytes(64);
        // ELF magic, 64-bit, little-endian, machine EM_AARCH64 (183).
        if (header.length != 64 || header[0] != 0x7f || header[1] != 'E'
                || header[2] != 'L' || header[3] != 'F'
                || header[4] != 2 || header[5] != 1
                || (header[18] & 0xff) != 183 || header[19] != 0) {
            throw new Invalid(entry != null);
        }
        CRC32 crc = new CRC32();
        crc.update(header);
        out.write(header);
        checkEntry(entry, header.length + copy(source, out, MAX_DRIVER - header.length, null, crc),
                crc);
    }

    private static long copy(InputStream source, OutputStream out, long cap, ZipEntry entry)
            throws IOException {
        CRC32 crc = new CRC32();
        long total = copy(source, out, cap, entry, crc);
        checkEntry(entry, total, crc);
        return total;
    }

    /**
     * A null entry, used on the raw path, skips the size and CRC comparison.
     */
    private static void checkEntry(ZipEntry entry, long copied, CRC32 crc) throws Invalid {
        if (entry != null && (copied != entry.getSize() || crc.getValue() != entry.getCrc())) {
            throw new Invalid(true);
        }
    }

    /**
     * The cap is tested before each chunk is written, so no more than cap bytes reach the output.
     * Example: cap 10 with chunks of 8 and 8 gives a total of 16 and throws before the second
     * chunk is written.
     */
    private static long copy(InputStream source, OutputStream out, long cap, ZipEntry entry,
                             CRC32 crc) throws IOException {
        long total = 0;
        byte[] buffer = new byte[64 * 1024];
        int read;
        while ((read = source.read(buffer)) != -1) {
            total += read;
            if (total > cap) throw new Invalid(entry != null);
            out.write(buffer, 0, read);
            crc.update(buffer, 0, read);
        }
        return total;
    }

    /**
     * The depth count ignores brackets inside strings, honouring backslash escapes, and rejects
     * nesting beyond 32 levels. The parsed value must be a Map; anything else, or a parser
     * RuntimeException, becomes Invalid.
     */
    private static Map<?, ?> metadata(String json) throws Invalid {
        // Reject deeply nested documents before handing them to the parser.
        boolean inString = false;
        boolean escaped = false;
        int depth = 0;
        for (int i = 0; i < json.length(); i++) {
            char ch = json.charAt(i);
            if (inString) {
                if (escaped) escaped = false;
                else if (ch == '\\') escaped = true;
                else if (ch == '"') inString = false;
                continue;
            }
            if (ch == '"') inString = true;
            else if (ch == '{' || ch == '[') {
                if (++depth > 32) throw new Invalid(true);
            } else if (ch == '}' || ch == ']') depth--;
        }
        try {
            Object value = new SaveManager.Json(json).document();
            if (value instanceof Map) return (Map<?, ?>) value;
        } catch (RuntimeException bad) {
            throw new Invalid(true);
        }
        throw new Invalid(true);
    }

    private static String string(Map<?, ?> map, String key) {
        Object value = map.get(key);
        // Absent or non-string values become an empty string, which callers treat as not provided.
        return value instanceof String ? ((String) value).trim() : "";
    }

    private static int u16(byte[] buffer, int at) {
        // Zip fields are little-endian. Masking each byte prevents sign extension.
        return buffer[at] & 0xff | (buffer[at + 1] & 0xff) << 8;
    }

    private static long u32(byte[] buffer, int at) {
        // Returns a long so that values at or above 2^31 stay unsigned.
        return u16(buffer, at) & 0xffffL | (long) u16(buffer, at + 2) << 16;
    }
}
