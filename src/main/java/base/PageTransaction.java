package base;

import android.app.FragmentTransaction;

/**
 * Смена страниц (фрагментов) в контейнере активности.
 */
public class PageTransaction {
    private final FragmentTransaction transaction;

    PageTransaction(FragmentTransaction transaction) {
        this.transaction = transaction;
    }

    public PageTransaction replace(int containerId, BaseFragment fragment) {
        transaction.replace(containerId, fragment);
        return this;
    }

    public int commit() {
        return transaction.commit();
    }
}
