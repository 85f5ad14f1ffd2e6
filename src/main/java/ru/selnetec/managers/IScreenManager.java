/*
 * Contract for the navigation layer: moving between screens, keeping history, building and locking
 * the menu, and blocking input while data loads. It exposes the current, previous and menu screens
 * and the pool of open screens to other managers. ConditionManager reads getCurrentScreen and
 * getMenu to find elements for screen-field bindings.
 */
package ru.selnetec.managers;

import android.support.v4.app.FragmentActivity;

import java.util.List;
import java.util.Map;

import ru.selnetec.configuration.proto.Element;

import templates.ExtElement;

public interface IScreenManager {

    /**
     * Passed to screenUpdate to choose which screens are refreshed or rebuilt.
     */
    enum UpdateScreen {
        ALL,
        PREVIOUS,
        REBUILD_PREVIOUS,
        REBUILD,
    };

    /**
     * Passed to setMode to lock or unlock the menu.
     */
    enum MenuMode {
        LOCK, UNLOCK
    }

    void back();

    void backUser();

    void closeMenu();

    /**
     * ConditionManager searches this screen first, then getMenu, for the element a screen-field
     * binding names.
     */
    ExtElement getCurrentScreen();

    List<String> getCurrentScreenParams();

    List<String> getEmptyScreenParams();

    /**
     * активность, на которой находится приложение
     */
    FragmentActivity getFragmentActivity();

    /**
     * @return id стартового экрана
     */
    int getMainScreenId();

    /**
     * экран, в котором строится меню
     */
    ExtElement getMenu();

    /**
     * пул открытых экранов
     */
    List<ExtElement> getPoolScreen();

    /**
     * предыдущий экран
     */
    ExtElement getPrevScreen();

    /**
     * Screens are identified by an Integer here and in showScreen, but IActionManager.showScreen
     * takes a String id.
     */
    Map<String, String> getScreenData(Integer screenId, List<Element> listScreenBinding);

    /**
     * блокировать пользовательский ввод при загрузке данных
     */
    void lockScreen();

    /**
     * снять блокировку пользовательского ввода
     */
    void unlockScreen();

    void removeProgressBar();

    void saveToHistory(int screenId, int transitionType);

    void screenUpdate(UpdateScreen type);

    void setEnableBottomNavigationMenu(boolean isBottomNavigationMenu);

    void setFragmentActivity(FragmentActivity fragmentActivity);

    void setInternetConnectionCheckTask(final int timeout, final String taskName);

    void setMainScreenId(int mainScreenId);

    void setMode(MenuMode mode);

    void showScreen(Integer screenId, List<String> params);

    void buildMenu();

    void buildMenu(Element menuElement);

}
