/*
 * Exercises the app's content provider through a ContentResolver, and its DatabaseHelper directly:
 * insert, query, update and delete on the sensor table; replacement on a repeated tracker imei;
 * batches across tables; refusal of an unknown path; and upgrade of a version-1 database file.
 * rows flattens a query into "a=b;" text, so each expectation is a single string comparison.
 */
package ru.mivono.control.provider;

import static org.junit.Assert.assertEquals;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.mivono.control.provider.MivonoContract.SensorsTable;
import ru.mivono.control.provider.MivonoContract.TrackerObjIdsTable;
import ru.mivono.control.provider.MivonoContract.TrackersTable;
import ru.mivono.control.provider.MivonoContract.UsersTable;

/** The content provider and its database */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private String rows(Uri uri, String... columns) {
        StringBuilder out = new StringBuilder();
        // No order is given, so rows come back in the table's own order, which the expectations
        // take as insertion order.
        Cursor c = resolver.query(uri, columns, null, null, null);
        while (c.moveToNext()) {
            for (int i = 0; i < columns.length; i++) {
                // Columns are joined with "=" and each row ends with ";"; for example, rows
                // guard,true and alarm,0 give "guard=true;alarm=0;".
                out.append(i == 0 ? "" : "=").append(c.getString(i));
            }
            out.append(';');
        }
        c.close();
        return out.toString();
    }

    private static ContentValues values(String... pairs) {
        ContentValues values = new ContentValues();
        // Arguments come in name, value pairs, and every value is stored as a string.
        for (int i = 0; i < pairs.length; i += 2) {
            values.put(pairs[i], pairs[i + 1]);
        }
        return values;
    }

    @Test
    public void insertQueryUpdateDelete() {
        resolver.insert(SensorsTable.CONTENT_URI, values("name", "guard", "value", "true"));
        resolver.insert(SensorsTable.CONTENT_URI, values("name", "alarm", "value", "0"));
        assertEquals("guard=true;alarm=0;", rows(SensorsTable.CONTENT_URI, "name", "value"));

        // update returns the number of rows changed; only the alarm row matches.
        assertEquals(1, resolver.update(SensorsTable.CONTENT_URI, values("value", "1"), "name = ?", new String[]{"alarm"}));
        assertEquals("guard=true;alarm=1;", rows(SensorsTable.CONTENT_URI, "name", "value"));

        assertEquals(1, resolver.delete(SensorsTable.CONTENT_URI, "name = ?", new String[]{"guard"}));
        assertEquals("alarm=1;", rows(SensorsTable.CONTENT_URI, "name", "value"));
    }

    @Test
    public void repeatedUniqueValueReplacesTheRow() {
        resolver.insert(TrackersTable.CONTENT_URI, values("imei", "1", "name", "old"));
        resolver.insert(TrackersTable.CONTENT_URI, values("imei", "1", "name", "new"));
        // The second insert with the same imei replaces the first row instead of adding one, so a
        // single row with the newer name remains.
        assertEquals("1=new;", rows(TrackersTable.CONTENT_URI, "imei", "name"));
    }

    @Test
    public void applyBatchRunsAllOperationsInOrder() throws Exception {
        // A stale row goes in first, so the batch's leading delete has something to remove.
        resolver.insert(TrackerObjIdsTable.CONTENT_URI, values("imei", "stale", "objId", "0"));
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        operations.add(ContentProviderOperation.newDelete(TrackerObjIdsTable.CONTENT_URI).build());
        operations.add(ContentProviderOperation.newInsert(TrackerObjIdsTable.CONTENT_URI)
                .withValue("imei", "7").withValue("objId", "70").build());
        operations.add(ContentProviderOperation.newInsert(UsersTable.CONTENT_URI)
                .withValue("login", "demo").build());
        // No selection, so the update touches every user row; only the one just inserted exists.
        operations.add(ContentProviderOperation.newUpdate(UsersTable.CONTENT_URI)
                .withValue("sessionId", "s1").build());

        // One result per operation, applied in list order, so the user insert comes before its
        // update and the delete clears the stale row before the new insert.
        assertEquals(4, resolver.applyBatch(MivonoContract.AUTHORITY, operations).length);
        assertEquals("7=70;", rows(TrackerObjIdsTable.CONTENT_URI, "imei", "objId"));
        assertEquals("demo=s1;", rows(UsersTable.CONTENT_URI, "login", "sessionId"));
    }

    @Test(expected = UnsupportedOperationException.class)
    public void unknownUriIsRefused() {
        // A path the provider does not know throws UnsupportedOperationException.
        resolver.insert(Uri.parse("content://" + MivonoContract.AUTHORITY + "/OTHER"), values("a", "b"));
    }

    @Test
    public void upgradeFromVersionOneKeepsWorkingTables() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // A version-1 file is written under the database name before the helper opens it, so
        // opening must upgrade from version 1.
        SQLiteDatabase old = context.openOrCreateDatabase("app.echelon.db", 0, null);
        old.execSQL("CREATE TABLE IMEI (selected TEXT)");
        old.execSQL("CREATE TABLE TRACKERS (imei TEXT)");
        old.execSQL("INSERT INTO IMEI VALUES ('old')");
        old.execSQL("CREATE TABLE USER (_id INTEGER PRIMARY KEY AUTOINCREMENT, sessionId TEXT, name TEXT,"
                + " balance TEXT, login TEXT, password TEXT, UNIQUE (sessionId) ON CONFLICT REPLACE)");
        old.execSQL("CREATE TABLE SENSOR (_id INTEGER PRIMARY KEY AUTOINCREMENT, value TEXT, name TEXT)");
        old.execSQL("CREATE TABLE COMMANDS (_id INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT, name TEXT)");
        old.setVersion(1);
        old.close();

        SQLiteDatabase db = new DatabaseHelper(context, DatabaseHelper.VERSION).getWritableDatabase();
        // After opening, the stored version equals DatabaseHelper.VERSION.
        assertEquals(DatabaseHelper.VERSION, db.getVersion());
        Cursor c = db.rawQuery("SELECT count(*) FROM IMEI", null);
        c.moveToFirst();
        // The IMEI row written at version 1 is gone, so the upgrade does not carry the old
        // selection over.
        assertEquals(0, c.getInt(0));
        c.close();
        // Inserts into the IMEI table and the tracker object table, which version 1 did not have,
        // through the current table names.
        db.insert(MivonoContract.ImeisTable.TABLE, null, values("selected", "1"));
        db.insert(TrackerObjIdsTable.TABLE, null, values("imei", "1", "objId", "2"));
        db.close();
    }
}
