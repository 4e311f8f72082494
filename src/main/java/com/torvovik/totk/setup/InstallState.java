/*
 * Reads the install record install.json from the game directory and answers setup questions from
 * it and from the files on disk: which stages are done, skipped or failed, whether the game is
 * installed or playable, and how much space is free or still needed. read builds an instance.
 * Stage lookups go through the record's stages object, while the companion stage is judged by
 * ArtPolicy and cached per instance. Static helpers check the game lock against running processes,
 * probe the native library and scan shader packs.
 */
package com.torvovik.totk.setup;

import android.app.ActivityManager;
import android.content.Context;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;

final class InstallState {
    static final String[] CORE = {"code", "romfs", "index", "fonts"};
    static final String[] PAIR = {"companion", "shaders"};
    static final String OPTIONAL = "companion";
    /**
     * Exact byte length romfs.bin must have for installed() to hold, and the cap on the
     * partial-file credit in neededBytes().
     */
    static final long ROMFS_SIZE = 17_052_625_232L;

    /**
     * Space allowances that neededBytes() adds for each unfinished stage; CODE_BYTES reuses the
     * shader figure for the code, index and fonts group.
     */
    private static final long COMPANION_BYTES = 400_000_000L;
    private static final long SHADER_BYTES = 300_000_000L;

    private static final long CODE_BYTES = SHADER_BYTES;

    /**
     * Added once whatever the romfs progress, on top of the romfs bytes still missing.
     */
    private static final long STAGING_BYTES = 1_000_000_000L;

    final JSONObject json;
    private final File game;
    /**
     * Cached by artState() on first use and never cleared, so a fresh read() is needed to see
     * later companion changes.
     */
    private ArtPolicy.State art;

    private InstallState(File game, JSONObject json) {
        this.game = game;
        this.json = json;
    }

    static File gameDir(Context context) {
        return StorageLocation.gameDir(context);
    }

