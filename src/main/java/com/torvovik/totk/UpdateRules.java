/*
 * Holds update policy with no Android dependency. It parses and compares release versions, and
 * keeps the on/off switch and a staged version as small text files in a given directory. check
 * turns the location string returned by Head into a version through location, and returns it only
 * when it is strictly newer than the installed one. checkAndStore then writes that version through
 * setPending and store. The remaining helpers parse a checksum line, compare package, version code
 * and signers, and decide which download URLs are allowed.
 */
package com.torvovik.totk;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Android-free update policy. */
public final class UpdateRules {
    public static final String PROJECT = "/example-user/totk-android";
    public static final String ASSET_PREFIX = "TotK-Native-";
    /**
     * Exactly three numeric parts with no leading zeros. For example, "1.2.3" matches, while
     * "01.2.3" and "1.2" do not.
     */
    private static final Pattern VERSION =
            Pattern.compile("(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)");

    private UpdateRules() {}

    public static boolean version(String value) {
        return value != null && VERSION.matcher(value).matches();
    }

    /**
     * Parts are compared as BigInteger, so very long numbers cannot overflow. For example,
     * "1.10.0" against "1.9.0" gives 1 = 1 and then 10 > 9, a positive result.
     */
    public static int compare(String first, String second) {
        if (!version(first) || !version(second)) {
            throw new IllegalArgumentException("Invalid release version");
        }
        String[] left = first.split("\\.");
        String[] right = second.split("\\.");
        for (int index = 0; index < 3; index++) {
            BigInteger a = new BigInteger(left[index]);
            BigInteger b = new BigInteger(right[index]);
            int result = a.compareTo(b);
            if (result != 0) return result;
        }
        return 0;
    }

    public static boolean enabled(File directory) {
        // A missing or unreadable file reads as "", so checks stay on unless the trimmed content
        // is exactly "off".
        return !"off".equals(read(directory, "update-checks.txt"));
    }

    public static void enabled(File directory, boolean value) throws IOException {
        store(directory, "update-checks.txt", value ? "on" : "off");
    }

    /**
     * The staged file is deleted when its version is not newer, for example 1.2.0 staged against
     * 1.2.0 installed. If either version is invalid, the file is left as it is and null is
     * returned.
     */
    public static String pending(File directory, String installed) {
        String staged = read(directory, "pending-update.txt");
        if (version(staged) && version(installed)) {
            if (compare(staged, installed) > 0) return staged;
            try {
                clearPending(directory);
            } catch (IOException ignored) {}
        }
        return null;
    }

    public static void setPending(File directory, String staged) throws IOException {
        if (!version(staged)) throw new IOException("Invalid pending update");
        store(directory, "pending-update.txt", staged);
    }

    public static void clearPending(File directory) throws IOException {
        Files.deleteIfExists(new File(directory, "pending-update.txt").toPath());
    }

