package base;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

/**
 * Смена страниц (фрагментов) в контейнере активности.
 */
public class PageTransaction {
    private final FragmentManager manager;
    private final FragmentTransaction transaction;

    PageTransaction(FragmentManager manager) {
        this.manager = manager;
        this.transaction = manager.beginTransaction();
    }

    /**
     * Показанная страница убирается отдельно и раньше, чтобы она остановилась (и отменила своё
     * обновление) до запуска новой.
     */
    public PageTransaction replace(int containerId, BaseFragment fragment) {
        manager.executePendingTransactions();
        Fragment shown = manager.findFragmentById(containerId);
        if (shown != null) {
            manager.beginTransaction().remove(shown).commitNow();
        }
        transaction.add(containerId, fragment);
        return this;
    }

    public int commit() {
        return transaction.commit();
    }
}
