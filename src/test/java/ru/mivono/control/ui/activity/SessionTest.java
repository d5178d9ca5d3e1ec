/*
 * Runs the app's screens under Robolectric on account data the App helper stores. It covers: Login
 * routing by what is stored; the Trackers list and how it renews or retries; Main's check of
 * stored credentials; the profile page with its reload and tracker switch; sign-out; and
 * SessionHelper's reload scheduling and tracker selection. App.next gives the Intent a screen
 * started, which the tests compare by class name.
 */
package ru.mivono.control.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import account.AccountInfoLoader;
import app.query.QueryRunner;
import app.request.ResultCode;
import helper.SessionHelper;
import response.Result;
import ru.mivono.control.application.MivonoApplication;
import ru.mivono.control.auto.R;
import ru.mivono.control.provider.MivonoContract.UsersTable;
import store.AccountStore;
import support.App;
import ui.dashboard.DashboardFragment;

/** Start routing, tracker list, Main's check, profile and sign-out */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @After
    public void drain() throws Exception {
        App.reach(App.TRACKING_HOST, App.TRACKER_HOST);
        App.drain();
    }

    private static void assertLoginWithoutCover(Intent intent) {
        assertEquals(Login.class.getName(), intent.getComponent().getClassName());
        // A missing NoCover extra reads as false and fails the check.
        assertTrue(intent.getBooleanExtra("NoCover", false));
    }

    private static ListAdapter waitForRows(final ListView list, final int count) throws Exception {
        App.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The count must match exactly, so a list that first shows fewer rows is waited
                // past rather than accepted.
                return list.getAdapter() != null && list.getAdapter().getCount() == count;
            }
        });
        return list.getAdapter();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static Main openProfile() throws Exception {
        App.signIn(App.TRACKER);
        Main main = Robolectric.buildActivity(Main.class,
                new Intent().putExtra("NoCover", true)).setup().get();
        // The click switches to the profile page; idling runs the posted work before the test
        // looks up the page's views.
        main.findViewById(R.id.LinearLayout_profile).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void startOpensTheScreenForWhatIsStored() throws Exception {
        Login form = Robolectric.buildActivity(Login.class).setup().get();
        View cover = form.findViewById(R.id.View_cover);
        // The cover is visible at first and gone after two seconds of main-looper time.
        assertEquals(View.VISIBLE, cover.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, cover.getVisibility());

        // Each new Login sees more stored data: with a session it routes to Trackers, and with a
        // selected tracker as well it routes to Main.
        App.signIn(App.LOGIN, App.PASSWORD);
        Login withSession = Robolectric.buildActivity(Login.class).setup().get();
        assertEquals(Trackers.class.getName(), App.next(withSession).getComponent().getClassName());

        SessionHelper.selectTracker(App.TRACKER);
        Login withTracker = Robolectric.buildActivity(Login.class).setup().get();
        assertEquals(Main.class.getName(), App.next(withTracker).getComponent().getClassName());
    }

    @Test
    public void trackerListShowsTheNamesAndATapOpensMain() throws Exception {
        App.signIn(App.LOGIN, App.PASSWORD);
        Trackers trackers = Robolectric.buildActivity(Trackers.class).setup().get();
        ListView list = (ListView) trackers.findViewById(android.R.id.list);
        // The rows come from an asynchronous load, hence the wait for exactly two.
        ListAdapter adapter = waitForRows(list, 2);
        assertEquals("Ласточка", text(adapter.getView(0, null, list)));
        assertEquals("Фургон", text(adapter.getView(1, null, list)));

        // A fresh view for row 1 is clicked; its listener stores that row's IMEI as the selection
        // and starts Main.
        adapter.getView(1, null, list).performClick();
        assertEquals(App.OTHER_TRACKER, AccountStore.getImei());
        assertEquals(Main.class.getName(), App.next(trackers).getComponent().getClassName());
    }

    @Test
    public void trackersRenewARefusedSessionOrSignOutOnRefusedCredentials() throws Exception {
        // The stored session is stale but the credentials are good: Trackers signs in again, and
        // the assertion checks that a 32-character id replaced "stale".
        App.storeAccount(App.LOGIN, App.PASSWORD, "stale");
        Trackers renewed = Robolectric.buildActivity(Trackers.class).setup().get();
        waitForRows((ListView) renewed.findViewById(android.R.id.list), 2);
        assertEquals(32, AccountStore.getSessionId().length());

        // Cleared first so the second case starts from the bad credentials alone.
        SessionHelper.clearSession(renewed);
        App.storeAccount(App.LOGIN, "wrong", "stale");
        Trackers refused = Robolectric.buildActivity(Trackers.class).setup().get();
        assertLoginWithoutCover(App.next(refused));
        // Refused credentials also remove the stored login.
        assertEquals("", AccountStore.getLogin());
    }

    @Test
    public void trackersDropTheProgressAndRetryWhenTheServerIsOutOfReach() throws Exception {
        App.signIn(App.LOGIN, App.PASSWORD);
        // The account info can't be reached, then can again
        App.reach(App.TRACKING_HOST);
        Trackers trackers = Robolectric.buildActivity(Trackers.class).setup().get();
        // The progress must close even though the account info load failed.
        App.waitForNoProgress();
        App.reach(App.TRACKING_HOST, App.TRACKER_HOST);
        // 31 s of looper time passes SessionHelper's 30 s reload interval, after which the list
        // loads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        waitForRows((ListView) trackers.findViewById(android.R.id.list), 2);

        // The session is refused and the sign-in again can't be reached
        SessionHelper.clearSession(trackers);
        App.storeAccount(App.LOGIN, App.PASSWORD, "stale");
        App.reach(App.TRACKER_HOST);
        Robolectric.buildActivity(Trackers.class).setup();
        // This passes only if the progress also closes on this second failure path.
        App.waitForNoProgress();
    }

    @Test
    public void mainChecksTheStoredCredentials() throws Exception {
        App.signIn(App.TRACKER);
        final String first = AccountStore.getSessionId();
        // Built without NoCover; on start Main checks the stored credentials and stores a new
        // session id, which the poll below waits for.
        final Main main = Robolectric.buildActivity(Main.class).setup().get();
        App.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !AccountStore.getSessionId().equals(first);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        // After the check, the content frame holds the dashboard page and the car tab's icon is
        // selected.
        assertTrue(main.getFragmentManager().findFragmentById(R.id.FrameLayout_content) instanceof DashboardFragment);
        assertTrue(main.findViewById(R.id.LinearLayout_car).findViewById(android.R.id.icon).isSelected());

        SessionHelper.clearSession(main);
        // Wrong password with a tracker selected: Main sends the user to Login without the cover.
        App.storeAccount(App.LOGIN, "wrong", "");
        SessionHelper.selectTracker(App.TRACKER);
        assertLoginWithoutCover(App.next(Robolectric.buildActivity(Main.class).setup().get()));
    }

    @Test
    public void profileShowsTheAccountReloadsAndSelectsATracker() throws Exception {
        Main main = openProfile();
        final TextView name = (TextView) main.findViewById(R.id.textView_profile_name);
        App.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return name.getText().toString().equals("ИВАНОВ ИВАН ПЕТРОВИЧ");
            }
        });
        assertEquals("1250.50", text(main.findViewById(R.id.TextView_balance_value)));
        ListView list = (ListView) main.findViewById(android.R.id.list);
        // The list wraps its adapter for header views; 4 is the wrapper's count, and the rows
        // clicked later come from the wrapped adapter.
        ListAdapter rows = ((HeaderViewListAdapter) waitForRows(list, 4)).getWrappedAdapter();

        // The periodic reload brings the account back from the stand-in
        ContentValues renamed = new ContentValues();
        renamed.put("name", "X");
        // The name changes in the provider and in the label; the wait below passes only once the
        // reload after 31 s has written the name back.
        main.getContentResolver().update(UsersTable.CONTENT_URI, renamed, null, null);
        name.setText("X");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        App.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return name.getText().toString().equals("ИВАНОВ ИВАН ПЕТРОВИЧ");
            }
        });

        // Row 1 of the wrapped adapter is the other tracker; clicking it selects that IMEI and
        // puts the dashboard back.
        rows.getView(1, null, list).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(App.OTHER_TRACKER, AccountStore.getImei());
        assertTrue(main.getFragmentManager().findFragmentById(R.id.FrameLayout_content) instanceof DashboardFragment);
    }

    @Test
    public void signOutEndsTheSessionAndOpensLogin() throws Exception {
        Main main = openProfile();
        final String sessionId = AccountStore.getSessionId();
        ListView list = (ListView) main.findViewById(android.R.id.list);
        waitForRows(list, 4);
        // Position 3 of the wrapper is the sign-out row.
        list.getAdapter().getView(3, null, list).performClick();
        assertLoginWithoutCover(App.next(main));
        // Sign-out clears both the session id and the selection, and both read back as "".
        assertEquals("", AccountStore.getSessionId());
        assertEquals("", AccountStore.getImei());

        // The stand-in no longer knows the session
        App.storeAccount(App.LOGIN, App.PASSWORD, sessionId);
        final Result[] info = {null};
        // QueryRunner.request runs the loader with a plain listener, without any screen.
        QueryRunner.request(new AccountInfoLoader(), new QueryRunner.ResponseListener() {
            @Override
            public void onResponse(int code, Result result) {
                if (code == ResultCode.FINISHED.getCode()) {
                    info[0] = result;
                }
            }
        });
        App.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return info[0] != null;
            }
        });
        assertNotEquals(0, info[0].getCode());
    }

    @Test
    public void aNewReloadReplacesThePendingOneAndCancelDropsIt() {
        final StringBuilder calls = new StringBuilder();
        SessionHelper.scheduleReload(new SessionHelper.SessionListener() {
            @Override
            public void reloadSession() {
                calls.append("first;");
            }
        });
        SessionHelper.SessionListener second = new SessionHelper.SessionListener() {
            @Override
            public void reloadSession() {
                calls.append("second;");
            }
        };
        // This replaces the first pending reload: nothing has run at 29 s, and only "second;" has
        // run by 31 s.
        SessionHelper.scheduleReload(second);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals("", calls.toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("second;", calls.toString());

        // Scheduling and then cancelling leaves nothing to fire, even two minutes later.
        SessionHelper.scheduleReload(second);
        SessionHelper.cancelReload();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals("second;", calls.toString());
    }

    @Test
    public void aNewSelectionReplacesTheOldImei() {
        // selectTracker deletes before it inserts, so two selections leave one row holding the
        // latest IMEI.
        SessionHelper.selectTracker("1");
        SessionHelper.selectTracker("2");
        android.database.Cursor c = MivonoApplication.getAppContext().getContentResolver()
                .query(ru.mivono.control.provider.MivonoContract.ImeisTable.CONTENT_URI, null, null, null, null);
        assertEquals(1, c.getCount());
        c.close();
        assertEquals("2", AccountStore.getImei());
    }
}
