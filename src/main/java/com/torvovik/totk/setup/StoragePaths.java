package com.torvovik.totk.setup;

import java.util.Locale;
import java.util.Map;

/**
 * Storage path rules, kept free of Android types.
 */
final class StoragePaths {
    enum Kind {
        PRIVATE,
        APP,
        FOLDER
    }

    static final String EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents";

    static final String DOWNLOADS_AUTHORITY = "com.android.providers.downloads.documents";
    /** The folder created inside a picked folder that is not empty. */
    static final String FOLDER_NAME = "TotK Native";

    private StoragePaths() {
    }

    /**
     * Rules: the path must be absolute with no NUL, must not be the root, and must not contain
     * empty, "." or ".." segments. Trailing slashes are ignored.
     */
    private static boolean clean(String path) {
        if (!path.startsWith("/") || path.indexOf('\0') >= 0) return false;
        String simple = trim(path);
        if (simple.equals("/")) return false;
        for (String part : simple.substring(1).split("/", -1)) {
            if (part.isEmpty() || part.equals(".") || part.equals("..")) return false;
        }
        return true;
    }

    /** Appends a relative path to a directory, ignoring slashes at the seam. */
    private static String join(String parent, String child) {
        // Example: join("/storage/X/", "/Music/") gives "/storage/X/Music". An empty child gives
        // the base alone.
        String base = trim(parent);
        while (child.startsWith("/")) child = child.substring(1);
        child = trim(child);
        return child.isEmpty() ? base : base + "/" + child;
    }

    private static boolean sameFile(String path, long[] identity, Identity identities) {
        // Only clean paths are looked up. The caller guarantees identity has two elements.
        if (path == null || !clean(path)) return false;
        long[] current = identities.of(path);
        return current != null && current.length == 2
                && current[0] == identity[0] && current[1] == identity[1];
    }

    /** The tail of an app-specific external files directory. */
    static String appSuffix(String packageName) {
        return "/Android/data/" + packageName + "/files";
    }

    /** Looks up a path's (device, inode) pair, or null when it cannot. */
    interface Identity {
        long[] of(String path);
    }

    static boolean migrationPending(String gameDir, String legacyPath,
                                    boolean basicFatSafetyApplies, boolean declined) {
        // Pending only when the game directory is exactly the legacy path, ignoring trailing
        // slashes.
        return basicFatSafetyApplies && !declined && legacyPath != null
                && trim(legacyPath).equals(trim(gameDir));
    }

    /** Why a path cannot be a chosen folder, or null when it can. */
    static String folderProblem(String path, String storageRoot, String privateDir) {
        // Paths of 900 characters or more, and paths containing NUL or newline, are rejected
        // before they are split.
        if (path == null || !path.startsWith("/") || path.indexOf('\0') >= 0
                || path.indexOf('\n') >= 0 || path.length() >= 900) return "not_a_path";
        String clean = trim(path);
        // "/" trims to "/" and splits to a single empty segment, so it counts as not a path.
        for (String part : clean.substring(1).split("/", -1)) {
            if (part.isEmpty() || part.equals(".") || part.equals("..")) return "not_a_path";
        }
        // Private storage and everything under it are refused.
        if (privateDir != null && (clean.equals(trim(privateDir))
                || clean.startsWith(trim(privateDir) + "/"))) return "private";
        String volume = volumeOf(clean, storageRoot);
        if (volume == null) return "not_shared";
        // Examples: "/storage/emulated/0" gives volume_root, and "/storage/emulated/0/android/x"
        // gives android_folder. The Android check ignores case.
        if (clean.equals(volume)) return "volume_root";
        String beneath = clean.substring(volume.length() + 1);
        if (beneath.split("/", 2)[0].equalsIgnoreCase("Android")) return "android_folder";
        return null;
    }

    /** The path itself when it is empty or already named TotK Native, otherwise a TotK Native folder inside it. */
    static String folderTarget(String path, boolean useAsIs) {
        String clean = trim(path);
        // Example: "/storage/X/Games" with content gives "/storage/X/Games/TotK Native". A folder
        // already named TotK Native is kept as it is.
        return useAsIs || clean.substring(clean.lastIndexOf('/') + 1).equals(FOLDER_NAME)
                ? clean : clean + "/" + FOLDER_NAME;
    }

    static String initialChoice(boolean legacyHoldsData, boolean privateHoldsData, String legacyPath) {
        // Null keeps the private default. The legacy path is chosen only when it alone holds data.
        return legacyHoldsData && !privateHoldsData ? legacyPath : null;
    }

