/*
 * Drives the vehicle dashboard screen: a live clock, sensor indicators, and tiles that send
 * control commands. On each resume it dims the command tiles, shows progress and starts two loads:
 * the last sensor data and the list of commands the device supports. For each load, a request
 * stores the data, then QueryRunner.query reads it back through createParams and delivers it to
 * onQueryResult. Progress is hidden once both loads have reported, which is tracked as bits in
 * loadedFlags. reloadSession is rescheduled through SessionHelper; when the server demands
 * authentication it logs in again with stored credentials and routes to Trackers if the account
 * changed, or to Login if the login fails. Taps on enabled tiles pick a command from the current
 * indicator state and send it at most once per five seconds.
 */
package ui.dashboard;

import base.BaseFragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import account.AccountInfoLoader;
import account.CommandSendRequest;
import account.CommandsRequest;
import account.LastSensorDataRequest;
import account.LoginRequest;

import app.query.QueryParams;
import app.query.QueryRunner;
import app.query.RequestType;
import app.request.ResultCode;

import store.AccountStore;

import helper.ActivityNavigator;
import helper.SessionHelper;

import java.util.Calendar;

import response.Result;

import ru.mivono.control.application.MivonoApplication;
import ru.mivono.control.auto.R;
import ru.mivono.control.ui.activity.Login;
import ru.mivono.control.ui.activity.Trackers;

/**
 * Acts as its own click listener, provider query callback and SessionHelper listener, so one
 * instance receives tile taps, cursor results and scheduled reloadSession calls.
 */
public class DashboardFragment extends BaseFragment implements View.OnClickListener, QueryRunner.QueryCallback, SessionHelper.SessionListener {
    /**
     * Set in onCreateView; updateClock writes to it, so it must not run before the view exists.
     */
    private TextView clockView = null;
    /**
     * Bit 1 is set when sensor data has been handled and bit 2 when commands have been read; the
     * value 3 means both loads finished, which hides progress. Cleared on every resume.
     */
    private int loadedFlags = 0;
    /**
     * With UNKNOWN the engine tile sends 1145; OFF is set when the command list contains 1224, and
     * the tile then toggles between 1224 and 1225 by ignition state.
     */
    private static final int ENGINE_STATE_UNKNOWN = 0;
    private static final int ENGINE_STATE_OFF = 1;
    /**
     * Time in milliseconds of the last command sent; starting at 0 lets the first command through.
     */
    private long lastRequestTime = 0;
    // UI state
    private int engineState = ENGINE_STATE_UNKNOWN;

