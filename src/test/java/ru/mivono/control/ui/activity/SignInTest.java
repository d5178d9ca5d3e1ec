/*
 * Drives the Login screen under Robolectric by filling its name and password fields and clicking
 * the submit button, then checks what follows. A right password should finish Login, start
 * Trackers, store the session and the credentials, and later fill the tracker-object table. A
 * wrong one should keep Login open with both fields red and leave no session. Each test ends with
 * App.drain, so that requests still running cannot write into the next test's database.
 */
package ru.mivono.control.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Looper;
import android.widget.EditText;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.mivono.control.auto.R;
import ru.mivono.control.provider.MivonoContract;
import store.AccountStore;
import support.App;

/** Sign in from Login through the stand-in */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @After
    public void drain() throws Exception {
        App.drain();
    }

    /**
     * Shared by both tests; the sign-in it starts is answered asynchronously, so callers wait
     * before checking the outcome.
     */
    private Login submit(String login, String password) {
        // setup() takes the activity through create, start and resume, so the views exist before
        // they are filled.
        final Login activity = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) activity.findViewById(R.id.editText_name)).setText(login);
        ((EditText) activity.findViewById(R.id.editText_password)).setText(password);
        activity.findViewById(R.id.button_processing).performClick();
        return activity;
    }

    @Test
    public void rightPasswordOpensTrackersWithTheSessionStored() throws Exception {
        final Login activity = submit(App.LOGIN, App.PASSWORD);
        // App.next polls until Login is finishing and then returns the intent it started, so this
        // only passes once the sign-in reply has been handled.
        assertEquals(Trackers.class.getName(), App.next(activity).getComponent().getClassName());
        assertEquals(32, AccountStore.getSessionId().length());
        assertEquals(App.LOGIN, AccountStore.getCredentials().first);
        assertEquals(App.PASSWORD, AccountStore.getCredentials().second);

        // The tracker-object rows arrive after Login has already moved on, so the table is polled
        // on the main looper rather than read once.
        App.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Sorting by imei fixes which row comes first, so the objId check always looks at
                // the same tracker.
                Cursor c = activity.getContentResolver().query(MivonoContract.TrackerObjIdsTable.CONTENT_URI,
                        new String[]{"imei", "objId"}, null, null, "imei");
                boolean filled = c.getCount() == 2 && c.moveToFirst() && c.getString(1).equals("5001");
                // The cursor is closed on every poll, since idleUntil may call this up to 2000
                // times before it gives up.
                c.close();
                return filled;
            }
        });
    }

    @Test
    public void wrongPasswordKeepsLoginWithBothFieldsRed() throws Exception {
        final Login activity = submit(App.LOGIN, "wrong");
        final EditText name = (EditText) activity.findViewById(R.id.editText_name);
        final EditText password = (EditText) activity.findViewById(R.id.editText_password);
        // idleUntil runs the looper without moving its clock, so each poll advances the clock 50
        // ms itself; otherwise the animation would never start.
        App.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Frames run the shake, whose start turns the fields red
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                return name.getCurrentTextColor() == Color.RED;
            }
        });
        // Both fields turn red together, so once the name is red the password needs no wait of its
        // own.
        assertEquals(Color.RED, password.getCurrentTextColor());
        assertFalse(activity.isFinishing());
        // No activity was started, so the failed sign-in opened no other screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(AccountStore.getSessionId().isEmpty());
        assertEquals("", AccountStore.getCredentials().second);
    }
}
