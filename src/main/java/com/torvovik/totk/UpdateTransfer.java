/*
 * Bounds the HTTP download of update assets with an overall deadline and a slow-progress window,
 * enforced both by a daemon watchdog thread that polls on a fixed delay and by checks made on each
 * read. Timing fields, the window byte count and the active connection are guarded by the object's
 * monitor. The first failure message is kept and never cleared, so afterwards every checkCancelled
 * throws it. download calls beginAsset, which starts the watchdog on first use, and registers each
 * connection through connect; release unregisters it, cancel disconnects it, and finishDownloads
 * stops the watchdog.
 */
package com.torvovik.totk;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class UpdateTransfer implements AutoCloseable {
    public interface Progress {
        void changed(long received, long total);
    }

    private final long overallNanos;
    private final long progressNanos;
    private final long minimumBytes;
    private long started, windowStarted;
    private long windowBytes;
    private ScheduledExecutorService watchdog;
    private HttpURLConnection active;
    private volatile String failure;

    public UpdateTransfer() {
        // Defaults are ten minutes overall, a 30-second progress window and a minimum of 65,536
        // bytes per window.
        this(600_000, 30_000, 64L << 10);
    }

    /**
     * All three bounds must be positive.
     */
    UpdateTransfer(long overallMillis, long progressMillis, long minimumBytes) {
        if (overallMillis <= 0 || progressMillis <= 0 || minimumBytes <= 0)
            throw new IllegalArgumentException("Invalid download bounds");
        overallNanos = TimeUnit.MILLISECONDS.toNanos(overallMillis);
        progressNanos = TimeUnit.MILLISECONDS.toNanos(progressMillis);
        this.minimumBytes = minimumBytes;
    }

    /**
     * Starts the overall deadline and its watchdog on first use and restarts the slow-progress
     * window for each asset.
     */
    private synchronized void beginAsset() throws IOException {
        checkCancelled();
        long now = System.nanoTime();
        if (watchdog == null) {
            started = now;
            watchdog = Executors.newSingleThreadScheduledExecutor(run -> {
                Thread thread = new Thread(run, "update-download-watchdog");
                thread.setDaemon(true);
                return thread;
            });
            // The poll period is a quarter of the shorter deadline, capped at 250 ms and at least
            // 1 ms. With the defaults, 30,000 / 4 = 7,500 is capped to 250; with a 2 ms window, 2
            // / 4 = 0 becomes 1.
            long millis = Math.max(1, Math.min(250,
                    TimeUnit.NANOSECONDS.toMillis(Math.min(overallNanos, progressNanos)) / 4));
            watchdog.scheduleWithFixedDelay(this::watch, millis, millis, TimeUnit.MILLISECONDS);
        }
        // The overall deadline runs from the first asset, but each asset gets a fresh progress
        // window.
        windowStarted = now;
        windowBytes = 0;
    }

    /**
     * Only the first reason is recorded, so a later cancel cannot overwrite a timeout message.
     * Disconnecting happens outside the monitor.
     */
    private void cancel(String message) {
        HttpURLConnection connection;
        synchronized (this) {
            if (failure == null) failure = message;
            connection = active;
        }
        // Disconnecting interrupts a read or write that is blocked on the active connection.
        if (connection != null) connection.disconnect();
    }

    /**
     * Callers must hold the monitor. Deadlines apply only while the watchdog runs. With the
     * defaults, a 30-second window that received 40 KiB fails as too slow; one that received 100
     * KiB starts a new window instead.
     */
    private void expire(long now) {
        if (watchdog == null || failure != null) return;
        if (now - started >= overallNanos) {
            failure = "The update download exceeded its time limit. Try again on a faster connection.";
        } else if (now - windowStarted >= progressNanos) {
            if (windowBytes < minimumBytes)
                failure = "The update download stopped because the connection was too slow. Try again on a faster connection.";
            else {
                windowStarted = now;
                windowBytes = 0;
            }
        }
    }

    private synchronized void progressed(int received) { windowBytes += received; }

    /**
     * Runs on the watchdog thread. expire only records the failure, so cancel is then called
     * outside the lock to disconnect the connection a reader may be blocked on.
     */
    private void watch() {
        String reason;
        synchronized (this) {
            if (watchdog == null || failure != null) return;
            expire(System.nanoTime());
            reason = failure;
        }
        if (reason != null) cancel(reason);
    }

    public void cancel() { cancel("Update cancelled."); }

    /**
     * Evaluates the deadlines on the caller's thread as well, so an expiry is noticed even between
     * watchdog ticks.
     */
    public synchronized void checkCancelled() throws IOException {
        expire(System.nanoTime());
        if (failure != null) throw new IOException(failure);
    }

    /**
     * Stopping the watchdog first means no new deadline failure can race in. Afterwards
     * checkCancelled throws "Update cancelled." unless an earlier reason was recorded.
     */
    @Override public void close() {
        finishDownloads();
        cancel();
    }

    /**
     * Opens a connection whose timeouts are bounded by the remaining download deadlines. The
     * connection becomes the active one, so cancel disconnects it.
     */
    HttpURLConnection connect(URI uri, String method, int requestedTimeoutMillis) throws IOException {
        // Checked again under the lock before registering, so a cancel that lands in between
        // leaves the connection unregistered. A cancel after registration finds it in active and
        // disconnects it.
        checkCancelled();
        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        int timeout;
        synchronized (this) {
            checkCancelled();
            active = connection;
            timeout = requestedTimeoutMillis;
            if (watchdog != null) {
                long now = System.nanoTime();
                // Time left on the nearer deadline. For example, with 10 s left overall and 5 s
                // left in the window, a requested 15,000 ms becomes 5,000. A deadline already
                // passed gives a negative value, which is clamped to 1 ms.
                long remaining = Math.min(overallNanos - (now - started), progressNanos - (now - windowStarted));
                timeout = (int) Math.max(1, Math.min(timeout, TimeUnit.NANOSECONDS.toMillis(remaining)));
            }
        }
        // download follows redirects itself so that each hop is checked.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setRequestProperty("User-Agent", "TotK-Native-Updater");
        connection.setRequestMethod(method);
        connection.setUseCaches(false);
        checkCancelled();
        return connection;
    }

    /**
     * Copies the complete payload and verifies its SHA-256 hash against the expected one.
     */
    public void copyVerified(InputStream in, OutputStream out, String expectedSha256)
            throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("SHA-256 is unavailable.", e);
        }
        byte[] buffer = new byte[128 << 10];
        int read;
        // Data reaches out before the hash is checked, so a mismatch still leaves the bytes
        // written. The progress window and any size limit are not updated here.
        while ((read = in.read(buffer)) != -1) {
            checkCancelled();
            out.write(buffer, 0, read);
            digest.update(buffer, 0, read);
        }
        checkCancelled();

        // Lowercase hex, two characters per byte, 64 for SHA-256. A byte 0xAB yields "ab", and the
        // mask keeps the sign extension out. The comparison is case-sensitive.
        StringBuilder actual = new StringBuilder(64);
        for (byte value : digest.digest()) {
            actual.append(Character.forDigit(value >>> 4 & 0xf, 16));
            actual.append(Character.forDigit(value & 0xf, 16));
        }
        if (!actual.toString().equals(expectedSha256))
            throw new IOException("The update changed before installation. Nothing was installed.");
    }

    /**
     * Downloads the asset into the destination file. Any failure removes the destination; an
     * I/O failure is reported as the cancellation reason when the transfer was cancelled.
     */
    public void download(URI releasePage, boolean privateSource, URI firstUri, File destination,
                         long maximumBytes, Progress progress) throws IOException {
        // Stays false on any exception, including runtime ones, so the finally block removes the
        // partial file.
        boolean finished = false;
        beginAsset();
        try {
            URI uri = firstUri;
            HttpURLConnection connection;
            long expected = -1, received = 0;
            // Every redirect hop is checked against the allowed download addresses.
            for (int redirects = 0;; redirects++) {
                // The first request runs with redirects at 0, so at most eight redirects are
                // followed.
                if (redirects > 8) throw new IOException("Too many update download redirects.");
                checkCancelled();
                if (!UpdateRules.allowedDownload(uri, releasePage, privateSource))
                    throw new IOException("Unsafe update download address.");
                connection = connect(uri, "GET", 15_000);
                try {
                    int status = connection.getResponseCode();
                    checkCancelled();
                    if (status == 301 || status == 302 || status == 303 || status == 307 || status == 308) {
                        String next = connection.getHeaderField("Location");
                        if (next == null) throw new IOException("Missing download redirect.");
                        try {
                            // A relative Location is resolved against the current hop.
                            uri = uri.resolve(next);
                        } catch (IllegalArgumentException e) {
                            throw new IOException("Invalid download redirect.", e);
                        }
                    } else if (status == HttpURLConnection.HTTP_OK) {
                        // The value is -1 when the length is unknown; then only the running count
                        // below enforces maximumBytes.
                        expected = connection.getContentLengthLong();
                        if (expected > maximumBytes) throw new IOException("Update download is too large.");
                        // break skips the release below, so the 200 response stays the active
                        // connection for reading.
                        break;
                    } else throw new IOException("Update download failed (HTTP " + status + ").");
                } catch (Throwable e) {
                    release(connection);
                    throw e;
                }
                release(connection);
            }

            try (InputStream in = connection.getInputStream();
                 FileOutputStream out = new FileOutputStream(destination)) {
                byte[] buffer = new byte[128 << 10]; int read;
                while ((read = in.read(buffer)) != -1) {
                    checkCancelled();
                    received += read;
                    if (received > maximumBytes) throw new IOException("Update download is too large.");
                    // progressed feeds the watchdog's slow-progress window. The callback receives
                    // -1 as the total when the length is unknown.
                    out.write(buffer, 0, read); progressed(read); progress.changed(received, expected);
                }
                checkCancelled();
                // Only checked when the server declared a length.
                if (expected >= 0 && received != expected) throw new IOException("The update download was incomplete.");
            } finally { release(connection); }
            finished = true;
        } catch (IOException e) {
            // If the transfer was cancelled or timed out, the failure reason replaces the I/O
            // error that the disconnect caused; otherwise the original exception is rethrown.
            checkCancelled();
            throw e;
        } finally {
            if (!finished) Files.deleteIfExists(destination.toPath());
        }
    }

    /**
     * Clearing watchdog turns off deadline checks in expire, and a later beginAsset starts a new
     * overall deadline.
     */
    public synchronized void finishDownloads() {
        ScheduledExecutorService service = watchdog;
        if (service != null) {
            service.shutdownNow();
            watchdog = null;
        }
    }

    /**
     * active is cleared only if it still refers to this connection, so releasing an older one does
     * not unregister a newer one. The disconnect always happens.
     */
    void release(HttpURLConnection connection) {
        synchronized (this) {
            if (active == connection) active = null;
        }
        connection.disconnect();
    }
}
