/*
 * Serves as the splash and sign-in screen. On creation it forwards straight to Main when an IMEI
 * is stored, or to Trackers when a session id is stored; otherwise it shows the login form under a
 * splash cover that fades after 1.5 seconds. Pressing the button saves the login through the
 * content provider, keeps the typed password in a field and sends a LoginRequest with this
 * activity as listener. onResponse then either stores the password, requests the tracker list and
 * moves to Trackers, or shakes both fields and turns their text red until the shared focus
 * listener turns it white again.
 */
package ru.mivono.control.ui.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import account.LoginRequest;
import account.TrackerRelayRequest;
import app.query.QueryRunner;
import app.request.ResultCode;
import store.AccountStore;
import helper.SessionHelper;
import response.Result;
import ru.mivono.control.auto.R;
import ru.mivono.control.provider.MivonoContract;

import java.util.ArrayList;

/**
 * Экран аутентификации или экран заставка.
 * После дополнительной проверки сессии переносит пользователя на внутренний функционал.
 * Если логин или пароль введены неверно, то меняет цвет текста на красный
 */
public class Login extends Activity implements View.OnClickListener, QueryRunner.ResponseListener {
    /** Диалог ожидания  */
    private ProgressDialog progressDialog = null;

    /** Пароль, отправленный на проверку */
    private String password = null;

    /**
     * Only FINISHED and the three error codes are handled; any other code leaves the dialog open.
     * On FINISHED, a result code of 0 means the credentials were accepted.
     */
    @Override
    public void onResponse(int code, Result result) {
        // Финиш запроса
        if(ResultCode.FINISHED.getCode() == code) {
            // Параметры сессии получены
            if(result.getCode() == 0) {
                // Dismissed on both branches, because onClick showed the dialog before sending the
                // request.
                progressDialog.dismiss();

                // Пароль сохраняется только после успешного входа
                ContentValues values = new ContentValues();
                values.put("password", password);
                // No selection or arguments are passed, so the password goes to whatever rows the
                // provider matches for the users URI, alongside the login inserted in onClick.
                getContentResolver().update(MivonoContract.UsersTable.CONTENT_URI, values, null, null);

                // Подгрузка трекеров
                QueryRunner.request(new TrackerRelayRequest(), null);

                startActivity(new Intent(this, Trackers.class));
                // finish removes the login screen from the back stack, so Back from Trackers does
                // not return here.
                finish();

            } else {
                progressDialog.dismiss();

                // Неверные логин и пароль
                final EditText  userText = (EditText) findViewById(R.id.editText_name),
                                passText = (EditText) findViewById(R.id.editText_password);

                // One animation instance is shared by both fields so they shake together.
                Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);

                userText.startAnimation(shake);
                passText.startAnimation(shake);

                // Only onAnimationStart does work: the text turns red as the shake begins and
                // stays red after it ends, until a field regains focus and the focus listener from
                // onCreate resets it to white.
                shake.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        userText.setTextColor(Color.RED);
                        passText.setTextColor(Color.RED);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
        } else if(code == ResultCode.ERROR_NETWORK.getCode() || code == ResultCode.ERROR_BASE.getCode() || code == ResultCode.ERROR_PARSING.getCode()) {
            // Network, database and parsing failures show a generic error and close the dialog,
            // leaving the typed values in place for another attempt.
            Toast.makeText(this, R.string.txt_error_happened, Toast.LENGTH_LONG).show();
            progressDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        // Clearing focus and moving it to the container matters for the error colours: the next
        // tap on a field becomes a fresh focus gain, which resets red text. The focused view's
        // window token is needed to hide the keyboard.
        View focusView = getCurrentFocus();
        if(focusView != null) {
            focusView.clearFocus();
            findViewById(R.id.container).requestFocus();
            ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focusView.getWindowToken(), 0);
        }

        // Показ лоадера
        progressDialog.show();

        // Берем логин и пароль
        String  user = ((EditText) findViewById(R.id.editText_name)).getEditableText().toString(),
                pass = ((EditText) findViewById(R.id.editText_password)).getEditableText().toString();

        // Создаем запрос
        LoginRequest request = new LoginRequest(user, pass);
        // Kept in a field because onResponse receives only the result, not the typed password; it
        // is written to the provider only after a successful login.
        password = pass;

        // Сохранение учётной записи
        try {
            // Сохраняем логин
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();

            // Only the login is inserted here; the password follows in onResponse. Batch failures
            // are printed and the login request is still sent.
            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(MivonoContract.UsersTable.CONTENT_URI);
            builder.withValue("login", user);
            operations.add(builder.build());

            getContentResolver().applyBatch(MivonoContract.AUTHORITY, operations);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }

        // Отсылаем запрос
        QueryRunner.request(request, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Переход к главному экрану, если IMEI уже задан
        if(!AccountStore.getImei().equals("")) {
            // The IMEI check comes first, so a stored IMEI leads to Main even when a session id is
            // also stored. Each redirect returns before setContentView, so no form is built.
            startActivity(new Intent(this, Main.class));
            finish();
            return;
        }

        // Переход к списку для авторизованных пользователей
        if(!AccountStore.getSessionId().equals("")) {
            // A session id without an IMEI sends the user to pick a tracker.
            startActivity(new Intent(this, Trackers.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_login);

        // Кнопка для авторизации
        findViewById(R.id.button_processing).setOnClickListener(this);

        // Полученные значения (для настройки реакции)
        final EditText  userText = (EditText) findViewById(R.id.editText_name),
                        passText = (EditText) findViewById(R.id.editText_password);

        // Shared by both fields: focusing either one turns both back to white, undoing the red set
        // after a failed login.
        View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    userText.setTextColor(Color.WHITE);
                    passText.setTextColor(Color.WHITE);
                }
            }
        };

        // Слушатель фокуса для полей ввода
        userText.setOnFocusChangeListener(focusListener);
        passText.setOnFocusChangeListener(focusListener);

        // Диалог ожидания
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.textView_main_loader));

        // Пропуск заставки
        Intent i = getIntent();
        // Screens returning the user after failed authentication pass NoCover, which hides the
        // splash at once and skips starting the session.
        if(i != null && i.getBooleanExtra("NoCover", false)) {
            findViewById(R.id.View_cover).setVisibility(View.GONE);

        } else {
            // Запуск сессии
            SessionHelper.startSession(Login.this);

            // Таймер для затухания заставки
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // After 1500 ms the cover fades over 300 ms; setting it GONE afterwards takes
                    // the transparent view out of layout so it no longer sits over the form.
                    final View v = findViewById(R.id.View_cover);
                    v.animate().setDuration(300).alpha(0f).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            v.setVisibility(View.GONE);
                        }
                    });
                }
            }, 1500);
        }
    }

    /**
     * Only delegates to the superclass; all setup happens in onCreate.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }
}
