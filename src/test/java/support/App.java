package support;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowDialog;

import account.LoginRequest;
import app.query.QueryRunner;
import app.request.ResultCode;
import helper.SessionHelper;
import response.Result;
import ru.mivono.control.application.MivonoApplication;
import ru.mivono.control.provider.MivonoContract;

/** Steps the tests share: waiting on the main looper and an account signed in at the stand-in */
public final class App {
    public static final String LOGIN = "demo", PASSWORD = "demo123";
    /** Lists command 1224; the other tracker doesn't */
    public static final String TRACKER = "860000000000001", OTHER_TRACKER = "860000000000002";
    /** The hosts of the sign-in and of the account info */
    public static final String TRACKING_HOST = "my.tracking.example", TRACKER_HOST = "my.tracker.example";

    /** Only these of the server's hosts are found (the tests cache no names: dns.security) */
    public static void reach(String... hosts) throws Exception {
        StringBuilder lines = new StringBuilder("127.0.0.1 localhost\n");
        for (String host : hosts) {
            lines.append("127.0.0.1 ").append(host).append('\n');
        }
        Files.write(Paths.get(System.getProperty("jdk.net.hosts.file")), lines.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the main looper, without moving its clock, until the condition holds */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /**
     * Lets the requests still running finish here, and those they start, so that none of them
     * reaches the next test's database.
     */
    public static void drain() throws Exception {
        for (int round = 0; round < 5; round++) {
            final boolean[] reached = {false};
            AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    reached[0] = true;
                }
            });
            idleUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return reached[0];
                }
            });
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits until the latest dialog, the screen's progress, is no longer shown */
    public static void waitForNoProgress() throws Exception {
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !ShadowDialog.getLatestDialog().isShowing();
            }
        });
    }

    /** Waits until the activity has finished and returns the intent it started */
    public static Intent next(final Activity activity) throws Exception {
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Stores an account row as Login and the sign-in leave it */
    public static void storeAccount(String login, String password, String sessionId) {
        ContentValues values = new ContentValues();
        values.put("login", login);
        values.put("password", password);
        values.put("sessionId", sessionId);
        MivonoApplication.getAppContext().getContentResolver().insert(MivonoContract.UsersTable.CONTENT_URI, values);
    }

    /** Stores the credentials as Login does and signs in with them, as Main's check does */
    public static void signIn(String login, String password) throws Exception {
        storeAccount(login, password, null);

        final boolean[] done = {false};
        QueryRunner.request(new LoginRequest(login, password), new QueryRunner.ResponseListener() {
            @Override
            public void onResponse(int code, Result result) {
                done[0] |= code == ResultCode.FINISHED.getCode();
            }
        });
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return done[0];
            }
        });
    }

    /** Signed in with a tracker chosen */
    public static void signIn(String imei) throws Exception {
        signIn(LOGIN, PASSWORD);
        SessionHelper.selectTracker(imei);
    }
}
