package com.torvovik.totk.setup;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Where the game's data lives, and where it may live: private storage, the app-specific
 * directory of each mounted volume, or a folder the user picked.
 */
public final class StorageLocation {
    /**
     * All storage settings share one preferences file; the keys below are its entries.
     */
    private static final String PREFS = "storage";
    private static final String DATA_DIR = "data_dir";
    private static final String DATA_LABEL = "data_dir_label";
    private static final String MOVE_FROM = "move_from";
    private static final String MOVE_TO = "move_to";
    private static final String LAYOUT = "layout";
    private static final String MIGRATE_DECLINED = "migrate_declined";
    /** Largest part size on a FAT volume, just under its 4 GiB file size limit. */
    static final long FAT_PART_BYTES = 4294901760L;
    static final String STORAGE_ROOT = "/storage";

    private StorageLocation() {}

    /**
     * True when a picked folder is the game location but file access has since been withdrawn.
     */
    static boolean accessLost(Context context) {
        return kind(context) == StoragePaths.Kind.FOLDER && !FileAccess.granted();
    }

    /** Whether the configured directory is actually usable right now. */
    public static boolean available(Context context) {
        File directory = gameDir(context);
        // Private storage is always usable. App-specific directories need their volume mounted,
        // and picked folders also need file access.
        return switch (kind(context, directory)) {
            case PRIVATE -> true;
            case FOLDER -> FileAccess.granted()
                    && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(directory))
                    && directory.isDirectory();
            case APP -> Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(directory))
                    && directory.isDirectory();
        };
    }

    /** Saves a volume as the game location; private storage is the default and is stored as none. */
    static void choose(Context context, Volume volume) {
        // commit() writes synchronously, so a gameDir() call right after this sees the new choice.
        SharedPreferences.Editor editor = prefs(context).edit();
        if (volume.kind == StoragePaths.Kind.PRIVATE) {
            editor.remove(DATA_DIR).remove(DATA_LABEL);
        } else {
            editor.putString(DATA_DIR, volume.dir.getPath()).putString(DATA_LABEL, volume.name);
        }
        editor.commit();
    }

    /** The listed volume that is the game directory, or null when none is. */
    static Volume current(Context context) {
        File directory = gameDir(context);
        for (Volume volume : volumes(context)) {
            if (volume.same(directory)) return volume;
        }
        return null;
    }

    static void declineMigration(Context context) {
        prefs(context).edit().putBoolean(MIGRATE_DECLINED, true).commit();
    }

    /** The game directory's path; private storage is created first. */
    static String envValue(Context context) {
        File gameDir = gameDir(context);
        // Only private storage is created here. Other locations are expected to exist already.
        if (kind(context, gameDir) == StoragePaths.Kind.PRIVATE) gameDir.mkdirs();
        return gameDir.getPath();
    }

    /** Sets up the stored layout once, keeping data that only the legacy folder holds where it is. */
    private static void init(Context context) {
        SharedPreferences prefs = prefs(context);
        // LAYOUT marks that this has run, so the legacy check happens only once per install.
        if (prefs.contains(LAYOUT)) return;
        // The layout is written even when no directory is stored, so later runs return early.
        SharedPreferences.Editor editor = prefs.edit().putInt(LAYOUT, 2);
        String storedDir = prefs.getString(DATA_DIR, null);
        // A directory that is already stored is never replaced.
        if (storedDir == null) {
            File legacy = legacyDir(context);
            boolean legacyHoldsData = legacy != null && holdsGameData(legacy);
            storedDir = StoragePaths.initialChoice(legacyHoldsData,
                    holdsGameData(privateDir(context)),
                    legacy != null ? legacy.getPath() : null);
            if (storedDir != null) {
                editor.putString(DATA_DIR, storedDir).putString(DATA_LABEL,
                        "Internal storage (old location)");
            }
        }
        editor.commit();
    }

    static StoragePaths.Kind kind(Context context) {
        return kind(context, gameDir(context));
    }

    static StoragePaths.Kind kind(Context context, File directory) {
        return StoragePaths.kind(directory.getPath(), privateDir(context).getPath(), context.getPackageName());
    }

    /** Every folder that may hold game data: private storage, app-specific directories,
     *  the current location and both ends of a recorded move. */
    static List<File> knownFolders(Context context) {
        // The linked set drops duplicates and keeps private storage first.
        Set<String> paths = new LinkedHashSet<>();
        paths.add(privateDir(context).getPath());
        for (File directory : context.getExternalFilesDirs(null)) {
            // Entries are null for volumes that are not currently available.
            if (directory != null) paths.add(directory.getPath());
        }
        paths.add(gameDir(context).getPath());
        for (String key : new String[]{MOVE_FROM, MOVE_TO}) {
            String path = prefs(context).getString(key, null);
            if (path != null) paths.add(path);
        }
        List<File> folders = new ArrayList<>();
        for (String path : paths) folders.add(new File(path));
        return folders;
    }

    static String label(Context context) {
        String label = prefs(context).getString(DATA_LABEL, null);
        return label != null ? label : "Internal storage";
    }

    /** The app-specific directory on primary external storage, the old default location. */
    static File legacyDir(Context context) {
        // May be null when primary external storage is unavailable; callers check for this.
        return context.getExternalFilesDir(null);
    }

    /** Whether the recorded move runs from the legacy folder into private storage. */
    static boolean migrating(Context context) {
        File from = legacyDir(context);
        String moveFrom = prefs(context).getString(MOVE_FROM, null);
        String moveTo = prefs(context).getString(MOVE_TO, null);
        // Both ends must match exactly, so a move in any other direction is not a migration.
        return from != null && from.getPath().equals(moveFrom)
                && privateDir(context).getPath().equals(moveTo);
    }

    static boolean migrationPending(Context context, boolean basicFatSafetyApplies) {
        File legacy = legacyDir(context);
        return StoragePaths.migrationPending(gameDir(context).getPath(),
                legacy == null ? null : legacy.getPath(),
                basicFatSafetyApplies,
                prefs(context).getBoolean(MIGRATE_DECLINED, false));
    }

    /** The current mounts, or the empty string where they cannot be read. */
    private static String mounts() {
        try {
            return new String(Files.readAllBytes(
                    new File("/proc/self/mounts").toPath()), StandardCharsets.UTF_8);
        } catch (IOException | SecurityException exception) {
            // An empty table makes fat() report false, so an unreadable table means files are not
            // split.
            return "";
        }
    }

    /** The part size for a FAT volume, or 0 when the volume is not FAT. */
    static long partBytes(Context context, File directory) {
        // 4294901760 is 4 GiB (4294967296) minus 64 KiB (65536). A result of 0 means files need no
        // splitting.
        return fat(mounts(), directory.getPath()) ? FAT_PART_BYTES : 0;
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The built-in location under the app's files directory. */
    static File privateDir(Context context) {
        return new File(context.getFilesDir(), "game");
    }

    static void recordMove(Context context, File from, File to) {
        prefs(context).edit().putString(MOVE_FROM, from.getPath())
                .putString(MOVE_TO, to.getPath()).commit();
    }

    static void reset(Context context) {
        prefs(context).edit().remove(DATA_DIR).remove(DATA_LABEL).commit();
    }

    /** Puts a location back exactly as saved() returned it. */
    static void restore(Context context, String[] location) {
        SharedPreferences.Editor editor = prefs(context).edit();
        // A null entry removes the key instead of storing a value, which brings back the default.
        if (location[0] == null) {
            editor.remove(DATA_DIR);
        } else {
            editor.putString(DATA_DIR, location[0]);
        }
        if (location[1] == null) {
            editor.remove(DATA_LABEL);
        } else {
            editor.putString(DATA_LABEL, location[1]);
        }
        editor.commit();
    }

    /** The location as it stands, to hand back to restore(). */
    static String[] saved(Context context) {
        return new String[]{prefs(context).getString(DATA_DIR, null),
                prefs(context).getString(DATA_LABEL, null)};
    }

    /** Free and total bytes of the file system holding a path, or null if they cannot be read. */
    private static long[] space(File directory) {
        try {
            StatFs stats = new StatFs(directory.getPath());
            return new long[]{stats.getAvailableBytes(), stats.getTotalBytes()};
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The folder to use for a pick: the pick itself when it is empty or already holds game
     *  data, otherwise a TotK Native folder inside it. */
    static File folderTarget(File folder) {
        // list() returns null when the folder is not a readable directory; this is treated as
        // empty.
        String[] children = folder.list();
        boolean useAsIs = children == null || children.length == 0 || holdsGameData(folder);
        return new File(StoragePaths.folderTarget(folder.getPath(), useAsIs));
    }

    /** An option the user picks is built from the mounted set whenever possible. */
    static Volume target(Context context, File directory, String label) {
        // An option that is already listed keeps its own label and kind.
        for (Volume mounted : volumes(context)) {
            if (mounted.same(directory)) return mounted;
        }
        // Only a usable picked folder is built by hand; anything else gives null.
        if (kind(context, directory) != StoragePaths.Kind.FOLDER
                || folderProblem(context, directory) != null) return null;
        Volume picked = folder(context, directory);
        if (picked == null) return null;
        // A non-empty label replaces the measured name. Everything else comes from the
        // measurement.
        return new Volume(picked.dir,
                label != null && !label.isEmpty() ? label : picked.name,
                picked.kind, picked.internal, picked.fat, picked.free, picked.total);
    }

    /** A volume entry for a chosen folder, measured at its nearest existing ancestor. */
    static Volume folder(Context context, File directory) {
        // The folder may not exist yet, so space is measured at the nearest existing ancestor.
        File probe = directory;
        while (probe != null && !probe.isDirectory()) probe = probe.getParentFile();
        long[] bytes = probe == null ? null : space(probe);
        if (bytes == null) return null;
        StorageManager manager = context.getSystemService(StorageManager.class);
        StorageVolume volume = manager == null ? null : manager.getStorageVolume(probe);
        // The label has the form "Internal storage · Games". FAT is judged from the folder's own
        // path.
        return new Volume(directory,
                (volume != null && volume.isPrimary() ? "Internal storage" : volumeName(context, manager, probe))
                        + " · " + directory.getName(), StoragePaths.Kind.FOLDER,
                volume != null && volume.isPrimary(), fat(mounts(), directory.getPath()),
                bytes[0], bytes[1]);
    }

    /** Why a folder cannot be used, or null when it can. */
    static String folderProblem(Context context, File directory) {
        // Access is checked first, since none of the later path checks matter without it.
        if (!FileAccess.granted()) return "access";
        String problem = StoragePaths.folderProblem(directory.getPath(), STORAGE_ROOT, context.getFilesDir().getPath());
        if (problem != null) return problem;
        // The parent is checked because the folder itself may not exist yet.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(
                directory.getParentFile() != null ? directory.getParentFile() : directory))) return "not_shared";
        return null;
    }

    public static File gameDir(Context context) {
        // init() runs first so that a legacy location is recorded before the stored path is read.
        init(context);
        String stored = prefs(context).getString(DATA_DIR, null);
        return stored != null ? new File(stored) : privateDir(context);
    }

    /** Whether a directory already holds game data. */
    static boolean holdsGameData(File directory) {
        // One marker is enough.
        for (String marker : new String[]{"install.json", "rewritten", "extracted",
                "game-data", "shaders", "companion", ".move"}) {
            if (new File(directory, marker).exists()) return true;
        }
        return false;
    }

    /** Private storage, every mounted app-specific directory (the legacy one only while it is
     *  the current location), and the chosen folder while it is usable. */
    static List<Volume> volumes(Context context) {
        List<Volume> volumes = new ArrayList<>();
        String mountTable = mounts();
        File privateDir = privateDir(context);
        File current = gameDir(context);
        File legacy = legacyDir(context);

        // Private storage is listed only when its file system can be measured.
        long[] internal = space(context.getFilesDir());
        if (internal != null) {
            volumes.add(new Volume(privateDir, "Internal storage", StoragePaths.Kind.PRIVATE,
                    true, false, internal[0], internal[1]));
        }

        StorageManager storage = context.getSystemService(StorageManager.class);
        for (File directory : context.getExternalFilesDirs(null)) {
            if (directory == null
                    || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(directory))) continue;
            // The legacy directory appears only while it is the current location, so it is never
            // offered as a new target.
            boolean isLegacy = legacy != null && directory.getPath().equals(legacy.getPath());
            if (isLegacy && !directory.getPath().equals(current.getPath())) continue;

            // The directory is created so its space can be measured.
            directory.mkdirs();

            // A directory that cannot be measured is left out of the list.
            long[] bytes = space(directory);
            if (bytes == null) continue;
            volumes.add(new Volume(
                    directory,
                    isLegacy ? "Internal storage (old location)" : volumeName(context, storage, directory),
                    StoragePaths.Kind.APP,
                    isLegacy, !isLegacy && fat(mountTable, directory.getPath()),
                    bytes[0],
                    bytes[1]));
        }

        // A chosen folder is listed only while it is usable.
        if (kind(context, current) == StoragePaths.Kind.FOLDER && available(context)) {
            Volume folder = folder(context, current);
            if (folder != null) volumes.add(folder);
        }

        return volumes;
    }

    /** Whether a path under /storage lies on a vfat or msdos mount. */
    static boolean fat(String mountTable, String path) {
        // Only paths under /storage are considered. For example, "/storage/ABCD-1234/x" gives the
        // volume name "ABCD-1234".
        if (!path.startsWith(STORAGE_ROOT + "/")) return false;
        String name = path.substring(STORAGE_ROOT.length() + 1);
        int slash = name.indexOf('/');
        if (slash >= 0) name = name.substring(0, slash);
        // The emulated and self volumes are never treated as FAT.
        if (name.isEmpty() || name.equals("emulated") || name.equals("self")) return false;
        for (String line : mountTable.split("\n")) {
            String[] fields = line.split(" ");
            // A mount table line reads "device mountpoint type ...". The first line mounted at
            // /mnt/media_rw/<name> decides.
            if (fields.length < 3 || !fields[1].equals("/mnt/media_rw/" + name)) continue;
            return fields[2].equals("vfat") || fields[2].equals("msdos");
        }
        return false;
    }

    private static String volumeName(Context context, StorageManager storage, File directory) {
        StorageVolume volume = storage == null ? null : storage.getStorageVolume(directory);
        String description = volume == null ? null : volume.getDescription(context);
        // Falls back to "SD card" when the volume has no description.
        return description != null && !description.isEmpty() ? description : "SD card";
    }

    static final class Volume {
        final File dir;
        final String name;
        final StoragePaths.Kind kind;
        final boolean internal;
        final boolean fat;
        final long free;
        final long total;

        Volume(File dir, String name, StoragePaths.Kind kind, boolean internal, boolean fat,
                long free, long total) {
            this.dir = dir;
            this.name = name;
            this.kind = kind;
            this.internal = internal;
            this.fat = fat;
            this.free = free;
            this.total = total;
        }

        boolean same(File other) {
            // Paths are compared as plain strings, so "/a" and "/a/" do not match.
            return other != null && dir.getPath().equals(other.getPath());
        }
    }
}
