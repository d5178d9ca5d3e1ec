/*
 * Runs the user session through static members on the main looper. startSession asks a screen that
 * is a QueryCallback to run the stored-credentials check. scheduleReload and cancelReload keep at
 * most one delayed reload. clearSession and selectTracker rewrite provider tables. pauseSession
 * and stopSession only drop the pending reload, so a screen that wants to keep reloading must
 * schedule again.
 */
package helper;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.query.QueryRunner;
import app.query.RequestType;
import ru.mivono.control.application.MivonoApplication;
import ru.mivono.control.provider.MivonoContract.CommandsTable;
import ru.mivono.control.provider.MivonoContract.ImeiColumns;
import ru.mivono.control.provider.MivonoContract.ImeisTable;
import ru.mivono.control.provider.MivonoContract.SensorsTable;
import ru.mivono.control.provider.MivonoContract.TrackerObjIdsTable;
import ru.mivono.control.provider.MivonoContract.TrackersTable;
import ru.mivono.control.provider.MivonoContract.UsersTable;

/**
 * Сессия пользователя: проверка сохранённой учётной записи, периодическое обновление,
 * выбор трекера и выход.
 */
public class SessionHelper {

    /** Получатель периодического обновления */
    public interface SessionListener {
        void reloadSession();
    }

    /** Интервал обновления, мс */
    static final long RELOAD_INTERVAL = 30000;

    /**
     * Bound to the main looper, so reloadSession runs on the UI thread whichever thread scheduled
     * it.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /** Ожидающее обновление, не больше одного */
    private static Runnable pendingReload = null;

    /**
     * Запускает проверку сохранённой учётной записи (GET_CHECK_AUTH) для экрана, который её
     * обрабатывает.
     */
    public static void startSession(Context context) {
        // A context that does not implement the callback starts nothing and raises no error.
        if (context instanceof QueryRunner.QueryCallback) {
            QueryRunner.query(context, RequestType.GET_CHECK_AUTH, (QueryRunner.QueryCallback) context);
        }
    }

    public static void pauseSession() {
        cancelReload();
    }

    public static void stopSession(Context context) {
        cancelReload();
    }

    /** Удаляет всё, что сохранила учётная запись */
    public static void clearSession(Context context) {
        ContentResolver resolver = context.getContentResolver();
        // Each delete is its own provider call, so the six tables are cleared one after another
        // rather than together.
        resolver.delete(UsersTable.CONTENT_URI, null, null);
        resolver.delete(ImeisTable.CONTENT_URI, null, null);
        resolver.delete(TrackersTable.CONTENT_URI, null, null);
        resolver.delete(TrackerObjIdsTable.CONTENT_URI, null, null);
        resolver.delete(SensorsTable.CONTENT_URI, null, null);
        resolver.delete(CommandsTable.CONTENT_URI, null, null);
    }

    /** Делает IMEI единственным выбранным */
    public static void selectTracker(String imei) {
        ContentResolver resolver = MivonoApplication.getAppContext().getContentResolver();
        // Emptying the table before the insert keeps it at a single row; AccountStore.getImei
        // reads the newest row.
        resolver.delete(ImeisTable.CONTENT_URI, null, null);

        ContentValues values = new ContentValues();
        values.put(ImeiColumns.COLUMNS[0], imei);
        resolver.insert(ImeisTable.CONTENT_URI, values);
    }

    /** Вызывает listener.reloadSession() через интервал, заменяя ожидающее обновление */
    public static void scheduleReload(final SessionListener listener) {
        cancelReload();
        pendingReload = new Runnable() {
            @Override
            public void run() {
                // Cleared before the listener runs: if reloadSession schedules again, the new
                // runnable stays in pendingReload and can still be cancelled.
                pendingReload = null;
                listener.reloadSession();
            }
        };
        // Example: two calls 1 s apart leave one callback, which fires 30 s after the second call.
        handler.postDelayed(pendingReload, RELOAD_INTERVAL);
    }

    public static void cancelReload() {
        if (pendingReload != null) {
            // removeCallbacks matches this exact Runnable instance, which is why the reference is
            // kept.
            handler.removeCallbacks(pendingReload);
            pendingReload = null;
        }
    }
}