    /**
     * Registered in onResume and unregistered in onPause, so the clock only updates while the
     * fragment is resumed; the system broadcasts ACTION_TIME_TICK once a minute.
     */
    private final BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_TIME_TICK)) {
                updateClock();
            }
        }
    };

    /**
     * Pads to two digits, e.g. 7 becomes "07" while 12 stays "12".
     */
    private String formatTwoDigits(int value) {
        return String.valueOf(value < 10 ? "0" + value : value);
    }

    /**
     * Drops the command silently if the previous one went out less than 5000 ms ago, e.g. after a
     * send at 6000 ms a tap at 10000 ms is ignored, while one at 11001 ms is sent.
     */
    private void sendCommand(int command) {
        if (lastRequestTime + 5000 < System.currentTimeMillis()) {
            // The timestamp is taken before the request goes out, so repeated taps are blocked
            // while it is in flight.
            lastRequestTime = System.currentTimeMillis();

            QueryRunner.request(new CommandSendRequest(command), new QueryRunner.ResponseListener() {
                @Override
                public void onResponse(int code, Result result) {
                    // A finished request with a nonzero result code shows the server's code and
                    // message; code 0 reports success and reloads sensor data so the indicators
                    // reflect the new state.
                    if (ResultCode.FINISHED.getCode() == code) {

                        String message = getStringRes(R.string.txt_complete_successful);
                        if (result.getCode() != 0) {
                            message = "Ошибка: " + result.getCode() + "\nОписание: " + result.getMessage();
                        } else {
                            reloadSession();
                        }

                        MivonoApplication.showToast(message);
                    } else if (code == ResultCode.ERROR_NETWORK.getCode() ||
                            code == ResultCode.ERROR_BASE.getCode() ||
                            code == ResultCode.ERROR_PARSING.getCode()) {
                        // Only network, base and parsing errors get a generic toast; any other
                        // code shows no message.
                        MivonoApplication.showToast(getStringRes(R.string.txt_error_happened));
                    }
                }
            });
        }
    }

    /**
     * Uses local time in 24-hour form, e.g. 9:05 in the evening is shown as "21:05".
     */
    private void updateClock() {
        Calendar calendar = Calendar.getInstance();
        int hours = calendar.get(Calendar.HOUR_OF_DAY);
        int minutes = calendar.get(Calendar.MINUTE);
        clockView.setText(formatTwoDigits(hours) + ":" + formatTwoDigits(minutes));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Shows the time at once instead of waiting for the next minute tick.
        updateClock();
    }

    /**
     * The view must be an ImageView because of the cast. API 16 and later use setImageAlpha, older
     * versions setAlpha(int). 127 dims a tile, 255 shows it fully.
     */
    void setViewAlpha(View view, int alpha) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ((ImageView) view).setImageAlpha(alpha);
        } else {
            ((ImageView) view).setAlpha(alpha);
        }
    }

    /**
     * Skipped once bit 2 of loadedFlags is set, so commands are fetched once per resume. On a
     * finished request with result code 0, the stored commands are queried and handled in
     * onQueryResult.
     */
    void loadCommands() {
        if ((loadedFlags & 2) == 0) {
            QueryRunner.request(new CommandsRequest(), new QueryRunner.ResponseListener() {
                @Override
                public void onResponse(int code, Result result) {
                    if (ResultCode.FINISHED.getCode() == code && result.getCode() == 0) {
                        QueryRunner.query(getHostActivity(), RequestType.GET_COMMANDS, DashboardFragment.this);
                    }
                }
            });
        }
    }

    /**
     * Returns null when the current layout has no such view, because layouts differ in which
     * indicators they hold; callers check for null.
     */
    View findSelectedView(int id, boolean isSelected) {
        View view = getRootView().findViewById(id);
        if (view == null) {
            return null;
        }
        view.setSelected(isSelected);
        return view;
    }

    /**
     * Also sets the enabled state; used to disable indicators until a sensor row turns them on.
     */
    View findSelectedEnabledView(int id, boolean isSelected, boolean isEnabled) {
        View view = getRootView().findViewById(id);
        if (view == null) {
            return null;
        }
        view.setSelected(isSelected);
        view.setEnabled(isEnabled);
        return view;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        // the build flavor is fixed at compile time
        if ((TextUtils.equals("auto", "ps")) || TextUtils.equals("auto", "baby")) {
            view = inflater.inflate(R.layout.fragment_main_car_2, container, false);
        } else if (TextUtils.equals("auto", "moto")) {
            view = inflater.inflate(R.layout.fragment_main_car_3, container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_main_car_4, container, false);
        }

        // The call tile must exist in every layout, since it is used without a null check; the map
        // tile is optional.
        View callButton = view.findViewById(R.id.LinearLayout_call);
        callButton.setOnClickListener(this);

        View map = view.findViewById(R.id.LinearLayout_map);
        if (map != null) {
            map.setOnClickListener(this);
        }

        // Stored for updateClock, which first runs from onActivityCreated after this method
        // returns.
        clockView = (TextView) view.findViewById(R.id.textView_timer);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; cancelling reloads keeps reloadSession from
        // running while paused.
        getHostActivity().unregisterReceiver(timeTickReceiver);
        SessionHelper.cancelReload();
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_TIME_TICK);
        getHostActivity().registerReceiver(this.timeTickReceiver, intentFilter);
        // The alarm, engine and security tiles start at alpha 127 with no click listener until the
        // command list enables them in onQueryResult.
        View view = getRootView().findViewById(R.id.LinearLayout_alarm);
        if (view != null) {
            View imageView = view.findViewById(R.id.ImageView);
            setViewAlpha(imageView, 127);
        }
        view = getRootView().findViewById(R.id.LinearLayout_engine_starting);
        if (view != null) {
            View imageView = view.findViewById(R.id.ImageView);
            setViewAlpha(imageView, 127);
        }
        view = getRootView().findViewById(R.id.LinearLayout_security);
        if (view != null) {
            View imageView = view.findViewById(R.id.ImageView);
            setViewAlpha(imageView, 127);
        }
        ((ActivityNavigator) getHostActivity()).showProgress();
        // Clearing both bits makes loadCommands fetch again and keeps progress visible until both
        // loads report.
        this.loadedFlags = 0;
        reloadSession();
        loadCommands();
    }

    @Override
    public void reloadSession() {
        // The response is split three ways: transport failures retry later, a good response
        // queries the stored sensor data, and an authentication demand or a nonzero result code
        // triggers a fresh login.
        QueryRunner.request(new LastSensorDataRequest(),
                new QueryRunner.ResponseListener() {
                    @Override
                    public void onResponse(int code, Result result) {
                        // Failures other than an authentication demand; a toast appears only when
                        // no network is connected, but a reload is scheduled either way.
                        if (ResultCode.FINISHED.getCode() != code && ResultCode.ERROR_AUTH_REQUIRED.getCode() != code) {
                            if (code == ResultCode.ERROR_NETWORK.getCode() ||
                                    code == ResultCode.ERROR_BASE.getCode() ||
                                    code == ResultCode.ERROR_PARSING.getCode()) {
                                NetworkInfo activeNetworkInfo = ((ConnectivityManager) getHostContext()
                                        .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                                if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
                                    Toast.makeText(getHostActivity(), R.string.txt_error_happened, Toast.LENGTH_LONG).show();
                                }
                                SessionHelper.scheduleReload(DashboardFragment.this);
                            }
                        } else if (ResultCode.ERROR_AUTH_REQUIRED.getCode() != code && result.getCode() == 0) {
                            // Reached only for a finished request with result code 0; loadCommands
                            // does nothing if commands were already read.
                            loadCommands();

                            QueryRunner.query(getHostActivity(), RequestType.GET_SENSOR_DATA, DashboardFragment.this);
                        } else {
                            // session expired: log in again with the stored credentials
                            SessionHelper.cancelReload();

                            // The login is captured before logging in so that, once account info
                            // is reloaded, a change of account can be detected.
                            final Pair<String, String> credentials = AccountStore.getCredentials();
                            final String tempLogin = AccountStore.getLogin();

                            // The chain is login, then account info, then a fresh reloadSession; a
                            // network, base or parsing failure at any step schedules a retry
                            // instead.
                            QueryRunner.request(
                                    new LoginRequest(credentials.first, credentials.second),
                                    new QueryRunner.ResponseListener() {
                                        @Override
                                        public void onResponse(int code, Result result) {
                                            if (ResultCode.FINISHED.getCode() == code) {
                                                // Result code 0 means the login succeeded; any other
                                                // code clears the session and returns to Login.
                                                if (result.getCode() == 0) {
                                                    QueryRunner.request(
                                                            new AccountInfoLoader(),
                                                            new QueryRunner.ResponseListener() {
                                                                @Override
                                                                public void onResponse(int code, Result result) {
                                                                    if (ResultCode.FINISHED.getCode() == code) {
                                                                        if (result.getCode() == 0) {
                                                                            // If the login is the same as before the relogin,
                                                                            // the dashboard carries on; a different account
                                                                            // sends the user to tracker selection and closes
                                                                            // this activity.
                                                                            if (tempLogin.equals(AccountStore.getLogin())) {
                                                                                reloadSession();
                                                                                loadCommands();
                                                                            } else {
                                                                                ((ActivityNavigator) getHostActivity()).hideProgress();
                                                                                launchActivity(new Intent(getHostActivity(), Trackers.class).putExtra("NoCover", true));
                                                                                getHostActivity().finish();
                                                                            }
                                                                        } else {
                                                                            // Account info came back with a nonzero code, so it
                                                                            // retries later instead of logging out.
                                                                            SessionHelper.scheduleReload(DashboardFragment.this);
                                                                        }
                                                                    } else if (code == ResultCode.ERROR_NETWORK.getCode() ||
                                                                            code == ResultCode.ERROR_BASE.getCode() ||
                                                                            code == ResultCode.ERROR_PARSING.getCode()) {
                                                                        SessionHelper.scheduleReload(DashboardFragment.this);
                                                                    }
                                                                }
                                                            });
                                                } else {
                                                    // The stored credentials were rejected, so the
                                                    // session is cleared before Login is shown.
                                                    SessionHelper.clearSession(getHostActivity());

                                                    ((ActivityNavigator) getHostActivity()).hideProgress();
                                                    launchActivity(new Intent(getHostActivity(), Login.class).putExtra("NoCover", true));
                                                    getHostActivity().finish();
                                                }
                                            } else if (code == ResultCode.ERROR_NETWORK.getCode() ||
                                                    code == ResultCode.ERROR_BASE.getCode() ||
                                                    code == ResultCode.ERROR_PARSING.getCode()) {
                                                SessionHelper.scheduleReload(DashboardFragment.this);
                                            }
                                        }
                                    });
                        }
                    }
                });

        // Runs on every call, before any response arrives, so each call asks SessionHelper for
        // another reload; the relogin branch cancels it first.
        SessionHelper.scheduleReload(this);
    }

    /**
     * Called by QueryRunner.query. Both cases read the whole table with all its columns and no
     * selection or sort order; any other request type gets null.
     */
    public QueryParams createParams(RequestType requestType) {
        QueryParams params = null;

        switch (requestType) {
            case GET_SENSOR_DATA: {

                params = new QueryParams(ru.mivono.control.provider.MivonoContract.SensorsTable.CONTENT_URI,
                        ru.mivono.control.provider.MivonoContract.SensorColumns.COLUMNS,
                        null,
                        null,
                        null);
            }
            break;

            case GET_COMMANDS: {
                params = new QueryParams(ru.mivono.control.provider.MivonoContract.CommandsTable.CONTENT_URI,
                        ru.mivono.control.provider.MivonoContract.CommandColumns.COLUMNS,
                        null,
                        null,
                        null);
            }
            break;
        }

        return params;
    }

    @Override
    public void onQueryResult(Cursor cursor, RequestType requestType) {
        // A null cursor counts as zero rows, so the handlers below only update the flags and reset
        // the indicators.
        int count = cursor != null ? cursor.getCount() : 0;

        switch (requestType) {
            case GET_SENSOR_DATA: {
                // Bit 1 marks sensor data; progress hides only when bit 2 is also set, e.g. 1 | 2
                // = 3.
                loadedFlags |= 1;
                if (loadedFlags == 3 && getHostActivity() != null) {
                    ((ActivityNavigator) getHostActivity()).hideProgress();
                }

                // This break leaves the outer switch, so the cursor is still closed at the end.
                if (getRootView() == null) {
                    break;
                }

                TextView TextView_BatteryVoltage = (TextView) getRootView().findViewById(R.id.textView_BatteryVoltage);

                View ImageView_Battery = null;
                View ImageView_Guard = null;
                View ImageView_Ignition = null;
                View ImageView_Alarm = null;
                View ImageView_DoorLock = null;
                TextView engineStartTextView = null;
                View item_view_security = null;
                View item_view_alarm = null;

                if (TextView_BatteryVoltage != null) {
                    ImageView_Battery = findSelectedView(R.id.imageView_Battery, false);
                    TextView_BatteryVoltage.setText("");
                }

                // Every indicator is reset to unselected before rows are applied, and guard and
                // alarm are also disabled, so a parameter missing from the cursor shows as off.
                ImageView_Guard = findSelectedEnabledView(R.id.imageView_Guard,
                        false, false);
                ImageView_Ignition = findSelectedView(R.id.imageView_Ignition,
                        false);
                ImageView_Alarm = findSelectedEnabledView(R.id.imageView_Alarm, false,
                        false);
                ImageView_DoorLock = findSelectedView(R.id.imageView_DoorLock, false);
                final View item_view_engine_starting = findSelectedView(R.id.LinearLayout_engine_starting, false);

                if (item_view_engine_starting != null) {
                    engineStartTextView = (TextView) item_view_engine_starting.findViewById(R.id.TextView);
                    engineStartTextView.setText(R.string.textView_main_car_engine_starting);
                }
                item_view_security = findSelectedView(R.id.LinearLayout_security, false);
                item_view_alarm = findSelectedView(R.id.LinearLayout_alarm, false);

                TextView TextView_accum = (TextView) getRootView().findViewById(R.id.textView_accum);
                // Each row holds the value in column 0 and the parameter name in column 1; unknown
                // names are ignored.
                for (int i = 0; i < count; i++) {
                    cursor.moveToPosition(i);
                    String param = cursor.getString(1);
                    String value = cursor.getString(0);
                    if (param.equals("external_voltage")) {
                        try {
                            // Rounds to two decimals, e.g. "12.347" gives 1234.7, rounded to 1235,
                            // then 12.35, shown as "12.35 V". An unparsable value leaves the text
                            // empty and the battery icon unselected.
                            float v = ((float) (Math.round(Float.valueOf(value) * 100))) / 100;
                            if (TextView_BatteryVoltage != null) {
                                TextView_BatteryVoltage.setText(v + " V");
                                if (ImageView_Battery != null) {
                                    ImageView_Battery.setSelected(true);
                                }
                            }
                        } catch (NumberFormatException e) {
                        }
                    } else if (param.equals("guard")) {
                        if (ImageView_Guard != null) {
                            // Boolean.valueOf is true only for "true" in any letter case, so "1"
                            // reads as false here.
                            boolean v = Boolean.valueOf(value);
                            ImageView_Guard.setEnabled(true);
                            ImageView_Guard.setSelected(v);
                            if (item_view_security != null) {
                                item_view_security.setSelected(v);
                            }
                        }
                    } else if (param.equals("ignition") || param.equals("engine_on")) {
                        // Both parameter names drive the same icon. When the engine tile exists,
                        // its label reads shutdown while the engine is on and starting while it is
                        // off.
                        if (ImageView_Ignition != null) {
                            boolean v = Boolean.valueOf(value);
                            ImageView_Ignition.setSelected(v);
                            if (item_view_engine_starting != null) {
                                item_view_engine_starting.setSelected(v);
                                if (v) {
                                    engineStartTextView.setText(R.string.textView_main_car_engine_shutdown);
                                } else {
                                    engineStartTextView.setText(R.string.textView_main_car_engine_starting);
                                }
                            }
                        }
                    } else if (param.equals("alarm")) {
                        if (ImageView_Alarm != null) {
                            // Unlike the other flags, alarm also accepts "1" as on.
                            boolean v = value.equals("1") ? true : Boolean.valueOf(value);
                            ImageView_Alarm.setSelected(v);
                            ImageView_Alarm.setEnabled(true);
                            if (item_view_alarm != null) {
                                item_view_alarm.setSelected(v);
                            }
                        }
                    } else if (param.equals("door_sensor")) {
                        if (ImageView_DoorLock != null) {
                            boolean v = Boolean.valueOf(value);
                            ImageView_DoorLock.setSelected(v);
                        }
                    } else if (param.equals("battery_percent")) {
                        // The battery-percent block is made visible once a value arrives; this
                        // method never hides it again.
                        if (TextView_accum != null) {
                            TextView_accum.setText(value + "% ");
                            getRootView().findViewById(R.id.LinearLayout_accum).setVisibility(View.VISIBLE);
                        }
                    }
                }

            }
            break;

            case GET_COMMANDS: {
                // Bit 2 marks commands as read, which also stops loadCommands from fetching again
                // until the next resume.
                loadedFlags |= 2;
                if (loadedFlags == 3 && getHostActivity() != null) {
                    ((ActivityNavigator) getHostActivity()).hideProgress();
                }

                if (getRootView() == null) {
                    break;
                }
                // Each row's column 0 is a command id. A supported id gives its tile a click
                // listener and full opacity.
                if (count > 0 && cursor.moveToFirst()) {
                    do {
                        int cid = Integer.valueOf(cursor.getString(0));
                        switch (cid) {
                            case 1104:
                                View linearLayout_alarm = getRootView().findViewById(R.id.LinearLayout_alarm);
                                if (linearLayout_alarm != null) {
                                    linearLayout_alarm.setOnClickListener(this);
                                    View imageview = linearLayout_alarm.findViewById(R.id.ImageView);
                                    setViewAlpha(imageview, 255);
                                }
                                break;
                            // Both ids enable the same security tile, matching the two commands
                            // onClick chooses between.
                            case 1153:
                            case 1154:
                                View linearLayout_security = getRootView().findViewById(R.id.LinearLayout_security);
                                if (linearLayout_security != null) {
                                    linearLayout_security.setOnClickListener(this);
                                    View imageview = linearLayout_security.findViewById(R.id.ImageView);
                                    setViewAlpha(imageview, 255);
                                }
                                break;
                            case 1224:
                                // Remembered so onClick toggles between 1224 and 1225 instead of
                                // sending 1145; nothing in this class resets it.
                                engineState = ENGINE_STATE_OFF;
                                // falls through: the engine button is enabled as well
                            case 1145:
                                View linearLayout_engine_starting = getRootView().findViewById(R.id.LinearLayout_engine_starting);
                                if (linearLayout_engine_starting != null) {
                                    linearLayout_engine_starting.setOnClickListener(this);
                                    View imageview = linearLayout_engine_starting.findViewById(R.id.ImageView);
                                    setViewAlpha(imageview, 255);
                                }
                                break;

                            default:
                                break;
                        }
                    } while (cursor.moveToNext());
                }
            }
            break;

            default:
                break;
        }

        // Closed here for every request type, so the cursor must not be used after this returns.
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Apart from call and map, which are wired in onCreateView, only tiles enabled by the command
     * list reach this method.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.LinearLayout_call: {
                // ACTION_DIAL opens the dialer with a preset number rather than placing the call.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+70000000000"));
                getHostActivity().startActivity(intent);
                return;
            }
            case R.id.LinearLayout_security: {
                View ImageView_Guard = getRootView().findViewById(R.id.imageView_Guard);
                if (ImageView_Guard != null) {
                    // The command is chosen from the guard icon's current state: off sends 1153,
                    // on sends 1154. After a success, reloadSession refreshes the icon.
                    boolean isSelected = ImageView_Guard.isSelected();
                    if (!isSelected) {
                        sendCommand(1153);
                    } else {
                        sendCommand(1154);
                    }
                }
                return;
            }
            case R.id.LinearLayout_alarm: {
                View ImageView_Alarm = getRootView().findViewById(R.id.imageView_Alarm);
                if (ImageView_Alarm != null) {
                    // Off sends 1104, on sends 1126.
                    boolean isSelected = ImageView_Alarm.isSelected();
                    if (!isSelected) {
                        sendCommand(1104);
                    } else {
                        sendCommand(1126);
                    }
                }
                return;
            }
            case R.id.LinearLayout_engine_starting: {
                // Without 1224 in the command list, engineState stays UNKNOWN and every tap sends
                // 1145; otherwise the ignition icon picks 1224 when off and 1225 when on.
                switch (engineState) {
                    case ENGINE_STATE_UNKNOWN:

                        sendCommand(1145);
                        break;
                    case ENGINE_STATE_OFF:
                        View ImageView_Ignition = getRootView().findViewById(R.id.imageView_Ignition);
                        if (ImageView_Ignition != null) {
                            boolean isSelected = ImageView_Ignition.isSelected();
                            if (!isSelected) {
                                sendCommand(1224);
                            } else {
                                sendCommand(1225);
                            }
                        }
                        break;
                }
                return;
            }

            case R.id.LinearLayout_map:
                ((ActivityNavigator) getHostActivity()).selectMap();
                return;

            default:
                return;
        }
    }
}
