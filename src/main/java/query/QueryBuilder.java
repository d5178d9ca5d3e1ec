/*
 * Collects a table and a selection with its arguments through chained setters, then runs a query,
 * update or delete on a database the caller passes in, always with those same arguments.
 */
package query;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Запросы провайдера к одной таблице; значения условий передаются параметрами.
 */
public class QueryBuilder {
    private String table;
    private String selection;
    private String[] selectionArgs;

    public QueryBuilder setTable(String table) {
        this.table = table;
        return this;
    }

    public QueryBuilder where(String selection, String[] selectionArgs) {
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        return this;
    }

    /**
     * Выборка из таблицы; raw, если задан, выполняется как есть с параметрами условия.
     */
    public Cursor query(SQLiteDatabase db, String[] projection, String groupBy, String orderBy, String limit, String raw) {
        // A raw statement ignores table, projection, grouping, order and limit; only selectionArgs
        // bind to its ? placeholders.
        if (raw != null) {
            return db.rawQuery(raw, selectionArgs);
        }
        // The having clause is always null.
        return db.query(table, projection, selection, selectionArgs, groupBy, null, orderBy, limit);
    }

    public int update(SQLiteDatabase db, ContentValues values) {
        return db.update(table, values, selection, selectionArgs);
    }

    public int delete(SQLiteDatabase db) {
        return db.delete(table, selection, selectionArgs);
    }
}
