/*
 * Exposes one SQLite table through the content resolver. UriMatcher decides whether a request
 * targets the whole table or one row; for one row, the id from the path is ANDed onto the caller's
 * selection. Query cursors watch the requested URI, while inserts and updates notify CONTENT_URI.
 * Deletes are refused. markItemRead and markAllItemsRead clear the unread flag through update.
 */
package com.cyvinix.starbound.guide.contentproviders;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.cyvinix.starbound.guide.database.NewsPostDatabaseHelper;
import com.cyvinix.starbound.guide.database.NewsPostsTable;

/**
 * Stores the news posts. CONTENT_URI is the list, CONTENT_URI + "/" + id one post. Every change
 * notifies CONTENT_URI, so the news list's CursorLoader reloads.
 */
public class NewsPostContentProvider extends ContentProvider {

    private static final String AUTHORITY = "com.cyvinix.starbound.guide.contentproviders";
    /**
     * The base URI for the table; single posts are addressed by appending a numeric id, as
     * markItemRead does.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/newsposts");

    private static final int NEWSPOSTS = 1;
    private static final int NEWSPOST_ID = 2;
    /**
     * The # in the second pattern matches only numeric segments, so newsposts/abc gets NO_MATCH
     * and is rejected.
     */
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sURIMatcher.addURI(AUTHORITY, "newsposts", NEWSPOSTS);
        sURIMatcher.addURI(AUTHORITY, "newsposts/#", NEWSPOST_ID);
    }

    private NewsPostDatabaseHelper database;

    @Override
    public boolean onCreate() {
        // Only the helper is created here; SQLiteOpenHelper opens the database on the first
        // getReadableDatabase or getWritableDatabase call.
        database = new NewsPostDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (sURIMatcher.match(uri) == NEWSPOST_ID) {
            // For newsposts/7 with the selection "unread = 1", this builds "(unread = 1) AND
            // (COLUMN_ID = ?)" and appends "7" after the caller's arguments.
            selection = DatabaseUtils.concatenateWhere(selection, NewsPostsTable.COLUMN_ID + " = ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {uri.getLastPathSegment()});
        } else if (sURIMatcher.match(uri) != NEWSPOSTS) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        Cursor cursor = database.getReadableDatabase().query(NewsPostsTable.TABLE_NEWSPOSTS, projection,
                selection, selectionArgs, null, null, sortOrder);
        // The cursor watches the requested URI, so a later notifyChange can make loaders holding
        // it reload.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * Returns "newsposts/" + the new row id, or "newsposts/0" when the post's date is already
     * stored (the UNIQUE date column rejects it).
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (sURIMatcher.match(uri) != NEWSPOSTS) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // SQLiteDatabase.insert returns -1 on failure instead of throwing, and that is mapped to
        // id 0.
        long id = database.getWritableDatabase().insert(NewsPostsTable.TABLE_NEWSPOSTS, null, values);
        if (id == -1) {
            id = 0;
        } else {
            // Only a successful insert notifies, so a rejected post does not cause a reload.
            getContext().getContentResolver().notifyChange(CONTENT_URI, null);
        }
        // The returned Uri has no scheme or authority; only its last segment carries the id.
        return Uri.parse("newsposts/" + id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (sURIMatcher.match(uri) == NEWSPOST_ID) {
            // The same row filter as in query.
            selection = DatabaseUtils.concatenateWhere(selection, NewsPostsTable.COLUMN_ID + " = ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {uri.getLastPathSegment()});
        } else if (sURIMatcher.match(uri) != NEWSPOSTS) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        int count = database.getWritableDatabase().update(NewsPostsTable.TABLE_NEWSPOSTS, values,
                selection, selectionArgs);
        // Notifies even when no row changed, so markAllItemsRead still reloads listeners when
        // everything was already read.
        getContext().getContentResolver().notifyChange(CONTENT_URI, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Any delete request fails with an exception.
        throw new UnsupportedOperationException("Posts are not deleted");
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is given for either URI form.
        return null;
    }

    /**
     * Clears one post's unread flag by sending an update to newsposts/<id>, which update turns
     * into the id filter.
     */
    public static void markItemRead(Context context, long id) {
        ContentValues values = new ContentValues();
        values.put(NewsPostsTable.COLUMN_UNREAD, 0);
        context.getContentResolver().update(ContentUris.withAppendedId(CONTENT_URI, id), values, null, null);
    }

    public static void markAllItemsRead(Context context) {
        ContentValues values = new ContentValues();
        values.put(NewsPostsTable.COLUMN_UNREAD, 0);
        // With the list URI and no selection, the update changes every row.
        context.getContentResolver().update(CONTENT_URI, values, null, null);
    }
}
