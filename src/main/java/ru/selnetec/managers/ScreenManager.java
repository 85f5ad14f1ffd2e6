/*
 * Drives navigation for an Android activity whose screens are BlankFragment instances stacked in
 * the R.id.main_fragment container. It keeps a parallel stack of screen ids and open flags, and
 * each fragment's tag is its screen id as a string, which is how back handling and previous-screen
 * updates find it. showScreen records history, optionally clears everything and calls buildScreen
 * for the fragment transaction, while back and backUser unwind both stacks together. Screen
 * parameters travel as string lists read at fixed *_INDEX positions. A drawer or bottom-bar menu
 * is loaded through a DatasetCollector and built on the UI thread, and a one-shot timer shows a
 * connection error when a requested screen never appears.
 */
package ru.selnetec.managers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.orhanobut.logger.Logger;
import com.yandex.metrica.YandexMetrica;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import ru.selnetec.configuration.proto.Element;
import ru.selnetec.configuration.proto.EventType;
import ru.selnetec.fragment.BlankFragment;
import ru.selnetec.fragment.DialogFragment;
import ru.selnetec.lk.R;
import ru.selnetec.logix.Logix;
import ru.selnetec.screenbuilder.DatasetCollector;
import ru.selnetec.utils.TimerManager;

import templates.ElementBuilder;
import templates.ExtElement;
import templates.ICallback;
import templates.LanguageConstants;

/**
 * One instance per process, reached through getInstance; history, current id and menu state live
 * in it for as long as that static instance exists.
 */
public class ScreenManager implements IScreenManager {
    private static final String TAG = "ScreenManager";

    /**
     * Same text as TASK_CHECK_CURRENT_SCREEN_NOT_EMPTY, so a caller passing this public name to
     * setInternetConnectionCheckTask selects the same timer case.
     */
    public static final String CHECK_CURRENT_SCREEN_NOT_EMPTY = "CHECK_CURRENT_SCREEN_NOT_EMPTY";
    public static final String CHECK_REACHABILITY_HOST = "CHECK_REACHABILITY_HOST";

    // Флаги открытия экрана
    public static final int FLAG_ADD_TO_TASK = 0;
    /**
     * Read from FLAG_SCREEN_INDEX; clearing the task empties the history and the whole fragment
     * back stack before the new screen replaces the container content.
     */
    public static final int FLAG_CLEAR_TASK = 1;
    /**
     * Has the same value as FLAG_ADD_TO_TASK, so buildScreen treats it as adding a screen on top.
     */
    public static final int FLAG_NONE = 0;
    /**
     * Value 2 also equals RELOAD_SCREEN_INDEX, which showScreen compares the flag against, so a
     * flag of 2 for the screen already current updates it in place instead of opening anything.
     */
    public static final int FLAG_SHOW_MODAL = 2;

    // Индексы в списке параметров экрана
    public static final int SCREEN_ID_INDEX = 0;
    /**
     * Positions in the string list given to showScreen and buildScreen; getEmptyScreenParams fills
     * slots in this order, and the flag and indicator slots are parsed with Integer.parseInt.
     */
    public static final int FLAG_SCREEN_INDEX = 1;
    public static final int RELOAD_SCREEN_INDEX = 2;
    public static final int IS_SECURE_INDEX = 3;
    public static final int SHOW_INDICATOR_INDEX = 4;
    public static final int HASH_SCREEN_INDEX = 5;

    // TODO: разобраться со временем таймаута запроса(нужно ли оно вообще.)

    private static final String DEFAULT_EXIT_MESSAGE = "Нажмите ещё раз, чтобы выйти";
    public static final int DEFAULT_TIMEOUT_REQUEST = 95000;
    public static final int REACHABILITY_TIMEOUT_REQUEST = 5000;
    /**
     * Milliseconds that showScreen gives the empty-screen watchdog before the connection error is
     * shown.
     */
    public static final int SCREEN_TIMEOUT_REQUEST = 15000;

    /**
     * The soft keyboard counts as open when the hidden part of the window is taller than root
     * height divided by this value.
     */
    private static final int KEYBOARD_MIN_PROPORTION = 4; //  доля экрана
    /**
     * Name of the one-shot timer task; showScreen schedules it and deletes it after a build, and
     * setInternetConnectionCheckTask acts only on this name.
     */
    private static final String TASK_CHECK_CURRENT_SCREEN_NOT_EMPTY = "CHECK_CURRENT_SCREEN_NOT_EMPTY";
    /**
     * Error name reported to analytics when the watchdog fires and no current screen exists.
     */
    private static final String EMPTY_APP_AND_EMPTY_CURRENT_SCREEN = "EMPTY_APP_AND_EMPTY_CURRENT_SCREEN";
    @SuppressLint("StaticFieldLeak")
    private static ScreenManager sScreenManager;

