/*
 * Keeps the application context in a static field set in onCreate, so static helpers can show long
 * toasts without a context argument; before onCreate runs, getAppContext returns null.
 */
package ru.mivono.control.application;

import android.app.Application;
import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

public class MivonoApplication extends Application {

    private static Context context;

    public static Context getAppContext() {
        return MivonoApplication.context;
    }

    private void setContext(Context context) {
        MivonoApplication.context = context;
    }

    public static void showToastResource(int resource) {
        showToast(getAppContext().getString(resource));
    }

    public static void showToast(String text) {
        Context context = getAppContext();
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        // getView() may return null, and in that case the toast is shown without centering the
        // message.
        TextView v = toast.getView() == null ? null : (TextView) toast.getView().findViewById(android.R.id.message);
        if (v != null)
            v.setGravity(Gravity.CENTER_HORIZONTAL);
        toast.show();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        setContext(getApplicationContext());
    }
}
