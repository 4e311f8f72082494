/*
 * Records which documents the user picked for each role of the chosen route, along with the
 * persisted read grants behind them. Both are stored as one JSON string in the "setup"
 * preferences, so load can rebuild them after a restart. Picks come in through children or
 * describe and are stored with set, which releases an old grant only once no role still lists it.
 * open walks the current route's roles and sends each item as a path when FileAccess resolves one,
 * otherwise as an open descriptor; it can also add the bundled font and a cached shader list. The
 * returned Opened owns every descriptor, so it must stay open until the host has read them and
 * then be closed.
 */
package com.torvovik.totk.setup;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What was granted and how the host should read it. The grants are kept as content URIs; every item is
 * opened fresh when a request is built, and only a file the host can reach by path is published as a plain
 * path.
 */
final class Inputs {
    // The roles each route reads.
    static final String[] ROLES_DECRYPTED = {"romfs", "exefs"};
    /**
     * roles() chooses between these two arrays by route, and their order is the order in which
     * open and unreadableRoles walk the roles.
     */
    static final String[] ROLES_CONTAINERS = {"base", "update", "keys"};

    // The route names.
    static final String DECRYPTED = "decrypted";
    /**
     * roles() treats any other route, including the empty default, as the decrypted route.
     */
    static final String CONTAINERS = "containers";
    // Asset names handed to the host.
    static final String SHARED_FONT = "NotoSans-Regular.ttf";
    /**
     * This is also the name of the cached copy in no-backup storage; the stamp and temporary files
     * add suffixes to it.
     */
    static final String SHADER_LIST = "shader_list.tsv";

    // The exefs files taken, in this order, when a picked exefs folder holds any of them.
    private static final String[] EXEFS_NAMES = {"main", "sdk", "subsdk0"};

    /** A picked file: its content URI, display name and size (-1 when unknown). */
    static final class Item {
        final Uri uri;
        final String name;
        /**
         * Holds -1 when the provider gave no size; total then reports the whole list's size as
         * unknown.
         */
        final long size;

        Item(Uri uri, String name, long size) {
            this.uri = uri;
            this.name = name;
            this.size = size;
        }

        /**
         * These keys must match what load reads back: uri is required there, while name and size
         * are optional.
         */
        JSONObject json() throws JSONException {
            return new JSONObject().put("uri", uri.toString()).put("name", name).put("size", size);
        }
    }

    /**
     * This is the application context, so no Activity is held; clear passes it to SaveMirror.
     */
    private final Context prefsContext;
    private final SharedPreferences prefs;

    /** The route the setup follows ("decrypted" or "containers"); it decides which roles are read. */
    String route = "";

    /** The items per role, in insertion order. */
    final Map<String, List<Item>> items = new LinkedHashMap<>();
    /**
     * For each role, the URIs whose persisted grants back that role's items. A URI may appear
     * under several roles, and set releases it only when no role still lists it.
     */
    final Map<String, List<Uri>> grants = new HashMap<>();

    /**
     * Private, so instances come only from load, which restores the saved state.
     */
    private Inputs(Context context) {
        prefsContext = context.getApplicationContext();
        prefs = Inputs.prefs(context);
    }

    /**
     * One directory level read once, fetching only the columns needed. Files only: hidden entries and
     * directories are skipped.
     */
    static List<Item> children(ContentResolver content, Uri tree, String role) {
        // Filled in the provider's order, then either reordered for exefs or sorted naturally
        // below.
        final List<Item> result = new ArrayList<>();
        // Lists the children of the tree's root document, so only the picked folder's own level is
        // read and nested folders are never entered.
        final Uri parent = DocumentsContract.buildChildDocumentsUriUsingTree(tree,
                DocumentsContract.getTreeDocumentId(tree));
        final String[] columns = {
                DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_SIZE, DocumentsContract.Document.COLUMN_MIME_TYPE};
        // The column indices 0 to 3 used below follow the order of the columns array, so the two
        // must change together.
        try (Cursor cursor = content.query(parent, columns, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                final String name = cursor.getString(1);
                // A null name is skipped as well, because sort and the exefs match both
                // dereference name.
                if (name == null || name.startsWith(".")
                        || DocumentsContract.Document.MIME_TYPE_DIR.equals(cursor.getString(3))) continue;
                // Each child gets a document URI built through the tree, which the tree grant
                // covers; a null size column becomes -1.
                result.add(new Item(DocumentsContract.buildDocumentUriUsingTree(tree, cursor.getString(0)),
                        name, cursor.isNull(2) ? -1 : cursor.getLong(2)));
            }
        } catch (RuntimeException ignored) {
            // Whatever was listed before the failure is kept.
        }
        // An exefs folder is taken by its known names and in that order rather than sorted. Any other file
        // is left out when at least one known name is present.
        if ("exefs".equals(role)) {
            // Example: a folder holding subsdk0, main and npdm yields main then subsdk0, and npdm
            // is dropped. A duplicate name would be added once per match.
            final List<Item> ordered = new ArrayList<>();
            for (String want : EXEFS_NAMES)
                for (Item item : result) if (item.name.equals(want)) ordered.add(item);
            // When none of the known names is present, the folder falls through to the natural
            // sort like any other role.
            if (!ordered.isEmpty()) return ordered;
        }
        sort(result);
        return result;
    }