    /**
     * Set by setFragmentActivity; lockScreen, unlockScreen, closeMenu, setMode, back and
     * buildScreenDialog call through it directly, so it must be set first.
     */
    private FragmentActivity mFragmentActivity; // Главная Активити
    /**
     * Window in milliseconds in which a second back press on the last screen ends the process.
     */
    private static final int BACK_USER_DELAY_MILLIS = 2000;
    /**
     * Mirrors the fragment back stack: saveToHistory pushes, back pops, and screenUpdate reads the
     * entry second from the top as the previous screen; the top is the screen currently shown.
     */
    private Stack<screenItem> mHistory; // очередь открываемых экранов
    /**
     * True only during BACK_USER_DELAY_MILLIS after a first back press on the last screen.
     */
    private boolean mFlagExit; // флаг выхода из приложения пользователем
    /**
     * Pending menu load; a build happens only when the finishing collector is still this one.
     */
    private DatasetCollector mDatasetCollector; // Коллектор для подгрузки данных БОКОВОГО МЕНЮ
    private ExtElement mExtElement; // Сам элемент БОКОВОГО МЕНЮ
    /**
     * Set only when a screen opens with FLAG_CLEAR_TASK, to the screen that was current just
     * before the clear.
     */
    private ExtElement mPrevScreen; // Предидущий экран
    /**
     * Menu description from the last non-null buildMenu(Element) call, turned into views once the
     * collector finishes.
     */
    private Element mElement; // Темплейт с элементом меню приходит отсюда

    /**
     * Id of the screen last opened or returned to; showScreen compares against it to choose
     * between an in-place update and a new fragment.
     */
    private int mCurrentScreenID = 0;

    // Основной экран, который показывается при возврате назад (0 - не задан)
    private int mMainScreenID = 0;

    /**
     * Lets the delayed exit-flag reset in backUser reach the instance through a weak reference.
     */
    private final WeakReference<ScreenManager> mWeakReference = new WeakReference<>(this);

    // экран заблокирован, нельзя нажимать на кнопки
    private final Runnable mLockScreen = new Runnable() {
        @Override
        public void run() {
            Logger.t(TAG).d("run: ");
            // fm is null when no activity is set, and the runnable then does nothing.
            FragmentManager fm = mFragmentActivity != null ? mFragmentActivity.getSupportFragmentManager() : null;
            if (fm != null) {
                // The progress overlay lives inside the view of whichever fragment currently
                // occupies the container; a missing fragment or view throws NullPointerException,
                // which is logged and leaves progress_view null so nothing is shown.
                Fragment fragment_current = fm.findFragmentById(R.id.main_fragment);
                ViewGroup progress_view = null;
                try{
                    progress_view = (ViewGroup) fragment_current.getView().findViewById(R.id.circle_parent);
                }catch (NullPointerException e){
                    Logger.t(TAG).d("run: " + e.getMessage());
                }

                if (progress_view != null) {
                    // The overlay is made visible only while it is attached to a parent.
                    if(progress_view.getParent() != null) {
                        progress_view.setVisibility(View.VISIBLE);
                        progress_view.bringChildToFront((View) progress_view.getParent());
                        progress_view.invalidate();
                    }
                }
            }
        }
    };

    // экран разблокирован, можно нажимать на кнопки
    private final Runnable mUnlockScreen = new Runnable() {
        @Override
        public void run() {
            Logger.t(TAG).d("run: ");
            FragmentManager fm = mFragmentActivity != null ? mFragmentActivity.getSupportFragmentManager() : null;
            if (fm != null) {
                // Same lookup as in mLockScreen; here the overlay is hidden instead of shown.
                Fragment fragment_current = fm.findFragmentById(R.id.main_fragment);
                ViewGroup progress_view = null;
                try{
                    progress_view = (ViewGroup) fragment_current.getView().findViewById(R.id.circle_parent);
                }catch (NullPointerException e){
                    Logger.t(TAG).d("run: " + e.getMessage());
                }

                if (progress_view != null) {
                    progress_view.setVisibility(View.GONE);
                }
            }
            // After unlocking, the logo is hidden when the current screen's SHOW_INDICATOR_INDEX
            // value parses to 0; for example a params slot of "0" gives showIndicator false and
            // hides it, while "1", an empty string or null params leave it visible.
            View l = mFragmentActivity.findViewById(R.id.logo);

            List<String> params = Logix.getInstance().getScreenManager().getCurrentScreenParams();
            boolean showIndicator = true;
            // Any failure here, including null params or a non-numeric slot, keeps the default of
            // true.
            try {
                showIndicator = Integer.parseInt(params.get(SHOW_INDICATOR_INDEX)) != 0;
            }catch (Exception e){

            }

            if(l!=null) {
                if (params != null && !showIndicator) {
                    // Скрываем само лого
                    l.setVisibility(View.GONE);
                }
            }

        }
    };

    /**
     * History entry holding the screen id and open flag exactly as passed to saveToHistory.
     */
    class screenItem {
        private int mScreenId; // ИД экрана
        private int mFlag; // флаг открытия экрана

        public screenItem(int pScreenId, int pFlag) {
            mScreenId = pScreenId;
            mFlag = pFlag;
        }
    }

    /**
     * Private so that instances come only from getInstance.
     */
    private ScreenManager() {
        mHistory = new Stack<>();
        mFlagExit = false;
    }

