/*
 * Shows the account profile as a list: a header with the user's name and balance, tracker rows
 * from ProfileAdapter, and a footer button that logs out. On each resume it shows progress and
 * calls reloadSession. That call loads account info from the server, then queries the stored
 * trackers and user record, which arrive in onQueryResult; it also asks SessionHelper to repeat
 * the reload until onPause cancels it. Logging out ends on the Login screen, and tapping a tracker
 * selects it and switches to the car view.
 */
package ui.dashboard;

import base.BaseFragment;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import account.AccountInfoLoader;
import account.LogoutRequest;

import app.query.QueryParams;
import app.query.QueryRunner;
import app.query.RequestType;
import app.request.ResultCode;

import helper.ActivityNavigator;
import helper.ProfileAdapter;
import helper.SessionHelper;

import response.Result;

import ru.mivono.control.auto.R;
import ru.mivono.control.ui.activity.Login;

public class ProfileFragment extends BaseFragment implements QueryRunner.ResponseListener, QueryRunner.QueryCallback, View.OnClickListener, SessionHelper.SessionListener {
    ListView listView = null;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // listView comes from onCreateView, which runs first. The header and footer are added
        // before setAdapter, which older Android versions require.
        LayoutInflater layoutInflater = getHostActivity().getLayoutInflater();
        View item_view_button = layoutInflater.inflate(R.layout.list_item_button, null);

        TextView exit = (TextView) item_view_button.findViewById(android.R.id.text1);
        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ActivityNavigator) getHostActivity()).showProgress();
                // The fragment itself receives the logout result in onResponse.
                QueryRunner.request(new LogoutRequest(), ProfileFragment.this);
            }
        });
        exit.setText(R.string.textView_profile_exit_label);

        View item_view_info = layoutInflater.inflate(R.layout.header_profile, null);
        listView.addHeaderView(item_view_info, null, false);
        listView.addFooterView(item_view_button);

        // Starts without a cursor; the trackers query supplies one later through updateCursor.
        adapter = new ProfileAdapter(null, getHostActivity(), this);
        listView.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_profile, container, false);
        this.listView = (ListView) view.findViewById(android.R.id.list);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        SessionHelper.cancelReload();
    }

    @Override
    public void onResume() {
        super.beforeResume();
        ((ActivityNavigator) getHostActivity()).showProgress();

        reloadSession();
    }

    @Override
    public void onResponse(int code, Result result) {
        // Handles only the logout response. On success, or on a network, base or parsing error,
        // the session is cleared locally anyway and Login opens, with a toast only for errors;
        // other codes leave the screen as it is.
        if (ResultCode.FINISHED.getCode() == code ||
                code == ResultCode.ERROR_NETWORK.getCode() ||
                code == ResultCode.ERROR_BASE.getCode() ||
                code == ResultCode.ERROR_PARSING.getCode()) {
            if (ResultCode.FINISHED.getCode() != code) {
                Toast.makeText(getHostActivity(), R.string.txt_error_happened, Toast.LENGTH_LONG).show();
            }
            SessionHelper.clearSession(getHostActivity());

            ((ActivityNavigator) getHostActivity()).hideProgress();
            launchActivity(new Intent(getHostActivity(), Login.class).putExtra("NoCover", true));

            getHostActivity().finish();
        }
    }

    @Override
    public void reloadSession() {
        QueryRunner.request(new AccountInfoLoader(), new QueryRunner.ResponseListener() {
            @Override
            public void onResponse(int code, Result result) {
                // Runs on any finished request, whatever its result code, so previously stored
                // data is still shown.
                if (ResultCode.FINISHED.getCode() == code) {
                    QueryRunner.query(getHostActivity(), RequestType.GET_TRACKERS, ProfileFragment.this);
                    QueryRunner.query(getHostActivity(), RequestType.GET_USER_INFO, ProfileFragment.this);
                }
            }
        });

        // Called on every pass, so reloads keep being requested until onPause cancels them.
        SessionHelper.scheduleReload(this);
    }

    @Override
    public QueryParams createParams(RequestType requestType) {
        QueryParams params = null;

        switch (requestType) {
            case GET_TRACKERS:

                params = new QueryParams(ru.mivono.control.provider.MivonoContract.TrackersTable.CONTENT_URI,
                        ru.mivono.control.provider.MivonoContract.TrackerColumns.COLUMNS,
                        null,
                        null,
                        null);
                break;

            case GET_USER_INFO:
                params = new QueryParams(ru.mivono.control.provider.MivonoContract.UsersTable.CONTENT_URI,
                        ru.mivono.control.provider.MivonoContract.UserColumns.COLUMNS,
                        null,
                        null,
                        null);
                break;
        }

        return params;
    }

    @Override
    public void onQueryResult(Cursor cursor, RequestType requestType) {
        switch (requestType) {
            case GET_TRACKERS: {
                // Progress is hidden only when updateCursor returns true; the cursor is handed to
                // the adapter and is not closed here.
                if (adapter.updateCursor(cursor) && getHostActivity() != null) {
                    ((ActivityNavigator) getHostActivity()).hideProgress();
                }
            }
            break;

            case GET_USER_INFO: {
                // Progress is hidden for user info regardless of the data. Column 1 is the name
                // and column 2 the balance; any failure reading them or finding the views is
                // printed and ignored.
                if (getHostActivity() != null) {
                    ((ActivityNavigator) getHostActivity()).hideProgress();
                }
                if (cursor != null) {
                    try {
                        ((TextView) getRootView()
                                .findViewById(R.id.textView_profile_name))
                                .setText(cursor.getString(1));
                        ((TextView) getRootView().findViewById(R.id.TextView_balance_value))
                                .setText(cursor.getString(2));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            break;
        }
    }

    /**
     * Null until onActivityCreated creates it.
     */
    private ProfileAdapter adapter = null;

    @Override
    public void onClick(View view) {
        // Views routed here must carry a tag; its text becomes the selected tracker id before the
        // host switches to the car screen.
        Object tag = view.getTag();

        SessionHelper.selectTracker(tag.toString());

        ((ActivityNavigator) getHostActivity()).selectCar();
    }
}
