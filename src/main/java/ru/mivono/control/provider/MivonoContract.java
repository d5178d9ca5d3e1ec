/*
 * Central names for the provider: its authority, each table's name and content URI, and ordered
 * column-name arrays. Every table class builds CONTENT_URI by appending its TABLE name to the
 * authority's base URI. MivonoProvider registers those same TABLE names as matcher paths, so
 * renaming a table moves its URI as well. DatabaseHelper uses the same strings in its SQL, and
 * callers index the column arrays by position.
 */
package ru.mivono.control.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public abstract class MivonoContract {
    /**
     * Gives each table class the _ID constant from BaseColumns, which several tables in
     * DatabaseHelper use as their autoincrement key.
     */
    static abstract class TableBase implements BaseColumns {
    }

    public static abstract class UsersTable extends TableBase {
        public static final String TABLE = "USER";

        public static final Uri CONTENT_URI = MivonoContract.CONTENT_URI.buildUpon().appendPath(TABLE).build();

        /**
         * Appends the id as an extra path segment, e.g. USER/5. MivonoProvider's matcher registers
         * only bare table paths, so it does not match such a URI.
         */
        public static Uri buildUri(String id) {
            return CONTENT_URI.buildUpon()
                    .appendPath(id)
                    .build();
        }
    }

    public interface UserColumns {
        /**
         * Order matters: index 0 is the unique sessionId column, and AccountInfoLoader writes name
         * and balance at 1 and 2.
         */
        String[] COLUMNS = {"sessionId", "name", "balance"};
    }


    public static abstract class TrackersTable extends TableBase {
        public static final String TABLE = "TRACKERS_2";

        public static final Uri CONTENT_URI = MivonoContract.CONTENT_URI.buildUpon().appendPath(TABLE).build();

        public static Uri buildUri(String id) {
            return CONTENT_URI.buildUpon().appendPath(id).build();
        }
    }

    public interface TrackerColumns {
        /**
         * Index 0, imei, is the key of both tracker tables.
         */
        String[] COLUMNS = {"imei", "name"};

    }

    public static abstract class TrackerObjIdsTable extends TableBase {
        public static final String TABLE = "TRACKERS_OBJID";

        public static final Uri CONTENT_URI = MivonoContract.CONTENT_URI.buildUpon().appendPath(TABLE).build();

        public static Uri buildUri(String id) {
            return CONTENT_URI.buildUpon().appendPath(id).build();
        }
    }


    public static abstract class SensorsTable extends TableBase {
        public static final String TABLE = "SENSOR";

        public static final Uri CONTENT_URI = MivonoContract.CONTENT_URI.buildUpon().appendPath(TABLE).build();

        public static Uri buildUri(String id) {
            return CONTENT_URI.buildUpon().appendPath(id).build();
        }
    }

    public interface SensorColumns {
        String[] COLUMNS = {"value", "name"};
    }


    public static abstract class ImeisTable extends TableBase {
        public static final String TABLE = "IMEI_2";

        public static final Uri CONTENT_URI = MivonoContract.CONTENT_URI.buildUpon().appendPath(TABLE).build();

        public static Uri buildUri(String id) {
            return CONTENT_URI.buildUpon().appendPath(id).build();
        }
    }

    public interface ImeiColumns {
        String[] COLUMNS = {"selected"};
    }


    public static abstract class CommandsTable extends TableBase {
        public static final String TABLE = "COMMANDS";

        public static final Uri CONTENT_URI = MivonoContract.CONTENT_URI.buildUpon().appendPath(TABLE).build();

        public static Uri buildUri(String id) {
            return CONTENT_URI.buildUpon().appendPath(id).build();
        }
    }

    public interface CommandColumns {
        String[] COLUMNS = {"id", "name"};
    }

    public interface LoginColumns {
        String[] COLUMNS = {"login", "password"};
    }

    public static final String AUTHORITY = "ru.mivono.control.auto";

    static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
}
