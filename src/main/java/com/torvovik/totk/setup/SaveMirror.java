/*
 * Keeps the app's live save set in step with a folder the user picked. It reaches the folder as a
 * plain path when it can and over the Storage Access Framework otherwise. sync, resolve and
 * inspectConflict all go through locked, which serializes cycles, reads a fresh State and runs one
 * Work lambda. State holds the live manifest, the last agreed set and the folder's current
 * generation, and the lambda pushes, pulls, or reports a conflict. Every failure becomes a Result
 * plus a one-line status file. Folder and SafStore map document-provider queries onto
 * SaveManager.Store, and Watcher syncs in the background shortly after in-game saves stop
 * changing.
 */
package com.torvovik.totk.setup;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.util.Log;

import com.torvovik.totk.setup.SaveManager.Manifest;
import com.torvovik.totk.setup.SaveManager.Store;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The save sync with a folder chosen by the user -- see {@link SaveManager} for
 * the model. This class owns the folder and the Storage Access Framework
 * traffic to and from it; the conflict logic lives in {@link SaveManager#decide}.
 *
 * <p>Before a cycle reads a folder over the SAF, the persisted grant is
 * checked: a lost grant is an error, not an empty folder.</p>
 */
public final class SaveMirror {

    /**
     * Log tag, preferences file name, and the keys for the chosen folder's URI and display name.
     */
    private static final String TAG = "TotkSaves";
    private static final String PREFS = "saves";
    private static final String URI_KEY = "save_mirror_uri";
    private static final String NAME_KEY = "save_mirror_name";

    /**
     * Record of the last set both sides agreed on, kept in the app's files directory. It is tied
     * to one folder URI and deleted when the folder changes or the sync is turned off.
     */
    static final String SYNC_FILE = "save-sync.json";

    /** States written by {@link #status(Context, String, String)}. */
    static final String OK = "ok";
    /**
     * Values written as the first line of the status file; OK also clears an earlier failure.
     */
    static final String UNAVAILABLE = "unavailable";
    static final String CONFLICT = "conflict";
    static final String INCOMPLETE = "incomplete";
    static final String ERROR = "error";

    // One lock per process: two cycles must not interleave.
    private static final Object LOCAL = new Object();

    // The cursor columns Folder#row reads, in this order.
    private static final String[] COLUMNS = {"document_id", "_display_name", "mime_type", "_size", "last_modified"};

    /**
     * Only static members and nested types are used; no instance is ever made.
     */
    private SaveMirror() {
    }

    /** This build's version, for manifests and error messages. */
    static String appVersion(Context context) {
        // Falls back to "?" when the package info cannot be read, so manifests and messages always
        // get some value.
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "?";
        }
    }

    /**
     * Fills a CONFLICT Result with the slot count and newest modification time of each side, so
     * the user can choose. folderDevice is empty when the folder has no set.
     */
    private static Result conflict(State s) {
        Result r = new Result(Result.CONFLICT);
        final var liveSlots = SaveManager.slots(s.root);
        final var folderSlots = SaveManager.slots(s.folderSet());
        r.liveSlots = liveSlots.size();
        r.liveTime = SaveManager.newest(liveSlots);
        r.folderSlots = folderSlots.size();
        r.folderTime = SaveManager.newest(folderSlots);
        r.folderDevice = s.folderSet() == null ? "" : s.folderSet().device;
        return r;
    }

    /**
     * The sync counts as on exactly while a folder URI is stored; setFolder writes it and turnOff
     * removes it.
     */
    static boolean enabled(Context context) {
        return folderString(context) != null;
    }

    // --- the manual export: the save folder down to one file ----------------

    /**
     * Write the live save set to the document {@code out}, for the user to
     * keep: directly when the document can be reached as a plain file, through
     * the provider otherwise.
     */
    static void export(Context context, Uri out) throws IOException {
        // The direct path is tried only when FileAccess reports the broad file grant; documentPath
        // may still yield null, which leads to the provider branch.
        final String direct = FileAccess.granted() ? FileAccess.documentPath(context, out) : null;
        final File plain = direct == null ? null : new File(direct);
        // The target must already exist as a writable plain file; anything else is written through
        // the provider.
        if (plain != null && plain.isFile() && plain.canWrite()) {
            try (FileOutputStream o = new FileOutputStream(plain)) {
                // Inside this wrapper, out is FilterOutputStream's inherited field (the
                // FileOutputStream o), not the Uri parameter. Overriding the array write passes
                // whole blocks through instead of FilterOutputStream's default of one byte at a
                // time.
                export(context, new java.io.FilterOutputStream(o) {
                    @Override
                    public void write(byte[] b, int off, int len) throws IOException {
                        out.write(b, off, len);
                    }

                    // Closing the zip writer would otherwise close o before the fsync below; only
                    // flushing leaves o open for getFD().sync() and for the try-with-resources
                    // close.
                    @Override
                    public void close() throws IOException {
                        flush();
                    }
                });
                // Forces the written bytes to storage before the log line and the return.
                o.getFD().sync();
            }
            Log.i(TAG, "export: wrote " + plain + " (direct)");
            return;
        }
        // Mode "wt" truncates, so a shorter export leaves no tail of an older, longer file behind.
        try (OutputStream o = context.getContentResolver().openOutputStream(out, "wt")) {
            // openOutputStream may return null instead of throwing; that case is turned into an
            // IOException.
            if (o == null) throw new IOException("cannot write the export");
            export(context, o);
        } catch (SecurityException e) {
            throw new Unavailable(e.getMessage());
        }
    }

    /** Write the live save set to {@code out}, for the user to keep. */
    static void export(Context context, OutputStream out) throws IOException {
        // Snapshots the live saves into a private staging directory, then zips that copy, so the
        // zip never reads files the game is changing; the staging directory is always deleted
        // afterwards.
        final File files = context.getFilesDir();
        final File snapshot = SaveManager.staging(files, "export");
        try {
            final File livePath = SaveManager.saveRoot(files);
            // Same recovery step State.read takes before reading the live folder.
            SaveManager.recover(livePath);
            final Manifest snap = SaveManager.snapshot(livePath, snapshot, appVersion(context),
                    android.os.Build.MODEL, System.currentTimeMillis(), 6);
            // An empty live set is refused with code no_saves instead of producing an empty zip.
            if (snap.files.isEmpty()) throw new SaveManager.Invalid("no_saves", null);
            SaveManager.writeZip(snapshot, snap, out);
        } finally {
            SaveManager.delete(snapshot);
        }
    }

    /**
     * Null while the sync is off; otherwise the stored URI string, parsed back.
     */
    static Uri folder(Context context) {
        final String text = folderString(context);
        return text == null ? null : Uri.parse(text);
    }

    /**
     * "?" when no name is stored; setFolder also stores "?" when the folder's name could not be
     * read.
     */
    static String folderName(Context context) {
        return prefs(context).getString(NAME_KEY, "?");
    }

    static String folderString(Context context) {
        return prefs(context).getString(URI_KEY, null);
    }

    /**
     * Records INCOMPLETE and returns it with the problem as the error; the live saves are left as
     * they are.
     */
    private static Result incomplete(Context context, String problem) {
        Log.w(TAG, "save folder incomplete, kept the device's saves: " + problem);
        status(context, INCOMPLETE, problem);
        final Result r = new Result(INCOMPLETE);
        r.error = problem;
        return r;
    }

    /** Compare the live saves to the folder without changing anything. */
    static Result inspectConflict(Context context) {
        // A locked cycle whose only work is building the conflict figures; nothing is written and
        // no status is recorded.
        if (!enabled(context)) return new Result(Result.OFF);
        return locked(context, SaveMirror::conflict);
    }

    /**
     * Run {@code work} on a freshly read {@link State}, one cycle at a time: in
     * this process through {@link #LOCAL}, across processes through a file
     * lock. Failures become a {@link Result} and a recorded status.
     */
    private static Result locked(Context context, Work work) {
        // A FileLock is held per process, so threads of this process are serialized by the
        // monitor, and other processes by the lock file below.
        synchronized (LOCAL) {
            // lock() blocks until any other holder releases it; try-with-resources releases the
            // lock, then closes the file, when the cycle ends or throws.
            try (java.io.RandomAccessFile f = new java.io.RandomAccessFile(
                    new File(stateDir(context), "mirror.lock"), "rw");
                 java.nio.channels.FileLock ignored = f.getChannel().lock()) {
                // The State is read inside the lock, so the work acts on a view no other cycle can
                // change underneath it.
                final State s = new State();
                s.read(context);
                return work.run(s);
            } catch (Unavailable e) {
                Log.w(TAG, "save folder unavailable: " + e.getMessage());
                status(context, UNAVAILABLE, String.valueOf(e.getMessage()));
                final Result r = new Result(UNAVAILABLE);
                r.error = String.valueOf(e.getMessage());
                return r;
            } catch (SaveManager.Invalid e) {
                if (e.code.equals("game_running")) return new Result(Result.PULL_PENDING);
                if (e.code.equals("incomplete")) return incomplete(context, e.getMessage());
                Log.w(TAG, "save folder content refused: " + e.getMessage());
                status(context, ERROR, e.getMessage());
                final Result r = new Result(ERROR);
                r.error = e.getMessage();
                return r;
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "save sync failed", e);
                status(context, ERROR, String.valueOf(e.getMessage()));
                final Result r = new Result(ERROR);
                r.error = String.valueOf(e.getMessage());
                return r;
            }
        }
    }

    /**
     * Private preferences holding the folder URI, its name and the pulled_at mark.
     */
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Copies the folder's generation into staging, checks the live saves are unchanged, swaps the
     * staged set in, then records it as the agreed set.
     */
    private static Result pull(Context context, State s) throws IOException {
        final File files = context.getFilesDir();
        final File staged = SaveManager.staging(files, "fetched");
        try {
            SaveManager.fetch(s.store, s.folderState, staged, true);
            // The live saves must not have moved since the cycle read them.
            if (!SaveManager.manifest(s.root, s.live, "", "", System.currentTimeMillis())
                    .sameFiles(s.live)) {
                throw new IOException("the device's saves changed during the sync");
            }
            // Replaces the live save set with the staged one.
            SaveManager.replace(files, staged, "mirror", System.currentTimeMillis());
            // Built after the replacement, so the recorded set describes what is now live and the
            // next decide sees both sides equal.
            final Manifest base = SaveManager.manifest(s.root, null,
                    appVersion(context), android.os.Build.MODEL, System.currentTimeMillis());
            writeSync(context, base);
            status(context, OK, "");
            // Mark read and cleared by takePulled; commit writes it before the Result is returned.
            prefs(context).edit().putLong("pulled_at", System.currentTimeMillis()).commit();
            Log.i(TAG, "pulled " + s.folderState.generation
                    + " (" + base.files.size() + " files) from the save folder");
            return new Result(Result.PULLED);
        } finally {
            // Staging is removed whether the pull succeeded or threw.
            SaveManager.delete(staged);
        }
    }

    /** Snapshot the live saves and publish them to the folder as a new generation. */
    private static Result push(Context context, State s) throws IOException {
        final File files = context.getFilesDir();
        final File staged = SaveManager.staging(files, "push");
        // Monotonic clock, used only for the duration in the log line.
        final long started = SystemClock.elapsedRealtime();
        // The snapshot is inside the try, so its staging goes also when it fails or is postponed.
        try {
            // Null while a save is in progress: a torn set is not sent.
            final Manifest live = SaveManager.stableSnapshot(s.root, staged, SaveManager.fileSignal(files),
                    appVersion(context), android.os.Build.MODEL, System.currentTimeMillis());
            if (live == null) {
                Log.i(TAG, "push postponed: a save is in progress");
                // BUSY makes the Watcher retry after RETRY_MS; an explicit sync just reports it.
                return new Result(Result.BUSY);
            }
            // An empty device set sends nothing, so it never replaces the folder's saves; the
            // result is NONE with an OK status.
            if (live.files.isEmpty()) {
                status(context, OK, "");
                return new Result(Result.NONE);
            }
            // Creates the save subfolder when State.read found none, on whichever transport is in
            // use.
            s.ensureStore();
            // highest + 1 is only the number expected for the new generation; the name actually
            // written is what SaveManager.push returns.
            Log.i(TAG, "push: start generation " + (s.folderState.highest + 1)
                    + ", " + live.files.size() + " files"
                    + (s.direct != null ? " (direct)" : " (provider)"));
            final String generation = SaveManager.push(s.store, staged, live, s.folderState);
            // The pushed set becomes the agreed set, so the next decide finds nothing to do.
            writeSync(context, live);
            status(context, OK, "");
            Log.i(TAG, "pushed " + generation + " (" + live.files.size() + " files) in "
                    + (SystemClock.elapsedRealtime() - started) + " ms");
            return new Result(Result.PUSHED);
        } finally {
            SaveManager.delete(staged);
        }
    }

    /**
     * Returns null when the file is missing or unreadable, or when it was recorded for a different
     * folder URI, so a newly chosen folder starts with no history.
     */
    private static Manifest readSync(Context context) {
        try {
            final Manifest sync = Manifest.parse(new String(java.nio.file.Files.readAllBytes(
                    new File(context.getFilesDir(), SYNC_FILE).toPath()), java.nio.charset.StandardCharsets.UTF_8));
            return sync.folder.equals(folderString(context)) ? sync : null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * A SecurityException here means the permission is already gone, which is the wanted outcome,
     * so setFolder and turnOff carry on.
     */
    private static void release(ContentResolver resolver, Uri uri) {
        try {
            resolver.releasePersistableUriPermission(uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (SecurityException ignored) {
            // Already gone.
        }
    }

    /** Resolve a conflict by keeping one side, chosen by the user. */
    static Result resolve(Context context, boolean keepDevice) {
        // Runs under the same lock as sync; the user's choice replaces SaveManager.decide.
        if (!enabled(context)) return new Result(Result.OFF);
        return locked(context, s -> {
            // Keeping the device's saves always pushes, even when the folder has the newer set.
            if (keepDevice) {
                // Back the folder's copy up before it is overwritten.
                if (s.folderSet() != null) {
                    final File copy = SaveManager.staging(context.getFilesDir(), "folder-backup");
                    try {
                        // The folder's set is copied out first and stored among the backups. A
                        // failure is logged, and the push still goes ahead.
                        SaveManager.fetch(s.store, s.folderState, copy, false);
                        SaveManager.backup(copy, SaveManager.backupsDir(context.getFilesDir()),
                                "mirror", System.currentTimeMillis());
                    } catch (IOException e) {
                        Log.w(TAG, "the folder's copy could not be backed up", e);
                    } finally {
                        SaveManager.delete(copy);
                    }
                }
                return push(context, s);
            }
            // Keeping the folder's side is refused while the folder's set is incomplete, since
            // there is nothing whole to pull.
            if (s.folderState.incomplete) return incomplete(context, s.folderState.problem);
            // A folder without a set, or with an empty one, has nothing to pull, so the device's
            // saves are pushed instead.
            return s.folderSet() == null || s.folderSet().files.isEmpty()
                    ? push(context, s) : pull(context, s);
        });
    }

    // --- folder selection ---------------------------------------------------

    /**
     * Keep the folder the user picked and enable the sync. Taking the SAF
     * permission and writing the preference are one unit: no preference is
     * written for a grant that was refused.
     */
    static void setFolder(Context context, Uri tree) throws IOException {
        // The persistable grant must be taken before anything is stored; a refusal ends here with
        // Unavailable and no preference change.
        final ContentResolver resolver = context.getContentResolver();
        try {
            resolver.takePersistableUriPermission(tree,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (SecurityException e) {
            throw new Unavailable("the folder cannot be kept: " + e.getMessage());
        }
        final String old = folderString(context);
        // The previous folder's grant is released only when a different folder was picked; picking
        // the same one keeps its grant.
        if (old != null && !old.equals(tree.toString())) release(resolver, Uri.parse(old));
        String name = "?";
        try {
            // Folder's constructor queries the root document; any failure, Unavailable included,
            // leaves the name "?".
            final Folder folder = new Folder(resolver, tree);
            final Doc root = folder.doc(folder.base);
            if (root != null && root.name != null) name = root.name;
        } catch (IOException ignored) {
            // The name is cosmetic; the grant above is not.
        }
        // commit writes synchronously, so enabled() and folder() see the new folder at once; the
        // old sync record is then deleted because it described the old folder.
        prefs(context).edit()
                .putString(URI_KEY, tree.toString())
                .putString(NAME_KEY, name)
                .commit();
        // The sync state belongs to the folder.
        new File(context.getFilesDir(), SYNC_FILE).delete();
        // OK replaces any error recorded for the previous folder.
        status(context, OK, "");
    }

    /**
     * Stage the save set {@link SaveManager#select} picks from the folder into
     * {@code staged}. Every source is copied within its listed size and, when
     * the set has a manifest, the staged files are checked against it.
     */
    static SaveManager.Selection stageFolder(Context context, Uri tree, File staged) throws IOException {
        // Null when the tree cannot be reached as a plain path; the SAF branch below then does the
        // same work through the provider.
        final File direct = FileAccess.directFolder(context, tree);
        if (direct != null) {
            // Reachable as a plain path: same selection and staging as over
            // the SAF.
            final SaveManager.Selection selection = SaveManager.select(SaveManager.candidates(direct));
            // Staging is cleared and recreated empty, so no file from an earlier import can mix
            // into this one.
            SaveManager.delete(staged);
            if (!staged.mkdirs()) throw new IOException("cannot create " + staged);
            // Each file is copied no further than its listed size and given its listed
            // modification time.
            for (var c : selection.files) {
                try (InputStream in = new FileInputStream(
                             new File(direct, selection.sources.get(c.path)))) {
                    SaveManager.copyLimited(in, new File(staged, c.path), c.size, c.mtime);
                }
            }
            // The manifest text is read up to 4194304 bytes, then every staged file is checked
            // against it.
            if (selection.manifestSource != null) {
                try (InputStream in = new FileInputStream(
                        new File(direct, selection.manifestSource))) {
                    SaveManager.verifyAgainst(staged,
                            Manifest.parse(SaveManager.readText(in, 4194304L)));
                }
            }
            Log.i(TAG, "import: staged " + selection.files.size() + " files from " + direct + " (direct)");
            return selection;
        }
        // SAF branch: the whole tree is listed recursively, keyed by relative path and capped by
        // Folder.list.
        final Folder folder = new Folder(context.getContentResolver(), tree);
        final Map<String, Doc> listed = new HashMap<>();
        folder.list(folder.base, "", listed);
        final List<SaveManager.Candidate> candidates = new ArrayList<>();
        for (var entry : listed.entrySet()) {
            // A listed size of -1, meaning the provider gave none, is passed through as it stands.
            candidates.add(new SaveManager.Candidate(entry.getKey(), entry.getValue().size,
                    false, entry.getValue().mtime));
        }
        final SaveManager.Selection selection = SaveManager.select(candidates);
        SaveManager.delete(staged);
        if (!staged.mkdirs()) throw new IOException("cannot create " + staged);
        for (var c : selection.files) {
            // The source path resolves to its listed Doc, which is then opened through the
            // provider.
            try (InputStream in = folder.open(listed.get(selection.sources.get(c.path)))) {
                SaveManager.copyLimited(in, new File(staged, c.path), c.size, c.mtime);
            }
        }
        if (selection.manifestSource != null) {
            try (InputStream in = folder.open(listed.get(selection.manifestSource))) {
                SaveManager.verifyAgainst(staged,
                        Manifest.parse(SaveManager.readText(in, 4194304L)));
            }
        }
        return selection;
    }

    /** Stage a zip chosen by the user into {@code staged}. */
    static SaveManager.Selection stageZip(Context context, Uri picked, File staged) throws IOException {
        // Direct branch: the picked zip is read in place, with no cache copy.
        final File direct = FileAccess.directFile(context, picked, -1);
        if (direct != null) {
            if (direct.length() > 268435456L) {
                throw new SaveManager.Invalid("too_big",
                        direct.getName() + " is too large for a save set");
            }
            SaveManager.delete(staged);
            // Only the parent is created here; staged itself was just deleted and is left for
            // extractZip.
            staged.getParentFile().mkdirs();
            Log.i(TAG, "import: reading " + direct + " (direct)");
            return SaveManager.extractZip(direct, staged);
        }
        // Provider branch: the zip is copied into the cache first, capped at the same 268435456
        // bytes, and the copy is removed in the finally block.
        final File zip = new File(context.getCacheDir(), "import.zip");
        try {
            try (InputStream in = context.getContentResolver().openInputStream(picked)) {
                // openInputStream may return null; that is reported as a missing file.
                if (in == null) throw new FileNotFoundException(picked.toString());
                SaveManager.copyLimited(in, zip, 268435456L, 0);
            } catch (SecurityException e) {
                throw new Unavailable(e.getMessage());
            }
            SaveManager.delete(staged);
            staged.getParentFile().mkdirs();
            return SaveManager.extractZip(zip, staged);
        } finally {
            zip.delete();
        }
    }

    /**
     * Created on every call; the mkdirs result is ignored, so a failure only shows when a later
     * read or write fails.
     */
    private static File stateDir(Context context) {
        final File dir = new File(context.getFilesDir(), "state");
        dir.mkdirs();
        return dir;
    }

    // --- status of the last sync --------------------------------------------

    static Status status(Context context) {
        // The status file holds three lines: state, epoch milliseconds, detail. A missing or
        // malformed file yields an empty state with time 0.
        try {
            final String[] lines = new String(java.nio.file.Files.readAllBytes(
                    new File(stateDir(context), "save-mirror-status").toPath()),
                    java.nio.charset.StandardCharsets.UTF_8).split("\n", -1);
            // split with limit -1 keeps trailing empty strings: "ok\n170\n\n" gives four elements,
            // so lines[2] is "".
            return new Status(lines[0], Long.parseLong(lines[1]),
                    lines.length > 2 ? lines[2] : "");
        } catch (IOException | RuntimeException e) {
            return new Status("", 0, "");
        }
    }

    /**
     * Newlines in the detail become spaces, so the file keeps its three-line shape. The write is
     * atomic, and a failure is only logged.
     */
    static void status(Context context, String state, String detail) {
        try {
            Settings.writeAtomic(stateDir(context), "save-mirror-status",
                    state + "\n" + System.currentTimeMillis() + "\n"
                            + detail.replace('\n', ' ') + "\n");
        } catch (IOException e) {
            Log.w(TAG, "mirror status not written", e);
        }
    }

    // --- the cycle ----------------------------------------------------------

    /**
     * One reconciliation of the live saves with the folder.
     *
     * @param allowPull false: a pull decision is reported as
     *                  {@link Result#PULL_PENDING} without touching anything.
     */
    static Result sync(Context context, boolean allowPull) {
        // Off returns at once; otherwise one locked cycle.
        if (!enabled(context)) return new Result(Result.OFF);
        return locked(context, s -> {
            // A folder whose set is incomplete is never compared or pulled; the device's saves
            // stay as they are.
            if (s.folderState.incomplete) return incomplete(context, s.folderState.problem);
            // Three-way choice between the live set, the folder's set and the last agreed set.
            final SaveManager.Decision decision = SaveManager.decide(s.live, s.folderSet(), s.last);
            Log.i(TAG, "sync: " + decision
                    + " (live " + s.live.files.size() + " files, folder "
                    + (s.folderSet() == null ? "none" : s.folderState.generation)
                    + ", last " + (s.last == null ? "none" : "recorded") + ")");
            switch (decision) {
                case NONE -> {
                    // Record what both sides already agree on.
                    if (!s.live.files.isEmpty()) writeSync(context, s.live);
                    status(context, OK, "");
                    return new Result(Result.NONE);
                }
                case PUSH -> {
                    return push(context, s);
                }
                case PULL -> {
                    // The Watcher passes false, so a pull waits for an explicit call with
                    // allowPull true.
                    if (!allowPull) return new Result(Result.PULL_PENDING);
                    GameLock.Result game = InstallState.gameState(context);
                    // A running game postpones the pull. An unknown game state becomes an
                    // IOException, which locked records as ERROR.
                    if (game.state == GameLock.State.GAME) return new Result(Result.PULL_PENDING);
                    if (game.state == GameLock.State.ERROR) {
                        throw new IOException("Game lock: " + game.reason);
                    }
                    return pull(context, s);
                }
                // Any other decision is a conflict: CONFLICT is recorded and both sides' figures
                // are returned.
                default -> {
                    status(context, CONFLICT, "");
                    return conflict(s);
                }
            }
        });
    }

    /** When the last sync with this folder was recorded; 0 when none is. */
    static long syncedAt(Context context) {
        // The time comes from the record's export time; readSync returns null for a missing record
        // or one from another folder.
        final Manifest sync = readSync(context);
        return sync == null ? 0 : sync.exportedMillis();
    }

    /** Whether a pull happened since the last call; clears the mark. */
    static boolean takePulled(Context context) {
        // Read and clear: apply removes the mark asynchronously, but the in-memory preferences
        // change at once, so a second call returns false.
        if (prefs(context).getLong("pulled_at", 0) == 0) return false;
        prefs(context).edit().remove("pulled_at").apply();
        return true;
    }

    /**
     * Releases the grant, removes both keys, and deletes the sync record and status file. Without
     * a stored folder only the deletions run.
     */
    static void turnOff(Context context) {
        final Uri tree = folder(context);
        if (tree != null) release(context.getContentResolver(), tree);
        prefs(context).edit().remove(URI_KEY).remove(NAME_KEY).commit();
        new File(context.getFilesDir(), SYNC_FILE).delete();
        new File(stateDir(context), "save-mirror-status").delete();
    }

    /**
     * The folder URI is stored with the files, so readSync can reject this record once another
     * folder is chosen. The file is written atomically.
     */
    private static void writeSync(Context context, Manifest live) throws IOException {
        final Manifest sync = new Manifest();
        sync.exportedAt = SaveManager.isoTime(System.currentTimeMillis());
        sync.appVersion = appVersion(context);
        sync.device = android.os.Build.MODEL;
        sync.folder = folderString(context);
        sync.files.addAll(live.files);
        Settings.writeAtomic(context.getFilesDir(), SYNC_FILE, sync.toJson());
    }

    /**
     * Everything one cycle sees, already read: the live set, the last
     * reconciliation, the folder and its manifest.
     */
    private static final class State {
        File root;
        /**
         * After read, exactly one of direct and folder is set: direct when the path is reachable,
         * folder otherwise.
         */
        File direct;              // the folder as a plain path, when reachable
        Folder folder;            // the folder, when SAF
        /**
         * Stays null until a save subfolder is found or ensureStore creates one.
         */
        Store store;              // the folder's save folder, once known
        /**
         * Left at its default when the folder has no save subfolder yet.
         */
        SaveManager.FolderState folderState = new SaveManager.FolderState();
        Manifest live;
        Manifest last;

        /** Where saves go, on whichever transport the folder is. */
        Store ensureStore() throws IOException {
            // Cached, so a cycle creates or looks up the subfolder once.
            if (store != null) return store;
            if (direct != null) {
                final File dir = new File(direct, "TotK Native saves");
                // mkdirs returns false for an existing directory too, so only "not created and not
                // a directory" is an error.
                if (!dir.mkdirs() && !dir.isDirectory()) {
                    throw new Unavailable("cannot create " + dir);
                }
                return store = new SaveManager.FileStore(dir);
            }
            // ensureDir reuses an existing subfolder of that name or creates one.
            return store = new SafStore(folder, folder.ensureDir(folder.base,
                    "TotK Native saves"));
        }

        Manifest folderSet() {
            return folderState.manifest;
        }

        /**
         * Order matters: the live folder is recovered, the last agreed set is read, and the live
         * manifest is built with it as reference before the folder is read.
         */
        void read(Context context) throws IOException {
            root = SaveManager.saveRoot(context.getFilesDir());
            SaveManager.recover(root);
            last = readSync(context);
            live = SaveManager.manifest(root, last,
                    appVersion(context), android.os.Build.MODEL, System.currentTimeMillis());
            direct = FileAccess.directFolder(context, folder(context));
            if (direct != null) {
                final File dir = new File(direct, "TotK Native saves");
                // No save subfolder: store stays null and folderState keeps its default.
                if (!dir.isDirectory()) return;
                store = new SaveManager.FileStore(dir);
                folderState = SaveManager.readFolder(store);
                return;
            }
            folder = new Folder(context.getContentResolver(), folder(context));
            // The grant is checked before the folder is listed, so a lost permission fails as
            // Unavailable instead of listing as an empty folder.
            folder.checkGrant();
            final Doc dir = folder.child(folder.base, "TotK Native saves");
            // A missing subfolder, or a file with that name, counts as no save folder yet.
            if (dir == null || !dir.dir()) return;
            store = new SafStore(folder, dir.id);
            folderState = SaveManager.readFolder(store);
        }
    }

    /** One cycle's work, run under the lock. */
    private interface Work {
        /**
         * Runs with the lock held; a thrown exception is turned into a Result by locked.
         */
        Result run(State s) throws IOException;
    }

    /**
     * Watches the published save generation while the game runs, and syncs
     * 3 s after it stops moving, so in-game saves reach the folder without
     * waiting for an exit.
     *
     * <p>A postponed push ({@link Result#BUSY}) is retried after 1 s.</p>
     */
    public static final class Watcher {

        /**
         * Poll period of the generation file, the quiet time required before syncing, and the
         * retry delay after BUSY.
         */
        private static final long POLL_MS = 1000;
        private static final long DEBOUNCE_MS = 3000;
        private static final long RETRY_MS = 1000;

        /**
         * stop, flush and busy are only read and written while holding wake.
         */
        private final Thread thread;
        private final Context context;
        private final File generation;
        private final Object wake = new Object();
        private boolean stop;
        private boolean flush;
        private boolean busy;

        private Watcher(Context context) {
            // Holds the application context, so the long-lived thread keeps no shorter-lived
            // caller's context.
            this.context = context.getApplicationContext();
            // The save generation file, in the same state directory as stateDir.
            this.generation = new File(new File(this.context.getFilesDir(), "state"),
                    "save-generation");
            this.thread = new Thread(this::loop, "totk-save-mirror");
            // A daemon thread does not keep the process alive.
            thread.setDaemon(true);
        }

        /** The published save generation; empty when there is none. */
        private String read() {
            // Read as ASCII and trimmed; a missing or unreadable file reads as "".
            try {
                return new String(java.nio.file.Files.readAllBytes(generation.toPath()),
                        java.nio.charset.StandardCharsets.US_ASCII).trim();
            } catch (IOException e) {
                return "";
            }
        }

        /**
         * Each pass reads the generation. A change at t=10000 sets the due time to 13000, and a
         * change at 12000 moves it to 15000. Once t reaches the due time, or a flush arrives, one
         * sync runs.
         */
        private void loop() {
            String seen = read();
            // The value present at start is taken as seen, so only later changes cause a sync.
            long dueAt = 0; // 0 = nothing due
            while (true) {
                final String current = read();
                final long t = SystemClock.elapsedRealtime();
                if (!current.equals(seen)) {
                    seen = current;
                    dueAt = t + DEBOUNCE_MS;
                }
                synchronized (wake) {
                    if (stop) return;
                    // flush only hastens a sync that is already pending; with nothing pending it
                    // causes no sync.
                    final boolean due = dueAt != 0 && (t >= dueAt || flush);
                    // The flush request is consumed on every pass, whether or not it led to a
                    // sync.
                    flush = false;
                    // Set before the monitor is released, so close() can see that a sync is under
                    // way.
                    busy = due;
                    if (!due) {
                        try {
                            // Sleeps up to POLL_MS; flush() and close() cut the wait short with
                            // notifyAll.
                            wake.wait(POLL_MS);
                        } catch (InterruptedException e) {
                            return;
                        }
                        continue;
                    }
                }
                // Outside the lock -- a push can take seconds, and a flush or
                // close must be able to come in meanwhile.
                final SaveMirror.Result r = SaveMirror.sync(context, false);
                Log.i(TAG, "in-game save " + seen + ": " + r.action
                        + (r.error.isEmpty() ? "" : " (" + r.error + ")"));
                // BUSY schedules a retry RETRY_MS from now; any other result clears the due time
                // until the next change.
                dueAt = r.action.equals(Result.BUSY) ? SystemClock.elapsedRealtime() + RETRY_MS : 0;
                synchronized (wake) {
                    // Cleared under the monitor, with notifyAll, so a waiting close() can finish.
                    busy = false;
                    wake.notifyAll();
                }
            }
        }

        /** Start watching; null when no folder is configured. */
        public static Watcher start(Context context) {
            // Returns null when the sync is off, so callers must check before calling flush or
            // close.
            if (!SaveMirror.enabled(context)) return null;
            final Watcher w = new Watcher(context);
            w.thread.start();
            return w;
        }

        /**
         * Stop and flush: a pending sync gets the chance to run before this
         * returns -- or this gives up after {@code max} milliseconds. No push
         * starts after this.
         */
        public void close(long max) {
            // The deadline covers the 50 ms grace wait and the wait for a running sync.
            final long deadline = SystemClock.elapsedRealtime() + max;
            synchronized (wake) {
                // A pending debounced sync is made due at once.
                flush = true;
                wake.notifyAll();
                // Give the thread a moment to take the flush before judging
                // whether a push is running.
                try {
                    wake.wait(50);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // Wait, capped, for a push that already started.
                while (busy) {
                    final long left = deadline - SystemClock.elapsedRealtime();
                    if (left <= 0) break;
                    try {
                        wake.wait(left);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                // The loop checks stop before deciding anything due, so no new sync starts after
                // this. A sync still running when time ran out finishes, and the loop then exits.
                stop = true;
                wake.notifyAll();
            }
        }

        /**
         * Sync a pending save now, without waiting out the debounce. Wakes the
         * watcher rather than syncing on this thread.
         */
        public void flush() {
            // A flush with no pending change does nothing; see the due rule in loop.
            synchronized (wake) {
                flush = true;
                wake.notifyAll();
            }
        }
    }

    /** One document of the folder, as listed. */
    static final class Doc {
        /**
         * Columns of one cursor row: document id, display name and MIME type.
         */
        final String id;
        final String name;
        final String mime;
        /**
         * -1 when the provider gives no size; mtime is 0 when it gives none.
         */
        final long size;
        final long mtime;

        Doc(String id, String name, String mime, long size, long mtime) {
            this.id = id;
            this.name = name;
            this.mime = mime;
            this.size = size;
            this.mtime = mtime;
        }

        /**
         * True only for the directory MIME type of DocumentsContract.
         */
        boolean dir() {
            return Document.MIME_TYPE_DIR.equals(mime);
        }
    }

    // --- Storage Access Framework (confined to this class) ------------------

    /** The folder picked by the user, over the SAF. */
    private static final class Folder {

        /**
         * base is the tree's root document id; all queries build document URIs under tree.
         */
        final ContentResolver resolver;
        final Uri tree;
        final String base;

        Folder(ContentResolver resolver, Uri tree) throws IOException {
            // A null or non-tree URI, or a root document that cannot be queried, all fail as
            // Unavailable.
            if (tree == null) throw new Unavailable("no folder");
            this.resolver = resolver;
            this.tree = tree;
            try {
                this.base = DocumentsContract.getTreeDocumentId(tree);
            } catch (IllegalArgumentException e) {
                throw new Unavailable("not a folder: " + tree);
            }
            if (doc(base) == null) throw new Unavailable("the folder cannot be opened");
        }

        /**
         * The indices follow the order of COLUMNS; null sizes and times become -1 and 0.
         */
        private static Doc row(Cursor c) {
            return new Doc(c.getString(0), c.getString(1), c.getString(2),
                    c.isNull(3) ? -1 : c.getLong(3), c.isNull(4) ? 0 : c.getLong(4));
        }

        void checkGrant() throws Unavailable {
            // Only a persisted grant on exactly this tree URI, with both read and write, passes.
            for (var persisted : resolver.getPersistedUriPermissions()) {
                if (persisted.getUri().equals(tree) && persisted.isReadPermission()
                        && persisted.isWritePermission()) {
                    return;
                }
            }
            // The folder is gone, not empty: it must never be read as empty.
            throw new Unavailable("access to the folder was removed");
        }

        // --- the folder's storage --------------------------------------------

        Doc doc(String id) throws IOException {
            // A null cursor means the provider did not answer; an empty cursor means no such
            // document, returned as null. Provider exceptions become Unavailable.
            try (Cursor c = resolver.query(uri(id), COLUMNS, null, null, null)) {
                if (c == null) throw new Unavailable("the folder's storage does not answer");
                return c.moveToFirst() ? row(c) : null;
            } catch (SecurityException | IllegalArgumentException | IllegalStateException e) {
                throw new Unavailable(e.getMessage());
            }
        }

        /**
         * Lists only direct children; recursion is left to list.
         */
        List<Doc> children(String id) throws IOException {
            final List<Doc> out = new ArrayList<>();
            try (Cursor c = resolver.query(DocumentsContract.buildChildDocumentsUriUsingTree(tree, id),
                    COLUMNS, null, null, null)) {
                if (c == null) throw new Unavailable("the folder's storage does not answer");
                while (c.moveToNext()) out.add(row(c));
            } catch (SecurityException | IllegalArgumentException | IllegalStateException e) {
                throw new Unavailable(e.getMessage());
            }
            return out;
        }

        /**
         * Linear scan by exact name; with duplicate names the first one listed wins.
         */
        Doc child(String parent, String name) throws IOException {
            for (var doc : children(parent)) if (name.equals(doc.name)) return doc;
            return null;
        }

        /**
         * A file with the wanted name is not reused; a new directory is requested, and create
         * fails if the provider gives it another name.
         */
        String ensureDir(String parent, String name) throws IOException {
            final Doc existing = child(parent, name);
            if (existing != null && existing.dir()) return existing.id;
            return create(parent, Document.MIME_TYPE_DIR, name);
        }

        /**
         * The created document's name is read back. A provider may pick a different display name,
         * and that is reported as an IOException rather than returning the wrong document.
         */
        String create(String parent, String mime, String name) throws IOException {
            try {
                final Uri created = DocumentsContract.createDocument(resolver, uri(parent), mime, name);
                if (created == null) throw new IOException("cannot create " + name);
                final String id = DocumentsContract.getDocumentId(created);
                final Doc doc = doc(id);
                if (doc == null || !name.equals(doc.name)) {
                    throw new IOException("the folder named " + name + " " + (doc == null ? "?" : doc.name));
                }
                return id;
            } catch (SecurityException | IllegalArgumentException | IllegalStateException e) {
                throw new Unavailable(e.getMessage());
            }
        }

        /**
         * Provider exceptions become Unavailable, as in every method of this class.
         */
        void delete(String id) throws IOException {
            try {
                DocumentsContract.deleteDocument(resolver, uri(id));
            } catch (SecurityException | IllegalArgumentException | IllegalStateException e) {
                throw new Unavailable(e.getMessage());
            }
        }

        /**
         * "wt" truncates the document before the file is copied in.
         */
        void write(String id, File file) throws IOException {
            try (InputStream in = new FileInputStream(file);
                 OutputStream out = resolver.openOutputStream(uri(id), "wt")) {
                if (out == null) throw new IOException("cannot write " + file.getName());
                in.transferTo(out);
            } catch (SecurityException | IllegalArgumentException | IllegalStateException e) {
                throw new Unavailable(e.getMessage());
            }
        }

        /**
         * Document URIs are built under the tree, so the tree grant covers them.
         */
        Uri uri(String id) {
            return DocumentsContract.buildDocumentUriUsingTree(tree, id);
        }

        /**
         * openInputStream may return null; that is reported as Unavailable naming the document.
         */
        InputStream open(Doc doc) throws IOException {
            try {
                final InputStream in = resolver.openInputStream(uri(doc.id));
                if (in == null) throw new Unavailable("cannot open " + doc.name);
                return in;
            } catch (SecurityException | IllegalArgumentException | IllegalStateException e) {
                throw new Unavailable(e.getMessage());
            }
        }

        // --- recursive listing -----------------------------------------------

        /**
         * All non-directory descendants of {@code parent}, keyed by their path
         * under it, bounded at 10000 entries.
         */
        void list(String parent, String prefix, Map<String, Doc> out) throws IOException {
            // Rows without a name are skipped. The count is checked before each entry, so the map
            // can reach 10001 entries and throws only when one more child is visited.
            for (var doc : children(parent)) {
                if (doc.name == null) continue;
                if (out.size() > 10000) {
                    throw new SaveManager.Invalid("too_many", "more than 10000 entries");
                }
                // Directories add their name to the prefix: file b inside directory a is keyed
                // "a/b".
                if (doc.dir()) list(doc.id, prefix + doc.name + "/", out);
                else out.put(prefix + doc.name, doc);
            }
        }
    }

    /**
     * The save folder over the SAF. Document ids are cached by path; a write
     * creates a new document and fills it.
     */
    private static final class SafStore implements SaveManager.Store {

        /**
         * top is the save subfolder's id. dirIds maps relative directory paths to ids, and
         * fileDocs maps "dir/relative" to the Doc last listed by files.
         */
        private final Folder folder;
        private final String top;
        private final Map<String, String> dirIds = new HashMap<>();
        private final Map<String, Doc> fileDocs = new HashMap<>();

        SafStore(Folder folder, String top) {
            this.folder = folder;
            this.top = top;
        }

        /** A descendant directory's id, by its path within the save folder. */
        private String dirId(String dir) throws IOException {
            // Resolves one segment at a time, caching each level: "g1/x" resolves "g1" under top,
            // then looks for "x" inside it.
            final String cached = dirIds.get(dir);
            if (cached != null) return cached;
            final String parent;
            final String name;
            final int slash = dir.lastIndexOf('/');
            if (slash < 0) {
                parent = top;
                name = dir;
            } else {
                parent = dirId(dir.substring(0, slash));
                name = dir.substring(slash + 1);
            }
            final Doc doc = folder.child(parent, name);
            // Missing, or present but not a directory, both throw FileNotFoundException.
            if (doc == null || !doc.dir()) throw new FileNotFoundException(dir);
            dirIds.put(dir, doc.id);
            return doc.id;
        }

        @Override
        public List<String> dirs() throws IOException {
            // Lists the subfolder's directories and caches their ids for later dirId lookups.
            final List<String> out = new ArrayList<>();
            for (var doc : folder.children(top)) {
                if (!doc.dir() || doc.name == null) continue;
                out.add(doc.name);
                dirIds.put(doc.name, doc.id);
            }
            return out;
        }

        @Override
        public void createDir(String dir) throws IOException {
            // Always created directly under top, with the id cached under dir.
            dirIds.put(dir, folder.create(top, Document.MIME_TYPE_DIR, dir));
        }

        @Override
        public void deleteDir(String dir) throws IOException {
            // Cached ids for the directory and everything below it are dropped, so later lookups
            // do not reach deleted documents.
            folder.delete(dirId(dir));
            dirIds.keySet().removeIf(k -> k.equals(dir) || k.startsWith(dir + "/"));
        }

        @Override
        public Map<String, long[]> files(String dir) throws IOException {
            // Lists recursively, returning {size, mtime} per relative path and caching each Doc
            // for open.
            final Map<String, Doc> docs = new HashMap<>();
            folder.list(dirId(dir), "", docs);
            final Map<String, long[]> out = new HashMap<>();
            for (var e : docs.entrySet()) {
                out.put(e.getKey(), new long[] { e.getValue().size, e.getValue().mtime });
                fileDocs.put(dir + "/" + e.getKey(), e.getValue());
            }
            return out;
        }

        @Override
        public InputStream open(String dir, String relative) throws IOException {
            // A cache miss lists the directory once again; a second miss is FileNotFoundException.
            final Doc doc = fileDocs.get(dir + "/" + relative);
            if (doc == null) {
                files(dir);
                final Doc fresh = fileDocs.get(dir + "/" + relative);
                if (fresh == null) throw new FileNotFoundException(dir + "/" + relative);
                return folder.open(fresh);
            }
            return folder.open(doc);
        }

        @Override
        public void write(String dir, String relative, File source) throws IOException {
            // For dir "g2" and relative "a/b/c.sav", the directories "g2/a" and "g2/a/b" are found
            // or created in order, then c.sav is created inside "g2/a/b".
            final String parent;
            final int slash = relative.lastIndexOf('/');
            if (slash < 0) {
                parent = dirId(dir);
            } else {
                // Deep entries are crossed one segment at a time: createDocument
                // takes one name, and a separator inside it is a name, not a path.
                dirId(dir); // the save set's directory must exist
                String path = dir;
                for (String segment : relative.substring(0, slash).split("/")) {
                    final String next = path + "/" + segment;
                    if (!dirIds.containsKey(next)) dirIds.put(next, folder.ensureDir(dirId(path), segment));
                    path = next;
                }
                parent = dirId(path);
            }
            // Each write creates a new document and then fills it; create fails if the provider
            // changes the name.
            folder.write(folder.create(parent, "application/octet-stream", relative.substring(slash + 1)), source);
        }
    }

    // --- value types --------------------------------------------------------

    static final class Result {
        /**
         * Action values; OFF means no folder is configured.
         */
        static final String NONE = "none";
        static final String PUSHED = "pushed";
        static final String PULLED = "pulled";
        static final String CONFLICT = "conflict";
        static final String PULL_PENDING = "pull_pending";
        /** A save was in progress while the live set was being snapshotted;
         *  the push was postponed, nothing was sent (see stableSnapshot). */
        static final String BUSY = "busy";
        static final String OFF = "off";

        /**
         * action is one of the constants above; error stays empty on success.
         */
        String action;
        String error = "";
        String folderDevice = "";

        /**
         * Slot counts and times are filled only for CONFLICT, by conflict().
         */
        int liveSlots;
        long liveTime;

        int folderSlots;
        long folderTime;

        Result(String action) {
            this.action = action;
        }
    }

    /**
     * Parsed status file: state, epoch milliseconds of the write, and detail. All are empty or 0
     * when nothing was recorded.
     */
    static final class Status {
        final String state;
        final long at;
        final String message;

        Status(String state, long at, String message) {
            this.state = state;
            this.at = at;
            this.message = message;
        }
    }

    /**
     * Unreachable right now: the folder's storage is gone, the permission was
     * removed, or the folder cannot be written. Never an empty folder -- that
     * is a legitimate state and recovering from it is a push.
     */
    static final class Unavailable extends IOException {
        Unavailable(String message) {
            super(message);
        }
    }
}