    @SuppressWarnings("deprecation")
    static GameLock.Result gameState(Context context) {
        // Sets a static hook on GameLock that every caller shares, before the check runs.
        GameLock.logger = InstallState::logGameDecision;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        StringBuilder processInfo = new StringBuilder();
        List<ActivityManager.RunningAppProcessInfo> processes =
            manager == null ? null : manager.getRunningAppProcesses();
        boolean defaultProcess = false;
        // The default process is the one whose name equals the package name; a null list (no
        // manager or no data) leaves defaultProcess false.
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (context.getPackageName().equals(process.processName)) {
                    defaultProcess = true;
                    processInfo.append(" pid=").append(process.pid)
                        .append(" process=").append(process.processName)
                        .append(" importance=").append(process.importance);
                }
            }
        }
        GameLock.Result result = GameLock.check(context.getFilesDir(), defaultProcess);
        // Only non-FREE results are logged, with this process id and the matching process details.
        if (result.state != GameLock.State.FREE) {
            logGameDecision("game decision=" + result.state
                + " checkerPid=" + android.os.Process.myPid()
                + (defaultProcess ? processInfo : " defaultProcess=absent")
                + " " + result.reason);
        }
        return result;
    }

    static boolean libraryAvailable() {
        try {
            // Initialising the class runs its static block, which loads the native library;
            // UnsatisfiedLinkError is a LinkageError, so a missing library returns false.
            Class.forName(NativeSetup.class.getName(), true,
                NativeSetup.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    static void logGameDecision(String message) {
        Log.w("TotkSetup", message
            + " logInfoEnabled=" + Log.isLoggable("TotkSetup", Log.INFO)
            + " logWarnEnabled=" + Log.isLoggable("TotkSetup", Log.WARN));
    }

    // Looks for a record name ending in ".spv" in a TOTKVKP1 shader pack.
    private static boolean packHasModule(File file) {
        try (DataInputStream pack = new DataInputStream(
            new BufferedInputStream(new FileInputStream(file), 65_536))) {
            // The header is 32 bytes: an 8-byte ASCII tag, then a little-endian record count at
            // offset 16.
            byte[] header = new byte[32];
            pack.readFully(header);
            if (!new String(header, 0, 8, StandardCharsets.US_ASCII).equals("TOTKVKP1")) {
                return false;
            }
            long records = ByteBuffer.wrap(header, 16, 8).order(ByteOrder.LITTLE_ENDIAN).getLong();
            byte[] record = new byte[104];
            // Records are 104 bytes with a NUL-terminated name in the first 84; scanning stops at
            // 1<<24 (16,777,216) records, and a short file throws EOFException, which returns
            // false.
            for (long i = 0; i < records && i < (1L << 24); i++) {
                pack.readFully(record);
                int length = 0;
                while (length < 84 && record[length] != 0) {
                    length++;
                }
                if (length > 4 && record[length - 4] == '.' && record[length - 3] == 's'
                    && record[length - 2] == 'p' && record[length - 1] == 'v') {
                    return true;
                }
            }
            return false;
        } catch (IOException ignored) {
            return false;
        }
    }

    static InstallState read(Context context) {
        File game = gameDir(context);
        JSONObject json;
        // A missing file or bad JSON gives an empty object, so every query returns its default
        // (false, 0 or empty).
        try {
            json = new JSONObject(new String(
                Files.readAllBytes(new File(game, "install.json").toPath()), StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            json = new JSONObject();
        }
        return new InstallState(game, json);
    }

    private static long size(File path) {
        File[] files = path.listFiles();
        // listFiles is null for a plain file, a missing path or an unreadable directory; only a
        // plain file counts its length.
        if (files == null) return path.isFile() ? path.length() : 0;
        long total = 0;
        for (File file : files) total += size(file);
        return total;
    }

    private JSONObject stage(String name) {
        JSONObject stages = json.optJSONObject("stages");
        JSONObject value = stages == null ? null : stages.optJSONObject(name);
        // Missing stages or stage entries yield an empty object, so callers need no null checks.
        return value == null ? new JSONObject() : value;
    }

    boolean anyDone() {
        for (String stage : CORE) if (done(stage)) return true;
        return false;
    }

    boolean artOutdated() {
        return artState() == ArtPolicy.State.OUTDATED;
    }

    ArtPolicy.State artState() {
        if (art == null) {
            File dir = new File(game, OPTIONAL);
            art = ArtPolicy.state(skipped(OPTIONAL), !errorCode(OPTIONAL).isEmpty(),
                new File(dir, "index.json").isFile(), CompanionArt.current(dir));
        }
        return art;
    }

    boolean done(String stage) {
        // The companion stage's JSON done flag is not consulted; ArtPolicy decides.
        if (OPTIONAL.equals(stage)) return artState() == ArtPolicy.State.DONE;
        return stage(stage).optBoolean("done");
    }

    String errorCode(String stage) { return stage(stage).optString("code", ""); }

    String errorText(String stage) { return stage(stage).optString("error", ""); }

    long freeBytes() {
        try {
            // The directory is created first because StatFs rejects a missing path with
            // IllegalArgumentException, which is reported as 0.
            game.mkdirs();
            return new StatFs(game.getPath()).getAvailableBytes();
        } catch (IllegalArgumentException ignored) {
            return 0;
        }
    }

    boolean installed() {
        // Requires this exact format, game and version, every core stage done, a full-size romfs,
        // the three patched modules and the runtime tables.
        if (json.optInt("format") != 1
            || !"totk".equals(json.optString("game"))
            || !"v143".equals(json.optString("version"))) {
            return false;
        }
        for (String stage : CORE) if (!done(stage)) return false;
        if (new File(game, "extracted/v143/romfs/romfs.bin").length() != ROMFS_SIZE) return false;
        for (String module : new String[]{"main", "sdk", "subsdk0"}) {
            if (!new File(game, "rewritten/v143/" + module + ".patched.bin").isFile()) return false;
        }
        return new File(game, "game-data/v143/runtime-tables.bin").isFile();
    }

    long neededBytes() {
        long need = 0;
        if (!done("romfs")) {
            // Credits a partial romfs clamped to [0, ROMFS_SIZE]; e.g. 7,052,625,232 bytes on disk
            // leaves 10,000,000,000 plus 1,000,000,000 staging, 11,000,000,000.
            long partial = Math.max(0, Math.min(ROMFS_SIZE,
                new File(game, "extracted/v143/romfs/romfs.bin").length()));
            need += ROMFS_SIZE - partial + STAGING_BYTES;
        } else {
            need += STAGING_BYTES;
        }
        if (!(done("code") && done("index") && done("fonts"))) need += CODE_BYTES;
        if (!done(OPTIONAL)) need += COMPANION_BYTES;
        if (!(done("shaders"))) need += SHADER_BYTES;
        // Bytes already in .import are subtracted, floored at 0; with shaders the only other
        // unfinished stage, 11,300,000,000 minus a 2,000,000,000-byte .import gives 9,300,000,000.
        return Math.max(0, need - size(new File(game, ".import")));
    }

    boolean playable() {
        // Needs the record's own playable flag as well as installed files and a finished shaders
        // stage.
        return installed() && done("shaders") && json.optBoolean("playable");
    }

    String route() { return json.optString("route", ""); }

    boolean seedUsable() {
        File directory = new File(game, "shaders/v143");
        // A pack holding at least one .spv record, or any loose .spv file in the directory, counts
        // as a usable seed.
        if (packHasModule(new File(directory, "seed.vkpack"))) return true;
        String[] files = directory.list();
        if (files == null) return false;
        for (String file : files) {
            if (file.endsWith(".spv") && new File(directory, file).isFile()) return true;
        }
        return false;
    }

    int setupVersion() { return json.optInt("setup_version"); }

    int shaderVariants() { return stage("shaders").optInt("variants"); }

    /**
     * True for a complete install whose shaders stage is not done.
     */
    boolean shadersMissing() { return installed() && !done("shaders"); }

    boolean skipped(String stage) { return stage(stage).optBoolean("skipped"); }

    long totalBytes() {
        try {
            game.mkdirs();
            return new StatFs(game.getPath()).getTotalBytes();
        } catch (IllegalArgumentException ignored) {
            return 0;
        }
    }
}
