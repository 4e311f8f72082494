/*
 * Caches the total byte size of the PARTS subfolders under a root, measured on a low-priority
 * daemon thread so callers never block on the walk. get compares a cheap signature of the root
 * with the cached key and starts a new walk when it differs, or retries an UNKNOWN result after
 * RETRY_MS. While a walk runs it reports MEASURING, which becomes UNKNOWN once timeoutMs has
 * passed. A generation counter, guarded by the class lock, lets only the newest walk publish its
 * result and run its callback.
 */
package com.torvovik.totk.setup;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayDeque;

final class DataSize {

    /**
     * nanoTime is monotonic, so wall-clock changes cannot shorten or stretch the timeout and retry
     * intervals.
     */
    private static long millis() {
        return System.nanoTime() / 1_000_000L;
    }

    static final long MEASURING = -1L;

    static final long UNKNOWN = -2L;

    static final long RETRY_MS = 60_000L;

    static final String[] PARTS = {
            "rewritten", "game-data", "extracted", "shaders", "companion"};

    private static String key;
    private static long bytes = -1L;
    private static long startedAt;
    private static long endedAt;
    private static int generation;

    static int walks;

    static long timeoutMs = 30_000L;

    private DataSize() {
    }

    /**
     * Only the onSettled of the call that starts a walk is kept; it runs on the worker thread
     * after the result is stored. Example: with an unchanged signature and an UNKNOWN result
     * settled 30 s ago, this returns UNKNOWN; at 60 s it starts a new walk instead.
     */
    static synchronized long get(File root, Runnable onSettled) {
        String next = signature(root);
        long now = millis();
        if (!next.equals(key)) {
            start(root, next, onSettled);
        } else if (bytes == UNKNOWN && now - endedAt >= RETRY_MS) {
            start(root, next, onSettled);
        } else if (bytes == MEASURING && now - startedAt > timeoutMs) {
            // bytes itself stays MEASURING; the worker stops at the same deadline, stores UNKNOWN,
            // and from then on the RETRY_MS rule applies.
            return UNKNOWN;
        }
        return bytes;
    }

    static synchronized void invalidate() {
        // Clearing the key makes the next get start a walk even when the signature has not
        // changed.
        key = null;
    }

    static synchronized long peek() {
        return bytes == MEASURING && millis() - startedAt > timeoutMs ? UNKNOWN : bytes;
    }

    /**
     * Missing files contribute 0 for lastModified and length, so a part appearing or disappearing
     * changes the signature.
     */
    static String signature(File root) {
        StringBuilder builder = new StringBuilder(root.getAbsolutePath());
        File install = new File(root, "install.json");
        builder.append('|').append(install.lastModified()).append(':').append(install.length());
        for (String part : PARTS) builder.append('|').append(new File(root, part).lastModified());
        return builder.toString();
    }

    /**
     * Runs only from get, which already holds the class lock, so the shared fields and
     * ++generation are updated atomically.
     */
    private static void start(File root, String next, Runnable onSettled) {
        key = next;
        bytes = MEASURING;
        startedAt = millis();
        walks++;
        int id = ++generation;
        long deadline = startedAt + timeoutMs;
        Thread worker = new Thread(() -> {
            // Any failure, including errors, leaves the published result as UNKNOWN rather than a
            // partial total.
            long total = UNKNOWN;
            try {
                total = walk(root, deadline);
            } catch (Throwable failure) {
            }
            synchronized (DataSize.class) {
                // A newer measurement has superseded this one.
                if (id != generation) return;
                bytes = total;
                endedAt = millis();
            }
            if (onSettled != null) onSettled.run();
        }, "totk-data-size");
        worker.setDaemon(true);
        worker.setPriority(Thread.MIN_PRIORITY);
        worker.start();
    }

    /**
     * Iterative depth-first walk that checks the deadline before each entry. Links are not
     * followed, so a link adds neither its target's size nor its contents. Entries whose
     * attributes cannot be read are skipped without failing the walk.
     */
    static long walk(File root, long deadline) {
        ArrayDeque<File> stack = new ArrayDeque<>();
        for (String part : PARTS) stack.push(new File(root, part));
        long total = 0L;
        while (!stack.isEmpty()) {
            if (millis() > deadline) return UNKNOWN;
            File entry = stack.pop();
            BasicFileAttributes attributes;
            try {
                Path path = entry.toPath();
                attributes = Files.readAttributes(path, BasicFileAttributes.class,
                        LinkOption.NOFOLLOW_LINKS);
            } catch (IOException | RuntimeException entryFailure) {
                continue;
            }
            if (attributes.isRegularFile()) {
                total += attributes.size();
            } else if (attributes.isDirectory()) {
                File[] children = entry.listFiles();
                if (children != null) for (File child : children) stack.push(child);
            }
        }
        return total;
    }
}
