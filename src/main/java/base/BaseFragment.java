/*
 * Gives page fragments short access to their host activity, context, root view and string
 * resources, and a way to start activities, all through Fragment's own calls.
 */
package base;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.view.View;

/**
 * Страница активности.
 */
public class BaseFragment extends Fragment {

    /**
     * getActivity returns null while the fragment is not attached, so this and getHostContext do
     * too.
     */
    public Activity getHostActivity() {
        return getActivity();
    }

    public Context getHostContext() {
        return getActivity();
    }

    public View getRootView() {
        return getView();
    }

    public String getStringRes(int id) {
        return getHostActivity().getString(id);
    }

    public void launchActivity(Intent intent) {
        startActivity(intent);
    }

    /** Вызывается вместо super.onResume() из переопределённого onResume */
    protected void beforeResume() {
        // Written inside this class, super binds to Fragment.onResume, not to a subclass override,
        // so calling it from that override does not loop back.
        super.onResume();
    }
}
