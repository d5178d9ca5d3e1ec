/*
 * Wraps the activity's fragment manager for page changes; each getPageManager call builds a new
 * PageManager, and each beginTransaction opens a separate PageTransaction on that same manager.
 */
package base;

import android.app.Activity;
import android.app.FragmentManager;

/**
 * Активность, показывающая страницы-фрагменты.
 */
public class BaseActivity extends Activity {

    public PageManager getPageManager() {
        return new PageManager(getFragmentManager());
    }

    /** Начинает смену страниц */
    public static class PageManager {
        private final FragmentManager manager;

        PageManager(FragmentManager manager) {
            this.manager = manager;
        }

        public PageTransaction beginTransaction() {
            return new PageTransaction(manager);
        }
    }
}
