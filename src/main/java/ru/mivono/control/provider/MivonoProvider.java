/*
 * Serves the SQLite tables created by DatabaseHelper as a content provider. Each call first maps
 * its URI through URI_MATCHER to a type code. insert picks the table in its own switch and uses
 * insertOrThrow, while query, update and delete go through buildQuery, which binds a QueryBuilder
 * to the table before the selection is applied. Insert, update and delete notify observers of the
 * given URI. applyBatch runs a whole list of operations in one transaction, so either all of them
 * commit or none do.
 */
package ru.mivono.control.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

import query.QueryBuilder;
import ru.mivono.control.provider.MivonoContract.CommandsTable;
import ru.mivono.control.provider.MivonoContract.ImeisTable;
import ru.mivono.control.provider.MivonoContract.SensorsTable;
import ru.mivono.control.provider.MivonoContract.TrackerObjIdsTable;
import ru.mivono.control.provider.MivonoContract.TrackersTable;
import ru.mivono.control.provider.MivonoContract.UsersTable;

public class MivonoProvider extends ContentProvider {

    /**
     * Maps a matcher code to a QueryBuilder bound to one table. NO_MATCH and the raw code share
     * the empty table name. Any other unlisted code throws, though URI_MATCHER itself yields only
     * the listed codes or NO_MATCH.
     */
    static QueryBuilder buildQuery(Uri uri, int type) {
        QueryBuilder builder = new QueryBuilder();
        switch (type) {
            // Raw and unmatched URIs are not bound to a table
            case UriMatcher.NO_MATCH:
            case URI_TYPE_RAW: {
                builder.setTable("");
                break;
            }

            case URI_TYPE_USER: {
                builder.setTable(UsersTable.TABLE);
                break;
            }

            case URI_TYPE_TRACKERS: {
                builder.setTable(TrackersTable.TABLE);
                break;
            }

            case URI_TYPE_TRACKER_OBJ_IDS: {
                builder.setTable(TrackerObjIdsTable.TABLE);
                break;
            }

            case URI_TYPE_SENSOR: {
                builder.setTable(SensorsTable.TABLE);
                break;
            }

            case URI_TYPE_IMEI: {
                builder.setTable(ImeisTable.TABLE);
                break;
            }

            case URI_TYPE_COMMAND: {
                builder.setTable(CommandsTable.TABLE);
                break;
            }


            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }

        return builder;
    }

    private static final String TAG = MivonoProvider.class.getSimpleName();

    private DatabaseHelper dbHelper;

    /**
     * The codes only need to be distinct and different from UriMatcher.NO_MATCH, which is -1;
     * their numeric order means nothing.
     */
    private static final int URI_TYPE_RAW = 1;
    private static final int URI_TYPE_USER = 100;
    private static final int URI_TYPE_TRACKERS = 200;
    private static final int URI_TYPE_TRACKER_OBJ_IDS = 250;
    private static final int URI_TYPE_SENSOR = 300;
    private static final int URI_TYPE_IMEI = 150;
    private static final int URI_TYPE_COMMAND = 400;

    private static final UriMatcher URI_MATCHER = buildUriMatcher();
    private static UriMatcher buildUriMatcher() {
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = MivonoContract.AUTHORITY;

        // The raw path is usable only through query, update and delete; insert and getType reject
        // it as unknown.
        matcher.addURI(authority, "raw", URI_TYPE_RAW);
        matcher.addURI(authority, UsersTable.TABLE, URI_TYPE_USER);
        matcher.addURI(authority, TrackersTable.TABLE, URI_TYPE_TRACKERS);
        matcher.addURI(authority, TrackerObjIdsTable.TABLE, URI_TYPE_TRACKER_OBJ_IDS);
        matcher.addURI(authority, SensorsTable.TABLE, URI_TYPE_SENSOR);
        matcher.addURI(authority, ImeisTable.TABLE, URI_TYPE_IMEI);
        matcher.addURI(authority, CommandsTable.TABLE, URI_TYPE_COMMAND);

        return matcher;
    }

