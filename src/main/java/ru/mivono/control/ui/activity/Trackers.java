/*
 * Lets a signed-in user pick a tracker. Each onResume calls reloadSession and shows the progress
 * dialog: account info is requested first, and on success the trackers table is queried so
 * onQueryResult can fill the list and close the dialog. If account info is refused, the stored
 * credentials are used for a fresh login, which restarts the sequence on success or clears the
 * session and returns to Login on failure. Network, database and parsing errors show a toast and
 * schedule another reload. Tapping a row selects the tracker named by the row's tag and opens
 * Main.
 */
package ru.mivono.control.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import account.AccountInfoLoader;
import account.LoginRequest;
import app.query.QueryParams;
import app.query.QueryRunner;
import app.query.RequestType;
import app.request.ResultCode;
import store.AccountStore;
import helper.ProfileAdapter;
import helper.SessionHelper;
import response.Result;
import ru.mivono.control.auto.R;
import ru.mivono.control.provider.MivonoContract;

/**
 * Экран для выбора трекера
 */
public class Trackers extends Activity implements QueryRunner.QueryCallback, View.OnClickListener, SessionHelper.SessionListener {
    /** Отображаемый список трекеров */
    private ListView trackerList = null;

    /** Диалог ожидания  */
    private ProgressDialog progressDialog = null;

    /**
     * Called from onResume. stopSession runs right after the account request is issued, not after
     * its reply.
     */
    @Override
    public void reloadSession() {
        // Запрос данных аккаунта
        QueryRunner.request(new AccountInfoLoader(), new QueryRunner.ResponseListener() {
            @Override
            public void onResponse(int code, Result result) {
                // Финиш запроса
                if(ResultCode.FINISHED.getCode() == code) {

                    // Параметры сессии получены
                    if(result.getCode() == 0) {
                        QueryRunner.query(Trackers.this, RequestType.GET_TRACKERS, Trackers.this);

                    } else  {
                        // The session is paused while the stored credentials are sent again.
                        SessionHelper.pauseSession();

                        // Обновление сессии
                        final Pair<String, String> cred = AccountStore.getCredentials();

                        QueryRunner.request(new LoginRequest(cred.first, cred.second), new QueryRunner.ResponseListener() {
                            @Override
                            public void onResponse(int code, Result result) {
                                // Финиш запроса
                                if(ResultCode.FINISHED.getCode() == code) {

                                    // Параметры сессии получены
                                    if(result.getCode() == 0) {
                                        // After a fresh login the whole sequence starts again from
                                        // the account-info request.
                                        reloadSession();
                                    } else  {
                                        SessionHelper.clearSession(Trackers.this);
                                        progressDialog.dismiss();
                                        // NoCover makes Login skip its splash and session start;
                                        // finish keeps this screen off the back stack.
                                        startActivity(new Intent(Trackers.this, Login.class).putExtra("NoCover", true));
                                        finish();
                                    }
                                } else if(code == ResultCode.ERROR_NETWORK.getCode() || code == ResultCode.ERROR_BASE.getCode() || code == ResultCode.ERROR_PARSING.getCode()) {
                                    Toast.makeText(Trackers.this, R.string.txt_error_happened, Toast.LENGTH_LONG).show();
                                    progressDialog.dismiss();
                                    // The dialog is closed and the next attempt is left to
                                    // SessionHelper.
                                    SessionHelper.scheduleReload(Trackers.this);
                                }
                            }
                        });
                    }
                } else if(code == ResultCode.ERROR_NETWORK.getCode() || code == ResultCode.ERROR_BASE.getCode() || code == ResultCode.ERROR_PARSING.getCode()) {
                    Toast.makeText(Trackers.this, R.string.txt_error_happened, Toast.LENGTH_LONG).show();
                    progressDialog.dismiss();
                    SessionHelper.scheduleReload(Trackers.this);
                }
            }
        });

        // Остановка сессии
        SessionHelper.stopSession(Trackers.this);
    }

    @Override
    public QueryParams createParams(RequestType requestType) {
        QueryParams params = null;

        // Only GET_TRACKERS yields parameters; other request types return null.
        switch (requestType) {
            case GET_TRACKERS:
                // Таблица трекеров
                params = new QueryParams(MivonoContract.TrackersTable.CONTENT_URI, MivonoContract.TrackerColumns.COLUMNS,
                        null, null, null);

                break;
        }

        return params;
    }

    @Override
    public void onQueryResult(Cursor cursor, RequestType requestType) {
        // A new adapter is set on every result, since each onResume queries the table again.
        trackerList.setAdapter(new ProfileAdapter(cursor, this, this));
        progressDialog.dismiss();
    }

    @Override
    public void onClick(View v) {
        // Each row's tag carries the tracker identifier as text. NoCover skips Main's splash, and
        // finish removes this screen from the back stack.
        SessionHelper.selectTracker(v.getTag().toString());
        startActivity(new Intent(Trackers.this, Main.class).putExtra("NoCover", true).putExtra("NoAuthCheck", true));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trackers);

        trackerList = (ListView) findViewById(android.R.id.list);

        // Диалог ожидания
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.textView_main_loader));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with reloadSession in onResume, which restarts the flow when the screen returns.
        SessionHelper.pauseSession();
    }

    @Override
    public void onResume() {
        super.onResume();

        reloadSession();

        // Shown after the request starts; it is dismissed by onQueryResult, by an error branch or
        // by a failed re-login.
        progressDialog.show();
    }
}