    static Kind kind(String path, String privateDir, String packageName) {
        String clean = trim(path);
        if (clean.equals(trim(privateDir))) return Kind.PRIVATE;
        String suffix = appSuffix(packageName);
        // A path equal to the bare suffix is not APP. Any other path that is not private is
        // FOLDER.
        return clean.endsWith(suffix) && clean.length() > suffix.length() ? Kind.APP : Kind.FOLDER;
    }

    /** Only a plain decimal id of up to 18 digits is accepted; anything else gives -1. */
    static long mediaStoreId(String id) {
        if (id == null) return -1;
        String raw = id.startsWith("msf:") ? id.substring(4) : id;
        // At most 18 digits keeps Long.parseLong within range. For example, "msf:1234" gives 1234.
        return raw.isEmpty() || raw.length() > 18 || !raw.chars().allMatch(c -> c >= '0' && c <= '9')
                ? -1 : Long.parseLong(raw);
    }

    /** A cached path is used only while it still leads to the same device and inode; otherwise
     *  a path is built from the volume, relative directory and file name and checked the same way. */
    static String mediaStorePath(String cached, String volume, String relativePath, String name,
                                 String primaryRoot, Map<String, String> volumeRoots,
                                 long[] identity, Identity identities) {
        // Without a usable identity, no path can be confirmed.
        if (identity == null || identity.length != 2 || identities == null) return null;
        if (sameFile(cached, identity, identities)) return cached;
        if (volume == null || relativePath == null || name == null || name.isEmpty()
                || name.indexOf('/') >= 0) return null;
        // Volume names are upper-cased before the roots lookup. "external" and "external_primary"
        // both map to the primary root.
        String root = volume.equals("external_primary")
                || volume.equals("external") ? primaryRoot
                : volumeRoots == null ? null : volumeRoots.get(volume.toUpperCase(Locale.ROOT));
        if (root == null) return null;
        String derived = join(join(root, relativePath), name);
        return sameFile(derived, identity, identities) ? derived : null;
    }

    static boolean useDirectPath(boolean probeOk, String path, boolean readable,
            long length, long expectedLength) {
        // A negative length means unknown and is refused. A negative expected length is
        // accepted; otherwise the two must match.
        return probeOk && path != null && path.startsWith("/") && readable
                && length >= 0 && (expectedLength < 0 || expectedLength == length);
    }

    static String trim(String value) {
        if (value == null) return "";
        while (value.length() > 1 && value.endsWith("/")) value = value.substring(0, value.length() - 1);
        return value;
    }

    /** The file system path of a document from the external storage or downloads provider,
     *  or null when it cannot be worked out. */
    static String documentPath(String authority, String documentId, String primaryRoot,
                               Map<String, String> volumeRoots) {
        if (authority == null || documentId == null) return null;
        String path;
        if (authority.equals(EXTERNAL_STORAGE_AUTHORITY)) {
            int colon = documentId.indexOf(':');
            // Rejects ids with no colon or with an empty volume part.
            if (colon <= 0) return null;
            String volume = documentId.substring(0, colon);
            String relative = documentId.substring(colon + 1);
            String base;
            // Example: "primary:Download/x" gives primaryRoot + "/Download/x". "home:" maps under
            // Documents, and other volumes are looked up upper-cased.
            if (volume.equals("primary")) {
                base = primaryRoot;
            } else if (volume.equals("home")) {
                base = primaryRoot == null ? null : trim(primaryRoot) + "/Documents";
            } else {
                base = volumeRoots == null ? null : volumeRoots.get(volume.toUpperCase(Locale.ROOT));
            }
            if (base == null) return null;
            path = join(base, relative);
        } else if (authority.equals(DOWNLOADS_AUTHORITY) && documentId.startsWith("raw:")) {
            // A raw id is taken as an absolute path and then passes the same form check.
            path = documentId.substring("raw:".length());
        } else {
            return null;
        }
        // Only the path's form is checked here.
        return path == null || !clean(path) ? null : path;
    }

    /** The root of the volume a path is on, or null for anything outside recognized storage. */
    static String volumeOf(String path, String storageRoot) {
        String prefix = trim(storageRoot) + "/";
        if (path == null || !path.startsWith(prefix)) return null;
        // Example: "/storage/emulated/0/Games" gives "/storage/emulated/0", and
        // "/storage/ABCD-1234/x" gives "/storage/ABCD-1234".
        String[] rest = path.substring(prefix.length()).split("/", -1);
        if (rest[0].isEmpty() || rest[0].equals("self")) return null;
        String volume = rest[0], base = prefix;
        // Under emulated, the next segment must be a numeric user id.
        if (volume.equals("emulated")) {
            if (rest.length < 2 || rest[1].isEmpty()
                    || !rest[1].chars().allMatch(Character::isDigit)) return null;
            volume = rest[1];
            base = prefix + "emulated/";
        }
        return base + volume;
    }

}
