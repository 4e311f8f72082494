/*
 * Builds update addresses and runs the update check on Android. The base is a public default or a
 * validated override read from the app's files directory. check races a five-second main-thread
 * deadline against a background thread that asks for the latest-release redirect with a HEAD
 * request through UpdateTransfer. An AtomicBoolean lets whichever finishes first deliver the one
 * result. Helpers hash files to lowercase hex, test for validated connectivity and read the
 * installed version name.
 */
package com.torvovik.totk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/** Update checks, update sources and app metadata on top of UpdateRules. */
public final class Updates {
    /** Base address for release assets and the latest-release redirect. */
    public static final class Source {
        public final URI base;
        public final boolean override;
        Source(URI base, boolean override) { this.base = base; this.override = override; }
        /**
         * The path is absolute and replaces any base path. For version "1.2.3" the path is
         * PROJECT/releases/download/v1.2.3/ plus the asset name, with ".sha256"
         * added for the checksum file.
         */
        public URI asset(String version, boolean checksum) {
            return base.resolve(UpdateRules.PROJECT + "/releases/download/v" + version + "/"
                    + UpdateRules.asset(version) + (checksum ? ".sha256" : ""));
        }
        /**
         * check sends a HEAD request here and uses the redirect target.
         */
        public URI latest() { return base.resolve(UpdateRules.PROJECT + "/releases/latest"); }
    }

    private Updates() {
    }

    /**
     * Checks for an update on a background thread and delivers the result on the main thread.
     * After five seconds the check is cancelled and null is delivered instead.
     */
    public static void check(Context context, Consumer<String> receiver) {
        // The background thread keeps only the application context, not the caller's.
        Context app = context.getApplicationContext();
        Handler main = new Handler(Looper.getMainLooper());
        // Both the deadline and the checker's post run on the main thread, and only the first to
        // set this flag calls the receiver.
        AtomicBoolean resolved = new AtomicBoolean();
        UpdateTransfer transfer = new UpdateTransfer();
        Runnable deadline = () -> {
            if (resolved.compareAndSet(false, true)) {
                // Disconnects an in-flight HEAD request so the checker stops soon; its late result
                // is dropped by the flag.
                transfer.cancel();
                receiver.accept(null);
            }
        };
        main.postDelayed(deadline, 5_000);

        Thread checker = new Thread(() -> {
            String result = null;
            try {
                Source source = source(app);
                result = UpdateRules.checkAndStore(app.getFilesDir(), UpdateRules.enabled(app.getFilesDir()),
                        online(app), version(app), app.getPackageName(), source.override, source.base, () -> {
                    // beginAsset is never called on this transfer, so no watchdog runs: the 2,400
                    // ms timeout is used as requested, and only the five-second deadline or cancel
                    // cut the request short.
                    HttpURLConnection c = transfer.connect(source.latest(), "HEAD", 2_400);
                    try {
                        int status = c.getResponseCode();
                        transfer.checkCancelled();
                        // Only a 302 yields its Location; any other status gives null.
                        return status == HttpURLConnection.HTTP_MOVED_TEMP
                                ? c.getHeaderField("Location") : null;
                    } finally {
                        transfer.release(c);
                    }
                });
            } catch (IOException | RuntimeException ignored) {
                // A failed check delivers null.
            }
            // Effectively final copy for the posted lambda.
            String finalResult = result;
            main.post(() -> {
                if (resolved.compareAndSet(false, true)) {
                    // Removes the pending deadline so it cannot fire after the result.
                    main.removeCallbacks(deadline);
                    receiver.accept(finalResult);
                }
            });
        }, "update-check");
        // A daemon thread does not keep the process alive.
        checker.setDaemon(true);
        checker.start();
    }

    /**
     * Any exception is passed to the caller, including a missing SHA-256 algorithm.
     */
    public static String digest(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[128 << 10]; int read;
            while ((read = in.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        return hex(digest.digest());
    }

    /**
     * Two lowercase hex digits per byte, for example {0x0f, (byte) 0xa0} gives "0fa0". An empty
     * array gives "".
     */
    public static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            out.append(Character.forDigit(value >>> 4 & 0xf, 16));
            out.append(Character.forDigit(value & 0xf, 16));
        }
        return out.toString();
    }

    /**
     * A missing manager or missing capabilities count as offline. A network must also be
     * validated, not merely have internet capability.
     */
    public static boolean online(Context context) {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = manager == null ? null
                : manager.getNetworkCapabilities(manager.getActiveNetwork());
        return capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    /**
     * The override must be http or https with a host and no user info, query or fragment, and its
     * path must be empty or "/". An address with a further path is rejected, and so is malformed
     * text; the IOException makes check deliver null.
     */
    public static Source source(Context context) throws IOException {
        File overrideFile = new File(context.getFilesDir(), "update-source.txt");
        if (!overrideFile.exists()) return new Source(URI.create("https://github.com"), false);
        try {
            URI base = new URI(UpdateRules.read(context.getFilesDir(), "update-source.txt"));
            String path = base.getRawPath();
            if (!("http".equals(base.getScheme()) || "https".equals(base.getScheme()))
                    || base.getHost() == null || base.getRawUserInfo() != null
                    || base.getRawQuery() != null || base.getRawFragment() != null
                    || path != null && !path.isEmpty() && !path.equals("/")) {
                throw new IOException("Invalid private update source");
            }
            return new Source(base, true);
        } catch (URISyntaxException e) {
            throw new IOException("Invalid private update source", e);
        }
    }

    /**
     * Returns "" when the package lookup fails.
     */
    public static String version(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
            return "";
        }
    }
}
