/*
 * Stands in for the host's part of ContentResolver.query: on a device the old form
 * query(uri, projection, selection, args, sortOrder) reaches a provider as
 * query(uri, projection, Bundle, CancellationSignal), the form DocumentsProvider answers (it
 * refuses the old one). Robolectric's ShadowContentResolver hands a registered provider the old
 * form, so ExternalStorageProvider could not be queried. This shadow, registered in
 * robolectric.properties, passes the query on as a Bundle, as ContentResolver does on a device.
 * It also hands out the persisted grants as a fresh list, as the system's answer is on a device, so
 * releasing grants while walking them (Inputs.clear) works.
 */
package com.torvovik.totk.stubs;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

@Implements(ContentResolver.class)
public class ShadowContentResolverQuery extends ShadowContentResolver {

    @Implementation
    @Override
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                           String sortOrder) {
        return query(uri, projection, selection, selectionArgs, sortOrder, null);
    }

    @Implementation
    @Override
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                           String sortOrder, CancellationSignal signal) {
        final ContentProvider provider = getProvider(uri);
        return provider == null
                ? super.query(uri, projection, selection, selectionArgs, sortOrder, signal)
                : provider.query(uri, projection,
                        ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), signal);
    }

    @Implementation
    @Override
    protected List<UriPermission> getPersistedUriPermissions() {
        return new ArrayList<>(super.getPersistedUriPermissions());
    }
}
