/*
 * Hosts the dashboard tabs. The car and profile tabs swap a fragment into the content frame, while
 * the map tab opens a web monitoring page built from the stored session id and IMEI without
 * changing the selected tab. pendingCount and coverDismissed coordinate the progress dialog with
 * the splash cover: showProgress counts requests but shows the dialog only once the cover has
 * faded, and the end of the fade shows it if requests are still pending. For GET_CHECK_AUTH the
 * query result feeds stored credentials into a LoginRequest; success shows the selected tab,
 * failure returns to Login with NoCover.
 */
package ru.mivono.control.ui.activity;

import base.BaseFragment;
import base.BaseActivity;
import base.PageTransaction;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import account.LoginRequest;
import app.query.QueryParams;
import app.query.QueryRunner;
import app.query.RequestType;
import app.request.ResultCode;
import store.AccountStore;
import helper.ActivityNavigator;
import helper.SessionHelper;
import response.Result;
import ru.mivono.control.application.MivonoApplication;
import ru.mivono.control.auto.R;
import ru.mivono.control.provider.MivonoContract;
import ui.dashboard.DashboardFragment;
import ui.dashboard.ProfileFragment;

public class Main extends BaseActivity implements View.OnClickListener, ActivityNavigator, QueryRunner.QueryCallback, QueryRunner.ResponseListener {
    /** Активный таб  */
    private int selectedTabId = R.id.LinearLayout_car;

    /** Кнопка для карты  */
    private View mapTab = null;

    /** Кнопка для диагностики машины  */
    private View carTab = null;

    /** Диалог ожидания  */
    private ProgressDialog progressDialog = null;

    /** Счетчик ожидаемых ответов */
    private int pendingCount = 0;

    /** Флаг скрытия заставки */
    private boolean coverDismissed = false;

    /** Выбранный фрагмент  */
    private BaseFragment currentFragment = null;

    /**
     * Подсветка выбранной вкладки
     *
     * @param tab Объект вкладки
     */
    private void highlightTab(View tab) {
        // Ищем активную вкладку и отключаем
        findViewById(selectedTabId).findViewById(android.R.id.icon).setSelected(false);
        // Must run before onClick updates selectedTabId, because it deselects the icon and label
        // of the tab stored there. Each tab needs child views with the framework icon and text1
        // ids.
        findViewById(selectedTabId).findViewById(android.R.id.text1).setSelected(false);

        // Выставляем новую вкладку
        tab.findViewById(android.R.id.icon).setSelected(true);
        tab.findViewById(android.R.id.text1).setSelected(true);
    }

    /**
     * Replies addressed to the activity itself are ignored; the auth check in onQueryResult uses
     * its own anonymous listener.
     */
    @Override
    public void onResponse(int code, Result result) {
    }

    @Override
    public void selectCar() {
        // Both navigator methods go through onClick, so selecting a tab from elsewhere runs the
        // same highlight and fragment swap as a tap.
        this.onClick(carTab);
    }

    @Override
    public void selectMap() {
        this.onClick(mapTab);
    }

    @Override
    public QueryParams createParams(RequestType requestType) {
        // Stays null for any request type other than the two listed.
        QueryParams params = null;

        switch (requestType) {
            // onQueryResult passes columns 0 and 1 of this cursor to LoginRequest in the same
            // order Login.onClick passes login and password.
            case GET_CHECK_AUTH:
                // Таблица для получения аутентификационных данных
                params = new QueryParams(MivonoContract.UsersTable.CONTENT_URI, MivonoContract.LoginColumns.COLUMNS,
                        null, null, null);

                break;

            case GET_SENSOR_DATA:
                // Таблица для получения параметров датчиков
                params = new QueryParams(MivonoContract.SensorsTable.CONTENT_URI, MivonoContract.SensorColumns.COLUMNS,
                        null, null, null);

                break;
        }

        return params;
    }