    public static String checkAndStore(
            File directory,
            boolean enabled,
            boolean online,
            String installed,
            String packageName,
            boolean privateSource,
            URI releasePage,
            Head head) {
        String staged = check(enabled, online, installed, packageName, privateSource,
                releasePage, head);
        // A version is returned only after it has been persisted. A write failure returns null
        // instead.
        if (staged == null) return null;
        try {
            setPending(directory, staged);
            return staged;
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    public static String check(
            boolean enabled,
            boolean online,
            String installed,
            String packageName,
            boolean privateSource,
            URI releasePage,
            Head head) {
        // A package name other than com.torvovik.totk is only checked for a private source.
        if (!enabled || !online || !version(installed)
                || (!"com.torvovik.totk".equals(packageName) && !privateSource)) {
            return null;
        }
        try {
            // The location must parse to a version strictly newer than installed. Any exception
            // from Head or from parsing yields null.
            String latest = location(head.location(), releasePage, privateSource);
            return latest != null && compare(latest, installed) > 0 ? latest : null;
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    public static String asset(String value) {
        if (!version(value)) throw new IllegalArgumentException("Invalid release version");
        return ASSET_PREFIX + value + ".apk";
    }

    public static String sha256(String contents, String asset) throws IOException {
        // The whole content must be one line made of 64 hex digits, a space, a space or asterisk,
        // then the asset name, ending with an optional CR and LF. For example, "<hex>
        // *TotK-Native-1.2.3.apk\n" matches.
        Matcher matcher = Pattern.compile(
                        "([0-9a-fA-F]{64}) [ *]" + Pattern.quote(asset) + "\\r?\\n?")
                .matcher(contents);
        if (!matcher.matches()) throw new IOException("The update checksum file is invalid.");
        return matcher.group(1).toLowerCase(Locale.ROOT);
    }

    public static String verify(
            String installedPackage,
            long installedCode,
            byte[][] installedSigners,
            String updatePackage,
            long updateCode,
            byte[][] updateSigners) {
        // Returns null when the update is acceptable, and otherwise the first failing reason in
        // this order: package, version code, signers.
        if (!installedPackage.equals(updatePackage)) {
            return "The update is for a different app.";
        }
        if (updateCode <= installedCode) {
            return "The update is not newer than the installed app.";
        }
        // Both signer sets must be non-empty and of equal length, and each installed signer must
        // appear among the update signers.
        if (installedSigners == null || updateSigners == null
                || installedSigners.length == 0
                || installedSigners.length != updateSigners.length) {
            return "The update signing certificate does not match this app.";
        }
        for (byte[] installed : installedSigners) {
            boolean found = false;
            for (byte[] update : updateSigners) {
                if (Arrays.equals(installed, update)) {
                    found = true;
                }
            }
            if (!found) {
                return "The update signing certificate does not match this app.";
            }
        }
        return null;
    }

    public static boolean allowedDownload(URI location, URI releasePage, boolean privateSource) {
        // A public download must use https on the default port, with the host github.com or a
        // subdomain of githubusercontent.com. The leading dot means only subdomains match.
        if (location.getRawUserInfo() != null || location.getRawFragment() != null) return false;
        if (privateSource) return sameOrigin(location, releasePage);
        String host = location.getHost();
        return "https".equals(location.getScheme())
                && location.getPort() == -1
                && host != null
                && (host.equals("github.com") || host.endsWith(".githubusercontent.com"));
    }

    public static String location(String value, URI releasePage, boolean privateSource) {
        try {
            URI location = new URI(value);
            // Unlike allowedDownload, this also rejects any query, and a public source must be
            // exactly github.com.
            if (location.getRawUserInfo() != null
                    || location.getRawQuery() != null
                    || location.getRawFragment() != null
                    || (!privateSource
                            && (!"https".equals(location.getScheme())
                                    || !"github.com".equals(location.getHost())
                                    || location.getPort() != -1))
                    || (privateSource && !sameOrigin(location, releasePage))) {
                return null;
            }
            String path = location.getRawPath();
            // Only a path under the project's release tag with a "v" prefix is accepted. For
            // example, "/releases/tag/v1.4.0" below PROJECT gives "1.4.0".
            if (path == null || !path.startsWith(PROJECT + "/releases/tag/v")) return null;
            String candidate = path.substring((PROJECT + "/releases/tag/v").length());
            return version(candidate) ? candidate : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    public static boolean sameOrigin(URI left, URI right) {
        // Ports are compared as they are written, so an explicit 443 does not match an omitted
        // port, which reads as -1.
        return left.getScheme() != null && left.getScheme().equals(right.getScheme())
                && left.getHost() != null && left.getHost().equals(right.getHost())
                && left.getPort() == right.getPort();
    }

    public static String read(File directory, String name) {
        try {
            // Content is trimmed, and any read failure returns "".
            return new String(Files.readAllBytes(new File(directory, name).toPath()),
                    StandardCharsets.UTF_8).trim();
        } catch (IOException ignored) {
            return "";
        }
    }

    private static void store(File directory, String name, String value) throws IOException {
        // The temporary file sits in the same directory so the move can replace the target
        // atomically. The finally block removes it only when the write or move failed, because
        // after a successful move it no longer exists.
        File temporary = File.createTempFile(name, ".tmp", directory);
        try {
            Files.write(temporary.toPath(), value.getBytes(StandardCharsets.UTF_8));
            Files.move(temporary.toPath(), new File(directory, name).toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(temporary.toPath());
        }
    }

    /**
     * Supplies the location string that check parses. An IOException thrown here makes check
     * return null.
     */
    public interface Head {
        String location() throws IOException;
    }
}