    @Override
    public boolean onCreate() {
        // Creating the helper opens nothing; the database is opened on the first
        // getReadableDatabase or getWritableDatabase call.
        dbHelper = new DatabaseHelper(getContext(), DatabaseHelper.VERSION);

        return false;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Each operation's apply calls back into this provider's insert, update or delete. Those
        // get the same database object from dbHelper on this thread, so their writes join this
        // transaction.
        db.beginTransaction();

        try {
            final int numOperations = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[numOperations];

            for (int i = 0; i < numOperations; i++) {
                // Passing the results array and index lets an operation refer back to values
                // produced by earlier operations.
                results[i] = operations.get(i).apply(this, results, i);
            }

            // Reached only if no operation threw; endTransaction then commits, otherwise it rolls
            // back every change in the batch.
            db.setTransactionSuccessful();

            return results;
        }
        finally {
            db.endTransaction();
        }
    }

    @Override
    public String getType(Uri uri) {
        switch (URI_MATCHER.match(uri)) {
            case URI_TYPE_USER:
            case URI_TYPE_TRACKERS:
            case URI_TYPE_TRACKER_OBJ_IDS:
            case URI_TYPE_SENSOR:
            case URI_TYPE_IMEI:
            case URI_TYPE_COMMAND:
                // Every table reports the same directory MIME type.
                return "vnd.android.cursor.dir/vnd.gasolinegauge";

            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Log.v(TAG, "query(uri=" + uri + ", proj=" + Arrays.toString(projection) + ")");

        QueryBuilder builder = null;
        SQLiteDatabase db = null;
        try {
            // If opening the database or buildQuery throws, builder stays null and the method
            // returns null instead of throwing.
            db = dbHelper.getReadableDatabase();
            builder = buildQuery(uri, URI_MATCHER.match(uri));
            builder = builder.where(selection, selectionArgs);
        } catch (Exception e) {
            Log.e(TAG, "Failed to prepared query");
            e.printStackTrace();
        }

        // Grouping, limit and the KEY_RAW value come from the URI's KEY_GROUP, KEY_LIMIT and
        // KEY_RAW query parameters; getQueryParameter returns null for any that is absent.
        return builder != null ? builder.query(db, projection, uri.getQueryParameter("KEY_GROUP"), sortOrder, uri.getQueryParameter("KEY_LIMIT"), uri.getQueryParameter("KEY_RAW")) : null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri result = null;
        // Checked before logging, since the log line below calls values.toString().
        if (values == null) {
            throw new UnsupportedOperationException("values is null");
        }
        Log.v(TAG, "insert(uri=" + uri + ", values=" + values.toString() + ")");

        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        int type = URI_MATCHER.match(uri);
        switch (type) {
            case URI_TYPE_USER: {
                // insertOrThrow throws SQLException on a constraint failure instead of returning
                // -1. The returned URI ends in the new row id, e.g. TRACKERS_2/7.
                long id = db.insertOrThrow(UsersTable.TABLE, null, values);
                // Observers of the URI that was passed in are notified, not observers of the
                // per-row URI built next.
                getContext().getContentResolver().notifyChange(uri, null);
                result = UsersTable.buildUri(String.valueOf(id));
                break;
            }

            case URI_TYPE_TRACKERS: {
                long id = db.insertOrThrow(TrackersTable.TABLE, null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                result = TrackersTable.buildUri(String.valueOf(id));
                break;
            }

            case URI_TYPE_TRACKER_OBJ_IDS: {
                long id = db.insertOrThrow(TrackerObjIdsTable.TABLE, null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                result = TrackerObjIdsTable.buildUri(String.valueOf(id));
                break;
            }

            case URI_TYPE_SENSOR: {
                long id = db.insertOrThrow(SensorsTable.TABLE, null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                result = SensorsTable.buildUri(String.valueOf(id));
                break;
            }

            case URI_TYPE_IMEI: {
                long id = db.insertOrThrow(ImeisTable.TABLE, null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                result = ImeisTable.buildUri(String.valueOf(id));
                break;
            }

            case URI_TYPE_COMMAND: {
                long id = db.insertOrThrow(CommandsTable.TABLE, null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                result = CommandsTable.buildUri(String.valueOf(id));
                break;
            }

            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }

        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Log.v(TAG, "update(uri=" + uri + ", values=" + values.toString() + ")");
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The selection applies to the table chosen by buildQuery; an unmatched URI reaches the
        // empty-table builder rather than throwing.
        int count = buildQuery(uri, URI_MATCHER.match(uri)).where(selection, selectionArgs).update(db, values);

        // Observers are notified whatever the count, including zero rows.
        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Log.v(TAG, "delete(uri=" + uri + ")");
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Same path as update; AccountInfoLoader's tracker delete arrives here with a null
        // selection.
        int count = buildQuery(uri, URI_MATCHER.match(uri)).where(selection, selectionArgs).delete(db);

        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }
}
