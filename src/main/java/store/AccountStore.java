/*
 * Reads single values from the provider's user and IMEI tables. Every getter goes through read, so
 * each value costs one query and a missing value comes back as "" instead of null.
 */
package store;

import android.database.Cursor;
import android.net.Uri;
import android.util.Pair;

import ru.mivono.control.application.MivonoApplication;
import ru.mivono.control.provider.MivonoContract.ImeiColumns;
import ru.mivono.control.provider.MivonoContract.ImeisTable;
import ru.mivono.control.provider.MivonoContract.UsersTable;

/**
 * Учётные данные, сохранённые через провайдер приложения.
 * Пустая строка, если значение не сохранено.
 */
public class AccountStore {

    public static String getSessionId() {
        return read(UsersTable.CONTENT_URI, "sessionId");
    }

    public static String getLogin() {
        return read(UsersTable.CONTENT_URI, "login");
    }

    public static String getImei() {
        return read(ImeisTable.CONTENT_URI, ImeiColumns.COLUMNS[0]);
    }

    /** Логин и пароль последней записи */
    public static Pair<String, String> getCredentials() {
        // Login and password come from two separate queries, each taking the newest user row.
        return new Pair<>(getLogin(), read(UsersTable.CONTENT_URI, "password"));
    }

    /** Значение столбца в последней добавленной строке таблицы */
    private static String read(Uri uri, String column) {
        String value = null;
        // Sorting by _id descending puts the newest row first; an empty table or a null cursor
        // leaves value null.
        Cursor cursor = MivonoApplication.getAppContext().getContentResolver()
                .query(uri, new String[]{column}, null, null, "_id DESC");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                value = cursor.getString(0);
            }
            cursor.close();
        }
        // Null becomes "", so callers check isEmpty rather than null.
        return value == null ? "" : value;
    }
}