    @Override
    public void showProgress() {
        // Example: two calls while the splash is visible leave pendingCount at 2 with no dialog;
        // when the fade ends the dialog appears, and hideProgress later resets the count to 0 and
        // dismisses it.
        pendingCount++;

        if(coverDismissed && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    @Override
    public void onQueryResult(Cursor cursor, RequestType requestType) {
        switch (requestType) {
            // Only FINISHED replies are acted on here, so error codes from this login leave the
            // dialog state unchanged.
            case GET_CHECK_AUTH:
                // Получен ответ проверки авторизации
                QueryRunner.request(new LoginRequest(cursor.getString(0), cursor.getString(1)), new QueryRunner.ResponseListener() {
                    @Override
                    public void onResponse(int code, Result result) {

                        if(ResultCode.FINISHED.getCode() == code) {
                            // On success the selected tab is re-shown through onClick, which also
                            // calls hideProgress.
                            if(result.getCode() == 0) {
                                // Выставление начального экрана
                                onClick(findViewById(selectedTabId));
                            } else {
                                // Неверная авторизация
                                hideProgress();
                                // NoCover makes Login skip its splash and session start; finish
                                // keeps Main off the back stack.
                                startActivity(new Intent(Main.this, Login.class).putExtra("NoCover", true));
                                finish();
                            }
                        }
                    }
                });
                break;
        }
    }

    @Override
    public void hideProgress() {
        // Resets the counter rather than decrementing it, so a single call clears all pending
        // progress at once.
        pendingCount = 0;
        if(progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        // The map tab returns early: it neither highlights nor updates selectedTabId, so the
        // previous tab and fragment stay in place.
        if(v.getId() == R.id.LinearLayout_map) {

            String sid  = AccountStore.getSessionId(),
                   imei = AccountStore.getImei();

            // Both values go into the page query; if either is null or empty a toast is shown
            // instead.
            if( sid == null || sid.isEmpty() ||
                imei == null || imei.isEmpty()) {

                MivonoApplication.showToastResource(R.string.txt_error_map);
            } else {
                // Открываем карту
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                Uri.Builder builder = new Uri.Builder();
                builder
                    .scheme("https")
                    .authority("portal.example")
                    .path("monitoring")
                    .appendQueryParameter("flavor", "auto")
                    .appendQueryParameter("locale", "ru_RU")
                    .appendQueryParameter("sessionid", sid)
                    .appendQueryParameter("imei", imei);

                intent.setData(builder.build());

                startActivity(intent);
            }

            return;
        }

        final PageTransaction trans = getPageManager().beginTransaction();

        // Подсвечиваем выбранную вкладку
        highlightTab(v);

        // Updated only after highlightTab, which needs the previous id.
        selectedTabId = v.getId();

        // Switching tabs drops any pending progress state.
        hideProgress();

        // For ids other than car or profile, currentFragment keeps its previous value and that
        // fragment is committed again.
        switch (v.getId()) {
            case R.id.LinearLayout_car:
                currentFragment = new DashboardFragment();
                break;

            case R.id.LinearLayout_profile:
                currentFragment = new ProfileFragment();
                break;
        }

        trans.replace(R.id.FrameLayout_content, currentFragment).commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Кнопка для карты
        mapTab = findViewById(R.id.LinearLayout_map);

        if("auto" == "baby" || "auto" == "ps") {
            // Убираем пункт "Карта" для отдельных сборок
            mapTab.setVisibility(View.GONE);
        }

        mapTab.setOnClickListener(this);

        // Кнопка для диагностики
        carTab = findViewById(R.id.LinearLayout_car);
        carTab.setOnClickListener(Main.this);

        // Кнопка для профиля
        findViewById(R.id.LinearLayout_profile).setOnClickListener(Main.this);

        // Диалог ожидания
        progressDialog = new ProgressDialog(Main.this);
        progressDialog.setMessage(getResources().getString(R.string.textView_main_loader));

        // Проверка на существование заставки
        Intent i = getIntent();
        // With NoCover the cover is hidden at once and coverDismissed is set, so showProgress can
        // display the dialog straight away; otherwise both wait for the fade.
        if(i != null && i.getBooleanExtra("NoCover", false)) {
            findViewById(R.id.View_cover).setVisibility(View.GONE);
            coverDismissed = true;
        } else {
            // Запуск сессии
            SessionHelper.startSession(Main.this);

            // Таймер для затухания заставки
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    final View v = findViewById(R.id.View_cover);
                    v.animate().setDuration(300).alpha(0f).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            v.setVisibility(View.GONE);
                            coverDismissed = true;

                            // Progress requested while the cover was visible was only counted; the
                            // dialog is shown now.
                            if(pendingCount > 0) {
                                progressDialog.show();
                            }
                        }
                    });
                }
            }, 1500);
        }

        // Выставление начальной вкладки
        onClick(findViewById(selectedTabId));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Вкладка карты не остаётся выбранной
        if(selectedTabId == R.id.LinearLayout_map) {
            // Goes through onClick with the car tab, which replaces the fragment and resets the
            // progress counter.
            selectCar();
        }
    }
}