    /** Names and sizes a picked file from its provider, falling back to the URI's last segment. */
    static Item describe(ContentResolver content, Uri file) {
        // The last path segment stays as the name when the query fails, returns no row, or has a
        // null name column.
        String name = file.getLastPathSegment();
        long size = -1;
        try (Cursor cursor = content.query(file,
                new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                        DocumentsContract.Document.COLUMN_SIZE}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                if (!cursor.isNull(0)) name = cursor.getString(0);
                if (!cursor.isNull(1)) size = cursor.getLong(1);
            }
        } catch (RuntimeException ignored) {
            // The URI is kept; only the name is not known.
        }
        return new Item(file, name == null ? "?" : name, size);
    }

    // The bundled font, handed to the host on a descriptor with its offset and length.
    private static JSONObject font(Context context, Opened opened) throws JSONException {
        // Every descriptor opened here goes into opened.handles, so it lives exactly as long as
        // the Opened does.
        final String name = SHARED_FONT;
        final JSONObject source = new JSONObject().put("name", name);
        try {
            // An uncompressed asset maps straight onto a descriptor.
            final AssetFileDescriptor asset = context.getAssets().openFd("fonts/" + name);
            opened.handles.add(asset);
            // offset and length locate the font inside the descriptor, which may cover more than
            // the font itself.
            return source.put("fd", asset.getParcelFileDescriptor().getFd())
                    .put("offset", asset.getStartOffset()).put("length", asset.getLength());
        } catch (IOException compressed) {
            // A compressed asset has no descriptor of its own, so it is copied into private storage and
            // opened from there.
            final File copy = new File(context.getNoBackupFilesDir(), name);
            try (InputStream in = context.getAssets().open("fonts/" + name);
                 OutputStream out = new FileOutputStream(copy)) {
                in.transferTo(out);
            } catch (IOException copyFailed) {
                // The fields are still sent, with no descriptor.
                opened.unreadable.add(name);
                // An fd of -1 with length 0 marks that no font is available; the name is also
                // listed in opened.unreadable.
                return source.put("fd", -1).put("offset", 0).put("length", 0);
            }
            try {
                ParcelFileDescriptor file = ParcelFileDescriptor.open(copy,
                        ParcelFileDescriptor.MODE_READ_ONLY);
                opened.handles.add(file);
                // A private copy starts at offset 0 and covers the whole file.
                return source.put("fd", file.getFd()).put("offset", 0).put("length", copy.length());
            } catch (IOException ignored) {
                opened.unreadable.add(name);
                return source.put("fd", -1).put("offset", 0).put("length", 0);
            }
        }
    }

    // Copies the bundled shader list into no-backup storage and reuses that copy for as long as its stamp
    // (app version and update time, length, SHA-256) still matches. Returns null when the APK carries no
    // list.
    static File shaderList(Context context) throws IOException {
        // The stamp holds one line, "version length hash", separated by single spaces; the version
        // part contains a colon but no space.
        final File directory = context.getNoBackupFilesDir();
        final File copy = new File(directory, SHADER_LIST);
        final File stamp = new File(directory, SHADER_LIST + ".stamp");
        String version;
        try {
            final PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Pairing the version code with lastUpdateTime means a reinstall of the same version
            // still counts as a change.
            version = info.getLongVersionCode() + ":" + info.lastUpdateTime;
        } catch (PackageManager.NameNotFoundException ignored) {
            // With no package info the version is "?", which still matches a stamp that was
            // written the same way.
            version = "?";
        }
        try {
            final String[] recorded = new String(Files.readAllBytes(stamp.toPath()), StandardCharsets.UTF_8)
                    .trim().split(" ");
            // Example: a stamp "42:1700 1024 ab…" lets a 1024-byte copy be reused only under
            // version 42:1700 and only if its hash matches. The hash is checked last because it
            // reads the whole file.
            if (recorded.length == 3 && recorded[0].equals(version) && copy.length() == Long.parseLong(recorded[1])) {
                try (InputStream in = new FileInputStream(copy)) {
                    // A null output stream means the bytes are only hashed, not copied.
                    if (sha256(in, null).equals(recorded[2])) return copy;
                }
            }
        } catch (IOException | NumberFormatException ignored) {
            // No usable copy; build one from the asset below.
        }
        // The data is written under a temporary name and renamed into place, so a copy cut off
        // midway never sits at the final name.
        final File partial = new File(directory, SHADER_LIST + ".tmp");
        final String hash;
        try (InputStream in = context.getAssets().open(SHADER_LIST); FileOutputStream out = new FileOutputStream(partial)) {
            // Hashing while copying makes the stamp record the hash of exactly the bytes that were
            // written.
            hash = sha256(in, out);
            // The data is forced to disk before the rename, so the renamed file holds complete
            // data.
            out.getFD().sync();
        } catch (FileNotFoundException none) {
            // A missing asset means the APK carries no list, so any copy and stamp left from an
            // earlier install are removed and cannot be reused.
            partial.delete();
            copy.delete();
            stamp.delete();
            return null;
        } catch (IOException failed) {
            partial.delete();
            // Any other read or write error reaches the caller after the partial file is removed.
            throw failed;
        }
        if (!partial.renameTo(copy)) {
            partial.delete();
            throw new IOException("cannot rename " + partial);
        }
        final File recording = new File(directory, SHADER_LIST + ".stamp.tmp");
        // The stamp is written only after the copy is in place; if the stamp is lost, the next
        // call simply rebuilds the copy.
        Files.write(recording.toPath(), (version + " " + copy.length() + " " + hash).getBytes(StandardCharsets.UTF_8));
        // The copy is returned even when the stamp rename fails; on the next call the length and
        // hash checks decide whether it is reused.
        if (!recording.renameTo(stamp)) recording.delete();
        return copy;
    }

    /**
     * Hashes the stream and, when copy is not null, writes the same bytes to it. Returns the
     * digest as 64 lowercase hex characters.
     */
    private static String sha256(InputStream in, OutputStream copy) throws IOException {
        final MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException unavailable) {
            // SHA-256 is a required algorithm on every Java platform, so this branch is not
            // expected to run.
            throw new IllegalStateException(unavailable);
        }
        // The stream is read in blocks of 1 MiB.
        final byte[] block = new byte[1 << 20];
        for (int read; (read = in.read(block)) > 0; ) {
            digest.update(block, 0, read);
            if (copy != null) copy.write(block, 0, read);
        }
        final StringBuilder hex = new StringBuilder();
        for (byte value : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", value));
        return hex.toString();
    }

    /** Orders names as a person reads them: case-insensitive, with runs of digits compared as numbers, so
     *  "2" sorts ahead of "10". */
    static void sort(List<Item> items) {
        // Sorts in place; List.sort is stable, so names that compare equal keep their original
        // order.
        items.sort(Comparator.comparing(item -> item.name, Inputs::natural));
    }

    /**
     * Uses separate indices for the two names, because digit runs of different lengths are each
     * consumed as one token.
     */
    private static int natural(String left, String right) {
        int a = 0;
        int b = 0;
        while (a < left.length() && b < right.length()) {
            final char leftChar = left.charAt(a);
            final char rightChar = right.charAt(b);
            // Digit runs are compared only when both sides are at a digit; a digit against a
            // letter falls through to the character compare.
            if (Character.isDigit(leftChar) && Character.isDigit(rightChar)) {
                int leftEnd = a;
                while (leftEnd < left.length() && Character.isDigit(left.charAt(leftEnd))) leftEnd++;
                int rightEnd = b;
                while (rightEnd < right.length() && Character.isDigit(right.charAt(rightEnd))) rightEnd++;
                // A longer run of digits after the zeros is the larger number. Leading zeros are stripped
                // before comparing, keeping one digit of a run made only of zeros.
                final String leftNumber = left.substring(a, leftEnd).replaceFirst("^0+(?!$)", "");
                final String rightNumber = right.substring(b, rightEnd).replaceFirst("^0+(?!$)", "");
                // Example: for "part10" against "part9", the runs "10" and "9" have lengths 2 and
                // 1, so part9 sorts first. "007" and "7" both become "7", compare equal, and
                // scanning continues after them.
                if (leftNumber.length() != rightNumber.length()) return leftNumber.length() - rightNumber.length();
                // At equal length, comparing digit-only strings as text gives the same result as
                // comparing them as numbers.
                int compared = leftNumber.compareTo(rightNumber);
                if (compared != 0) return compared;
                a = leftEnd;
                b = rightEnd;
                continue;
            }
            // Example: "Main" and "main" compare equal here, so the stable sort keeps them in
            // their original order.
            final int compared = Character.compare(Character.toLowerCase(leftChar), Character.toLowerCase(rightChar));
            if (compared != 0) return compared;
            a++;
            b++;
        }
        // When one name runs out, the one with more characters left sorts later, so "a" comes
        // before "a1". Names that differ only in case or leading zeros return 0.
        return (left.length() - a) - (right.length() - b);
    }

    /** The combined size, or -1 when any part of it is unknown. */
    static long total(List<Item> items) {
        // Example: sizes 100 and 200 give 300, while 100 and -1 give -1 regardless of how many
        // other sizes are known.
        long sum = 0;
        for (Item item : items) {
            if (item.size < 0) return -1;
            sum += item.size;
        }
        return sum;
    }

    private boolean stillGranted(Uri uri) {
        // Checks every role's list, so a URI shared by two roles stays granted while either one
        // still holds it.
        for (List<Uri> kept : grants.values()) if (kept.contains(uri)) return true;
        return false;
    }

    /** The roles of the current route that have no items or an item that can neither be reached by path
     *  nor opened. Roles whose install step is already done are skipped. */
    List<String> unreadableRoles(Context context, InstallState state) {
        // Only the current route's roles are checked; items saved under the other route's roles
        // are ignored.
        final ContentResolver content = context.getContentResolver();
        final List<String> result = new ArrayList<>();
        for (String role : roles()) {
            // && binds tighter than ||, so this is two separate role-and-step pairs; containers
            // roles are never skipped here.
            if (role.equals("exefs") && state.done("code")
                    || role.equals("romfs") && state.done("romfs")) continue;
            final List<Item> held = get(role);
            // An empty role starts out unreadable, and the loop below then does nothing.
            boolean readable = !held.isEmpty();
            for (Item item : held) {
                // Stops at the first item that failed, so one bad item marks the whole role.
                if (!readable) break;
                // A file reachable by path counts as readable; anything else must open as a descriptor.
                if (FileAccess.directFile(context, item.uri, item.size) != null) continue;
                // The descriptor is opened only to prove access and is closed again at once.
                try (ParcelFileDescriptor descriptor = content.openFileDescriptor(item.uri, "r")) {
                    readable = descriptor != null;
                } catch (IOException | SecurityException | IllegalArgumentException missing) {
                    readable = false;
                }
            }
            if (!readable) result.add(role);
        }
        return result;
    }

    String[] roles() {
        // Returns the shared static array itself, so callers must not modify it.
        return CONTAINERS.equals(route) ? ROLES_CONTAINERS : ROLES_DECRYPTED;
    }

    /** Releases every persisted grant except the save mirror's and forgets all items and grants. */
    void clear(ContentResolver content) {
        // Only a grant whose URI string exactly equals this value is kept.
        final String mirror = SaveMirror.folderString(prefsContext);
        // Walks every grant the app holds, not only those listed in grants, so a grant taken with
        // keep but never listed is released as well.
        for (UriPermission taken : content.getPersistedUriPermissions()) {
            // The save mirror keeps its folder grant.
            if (taken.getUri().toString().equals(mirror)) continue;
            release(content, taken.getUri());
        }
        items.clear();
        grants.clear();
        // The emptied maps are written at once; route is not reset and is saved along with them.
        save();
    }

    List<Item> get(String role) {
        final List<Item> held = items.get(role);
        // A missing role returns a fresh empty list that is not stored, so adding to it changes
        // nothing.
        return held != null ? held : new ArrayList<>();
    }

    void set(ContentResolver content, String role, List<Item> chosen, List<Uri> held) {
        // The old list is removed first so that stillGranted does not find it. A URI picked again
        // for this role is therefore kept, because it is already in the new list.
        final List<Uri> previous = grants.remove(role);
        items.put(role, chosen);
        grants.put(role, held);
        if (previous != null) for (Uri uri : previous) if (!stillGranted(uri)) release(content, uri);
        save();
    }

    /** Persists read access, so the item can still be read after a restart. */
    static void keep(ContentResolver content, Uri uri) {
        try {
            content.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException ignored) {
            // The provider does not offer a persistable grant.
        }
    }

    /** Gives up a persisted read grant. */
    private static void release(ContentResolver content, Uri uri) {
        try {
            content.releasePersistableUriPermission(uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException ignored) {
            // The grant is already gone.
        }
    }

    /**
     * Writes one JSON string under the key "inputs" holding route, items by role and grant URIs by
     * role. apply() writes to disk asynchronously.
     */
    void save() {
        try {
            final JSONObject listed = new JSONObject();
            final JSONObject kept = new JSONObject();
            for (Map.Entry<String, List<Item>> entry : items.entrySet()) {
                final JSONArray array = new JSONArray();
                for (Item item : entry.getValue()) array.put(item.json());
                listed.put(entry.getKey(), array);
            }
            for (Map.Entry<String, List<Uri>> entry : grants.entrySet()) {
                final JSONArray array = new JSONArray();
                for (Uri uri : entry.getValue()) array.put(uri.toString());
                kept.put(entry.getKey(), array);
            }
            prefs.edit().putString("inputs",
                    new JSONObject().put("route", route).put("items", listed).put("grants", kept).toString()).apply();
        } catch (JSONException impossible) {
            // Only strings, longs and nested JSON values are put here, so this branch is not
            // expected to run.
            throw new IllegalStateException(impossible);
        }
    }

    static Inputs load(Context context) {
        final Inputs inputs = new Inputs(context);
        try {
            // Missing preferences parse as "{}", giving an empty route and no items or grants.
            final JSONObject root = new JSONObject(inputs.prefs.getString("inputs", "{}"));
            inputs.route = root.optString("route", "");
            final JSONObject listed = root.optJSONObject("items");
            if (listed != null) {
                for (Iterator<String> roles = listed.keys(); roles.hasNext(); ) {
                    final String role = roles.next();
                    final JSONArray array = listed.getJSONArray(role);
                    final List<Item> restored = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        final JSONObject item = array.getJSONObject(i);
                        // uri must be present. A missing name becomes the empty string and a
                        // missing size becomes -1.
                        restored.add(new Item(Uri.parse(item.getString("uri")),
                                item.optString("name"), item.optLong("size", -1)));
                    }
                    inputs.items.put(role, restored);
                }
            }
            final JSONObject kept = root.optJSONObject("grants");
            if (kept != null) {
                for (Iterator<String> roles = kept.keys(); roles.hasNext(); ) {
                    final String role = roles.next();
                    final JSONArray array = kept.getJSONArray(role);
                    final List<Uri> restored = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) restored.add(Uri.parse(array.getString(i)));
                    inputs.grants.put(role, restored);
                }
            }
        } catch (JSONException corrupt) {
            // A corrupt entry empties both maps rather than leaving them half restored; a route
            // read before the failure is kept.
            inputs.items.clear();
            inputs.grants.clear();
        }
        return inputs;
    }

    static SharedPreferences prefs(Context context) {
        // A MODE_PRIVATE file named "setup"; this class reads and writes only its "inputs" key.
        return context.getSharedPreferences("setup", Context.MODE_PRIVATE);
    }

    /** The request together with the descriptors it refers to; closing it closes them. */
    static final class Opened implements Closeable {
        /**
         * Filled by open; the fd numbers in it are valid only until close() is called.
         */
        final JSONObject request = new JSONObject();

        /** The names of the items that could not be opened. */
        final List<String> unreadable = new ArrayList<>();

        /** The roles with at least one item that could not be opened. */
        final Set<String> lostRoles = new LinkedHashSet<>();

        /** How many inputs were handed over as plain paths. */
        int byPath;

        /**
         * Holds the descriptors behind the fd fields in request, in the order they were opened.
         */
        private final List<Closeable> handles = new ArrayList<>();

        @Override
        public void close() {
            // Every handle is tried even if one fails, and the list is then emptied so a second
            // close does nothing.
            for (Closeable handle : handles) {
                try {
                    handle.close();
                } catch (IOException ignored) {
                    // Nothing to do with a file that would not close.
                }
            }
            handles.clear();
        }
    }

    /**
     * Turns what was granted into a request. An item the host can reach by path is sent as a path;
     * everything else is opened as a descriptor, which stays open until the returned {@link Opened} is
     * closed.
     */
    Opened open(Context context, boolean withLauncher, String[] stages) throws JSONException {
        final Opened opened = new Opened();
        final JSONObject request = opened.request;
        final File gameDir = InstallState.gameDir(context);
        // Directories the host uses, all sent as absolute paths.
        request.put("gameDir", gameDir.getPath())
                .put("privateDir", context.getFilesDir().getPath())
                .put("noBackupDir", context.getNoBackupFilesDir().getPath())
                .put("nativeLibDir", context.getApplicationInfo().nativeLibraryDir);
        request.put("romfsPartBytes", StorageLocation.partBytes(context, gameDir));

        final JSONObject sources = new JSONObject();
        final ContentResolver content = context.getContentResolver();
        for (String role : roles()) {
            final JSONArray array = new JSONArray();
            for (Item item : get(role)) {
                // A path is preferred over a descriptor, and the size sent with it is the file's
                // current length rather than the recorded one.
                final File file = FileAccess.directFile(context, item.uri, item.size);
                if (file != null) {
                    // Reachable by path, so no descriptor is held for it.
                    array.put(new JSONObject().put("path", file.getPath()).put("size", file.length()).put("name", item.name));
                    opened.byPath++;
                    continue;
                }
                try {
                    // Opened read-only and kept in opened.handles, so it is closed only by
                    // Opened.close.
                    final ParcelFileDescriptor descriptor = content.openFileDescriptor(item.uri, "r");
                    if (descriptor == null) throw new IOException("no descriptor");
                    opened.handles.add(descriptor);
                    final long measured = descriptor.getStatSize();
                    array.put(new JSONObject()
                            .put("fd", descriptor.getFd())
                            // A provider that does not report a size falls back to the recorded one.
                            .put("size", measured >= 0 ? measured : item.size)
                            .put("name", item.name));
                } catch (IOException | SecurityException | IllegalArgumentException revoked) {
                    // The item is skipped but its role goes on, so a role may be sent with fewer
                    // items than were picked; lostRoles lets the caller notice.
                    opened.unreadable.add(item.name);
                    opened.lostRoles.add(role);
                }
            }
            // A role with nothing readable is left out of the request.
            if (array.length() == 0) continue;
            // romfs and exefs are sent as lists; every other role as its first item.
            sources.put(role, role.equals("romfs") || role.equals("exefs") ? array : array.getJSONObject(0));
        }
        request.put("inputs", sources);

        // The font and the shader list are sent only when asked for.
        if (withLauncher) {
            // fonts is always a one-element array, even when the font could not be opened and
            // carries fd -1.
            request.put("fonts", new JSONArray().put(font(context, opened)));
            try {
                // This either reuses the cached copy or rebuilds it from the asset.
                final File list = shaderList(context);
                if (list != null) {
                    final ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(list,
                            ParcelFileDescriptor.MODE_READ_ONLY);
                    opened.handles.add(descriptor);
                    request.put("shaderList", new JSONObject().put("fd", descriptor.getFd()).put("offset", 0)
                            .put("length", list.length()).put("name", SHADER_LIST));
                }
            } catch (IOException absent) {
                // The request goes out without a shader list.
            }
        }
        // stages is copied into the request as given; null leaves out the stages key.
        if (stages != null) request.put("stages", new JSONArray(Arrays.asList(stages)));
        return opened;
    }
}
