/*
 * Reads the generator number recorded near the start of the companion folder's index.json and
 * compares it with GENERATOR, so callers can tell whether existing art is current. Only the first
 * 4096 bytes are examined, and an unreadable file, text not starting with an opening brace, or a
 * missing field all give -1, which never counts as current.
 */
package com.torvovik.totk.setup;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class CompanionArt {

    static final int GENERATOR = 5;

    private static final int HEAD = 4096;
    /**
     * One to nine digits keeps Integer.parseInt from overflowing. The required whitespace, comma
     * or closing brace after the digits also rejects a ten-digit value rather than matching its
     * prefix.
     */
    private static final Pattern FIELD =
            Pattern.compile("\"generator\"\\s*:\\s*(\\d{1,9})[\\s,}]");

    private CompanionArt() {
    }

    static boolean current(File companionRoot) {
        return generator(companionRoot) >= GENERATOR;
    }

    static int generator(File companionRoot) {
        byte[] head = new byte[HEAD];
        int read = 0;
        try (InputStream in = new FileInputStream(new File(companionRoot, "index.json"))) {
            int n;
            while (read < HEAD && (n = in.read(head, read, HEAD - read)) > 0) read += n;
        } catch (IOException e) {
            return -1;
        }
        String text = new String(head, 0, read, StandardCharsets.UTF_8);
        if (!text.startsWith("{")) return -1;
        Matcher match = FIELD.matcher(text);
        return match.find() ? Integer.parseInt(match.group(1)) : -1;
    }
}
