/*
 * Creates and migrates the SQLite schema served by MivonoProvider, taking table and column names
 * from MivonoContract. onCreate builds all six tables in their current layout. onUpgrade walks a
 * switch on the stored version whose cases fall through, so an old database runs every later step
 * in order. The version comes from the constructor; MivonoProvider passes VERSION.
 */
package ru.mivono.control.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import ru.mivono.control.provider.MivonoContract.CommandColumns;
import ru.mivono.control.provider.MivonoContract.CommandsTable;
import ru.mivono.control.provider.MivonoContract.ImeiColumns;
import ru.mivono.control.provider.MivonoContract.ImeisTable;
import ru.mivono.control.provider.MivonoContract.LoginColumns;
import ru.mivono.control.provider.MivonoContract.SensorColumns;
import ru.mivono.control.provider.MivonoContract.SensorsTable;
import ru.mivono.control.provider.MivonoContract.TrackerColumns;
import ru.mivono.control.provider.MivonoContract.TrackerObjIdsTable;
import ru.mivono.control.provider.MivonoContract.TrackersTable;
import ru.mivono.control.provider.MivonoContract.UserColumns;
import ru.mivono.control.provider.MivonoContract.UsersTable;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = DatabaseHelper.class.getSimpleName();

    private static final String DATABASE_NAME = "app.echelon.db";

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases, so each new value
     * needs a matching case in the switch below.
     */
    public static final int VERSION = 4;

    public DatabaseHelper(Context context, int version) {
        super(context, DATABASE_NAME, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "onCreate()");

        // The same trackers definition is repeated in the version 1 upgrade step, and the two must
        // stay alike.
        db.execSQL("CREATE TABLE " + TrackersTable.TABLE + " ("
                + TrackerColumns.COLUMNS[0] + " TEXT PRIMARY KEY, "
                + TrackerColumns.COLUMNS[1] + " TEXT NOT NULL, "
                + "UNIQUE (" + TrackerColumns.COLUMNS[0] + ") ON CONFLICT REPLACE)"
        );

        // Keyed by the same imei column name as the trackers table; the version 2 upgrade step
        // also creates this table.
        db.execSQL("CREATE TABLE " + TrackerObjIdsTable.TABLE + " ("
                + TrackerColumns.COLUMNS[0] + " TEXT PRIMARY KEY, "
                + "objId TEXT NOT NULL, "
                + "UNIQUE (" + TrackerColumns.COLUMNS[0] + ") ON CONFLICT REPLACE)"
        );

        // One row per session id: sessionId is unique with ON CONFLICT REPLACE, so inserting an
        // existing session id replaces that row. The login and password columns follow the three
        // user columns.
        db.execSQL("CREATE TABLE " + UsersTable.TABLE + " (" + UsersTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + UserColumns.COLUMNS[0] + " TEXT, "
                + UserColumns.COLUMNS[1] + " TEXT, "
                + UserColumns.COLUMNS[2] + " TEXT, "
                + LoginColumns.COLUMNS[0] + " TEXT, "
                + LoginColumns.COLUMNS[1] + " TEXT, "
                + "UNIQUE (" + UserColumns.COLUMNS[0] + ") ON CONFLICT REPLACE)"
        );

        // Sensors are unique by name, the second column, not by value.
        db.execSQL("CREATE TABLE " + SensorsTable.TABLE + " (" + SensorsTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + SensorColumns.COLUMNS[0] + " TEXT, "
                + SensorColumns.COLUMNS[1] + " TEXT, "
                + "UNIQUE (" + SensorColumns.COLUMNS[1] + ") ON CONFLICT REPLACE)"
        );

        db.execSQL("CREATE TABLE " + ImeisTable.TABLE + " (" + ImeisTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + ImeiColumns.COLUMNS[0] + " TEXT NOT NULL, "
                + "UNIQUE (" + ImeiColumns.COLUMNS[0] + ") ON CONFLICT REPLACE)"
        );

        // Commands are unique by name, the second column.
        db.execSQL("CREATE TABLE " + CommandsTable.TABLE + " (" + CommandsTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + CommandColumns.COLUMNS[0] + " TEXT, "
                + CommandColumns.COLUMNS[1] + " TEXT, "
                + "UNIQUE (" + CommandColumns.COLUMNS[1] + ") ON CONFLICT REPLACE)"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpgrade() from " + oldVersion + " to " + newVersion);

        // Each step falls through to the later ones
        switch (oldVersion) {
            case 1: {
                // The old tables are emptied, not dropped; current data lives in the tables named
                // by the contract.
                db.delete("IMEI", null, null);

                db.delete("TRACKERS", null, null);

                db.execSQL("CREATE TABLE " + TrackersTable.TABLE + " ("
                                + TrackerColumns.COLUMNS[0] + " TEXT PRIMARY KEY, "
                                + TrackerColumns.COLUMNS[1] + " TEXT NOT NULL, "
                                + "UNIQUE (" + TrackerColumns.COLUMNS[0] + ") ON CONFLICT REPLACE)"
                );

                db.execSQL("CREATE TABLE " + ImeisTable.TABLE + " (" + ImeisTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + ImeiColumns.COLUMNS[0] + " TEXT NOT NULL, "
                        + "UNIQUE (" + ImeiColumns.COLUMNS[0] + ") ON CONFLICT REPLACE)"
                );
            } case 2:
                db.execSQL("CREATE TABLE " + TrackerObjIdsTable.TABLE + " ("
                                + TrackerColumns.COLUMNS[0] + " TEXT PRIMARY KEY, "
                                + "objId TEXT NOT NULL, "
                                + "UNIQUE (" + TrackerColumns.COLUMNS[0] + ") ON CONFLICT REPLACE)"
                );
            case 3: {
                // Upgrades from 1, 2 and 3 all end here, so none of them keeps stored objIds.
                db.delete(TrackerObjIdsTable.TABLE, null, null);
                break;
            }
        }
    }
}
