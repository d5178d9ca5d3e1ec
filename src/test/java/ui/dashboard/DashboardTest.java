/*
 * Tests Main's car tab under Robolectric after signing in through App, against the server the
 * tests run with. Each test builds Main, waits for its progress dialog to close, and then reads
 * view text, selected and enabled state, alpha, toasts and started intents. showSensors rewrites
 * the sensors table and reruns the sensor query. send clicks a command button and returns the
 * toast that answers it. Because a command changes the server's sensor values, the indicators are
 * re-read after each one. App.drain after every test lets pending requests finish before the next
 * test begins.
 */
package ui.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Calendar;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.query.QueryRunner;
import app.query.RequestType;
import helper.SessionHelper;
import ru.mivono.control.application.MivonoApplication;
import ru.mivono.control.auto.R;
import ru.mivono.control.provider.MivonoContract.SensorsTable;
import ru.mivono.control.provider.MivonoContract.UsersTable;
import ru.mivono.control.ui.activity.Login;
import ru.mivono.control.ui.activity.Main;
import store.AccountStore;
import support.App;

/** The car tab's sensors, clock, commands, call and map, through the stand-in */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    /**
     * Holds the Main built by open(); reopenCar keeps the same activity and only asks it for a new
     * car page.
     */
    private Main main;

    @After
    public void drain() throws Exception {
        App.drain();
    }

    /** Main's car tab for the chosen tracker, once sensors and commands are both in */
    private void openCar(String imei) throws Exception {
        // The account and the chosen tracker have to be stored before Main is built, which open()
        // then does.
        App.signIn(imei);
        open();
    }

    private void open() throws Exception {
        main = Robolectric.buildActivity(Main.class, new Intent().putExtra("NoCover", true)).setup().get();
        // Checked here because waitForNoProgress calls isShowing on the latest dialog, which would
        // fail outright if no dialog had been shown.
        assertNotNull(ShadowDialog.getLatestDialog());
        waitLoaded();
    }

    /** A new car page, whose first command isn't held back by the last page's */
    private void reopenCar() throws Exception {
        main.selectCar();
        waitLoaded();
    }

    private void waitLoaded() throws Exception {
        App.waitForNoProgress();
    }

    private View view(int id) {
        return main.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private static String clock() {
        // Formats the current time as zero-padded 24-hour minutes; for example 9:05 in the evening
        // gives "21:05".
        Calendar now = Calendar.getInstance();
        return String.format("%02d:%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
    }

    private ImageView buttonImage(int id) {
        return (ImageView) view(id).findViewById(R.id.ImageView);
    }

    /**
     * Polls, because an indicator changes only after the command's reply and the sensor data that
     * follows it have been handled.
     */
    private void waitUntil(final int id, final boolean selected) throws Exception {
        App.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return view(id).isSelected() == selected;
            }
        });
    }

    /** Clicks a command button and waits for the toast it ends with */
    private String send(int button) throws Exception {
        // The toast count is taken before the click so that an earlier toast cannot satisfy the
        // wait.
        final int shown = ShadowToast.shownToastCount();
        view(button).performClick();
        App.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.shownToastCount() > shown;
            }
        });
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Arguments alternate name and value; for example ("alarm", "1", "guard", "1") inserts two
     * rows. An odd count throws on the last name.
     */
    private void showSensors(String... pairs) throws Exception {
        // Every row is deleted first, so only the given sensors exist; a sensor left out counts as
        // absent.
        main.getContentResolver().delete(SensorsTable.CONTENT_URI, null, null);
        for (int i = 0; i < pairs.length; i += 2) {
            ContentValues values = new ContentValues();
            values.put("name", pairs[i]);
            values.put("value", pairs[i + 1]);
            main.getContentResolver().insert(SensorsTable.CONTENT_URI, values);
        }
        DashboardFragment dashboard = (DashboardFragment) main.getFragmentManager().findFragmentById(R.id.FrameLayout_content);
        // Reruns the sensor request with the dashboard fragment as its listener; the drain then
        // lets it finish before the caller asserts.
        QueryRunner.query(main, RequestType.GET_SENSOR_DATA, dashboard);
        App.drain();
    }

    @Test
    public void sensorsClockAndPolling() throws Exception {
        openCar(App.OTHER_TRACKER);
        assertEquals("11.9 V", text(R.id.textView_BatteryVoltage));
        assertTrue(view(R.id.imageView_Battery).isSelected());
        assertTrue(view(R.id.imageView_Guard).isSelected());
        assertTrue(view(R.id.LinearLayout_security).isSelected());
        assertTrue(view(R.id.imageView_DoorLock).isSelected());
        assertFalse(view(R.id.imageView_Alarm).isSelected());
        assertTrue(view(R.id.imageView_Alarm).isEnabled());
        assertEquals("54% ", text(R.id.textView_accum));
        assertEquals(View.VISIBLE, view(R.id.LinearLayout_accum).getVisibility());
        assertEquals(main.getString(view(R.id.imageView_Ignition).isSelected()
                        ? R.string.textView_main_car_engine_shutdown : R.string.textView_main_car_engine_starting),
                ((TextView) view(R.id.LinearLayout_engine_starting).findViewById(R.id.TextView)).getText().toString());

        ((TextView) view(R.id.textView_timer)).setText("");
        // The timer is blanked first, so only the tick can refill it. Both the minute before the
        // tick and the minute after are accepted, since the clock may turn over in between.
        String before = clock();
        main.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        // The broadcast reaches its receiver only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text(R.id.textView_timer).equals(before) || text(R.id.textView_timer).equals(clock()));

        ((TextView) view(R.id.textView_BatteryVoltage)).setText("");
        // The voltage is blanked and the looper clock is moved 31 seconds; the periodic sensor
        // request must then refill it once its reply is handled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        App.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(R.id.textView_BatteryVoltage).equals("11.9 V");
            }
        });
    }

    @Test
    public void sensorReadingRules() throws Exception {
        openCar(App.TRACKER);
        assertEquals("12.63 V", text(R.id.textView_BatteryVoltage));

        // 12.345 is shown to two decimals as 12.35. Alarm counts "1" as on, but guard does not, so
        // guard stays unselected while still enabled because its row exists.
        showSensors("external_voltage", "12.345", "alarm", "1", "guard", "1");
        assertEquals("12.35 V", text(R.id.textView_BatteryVoltage));
        assertTrue(view(R.id.imageView_Alarm).isSelected());
        assertFalse(view(R.id.imageView_Guard).isSelected());
        assertTrue(view(R.id.imageView_Guard).isEnabled());

        // "none" clears the voltage and the battery indicator. Alarm accepts "TRUE" in capitals,
        // and engine_on switches the engine label to shutdown. Guard now has no row, so it is
        // disabled.
        showSensors("external_voltage", "none", "alarm", "TRUE", "engine_on", "true");
        assertEquals("", text(R.id.textView_BatteryVoltage));
        assertFalse(view(R.id.imageView_Battery).isSelected());
        assertTrue(view(R.id.imageView_Alarm).isSelected());
        assertTrue(view(R.id.imageView_Ignition).isSelected());
        assertEquals(main.getString(R.string.textView_main_car_engine_shutdown),
                ((TextView) view(R.id.LinearLayout_engine_starting).findViewById(R.id.TextView)).getText().toString());
        assertFalse(view(R.id.imageView_Guard).isEnabled());
    }

    @Test
    public void commandsEnableTheirButtonsAndAClickSendsOncePerFiveSeconds() throws Exception {
        openCar(App.TRACKER);
        // Every button shows full alpha, 255, and has a listener, because this tracker lists a
        // command for each.
        for (int button : new int[]{R.id.LinearLayout_security, R.id.LinearLayout_alarm, R.id.LinearLayout_engine_starting}) {
            assertEquals(255, buttonImage(button).getImageAlpha());
            assertTrue(view(button).hasOnClickListeners());
        }

        boolean guard = view(R.id.imageView_Guard).isSelected();
        // The guard command's success toast comes first; the indicator flips only when new sensor
        // data arrives, so it is awaited separately.
        assertEquals(main.getString(R.string.txt_complete_successful), send(R.id.LinearLayout_security));
        waitUntil(R.id.imageView_Guard, !guard);

        // A second click within five seconds sends nothing. The toast count and the guard state
        // must both be unchanged after draining.
        int shown = ShadowToast.shownToastCount();
        view(R.id.LinearLayout_security).performClick();
        App.drain();
        assertEquals(shown, ShadowToast.shownToastCount());
        assertEquals(!guard, view(R.id.imageView_Guard).isSelected());
    }

    @Test
    public void eachIndicatorStateSelectsItsCommand() throws Exception {
        openCar(App.TRACKER);
        // Alarm: 1104 when off, 1126 when on; the engine, with 1224 listed: 1224 when off, 1225 when on
        for (int[] pair : new int[][]{{R.id.LinearLayout_alarm, R.id.imageView_Alarm},
                {R.id.LinearLayout_engine_starting, R.id.imageView_Ignition}}) {
            // Two rounds per button take the indicator from one state to the other and back, so
            // both commands of each pair are sent. reopenCar between rounds gets past the
            // five-second hold.
            for (int round = 0; round < 2; round++) {
                boolean on = view(pair[1]).isSelected();
                assertEquals(main.getString(R.string.txt_complete_successful), send(pair[0]));
                waitUntil(pair[1], !on);
                reopenCar();
            }
        }

        // Without 1224 the engine button sends 1145; the guard, on, sends 1154, which this tracker refuses
        SessionHelper.selectTracker(App.OTHER_TRACKER);
        // A reopened car page is needed so that the newly selected tracker's commands and sensors
        // are loaded.
        reopenCar();
        // Alpha 127 instead of 255 and no click listener mark the alarm button as unavailable for
        // this tracker.
        assertEquals(127, buttonImage(R.id.LinearLayout_alarm).getImageAlpha());
        assertFalse(view(R.id.LinearLayout_alarm).hasOnClickListeners());
        assertTrue(view(R.id.imageView_Guard).isSelected());
        // The toast joins the server's error code 4 and its message on two lines.
        assertEquals("Ошибка: 4\nОписание: Команда 1154 не поддерживается трекером", send(R.id.LinearLayout_security));
        // Another new page, so the engine command is not held back by the guard command sent just
        // before.
        reopenCar();
        assertEquals(main.getString(R.string.txt_complete_successful), send(R.id.LinearLayout_engine_starting));
        waitUntil(R.id.imageView_Ignition, true);
    }

    @Test
    public void anUnknownSessionIsRenewedOrRefusedCredentialsOpenLogin() throws Exception {
        App.signIn(App.TRACKER);
        // Every users row is given an unknown session, so Main must sign in again with the stored
        // credentials before the sensors can load.
        ContentValues stale = new ContentValues();
        stale.put("sessionId", "stale");
        ContentResolver resolver = MivonoApplication.getAppContext().getContentResolver();
        resolver.update(UsersTable.CONTENT_URI, stale, null, null);
        open();
        App.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(R.id.textView_BatteryVoltage).endsWith(" V");
            }
        });
        assertNotEquals("stale", AccountStore.getSessionId());

        // With the session unknown and the password wrong as well, renewal fails. Main should then
        // finish, start Login, and pass NoCover on as true.
        stale.put("password", "wrong");
        resolver.update(UsersTable.CONTENT_URI, stale, null, null);
        Intent next = App.next(Robolectric.buildActivity(Main.class, new Intent().putExtra("NoCover", true)).setup().get());
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("NoCover", false));
    }

    @Test
    public void callOpensTheDialer() throws Exception {
        openCar(App.TRACKER);
        // The call button starts the dialer itself, so the intent is checked without waiting.
        view(R.id.LinearLayout_call).performClick();
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+70000000000", dial.getDataString());
    }

    @Test
    public void mapOpensThePortalOrSaysItCannot() throws Exception {
        openCar(App.TRACKER);
        // The expected page embeds the current session id and the tracker's IMEI, so it changes
        // with each sign-in.
        String page = "https://portal.example/monitoring?flavor=auto&locale=ru_RU&sessionid="
                + AccountStore.getSessionId() + "&imei=" + App.TRACKER;
        // The map button appears both in the tab bar (the car tab's parent) and in the content
        // frame. Both must open the same page.
        View tabs = (View) view(R.id.LinearLayout_car).getParent();
        tabs.findViewById(R.id.LinearLayout_map).performClick();
        assertEquals(page, shadowOf(main).getNextStartedActivity().getDataString());
        view(R.id.FrameLayout_content).findViewById(R.id.LinearLayout_map).performClick();
        Intent map = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals(page, map.getDataString());

        // With no users row, there is no session to build the page from, so the map click ends in
        // the error toast instead.
        main.getContentResolver().delete(UsersTable.CONTENT_URI, null, null);
        tabs.findViewById(R.id.LinearLayout_map).performClick();
        assertEquals(main.getString(R.string.txt_error_map), ShadowToast.getTextOfLatestToast());
    }
}
