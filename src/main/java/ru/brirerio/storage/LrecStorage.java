/*
 * Keeps the chunks of each record in one SQLite table of lrec.db, keyed by the record id taken
 * from the last path segment of each Uri the resolver passes in. insert stamps that id onto a copy
 * of the caller's values, query returns only that id's rows sorted by LSR_ORDER_DATA, and delete
 * drops all of them at once. None of the three uses the selection, arguments or sort order the
 * caller passes.
 */
package ru.brirerio.storage;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The lrec storage: the chunks of a record that the sync service hands to a plugin, kept under
 * content://ru.brirerio.rmt.call.lrec/<idRecord> and read back in LSR_ORDER_DATA order.
 */
public class LrecStorage extends ContentProvider {
    public static final Uri CONTENT_URI = Uri.parse("content://ru.brirerio.rmt.call.lrec");
    private static final String TABLE = "lrec";
    private static final String WHERE_ID = "LSR_IDCALL = ?";

    private SQLiteOpenHelper _helper;

    @Override
    public boolean onCreate() {
        // SQLiteOpenHelper opens or creates the database only on the first getReadableDatabase or
        // getWritableDatabase call, so onCreate returns true without touching the disk.
        _helper = new SQLiteOpenHelper(getContext(), "lrec.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "LSR_IDCALL TEXT NOT NULL, LSR_REFRESH INTEGER, LSR_DATA BLOB, LSR_ORDER_DATA INTEGER)");
                // The index on (LSR_IDCALL, LSR_ORDER_DATA) serves both the per-record match and
                // the order that query sorts by.
                db.execSQL("CREATE INDEX lrec_id ON " + TABLE + "(LSR_IDCALL, LSR_ORDER_DATA)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return _helper.getReadableDatabase().query(TABLE, projection, WHERE_ID,
                new String[]{uri.getLastPathSegment()}, null, null, "LSR_ORDER_DATA");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Copying leaves the caller's values untouched, and any LSR_IDCALL they carry is
        // overwritten by the Uri's id: an insert at .../42 stores "42".
        ContentValues row = new ContentValues(values);
        row.put("LSR_IDCALL", uri.getLastPathSegment());
        long id = _helper.getWritableDatabase().insert(TABLE, null, row);
        // SQLiteDatabase.insert returns -1 on failure, which becomes a null Uri; otherwise the new
        // _id is appended after the record id, as .../42/7.
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return _helper.getWritableDatabase().delete(TABLE, WHERE_ID, new String[]{uri.getLastPathSegment()});
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
