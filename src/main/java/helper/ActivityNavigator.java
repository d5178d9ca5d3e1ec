package helper;

/**
 * Переходы между вкладками главного экрана и диалог ожидания.
 */
public interface ActivityNavigator {
    void selectCar();

    void selectMap();

    void showProgress();

    void hideProgress();
}