    /**
     * Opens pScreenId, or refreshes it in place when it is already current and the flag is 2.
     * Otherwise it arms the empty-screen watchdog, then on the UI thread removes the connection
     * error, closes the drawer, optionally clears history and back stack, pushes history, sets the
     * current id, builds the menu if none exists yet and commits the fragment. With no activity
     * set only the in-place branch can act.
     */
    @Override
    public void showScreen(final Integer pScreenId, final List<String> pScreenParams) {
        Logger.t(TAG).d("showScreen: " + pScreenId);
        Logger.t(TAG).d(pScreenParams);
        // Parsed on the caller's thread before anything else; an empty flag slot, as in
        // getEmptyScreenParams, throws NumberFormatException here.
        final int lFlag = Integer.parseInt(pScreenParams.get(ScreenManager.FLAG_SCREEN_INDEX));

        // Если запрашиваемый экран уже является текущим экраном и требуется его перерисовать
        if (pScreenId == mCurrentScreenID && lFlag == RELOAD_SCREEN_INDEX) {
            // Refreshes the live screen object instead of adding a fragment, so history and back
            // stack stay unchanged.
            ExtElement screen = Logix.getInstance().getScreenManager().getCurrentScreen();
            if (screen != null) {
                screen.update();
            } else {
                Logger.t(TAG).d("can't find current screen");
            }
        } else if (mFragmentActivity != null) { // Если запрашиваемый экран отличается от теущего или нужно перерисовать родительский
            // Запускаем проверку на пустоту - задача будет сброшена, если экран падать не собирается
            setInternetConnectionCheckTask(SCREEN_TIMEOUT_REQUEST, TASK_CHECK_CURRENT_SCREEN_NOT_EMPTY);
            // Потом идёт опасный кусок с билдом сцены
            mFragmentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Удаляем с экрана ошибку связи
                        removeInternetConnectionFailError();
                        // Закрываем меню
                        closeMenu();
                        // Если было выбрано закрытие всех окон
                        if (lFlag == FLAG_CLEAR_TASK && mFragmentActivity != null) {
                            // Выбираем предидущий экран
                            mPrevScreen = Logix.getInstance().getScreenManager().getCurrentScreen();
                            // Чистим Историю Экранов
                            mHistory.clear();
                            // Закрываем бэк стек
                            FragmentManager manager = mFragmentActivity.getSupportFragmentManager();
                            // The flag 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE; with a null
                            // name every entry is popped, so the new screen starts from an empty
                            // back stack, and the count check skips the call when there is nothing
                            // to pop.
                            if (manager != null && manager.getBackStackEntryCount() > 0) {
                                mFragmentActivity.getSupportFragmentManager().popBackStack(null, 1);
                            }
                        }

                        // Pushed before buildScreen so the history top already names the new
                        // screen; after a clear it is the only entry.
                        saveToHistory(pScreenId, lFlag);

                        mCurrentScreenID = pScreenId;

                        // The menu is requested once, on the first screen shown, and kept for
                        // later screens.
                        if (mExtElement == null) {
                            buildMenu();
                        }

                        // The watchdog task is deleted only if everything above returns without
                        // throwing; otherwise it stays armed and may show the connection error
                        // after SCREEN_TIMEOUT_REQUEST.
                        buildScreen(pScreenId, pScreenParams);

                        // Если экран прошёл валидацию, то удаляем таск
                        TimerManager.deleteTask(TASK_CHECK_CURRENT_SCREEN_NOT_EMPTY);
                    } catch (IllegalStateException e) {
                        // The exception is only printed, and the watchdog is left to fire.
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Создаёт новое окно, навешивает на него контроллер экрана, помещает окно в FragmentManager
     *
     * @param pScreenId     ИД экрана, который надо загрузить
     * @param pScreenParams параметры экрана
     */
    public BlankFragment buildScreen(Integer pScreenId, List<String> pScreenParams) {
        // The fragment receives the id and the full parameter list as arguments, and its tag is
        // the id string that back and screenUpdate later pass to findFragmentByTag. A flag outside
        // 0, 1 and 2 commits an empty transaction. commitAllowingStateLoss lets this run even
        // after the activity has saved its state. Every path returns null.
        Logger.t(TAG).d("buildScreen: " + pScreenId);
        Logger.t(TAG).d(pScreenParams);
        int flag = Integer.parseInt(pScreenParams.get(FLAG_SCREEN_INDEX));

        if (mFragmentActivity != null) {
            FragmentManager fm = mFragmentActivity.getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();

            try {
                BlankFragment lFragment = new BlankFragment();
                Bundle lArgs = new Bundle();
                lArgs.putInt(BlankFragment.SCREEN_ID, pScreenId);
                // pScreenParams must be an ArrayList, as getEmptyScreenParams produces; otherwise
                // the cast throws ClassCastException, which the catch below logs, and no
                // transaction is committed.
                lArgs.putStringArrayList(BlankFragment.SCREEN_PARAMS, (ArrayList<String>) pScreenParams);
                lFragment.setArguments(lArgs);

                switch (flag) {
                    case FLAG_CLEAR_TASK:
                        // Replace takes the container content out of view; because showScreen
                        // popped the whole back stack first, this unnamed entry becomes the only
                        // one.
                        transaction.replace(R.id.main_fragment, lFragment, pScreenId.toString());
                        transaction.addToBackStack(null);
                        break;

                    case FLAG_ADD_TO_TASK:
                    case FLAG_SHOW_MODAL:
                        // Add leaves the screen below in place, so popping this entry named after
                        // the id reveals it again.
                        transaction.add(R.id.main_fragment, lFragment, pScreenId.toString());
                        transaction.addToBackStack(pScreenId.toString());
                        break;
                }

                transaction.commitAllowingStateLoss();
            } catch (Exception e) {
                Logger.t(TAG).d("buildScreen: error - " + e.getMessage());
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Handles the device back press: with more than one history entry it delegates to back. On the
     * last screen the first press shows a toast and arms mFlagExit for two seconds, and a second
     * press within that window ends the process with System.exit(1).
     */
    @Override
    public void backUser() {
        Logger.t(TAG).d("backUser: ");
        // Если в стеке более одного окна, то можно делать Back на самом устройстве
        if (mHistory.size() > 1) {
            // Выполняем Back на самом устройстве
            back();
        }
        // Если нет, то это последнее окно в работе
        else {
            // Если это не второе нажатие
            if (!mFlagExit) {
                mFlagExit = true;
                // Получаем сообщение для выхода
                String exitmsg = Logix.getInstance().getCookie("local_exitmsg");
                // Если пришла пустая строка, то замломно
                if (exitmsg == null || exitmsg.equals("")) {
                    // A null or empty local_exitmsg cookie falls back to the built-in prompt.
                    exitmsg = DEFAULT_EXIT_MESSAGE;
                }

                // Показываем Toast с подсказкой
                Toast.makeText(getFragmentActivity(), exitmsg, Toast.LENGTH_SHORT).show();
                // new Handler() binds to the calling thread's looper, so this branch needs a
                // thread with a looper, such as the UI thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Reset through the weak reference; when it no longer resolves, the flag
                        // is left untouched.
                        if (mWeakReference.get() != null) mWeakReference.get().mFlagExit = false;
                    }
                }, BACK_USER_DELAY_MILLIS);
            }
            // Если же нажали 2 раза, выходим из приложения
            else {
                System.exit(1);
            }
        }
    }

    /**
     * Pops one back stack entry and one history entry together, then treats the new history top as
     * current. If that entry has the same id as the screen just left and a main screen is set, the
     * main screen opens with FLAG_CLEAR_TASK; otherwise the revealed fragment, found by its id
     * tag, receives EventType.BACK. With one or zero history entries nothing happens.
     */
    @Override
    public void back() {
        Logger.t(TAG).d("back: ");
        FragmentManager fm = mFragmentActivity != null ? mFragmentActivity.getSupportFragmentManager() : null;
        if (mHistory.size() > 1) {
            try {
                List<String> pScreenParams = getEmptyScreenParams();
                // add at index 1 inserts rather than replaces, so the list grows to seven slots,
                // "" then "1" then five more "", and index 1, the only slot showScreen parses, now
                // reads FLAG_CLEAR_TASK.
                pScreenParams.add(FLAG_SCREEN_INDEX, Integer.toString(FLAG_CLEAR_TASK));

                mFragmentActivity.getSupportFragmentManager().popBackStack();
                mHistory.pop();
                screenItem item = mHistory.get(mHistory.size() - 1);

                if (mCurrentScreenID == item.mScreenId && mMainScreenID != 0) {
                    // Returning onto a duplicate of the same screen redirects to the main screen;
                    // for example history [5, 7, 7] with current 7 pops to [5, 7], the top 7
                    // equals current, so with main id 3 the history becomes [3].
                    showScreen(mMainScreenID, pScreenParams);
                } else {
                    if (fm != null) {
                        BlankFragment fragment = (BlankFragment) fm.findFragmentByTag(Integer.toString(item.mScreenId));

                        // Если экран управляется системой и в нём проинициализирован контроллер
                        if (fragment != null && fragment.getScreen() != null) {
                            fragment.getScreen().event(EventType.BACK);
                        }
                    }
                }
                mCurrentScreenID = item.mScreenId;
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only logs; returns null for every input.
     */
    @Override
    public Map<String, String> getScreenData(Integer pScreenId, List<Element> pAttributes) {
        Logger.t(TAG).d("getScreenData: " + pScreenId);
        Logger.t(TAG).d(pAttributes);
        return null;
    }

    /**
     * Pushes without checking for duplicates, so the same id can appear several times in a row,
     * which back handles by redirecting to the main screen.
     */
    @Override
    public void saveToHistory(int pScreenId, int pFlag) {
        Logger.t(TAG).d("saveToHistory: " + pScreenId + " pFlag=" + pFlag);
        mHistory.push(new screenItem(pScreenId, pFlag));
    }

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static IScreenManager getInstance() {
        Logger.t(TAG).d("getInstance: ");
        if (sScreenManager != null)
            return sScreenManager;
        sScreenManager = new ScreenManager();
        return sScreenManager;
    }

    /**
     * Stores the activity and installs a global layout listener on main_relative_layout that hides
     * the bottom bar while the soft keyboard is open and shows it again when closed; layouts
     * without that view get no listener.
     */
    @Override
    public void setFragmentActivity(FragmentActivity pFragmentActivity) {
        Logger.t(TAG).d("setFragmentActivity: ");
        mFragmentActivity = pFragmentActivity;

        /**
         * Определяем наличие клавиатуры на самом телефоне
         * И если она обнаруживается на экране, то скрываем нижнее меню
         */
        final View lMainView = pFragmentActivity.findViewById(R.id.main_relative_layout);
        if (lMainView != null) {
            lMainView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            Rect lRect = new Rect();
                            // The visible frame excludes the keyboard; for example root height
                            // 1920 and a frame from 0 to 1200 give 720, above 1920 / 4 = 480, so
                            // the bar is hidden, while a frame of 1850 gives 70 and shows it
                            // again.
                            lMainView.getWindowVisibleDisplayFrame(lRect);
                            View lBottombar = lMainView.findViewById(R.id.linear_bottombar);
                            int lScreenHeight = lMainView.getRootView().getHeight();

                            // r.bottom is the position above soft keypad or device button.
                            // if keypad is shown, the r.bottom is smaller than that before.
                            int lKeypadHeight = lScreenHeight - (lRect.bottom - lRect.top);

                            if (lKeypadHeight > lScreenHeight / KEYBOARD_MIN_PROPORTION) {
                                if (lBottombar != null)
                                    lBottombar.setVisibility(View.GONE);
                            } else {
                                if (lBottombar != null)
                                    lBottombar.setVisibility(View.VISIBLE);
                            }
                        }
                    });
        }
    }

    @Override
    public FragmentActivity getFragmentActivity() {
        return mFragmentActivity;
    }

    /**
     * Creates a collector for pMenu whose load and failure callbacks both go to buildMenuSuccess,
     * so a menu is built even when its data could not be loaded. A null menu returns early and
     * keeps the previous template and collector. Each call replaces mDatasetCollector, making any
     * earlier load stale.
     */
    @Override
    public void buildMenu(Element pMenu) {
        Logger.t(TAG).d("buildMenu: ");
        if (pMenu == null) {
            return;
        }
        mElement = pMenu;
        // Загружаем темплейт
        mDatasetCollector = new DatasetCollector(pMenu) {
            // Всё получено, вызывается рисующий метод
            public void onLoad() {
                buildMenuSuccess(this);
            }

            public void failure() {
                buildMenuSuccess(this);
            }
        };
    }

    // Закрываем Меню
    @Override
    public void closeMenu() {
        // Layouts without drawer_layout, such as the bottom-bar variant, make this a no-op.
        Logger.t(TAG).d("closeMenu: ");
        // Убираем меню
        DrawerLayout drawerLayout = (DrawerLayout) mFragmentActivity.findViewById(R.id.drawer_layout);
        if (drawerLayout != null)
            drawerLayout.closeDrawers();
    }


    // Добавляем в очередь стека модальное окно
    public DialogFragment buildScreenDialog(Integer pScreenId, Integer pFlag) {
        // Adds a DialogFragment over the container under an unnamed back stack entry; it does not
        // push to mHistory or change mCurrentScreenID, so back and backUser do not count it. Plain
        // commit throws IllegalStateException once the activity has saved its state. Returns null.
        Logger.t(TAG).d("buildScreenDialog: " + pScreenId);
        FragmentTransaction transaction = mFragmentActivity.getSupportFragmentManager().beginTransaction();

        Logix.getInstance().getElement(pScreenId, null);

        DialogFragment fragment = new DialogFragment();
        // Создаём аргументы для фрагмента

        Bundle args = new Bundle();
        args.putInt(DialogFragment.SCREEN_ID, pScreenId);
        args.putInt(DialogFragment.FLAG, pFlag);
        fragment.setArguments(args);

        transaction.add(R.id.main_fragment, fragment , pScreenId.toString());
        transaction.addToBackStack(null);
        transaction.commit();

        return null;
    }

    /**
     * Chooses the target by what the activity layout holds: with drawer_layout the template
     * becomes the navigation drawer header, otherwise with main_relative_layout it fills the
     * bottom bar. Both branches run on the UI thread and build through ElementBuilder with the
     * collector's pool data; with neither layout nothing is built.
     */
    private void buildMenuSuccess(final DatasetCollector pCollector) {
        Logger.t(TAG).d("buildMenuSuccess: ");
        if (mFragmentActivity == null)
            return;

        View lDrawerLayout = mFragmentActivity.findViewById(R.id.drawer_layout);

        if (lDrawerLayout != null) {
            mFragmentActivity.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            // Only the newest load builds, once: it claims and clears the collector.
                            if (mDatasetCollector != pCollector) return;
                            mDatasetCollector = null;
                            // Обязательно закрываем меню, чтобы при новом билде отображалось измненное меню
                            closeMenu();

                            DrawerLayout drawerLayout = (DrawerLayout) mFragmentActivity.findViewById(R.id.drawer_layout);
                            NavigationView navigationView = (NavigationView) mFragmentActivity.findViewById(R.id.nvView);

                            // Получаем количество хедеров в боковом меню
                            int headerCount = navigationView.getHeaderCount();
                            // Удаляем все хедеры
                            while (headerCount >= 0) {
                                // Headers are removed from the highest index downward, so each
                                // removal leaves the lower indices still to be removed unchanged.
                                headerCount -= 1;
                                navigationView.removeHeaderView(navigationView.getHeaderView(headerCount));
                            }

                            // Добавляем в боковое меню хедер
                            ElementBuilder mElementBuilder = new ElementBuilder(mElement, mFragmentActivity);
                            mElementBuilder.setPoolDataset(pCollector.getPoolDataset());
                            mExtElement = mElementBuilder.build();
                            // With a built view the drawer is shown and unlocked; without one the
                            // navigation view is hidden and the drawer is locked closed so an
                            // empty menu cannot be swiped open.
                            if (mExtElement != null && mExtElement.getView() != null) {
                                navigationView.addHeaderView(mExtElement.getView());
                                navigationView.setVisibility(View.VISIBLE);
                                // Включаем боковое меню
                                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                            } else {
                                navigationView.setVisibility(View.GONE);
                                // Выключаем боковое меню
                                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                            }
                        }
                    }
            );
        }
        else if (mFragmentActivity.findViewById(R.id.main_relative_layout) != null) {
            mFragmentActivity.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            // Same stale-collector check as the drawer branch, so only the newest
                            // load fills the bar.
                            if (mDatasetCollector != pCollector) return;
                            mDatasetCollector = null;
                            LinearLayout linearLayout = (LinearLayout) mFragmentActivity.findViewById(R.id.linear_bottombar);

                            // An existing bottom bar is kept, and a menu is built only into an
                            // empty bar.
                            if (linearLayout != null && linearLayout.getChildCount() == 0) {
                                // Добавляем в нижнюю ноду меню
                                ElementBuilder mElementBuilder = new ElementBuilder(mElement, mFragmentActivity);
                                mElementBuilder.setPoolDataset(pCollector.getPoolDataset());
                                mExtElement = mElementBuilder.build();

                                if (mExtElement != null && mExtElement.getView() != null) {
                                    linearLayout.addView(mExtElement.getView());
                                }
                            }
                        }
                    }
            );

        }
    }

    @Override
    public ExtElement getMenu() {
        return mExtElement;
    }

    /**
     * Asks Logix for the menu description and passes it on to buildMenu(Element); on failure the
     * current menu stays as it is.
     */
    @Override
    public void buildMenu() {
        Logger.t(TAG).d("buildMenu: ");

        Logix.getInstance().getMenuItems(new ICallback() {
            @Override
            public void success(Object pData) {
                buildMenu((Element) pData);
            }

            @Override
            public void failure() {

            }
        });
    }

    // экран заблокирован, нельзя нажимать на кнопки
    @Override
    public void lockScreen() {
        // Posts the overlay display to the UI thread; needs the activity to be set.
        Logger.t(TAG).d("lockScreen: ");
        mFragmentActivity.runOnUiThread(mLockScreen);
    }

    // экран разблокирован, можно нажимать на кнопки
    @Override
    public void unlockScreen() {
        // Posts the overlay removal and the logo check to the UI thread; needs the activity to be
        // set.
        Logger.t(TAG).d("unlockScreen: ");
        mFragmentActivity.runOnUiThread(mUnlockScreen);
    }

    /**
     * ALL updates every BlankFragment that has a screen; PREVIOUS updates the screen one below the
     * history top; REBUILD_PREVIOUS rebuilds that same fragment; REBUILD rebuilds whatever
     * fragment now occupies the container. The two previous-screen cases need at least two history
     * entries.
     */
    @Override
    public void screenUpdate(IScreenManager.UpdateScreen pFlag) {
        Logger.t(TAG).d("screenUpdate: ");
        FragmentManager fm = mFragmentActivity != null ? mFragmentActivity.getSupportFragmentManager() : null;
        switch (pFlag) {
            case ALL: {
                Logger.t(TAG).d("screenUpdate: ALL");
                if (mFragmentActivity != null && fm != null) {
                    List<Fragment> fragments = fm.getFragments();
                    for (Fragment fragment: fragments)
                        if (fragment instanceof BlankFragment && ((BlankFragment) fragment).getScreen() != null)
                            ((BlankFragment) fragment).getScreen().update();
                }
                break;
            }

            case PREVIOUS: {
                Logger.t(TAG).d("screenUpdate: PREVIOUS");
                // For example history [3, 8, 12] gives index size - 2 = 1, screen 8, the one back
                // would return to.
                if (mHistory.size() > 1) {
                    // достаём предыдущий экран
                    screenItem item = mHistory.get(mHistory.size() - 2);

                    if (item != null) {
                        if (fm != null) {
                            BlankFragment fragment = (BlankFragment) fm.findFragmentByTag(Integer.toString(item.mScreenId));
                            if (fragment != null && fragment.getScreen() != null) {
                                fragment.getScreen().update();
                            }
                        }
                    }
                }
                break;
            }

            case REBUILD_PREVIOUS: {
                Logger.t(TAG).d("screenUpdate: REBUILD_PREVIOUS");
                if (mHistory.size() > 1) {
                    // достаём предыдущий экран
                    screenItem item = mHistory.get(mHistory.size() - 2);

                    if (item != null) {
                        if (fm != null) {
                            BlankFragment fragment = (BlankFragment) fm.findFragmentByTag(Integer.toString(item.mScreenId));
                            // The fragment is rebuilt only when it already has a screen
                            // controller.
                            if (fragment != null && fragment.getScreen() != null) {
                                fragment.rebuild();
                            }
                        }
                    }
                }
                break;
            }

            case REBUILD: {
                Logger.t(TAG).d("screenUpdate: REBUILD");
                if (fm != null) {
                    Fragment fragment = fm.findFragmentById(R.id.main_fragment);
                    // Unlike the previous-screen case, REBUILD does not require an existing screen
                    // controller.
                    if (fragment != null && fragment instanceof BlankFragment) {
                        ((BlankFragment) fragment).rebuild();
                    }
                }
                break;
            }
        }
    }

    /**
     * Returns the screen of the fragment in main_fragment, or null when there is no activity, no
     * fragment, a fragment of another type, or the lookup throws; a thrown exception is reported
     * to AppMetrica. The watchdog treats null as a failed load.
     */
    @Override
    public ExtElement getCurrentScreen() {
        Logger.t(TAG).d("getCurrentScreen: ");
        FragmentManager fm = mFragmentActivity != null ? mFragmentActivity.getSupportFragmentManager() : null;
        if (fm != null) {
            Fragment fragment = null;
            try {
                fragment = fm.findFragmentById(R.id.main_fragment);
            } catch (Exception e) {
                YandexMetrica.reportError("EXCEPTION_SCREEN_MANAGER_GET_CURRENT_SCREEN", e);
            }
            if (fragment instanceof BlankFragment) {
                return ((BlankFragment) fragment).getScreen();
            }
        }
        return null;
    }

    /**
     * Screen captured by the last FLAG_CLEAR_TASK open, or null before any such open.
     */
    @Override
    public ExtElement getPrevScreen() {
        Logger.t(TAG).d("getPrevScreen: ");
        if (mPrevScreen != null)
            return mPrevScreen;
        return null;
    }

    /**
     * Parameters of the fragment in the container, or null; mUnlockScreen reads the indicator slot
     * from here.
     */
    @Override
    public List<String> getCurrentScreenParams() {
        Logger.t(TAG).d("getCurrentScreenParams: ");
        FragmentManager fm = mFragmentActivity != null ? mFragmentActivity.getSupportFragmentManager() : null;
        if (fm != null) {
            Fragment fragment = fm.findFragmentById(R.id.main_fragment);
            if (fragment != null && fragment instanceof BlankFragment) {
                return ((BlankFragment) fragment).getFragmentParams();
            }
        }
        return null;
    }

    /**
     * LOCK keeps the drawer closed and blocks swiping, UNLOCK allows it again; without a drawer
     * layout nothing changes.
     */
    @Override
    public void setMode(MenuMode pMenuMode) {
        Logger.t(TAG).d("setMode: " + pMenuMode);
        // Убираем меню
        DrawerLayout drawer = (DrawerLayout) mFragmentActivity.findViewById(R.id.drawer_layout);
        if (drawer != null) {
            // Выбираем режим работы меню
            switch (pMenuMode) {
                case UNLOCK:
                    // Включаем боковое меню
                    drawer.setDrawerLockMode(drawer.LOCK_MODE_UNLOCKED);
                    break;
                case LOCK:
                    // Выключаем боковое меню
                    drawer.setDrawerLockMode(drawer.LOCK_MODE_LOCKED_CLOSED);
                    break;
            }
        }
    }

    /**
     * Schedules a single timer task only for TASK_CHECK_CURRENT_SCREEN_NOT_EMPTY, using the name
     * as task id; any other name schedules nothing. When it fires with no current screen, it hides
     * progress_view_servise and the logo on the main looper, puts the connection error into each
     * one's parent and reports the event. showScreen deletes the task by the same name after a
     * build.
     */
    @Override
    public void setInternetConnectionCheckTask(int pTimeout, String pTaskName) {
        Logger.t(TAG).d("setInternetConnectionCheckTask: " + pTaskName + ", pTimeout=" + pTimeout);
        switch (pTaskName) {
            case TASK_CHECK_CURRENT_SCREEN_NOT_EMPTY:
            {
                TimerManager.addSingleTask(pTaskName, pTimeout,
                    new TimerManager.ITimerCallback() {
                        @Override
                        public void onTimerEvent(String pTaskId) {
                            // Если список Элементов ноль или null, значит, был сбой интернет-соединения
                            if (ScreenManager.getInstance().getCurrentScreen() == null) {
                                // View lookups need the Logix context to be an Activity; with any
                                // other context the timer fires with no visible or reported
                                // effect.
                                if (Logix.getInstance().getContext() instanceof Activity) {
                                    new Handler(Logix.getInstance().getContext().getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            View progressView = ((Activity) Logix.getInstance().getContext()).findViewById(R.id.progress_view_servise);
                                            View logo = ((Activity) Logix.getInstance().getContext()).findViewById(R.id.logo);
                                            if (progressView != null) {
                                                ViewGroup parent = (ViewGroup) progressView.getParent();
                                                progressView.setVisibility(View.GONE);
                                                // When both views exist, the error is placed in both
                                                // parents.
                                                LanguageConstants.getInstance().setInternetConnectionFailError(parent);
                                            }
                                            if (logo != null) {
                                                ViewGroup parent = (ViewGroup) logo.getParent();
                                                logo.setVisibility(View.GONE);
                                                LanguageConstants.getInstance().setInternetConnectionFailError(parent);
                                            }
                                            YandexMetrica.reportError(EMPTY_APP_AND_EMPTY_CURRENT_SCREEN, new Throwable());
                                        }
                                    });
                                }
                            }
                        }
                    }
                );
                break;
            }

        }
    }

    /**
     * 0 means unset, and back only redirects to the main screen when this is non-zero.
     */
    @Override
    public void setMainScreenId(int pScreenId) {
        Logger.t(TAG).d("setMainScreenId: " + pScreenId);
        mMainScreenID = pScreenId;
    }

    @Override
    public int getMainScreenId() {
        return mMainScreenID;
    }

    // Удаляем с экрана ошибку связи
    private void removeInternetConnectionFailError() {
        // Removes the error_system_nointernet view from its parent when present, so each newly
        // shown screen starts without the connection error.
        Logger.t(TAG).d("removeInternetConnectionFailError: ");
        if (Logix.getInstance().getContext() != null && Logix.getInstance().getContext() instanceof Activity) {
            View errorLayout = ((Activity) Logix.getInstance().getContext()).findViewById(R.id.error_system_nointernet);
            if (errorLayout != null) {
                ViewGroup parent = (ViewGroup) errorLayout.getParent();
                parent.removeView(errorLayout);
            }
        }
    }

    /**
     * Enables or disables group 0 of the BottomNavigationView inside the bottom bar, running at
     * once on the main thread and posting otherwise. An empty bar triggers buildMenu first, and
     * the search then uses whatever children the bar holds at that moment. Without an activity
     * nothing happens.
     */
    @Override
    public void setEnableBottomNavigationMenu(final boolean pIsEnabled) {
        Logger.t(TAG).d("setEnableBottomNavigationMenu: " + pIsEnabled);
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    BottomNavigationView lBottomNavigationView = null;
                    LinearLayout lLinearBottombar = (LinearLayout) mFragmentActivity.findViewById(R.id.linear_bottombar);
                    Logix.getInstance().getScreenManager().getMenu();
                    if (lLinearBottombar != null) {
                        if (lLinearBottombar.getChildCount() == 0) {
                            buildMenu();
                        }
                        for (int i = 0; i < lLinearBottombar.getChildCount(); i++) {
                            if (lLinearBottombar.getChildAt(i) instanceof BottomNavigationView) {
                                lBottomNavigationView = (BottomNavigationView) lLinearBottombar.getChildAt(i);
                                break;
                            }
                        }
                    }

                    if (lBottomNavigationView != null) {
                        // Only menu items whose group id is 0 are affected.
                        lBottomNavigationView.getMenu().setGroupEnabled(0, pIsEnabled);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        if (mFragmentActivity != null) {
            // Thread ids are compared to tell whether the caller is already the main thread.
            if (Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId()) {
                r.run();
            } else {
                mFragmentActivity.runOnUiThread(r);
            }
        }
    }

    /**
     * Returns a new ArrayList of six empty strings, one per *_INDEX slot, for callers to overwrite
     * or insert into; the empty flag slot cannot be parsed, so a number must be put at
     * FLAG_SCREEN_INDEX before showScreen.
     */
    @Override
    public List<String> getEmptyScreenParams() {
        Logger.t(TAG).d("getEmptyScreenParams: ");
        List<String> params = new ArrayList<>();
        params.add(SCREEN_ID_INDEX, "");
        params.add(FLAG_SCREEN_INDEX, "");
        params.add(RELOAD_SCREEN_INDEX, "");
        params.add(IS_SECURE_INDEX, "");
        params.add(SHOW_INDICATOR_INDEX, "");
        params.add(HASH_SCREEN_INDEX, "");

        return params;
    }

    /**
     * Collects the screens of all BlankFragments the manager currently holds, in getFragments
     * order; an empty list when no activity is set.
     */
    @Override
    public List<ExtElement> getPoolScreen() {
        Logger.t(TAG).d("getPoolScreen: ");
        List<ExtElement> lScreenList = new ArrayList<>();
        if (mFragmentActivity != null) {
            for (Fragment lFragment: mFragmentActivity.getSupportFragmentManager().getFragments()) {
                if (lFragment instanceof BlankFragment) {
                    lScreenList.add(((BlankFragment)lFragment).getScreen());
                }
            }
        }

        return lScreenList;
    }

    /**
     * Hides the splash progress, splash text and error button on the main looper, each only if
     * present; nothing happens when the Logix context is not an Activity.
     */
    @Override
    public void removeProgressBar() {
        if (Logix.getInstance().getContext() instanceof Activity) {
            new Handler(Logix.getInstance().getContext().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    View progressBar = ((Activity) Logix.getInstance().getContext()).findViewById(R.id.splash_progress);
                    View textProgressBar = ((Activity) Logix.getInstance().getContext()).findViewById(R.id.splash_text);
                    View errorButton = ((Activity) Logix.getInstance().getContext()).findViewById(R.id.error_button);
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                    if (textProgressBar != null) {
                        textProgressBar.setVisibility(View.GONE);
                    }
                    if (errorButton != null) {
                        errorButton.setVisibility(View.GONE);
                    }
                }
            });
        }
    }
}
