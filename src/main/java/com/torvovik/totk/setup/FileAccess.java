/*
 * Maps Storage Access Framework URIs back to filesystem paths, so that with all-files access the
 * app can open picked files and folders directly. Tree and document URIs yield a document id, and
 * resolve handles file URIs, Downloads provider ids and other providers, the last through
 * StoragePaths with a map of volume UUIDs to mount directories. For Downloads ids the MediaStore
 * row is queried. Its columns, together with the picked descriptor's device and inode and the
 * identity function, are handed to StoragePaths.mediaStorePath to produce a path.
 */
package com.torvovik.totk.setup;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class FileAccess {

    private FileAccess() {
    }

    /**
     * A RuntimeException from the platform check counts as not granted.
     */
    public static boolean granted() {
        try {
            return Environment.isExternalStorageManager();
        } catch (RuntimeException broken) {
            return false;
        }
    }

    /**
     * Opens the all-files-access page for this package. settingsFallback opens the general list
     * without naming a package.
     */
    static Intent settingsIntent(Context context) {
        return new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                Uri.fromParts("package", context.getPackageName(), null));
    }

    static Intent settingsFallback() {
        return new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
    }

    /**
     * Passes false, so a Downloads tree resolves only when its id starts with "raw:".
     */
    static String treePath(Context context, Uri tree) {
        String documentId;
        try {
            documentId = DocumentsContract.getTreeDocumentId(tree);
        } catch (RuntimeException broken) {
            return null;
        }
        return resolve(context, tree, documentId, false);
    }

    /**
     * A non-document URI leaves the id null, yet file: URIs still resolve because resolve checks
     * the scheme before the id.
     */
    static String documentPath(Context context, Uri document) {
        String documentId;
        try {
            documentId = DocumentsContract.isDocumentUri(context, document)
                    ? DocumentsContract.getDocumentId(document) : null;
        } catch (RuntimeException ignored) {
            documentId = null;
        }
        return resolve(context, document, documentId, true);
    }

    /**
     * Returns a File only when access is granted, the path resolves, and
     * StoragePaths.useDirectPath accepts it. An unreadable file is reported with length -1
     * alongside expectedSize.
     */
    static File directFile(Context context, Uri document, long expectedSize) {
        if (!granted()) return null;
        String path = documentPath(context, document);
        if (path == null) return null;
        File file = new File(path);
        boolean readable = file.isFile() && file.canRead();
        return StoragePaths.useDirectPath(true, path, readable, readable ? file.length() : -1L,
                expectedSize) ? file : null;
    }

    /**
     * The folder must be on a mounted volume and exist as a directory. Otherwise null sends
     * callers back to URI access.
     */
    static File directFolder(Context context, Uri tree) {
        if (tree == null || !granted()) return null;
        String path = treePath(context, tree);
        if (path == null) return null;
        File folder = new File(path);
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(folder))
                && folder.isDirectory() ? folder : null;
    }

    /**
     * Keys are upper-cased UUIDs. Volumes lacking a UUID or a directory are left out.
     */
    static Map<String, String> volumes(Context context) {
        Map<String, String> volumes = new HashMap<>();
        StorageManager manager = context.getSystemService(StorageManager.class);
        if (manager == null) return volumes;
        for (StorageVolume volume : manager.getStorageVolumes()) {
            File directory = volume.getDirectory();
            if (volume.getUuid() != null && directory != null) {
                volumes.put(volume.getUuid().toUpperCase(Locale.ROOT), directory.getPath());
            }
        }
        return volumes;
    }

    private static String resolve(Context context, Uri uri, String documentId,
                                  boolean allowDownloads) {
        if (uri == null) return null;
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) return uri.getPath();
        if (documentId == null) return null;
        String authority = uri.getAuthority();
        File emulated = Environment.getExternalStorageDirectory();
        String primaryRoot = emulated == null ? null : emulated.getPath();
        // Downloads provider ids without the "raw:" prefix go through MediaStore, and only when
        // allowDownloads is set. Every other case goes to StoragePaths.documentPath.
        return "com.android.providers.downloads.documents".equals(authority)
                && !documentId.startsWith("raw:")
                ? (allowDownloads
                        ? downloadsPath(context, uri, documentId, primaryRoot)
                        : null)
                : StoragePaths.documentPath(authority, documentId, primaryRoot, volumes(context));
    }

    private static String downloadsPath(Context context, Uri uri, String documentId,
                                        String primaryRoot) {
        long id = StoragePaths.mediaStoreId(documentId);
        if (id < 0) return null;
        ContentResolver resolver = context.getContentResolver();
        // Stat'ing the picked descriptor first stops the lookup early when the pick is not a
        // regular file.
        long[] picked = pickedIdentity(resolver, uri);
        if (picked == null) return null;
        String[] columns = {MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.VOLUME_NAME,
                MediaStore.Files.FileColumns.RELATIVE_PATH, MediaStore.MediaColumns.DISPLAY_NAME};
        // Cursor columns are read by index, so the order of the columns array must stay in step
        // with the string(cursor, n) calls.
        try (Cursor cursor = resolver.query(MediaStore.Files.getContentUri("external"), columns,
                "_id=?", new String[]{Long.toString(id)}, null)) {
            if (cursor == null || !cursor.moveToFirst()) return null;
            return StoragePaths.mediaStorePath(string(cursor, 0), string(cursor, 1),
                    string(cursor, 2), string(cursor, 3), primaryRoot, volumes(context), picked,
                    FileAccess::identity);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    // Device and inode of the picked document, or null if it is not a regular file.
    private static long[] pickedIdentity(ContentResolver resolver, Uri uri) {
        try (ParcelFileDescriptor descriptor = resolver.openFileDescriptor(uri, "r")) {
            if (descriptor == null) return null;
            StructStat stat = Os.fstat(descriptor.getFileDescriptor());
            // S_ISREG limits the identity to regular files. Directories and other types yield
            // null.
            return OsConstants.S_ISREG(stat.st_mode) ? new long[]{stat.st_dev, stat.st_ino} : null;
        } catch (IOException | ErrnoException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Gives the same device and inode pair for a path, so it can be compared with pickedIdentity.
     * Os.stat follows symbolic links.
     */
    private static long[] identity(String path) {
        try {
            StructStat stat = Os.stat(path);
            return OsConstants.S_ISREG(stat.st_mode) ? new long[]{stat.st_dev, stat.st_ino} : null;
        } catch (ErrnoException | RuntimeException ignored) {
            return null;
        }
    }

    private static String string(Cursor cursor, int column) {
        // A NULL column is returned as null rather than whatever getString would produce.
        return cursor.isNull(column) ? null : cursor.getString(column);
    }
}
