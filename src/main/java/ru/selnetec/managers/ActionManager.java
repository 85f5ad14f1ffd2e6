/*
 * Runs configuration-defined actions against the tree of ExtElement nodes held by the Logix screen
 * manager. execute and putActions run a list of actions on a background AsyncTask thread, while
 * syncexecute runs it on the caller's thread. Each of them stops at the first action whose
 * doAction returns false. doAction switches on the action type and turns each binding into a
 * string through the two getData overloads, which read constants, the first row of a dataset,
 * cookies, element fields or dataset status. findExtElement locates elements by configuration id
 * across the current screen, the menu, the screen pool and the previous screen. Work that touches
 * views is posted to mUiHandler, so those branches do nothing when the handler could not be
 * created.
 */
package ru.selnetec.managers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.ArrayMap;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.orhanobut.logger.Logger;
import com.yandex.metrica.YandexMetrica;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.selnetec.configuration.proto.Action;
import ru.selnetec.configuration.proto.ActionType;
import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.BindingType;
import ru.selnetec.configuration.proto.Condition;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Event;
import ru.selnetec.configuration.proto.EventType;
import ru.selnetec.external.Email;
import ru.selnetec.external.Zendesk;
import ru.selnetec.logix.Logix;
import ru.selnetec.ui.view.MainDialog;
import ru.selnetec.utils.Calculate;
import ru.selnetec.utils.HeaderAuth;
import ru.selnetec.utils.TimerManager;
import ru.selnetec.utils.UtilSecurity;
import ru.selnetec.utils.YandexMetricaUtil;

import templates.ExtElement;
import templates.ICallback;

/**
 * Action manager.
 */
public class ActionManager implements IActionManager {

    private static final String TAG = "ActionManager";

    /**
     * Values that binding 0 of an UPDATE_VALUE action may hold, each selecting one kind of refresh
     * in the inner switch of doAction.
     */
    private static final int UPDATE_ALL_SCREENS_INDEX = 0;
    private static final int UPDATE_CURRENT_SCREEN_INDEX = 1;
    private static final int UPDATE_ELEMENT_INDEX = 2;
    private static final int UPDATE_VALUE_INDEX = 3;
    private static final int UPDATE_MENU_INDEX = 4;
    private static final int UPDATE_PREVIUS_SCREEN_INDEX = 5;
    private static final int REBUILD_PREVIUS_SCREENS_INDEX = 6;
    private static final int REBUILD_ALL_INDEX = 7;

    /**
     * Turns the SET_TIMER delay binding from seconds into milliseconds, so "5" becomes 5000.
     */
    private static final int MILLIS_IN_SECOND = 1000;

    /**
     * Scheme put in front of the CALL number to build the dial URI, so "123" becomes "tel:123".
     */
    private static final String CALL_PREFIX_INTENT_PHONE = "tel:";

    /**
     * Holds the dialog last opened by SHOW_DIALOG so that CLOSE_DIALOG can dismiss it. A second
     * SHOW_DIALOG replaces the reference, so only the most recent dialog can be closed that way.
     */
    private MainDialog mMainDialog = null;

    private Handler mHandler;
    /**
     * Handler on the main looper that receives the update, hash, external-library and cache work
     * from doAction. It stays null if Logix had no context when this object was built, and every
     * branch that posts to it first checks for null.
     */
    private Handler mUiHandler;

    /**
     * Positions in the screen parameter list. Position 0 is also the SHOW_SCREEN binding that
     * holds the destination id.
     */
    private static final int SCREENID_INDEX = 0;
    private static final int FLAG_SCREEN_INDEX = 1;

    /**
     * Binding positions read by the RESET_CACHE and UPDATE_CACHE branches: dataset id, cache key
     * and user id, in that order.
     */
    private static final int CACHE_DATASETID_INDEX = 0;
    private static final int CACHE_KEY_INDEX = 1;
    private static final int CACHE_USERID = 2;

    /**
     * Serves twice in the HASH branch. It is the binding position of the method selector, and it
     * is also the selector value that picks SHA-1; any other value picks MD5.
     */
    private static final int SHA_1_METHOD_INDEX = 1;

    /**
     * Constructor.
     */
    public ActionManager() {
        // The handler can only be bound to the main looper once Logix holds a context. When it
        // doesn't, mUiHandler stays null for the life of this object.
        if (Logix.getInstance().getContext() != null) {
            mUiHandler = new Handler(Logix.getInstance().getContext()
                    .getMainLooper());
        }
    }

    /**
     * Execute actions.
     * <p>
     * Caller also passes emitter element.
     *
     * @param pActions
     *         - list of actions to be executed;
     * @param pExtElement
     *         - caller element;
     * @return Success status.
     */
    public boolean execute(final List<Action> pActions,
            final ExtElement pExtElement) {
        Logger.t(TAG).d("execute");
        // Runs the whole list on one worker thread in order, stopping at the first action that
        // reports failure. Later actions still run when an earlier one has only posted work to the
        // UI thread and returned.
        Runnable lRunnable = new Runnable() {
            @Override
            public void run() {
                for (Action lAction : pActions) {
                    if (!doAction(lAction, pExtElement)) {
                        break;
                    }
                }
            }
        };
        // AsyncTask.execute returns at once, so the true below reports only that the list was
        // queued. The caller never learns whether an action failed or the loop stopped early.
        AsyncTask.execute(lRunnable);

        return true;
    }

    /**
     * Put actions to action queue.
     *
     * @param pActions
     *         - list of actions to put;
     * @param pExtElement
     *         - caller element;
     */
    @Override
    public void putActions(final List<Action> pActions,
            final ExtElement pExtElement) {
        Logger.t(TAG).d("putActions: ");
        // No separate queue exists. Each call becomes its own background run, so two quick calls
        // may interleave their actions.
        execute(pActions, pExtElement);
    }

    /**
     * Performs synchronous execution of specified actions.
     *
     * @param pActions
     *         - list of actions to execute;
     * @param pExtElement
     *         - caller element;
     */
    @Override
    public void syncexecute(final List<Action> pActions,
            final ExtElement pExtElement) {
        // Locking on this object keeps two syncexecute callers from interleaving. Background runs
        // started by execute take no lock, so they can still overlap with this loop.
        synchronized (this) {
            Logger.t(TAG).d("syncexecute: ");
            for (Action lAction : pActions) {
                if (!doAction(lAction, pExtElement)) {
                    break;
                }
            }
        }
    }

    // Fill gathered List values from every ExtElemnts variableList
    public void elementsIterator(final ExtElement pExtElement,
            final List<Integer> pParamVariableList, List<String> gatheredList) {

        // Walks the tree depth first and appends an element's values once for every entry in
        // pParamVariableList that equals its configuration id. With the list [5, 5] and an element
        // whose id is 5, its values are added twice. Each visited element must have a
        // configuration and a non-null children list.
        List<ExtElement> lChildren = pExtElement.getChildren();
        for (int id : pParamVariableList) {
            if (pExtElement.getConfiguration().getConfigurationId() == id) {
                gatheredList.addAll(pExtElement.getElementValueList());
            }
        }
        if (!lChildren.isEmpty()) {
            for (ExtElement lExtElement : lChildren) {
                elementsIterator(lExtElement, pParamVariableList, gatheredList);
            }
        }
    }

    /**
     * Find extElement by ID.
     *
     * @param pConfigurationId
     *         - ID of element;
     * @return Found extElement.
     */
    public static ExtElement findExtElement(final int pConfigurationId) {
        Logger.t(TAG).d("findExtElement: pConfigurationId");

        // Search order is the current screen, then the menu, then each pooled screen in turn, then
        // the previous screen. The first hit wins, so an id that appears on the current screen
        // hides the same id in the menu.
        ExtElement lCurrentScreen = Logix.getInstance().getScreenManager()
                .getCurrentScreen();
        ExtElement lMenu = Logix.getInstance().getScreenManager().getMenu();
        ExtElement lFoundExtElement = findExtElement(pConfigurationId,
                lCurrentScreen);
        if (lFoundExtElement == null) {
            lFoundExtElement = findExtElement(pConfigurationId,
                    lMenu);
        }

        if (lFoundExtElement == null) {
            //search in pool
            List<ExtElement> lPoolScreen = Logix.getInstance().getScreenManager().getPoolScreen();
            // Returns straight from the loop on the first pooled screen that holds the id, which
            // skips the previous-screen search.
            for (ExtElement pExtElement : lPoolScreen) {
                lFoundExtElement = findExtElement(pConfigurationId, pExtElement);
                if (lFoundExtElement != null) {
                    return lFoundExtElement;
                }
            }
        }

        if (lFoundExtElement == null) {
            // The previous screen may be null; the two-argument overload then returns null, and so
            // does this method.
            ExtElement lPrevScreen = Logix.getInstance().getScreenManager()
                    .getPrevScreen();
            lFoundExtElement = findExtElement(pConfigurationId, lPrevScreen);
        }

        return lFoundExtElement;
    }

    /**
     * Recursively finds extelement by ID in childs of specified one.
     *
     * @param pConfigurationId
     *         - ID to find;
     * @param pExtElement
     *         - parent element to parse;
     * @return Found element.
     */
    public static ExtElement findExtElement(final int pConfigurationId,
            final ExtElement pExtElement) {
        Logger.t(TAG).d(
                "findExtElement: pConfigurationId, ExtElement pExtElement");
        // A null root gives null. A root without a configuration is not matched itself, but its
        // children are searched.
        if (pExtElement == null) {
            return null;
        }

        // Widened to long so it compares the same way as the configuration ids checked below.
        long lConfigId = pConfigurationId;

        if (pExtElement.getConfiguration() != null
                && lConfigId == pExtElement.getConfiguration().getConfigurationId()) {
            return pExtElement;
        }

        ExtElement lFoundExtElement = null;
        // Pre-order depth-first search. Each child is tested directly before its subtree is
        // searched, and the loop ends at the first match, so an earlier sibling's subtree takes
        // priority over a later sibling.
        for (ExtElement lElement : pExtElement.getChildren()) {

            if (lElement == null) {
                continue;
            }

            if (lElement.getConfiguration() != null && lElement
                    .getConfiguration().getConfigurationId() == lConfigId) {
                lFoundExtElement = lElement;
                break;
            }

            // Only children that have children of their own are searched recursively; the direct
            // test above has already covered a leaf.
            if (lElement.getChildren() != null && lElement.getChildren()
                    .size() != 0) {
                lFoundExtElement = findExtElement(pConfigurationId, lElement);
            }

            // Stops the sibling loop as soon as a subtree returned a match, so later siblings are
            // not visited.
            if (lFoundExtElement != null) {
                break;
            }
        }

        return lFoundExtElement;
    }

    /**
     * Do this action with this binding.
     *
     * @param pAction
     *         - action to process;
     * @param pExtElement
     *         - caller element;
     * @return Success flag.
     */
    public boolean doAction(final Action pAction,
            final ExtElement pExtElement) {
        Logger.t(TAG).d("doAction: ");
        List<Binding> lBindingsList = pAction.getBindingsList();
        // Built fresh on every call, with the caller's pool dataset when a caller element exists.
        // Conditions are checked against the caller element and the shared cache manager.
        ConditionManager lConditionManager = new ConditionManager(
                pExtElement != null ?
                        pExtElement.getPoolDataset() :
                        null,
                Logix.getInstance().getCacheManager(), pExtElement);
        switch (pAction.getType()) {

            case ActionType.MULTIACTION_VALUE:
                Logger.t(TAG).d("doAction: MULTIACTION_VALUE");
                // Stays true when every parent condition passes, including when the parent has no
                // conditions. A single failing condition skips all children, and the action then
                // returns true.
                boolean lConditionsAreNone = true; // no conditions - no problems

                for (Condition condition : pAction.getConditionsList()) {
                    if (!lConditionManager.checkCondition(condition)) {
                        lConditionsAreNone = false;
                        break;
                    }
                }
                // every child runs; the result of the last one is returned
                boolean isDone = true;
                if (lConditionsAreNone) {
                    for (Action action : pAction.getChildrenList()) {
                        // A child without conditions always runs.
                        if (action.getConditionsList().size() == 0) {
                            isDone = doAction(action, pExtElement);
                        } else {
                            // The flag is reused per child and reset here, so one child's failed
                            // conditions do not affect the next child.
                            lConditionsAreNone = true;
                            for (Condition condition : action
                                    .getConditionsList()) {
                                if (!lConditionManager.checkCondition(
                                        condition)) {
                                    lConditionsAreNone = false;
                                    break;
                                }
                            }
                            // A child whose conditions fail is skipped and counts as success. For
                            // a child with a failing condition, isDone becomes true and doAction
                            // is not called. A child that runs and returns false only sets isDone;
                            // the remaining children still run.
                            isDone = !lConditionsAreNone || doAction(action, pExtElement);
                        }
                    }
                }
                return isDone;

            case ActionType.SHOW_SCREEN_VALUE: {
                Logger.t(TAG).d("doAction: SHOW_SCREEN_VALUE");
                // Stays null when binding 0 is missing or does not parse as an integer, and in
                // that case the action returns false.
                Integer lDestinationScreenId = null;
                int lMenuIndex = 0;
                int lTabIndex = 0;
                int lShowFlag = 0;
                String lTitle = "";

                // Filled at positions 0 to 5 below, so the list returned by getEmptyScreenParams
                // must already hold at least six entries.
                List<String> paramScreen = Logix.getInstance()
                        .getScreenManager().getEmptyScreenParams();

                // Hides the soft keyboard of whichever view has focus before the screen changes,
                // so it does not stay open over the next screen.
                if (Logix.getInstance().getScreenManager()
                        .getFragmentActivity() != null) {
                    View view = Logix.getInstance().getScreenManager()
                            .getFragmentActivity().getCurrentFocus();
                    if (view != null) {
                        InputMethodManager inputManager =
                                (InputMethodManager) Logix.getInstance()
                                        .getContext()
                                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (inputManager != null) {
                            inputManager.hideSoftInputFromWindow(
                                    view.getWindowToken(), 0);
                        }
                    }
                }
                // Only asks the JVM for a collection before the switch; the runtime may ignore it.
                System.gc();

                Binding lBinding = null;
                try {
                    // Indexing past the end of the bindings throws, and the catch below leaves the
                    // id null. A non-numeric value takes the same path.
                    lBinding = pAction.getBindings(SCREENID_INDEX);
                    if (lBinding != null) {
                        lDestinationScreenId = Integer.parseInt(getData(lBinding, pExtElement));
                        Logger.t(TAG).d("BINDING SHOW_SCREEN = " + Integer.toString(lDestinationScreenId));
                    }
                } catch (Exception e) {
                    Logger.t(TAG).d("Error in binding screenId");
                }

                try {
                    // Binding 2 is the show flag. A missing or non-numeric binding gives 0, and
                    // the same pattern with default 0 or "" follows for the menu index, tab index
                    // and title.
                    lBinding = pAction.getBindings(2);
                    if (lBinding != null) {
                        lShowFlag = Integer.parseInt(getData(lBinding, pExtElement));
                    } else {
                        lShowFlag = 0;
                    }
                } catch (Exception e) {
                    Logger.t(TAG).d("Error in binding hash param");
                    lShowFlag = 0;
                }
                try {
                    lBinding = pAction.getBindings(3);
                    if (lBinding != null) {
                        lMenuIndex = Integer.parseInt(getData(lBinding, pExtElement));
                    } else {
                        lMenuIndex = 0;
                    }
                } catch (Exception e) {
                    Logger.t(TAG).d("Error in binding hash param");
                    lMenuIndex = 0;
                }
                try {
                    lBinding = pAction.getBindings(4);
                    if (lBinding != null) {
                        lTabIndex = Integer.parseInt(getData(lBinding, pExtElement));
                    } else {
                        lTabIndex = 0;
                    }
                } catch (Exception e) {
                    Logger.t(TAG).d("Error in binding hash param");
                    lTabIndex = 0;
                }
                try {
                    lBinding = pAction.getBindings(5);
                    if (lBinding != null) {
                        lTitle = getData(lBinding, pExtElement);
                    } else {
                        lTitle = "";
                    }
                } catch (Exception e) {
                    Logger.t(TAG).d("Error in binding hash param");
                }
                // history flag: only 0, 1 and 2 are valid, 1 is the default
                int lHistoryMethods = 0;
                try {
                    // Example: "2" is kept, "5" becomes 1, and a missing or non-numeric binding
                    // also gives 1.
                    lBinding = pAction.getBindings(1);
                    if (lBinding != null) {
                        lHistoryMethods = Integer.parseInt(getData(lBinding, pExtElement));
                        if (lHistoryMethods != 0
                            && lHistoryMethods != 1
                            && lHistoryMethods != 2) {
                            lHistoryMethods = 1;
                        }
                    } else {
                        lHistoryMethods = 1;
                    }
                } catch (Exception e) {
                    Logger.t("BINDING SHOW_SCREEN").d("Error in binding data");
                    lHistoryMethods = 1;
                }

                // The list is always filled in the order [screen id or -1, history flag, show
                // flag, menu index, tab index, title]. It is only passed on when a screen id was
                // found.
                paramScreen.set(SCREENID_INDEX, Integer.toString(lDestinationScreenId == null ? -1 : lDestinationScreenId));
                paramScreen.set(FLAG_SCREEN_INDEX, Integer.toString(lHistoryMethods));
                paramScreen.set(2, Integer.toString(lShowFlag));
                paramScreen.set(3, Integer.toString(lMenuIndex));
                paramScreen.set(4, Integer.toString(lTabIndex));
                paramScreen.set(5, lTitle);

                // Breaking out makes doAction return true. Only a screen id that was never
                // resolved makes this action fail.
                if (lDestinationScreenId != null) {
                    Logger.t(TAG).d("showScreen: " + lDestinationScreenId);
                    Logix.getInstance().showScreen(lDestinationScreenId, paramScreen);
                    break;
                }
                return false;
            }

            case ActionType.UPDATE_VALUE:
                // UPDATE_VALUE reads raw binding values, not getData, so only literal values take
                // effect. Binding 0 is the kind of refresh, binding 1 the target id and binding 2
                // the element index; each defaults to 0 when missing or non-numeric. Since 0 means
                // all screens, an action with no bindings refreshes every screen.
                int lType = 0;
                int lElementIndex = 0;
                int lUpdateId = 0;

                try {
                    lType = Integer.parseInt(lBindingsList.get(0).getValue());
                } catch (Exception ignored) {
                }
                try {
                    lUpdateId = Integer
                            .parseInt(lBindingsList.get(1).getValue());
                } catch (Exception ignored) {
                }
                try {
                    lElementIndex = Integer
                            .parseInt(lBindingsList.get(2).getValue());
                } catch (Exception ignored) {
                }
                switch (lType) {

                    case UPDATE_ALL_SCREENS_INDEX:
                        Logger.t(TAG).d(
                                "doAction: UPDATE_ALL_SCREENS_INDEX");
                        Logix.getInstance().getScreenManager()
                                .screenUpdate(IScreenManager.UpdateScreen.ALL);
                        break;

                    case UPDATE_CURRENT_SCREEN_INDEX:
                        Logger.t(TAG).d(
                                "doAction: UPDATE_CURRENT_SCREEN_INDEX");
                        ExtElement lExtElement = Logix.getInstance()
                                .getScreenManager().getCurrentScreen();
                        // Updates the current screen directly on the thread running the action,
                        // unlike the element update below, which is posted to the UI handler.
                        if (lExtElement != null) {
                            lExtElement.update();
                        }
                        break;

                    case UPDATE_ELEMENT_INDEX:
                        Logger.t(TAG).d("doAction: UPDATE_ELEMENT_INDEX");
                        // An id of 0 means no target was given, and nothing is updated.
                        if (lUpdateId == 0) {
                            break;
                        }
                        ExtElement lScreen = Logix.getInstance()
                                .getScreenManager().getCurrentScreen();
                        ExtElement lMenu = Logix.getInstance()
                                .getScreenManager().getMenu();
                        ExtElement lExtElement2 = null;
                        // First checks the current screen itself and then its subtree. If neither
                        // holds the id, the menu is searched, and if the menu misses as well
                        // nothing is updated.
                        if (lScreen != null && lScreen
                                .getConfiguration() != null) {
                            if (lScreen.getConfiguration()
                                    .getConfigurationId() == lUpdateId) {
                                lExtElement2 = lScreen;
                            } else {
                                lExtElement2 = findExtElement(lUpdateId,
                                        lScreen);
                            }
                        }
                        if (lExtElement2 == null) {
                            lExtElement2 = findExtElement(lUpdateId, lMenu);
                        }
                        if (lExtElement2 != null) {
                            Logger.t(TAG).d(
                                    "update: element " + lUpdateId);
                            // Clears the cache manager's pool before the element is asked to
                            // update.
                            Logix.getInstance().getCacheManager().clearPool();
                            if (mUiHandler != null) {
                                final ExtElement lExtElement1 = lExtElement2;

                                // The update runs later on the main thread. Without a UI handler
                                // the element is found but left as it is.
                                mUiHandler.post(new Runnable() {
                                    public void run() {
                                        lExtElement1.update();
                                    }
                                });
                            }
                        }
                        break;

                    case UPDATE_VALUE_INDEX:
                        Logger.t(TAG).d("doAction: UPDATE_VALUE_INDEX");
                        // Binding 2 is used as the element id here. If no element with that id is
                        // found, the caller is used instead, but only when its element id equals
                        // binding 1.
                        if (lElementIndex == 0) {
                            break;
                        }
                        ExtElement lExtElement3 = null;

                        lExtElement3 = findExtElement(lElementIndex);

                        if (lExtElement3 == null && pExtElement != null && pExtElement.getElement().getElementId() == lUpdateId) {
                            lExtElement3 = pExtElement;
                        }

                        if (lExtElement3 != null) {

                            final ExtElement lExtElement1 = lExtElement3;
                            final long lFinalElementID = lElementIndex;
                            if (mUiHandler != null) {
                                mUiHandler.post(new Runnable() {
                                    public void run() {
                                        String lValue;
                                        // Binding 3 is resolved inside the posted runnable, so the
                                        // value is read on the main thread when it runs, not when
                                        // the action was dispatched. A missing binding 3 throws
                                        // inside that runnable rather than in doAction.
                                        lValue = getData(
                                                lBindingsList.get(3),
                                                pExtElement);
                                        // Wraps the value in a new binding that carries binding
                                        // 2's index and is handed to the element as the value to
                                        // apply.
                                        Binding.Builder lNewBinding = Binding.newBuilder();
                                        lNewBinding.setIndex(lBindingsList.get(2).getIndex());
                                        lNewBinding.setType(0);
                                        lNewBinding.setValue(lValue);

                                        Logger.t(TAG).d("update: element ID = " + lFinalElementID
                                                + "  value = " + lValue);
                                        lExtElement1.setBindingValue(lBindingsList.get(2).getIndex(), lNewBinding.build(), null);
                                    }
                                });
                            }
                        }

                        break;

                    case UPDATE_MENU_INDEX:
                        Logger.t(TAG).d("doAction: UPDATE_MENU_INDEX");

                        // Rebuilds the menu through the screen manager.
                        Logix.getInstance().getScreenManager().buildMenu();
                        break;

                    case UPDATE_PREVIUS_SCREEN_INDEX:
                        Logger.t(TAG).d("doAction: UPDATE_PREVIUS_SCREEN_INDEX");

                        Logix.getInstance().getScreenManager()
                                .screenUpdate(IScreenManager.UpdateScreen.PREVIOUS);
                        break;

                    case REBUILD_PREVIUS_SCREENS_INDEX:
                        Logger.t(TAG).d("doAction: REBUILD_PREVIUS_SCREENS_INDEX");

                        Logix.getInstance().getScreenManager()
                                .screenUpdate(IScreenManager.UpdateScreen.REBUILD_PREVIOUS);
                        break;
                    case REBUILD_ALL_INDEX:
                        Logger.t(TAG).d("doAction: REBUILD_ALL_INDEX");

                        Logix.getInstance().getScreenManager()
                                .screenUpdate(IScreenManager.UpdateScreen.REBUILD);
                        break;
                }
                break;

            case ActionType.OPEN_URL_VALUE:
                Logger.t(TAG).d("doAction: OPEN_URL_VALUE");

                // Binding 0 holds the URL. A null or empty URL opens nothing and still counts as
                // success, while any exception, for example when no app can open the URI, returns
                // false.
                Binding lURLBinding = pAction.getBindings(0);
                if (lURLBinding != null) {
                    try {
                        String lURL = getData(lURLBinding, pExtElement);

                        if (lURL != null && !lURL.equals("")) {
                            Intent lIntent = new Intent(Intent.ACTION_VIEW);

                            lIntent.setData(Uri.parse(lURL));
                            // The context held by Logix need not be an Activity, and starting an
                            // activity from a context that is not an Activity requires
                            // FLAG_ACTIVITY_NEW_TASK.
                            lIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            Logix.getInstance().getContext()
                                    .startActivity(lIntent);
                        }
                    } catch (Exception e) {
                        Logger.t(TAG).d("doAction: " + e.getLocalizedMessage());
                        return false;
                    }
                }
                break;

            case ActionType.SET_COOKIE_VALUE: {
                Logger.t(TAG).d("doAction: SET_COOKIE_VALUE");
                // Bindings are read as key, value, key, value. Keys use the raw binding value and
                // values go through getData. For [k1, v1, k2, v2], the stored values are k1 set to
                // getData(v1) and k2 set to getData(v2). A trailing key with no value is ignored,
                // and a null value skips the write.
                Binding key = null;
                try {
                    int lIndex = 0;
                    for (Binding binding : lBindingsList) {
                        if (lIndex % 2 == 1) {
                            String value = getData(binding,
                                    pExtElement);
                            if (key != null) {
                                Logger.t(TAG).d("set_cookie: "
                                        + key.getValue() + " = "
                                        + value);
                            } else {
                                Logger.t(TAG)
                                        .d("set_cookie: empty previous = "
                                                + value);
                            }
                            if (value != null && key != null) {
                                Logix.getInstance().getLocalStorage()
                                        .setStringValue(key.getValue(), value);
                            }
                        } else {
                            key = binding;
                        }
                        lIndex++;
                    }
                } catch (Exception ex) {
                    Logger.t(TAG).d(
                            "Set cookie." + ex.getMessage());
                    return false;
                }
                break;
            }

            case ActionType.SEND_COOKIE_VALUE: {
                // Bindings pair up as in SET_COOKIE; each pair is sent to the server.
                Logger.t(TAG).d("doAction: SEND_COOKIE_VALUE");
                // Starting at 1 and stepping by 2 drops a trailing unpaired binding. Keys are raw
                // values and only the values go through getData.
                for (int i = 1; i < lBindingsList.size(); i += 2) {
                    Logix.getInstance().sendCookie(lBindingsList.get(i - 1).getValue(),
                            getData(lBindingsList.get(i), pExtElement));
                }
                break;
            }

            case ActionType.CALL_VALUE: {
                Logger.t(TAG).d("doAction: CALL_VALUE");
                // A missing binding 0 throws inside the try and makes the action fail.
                Binding lBindingValue = pAction.getBindings(0);
                try {
                    String lPhoneNumber = getData(lBindingValue,
                            pExtElement);
                    if ((lPhoneNumber != null) && (!lPhoneNumber.equals(""))) {
                        // ACTION_DIAL only opens the dialer with the number filled in. The
                        // resolveActivity check skips the start, and still reports success, when
                        // no installed app handles the intent.
                        Intent lIntentCall = new Intent(
                                Intent.ACTION_DIAL);
                        lIntentCall.setData(
                                Uri.parse(
                                        CALL_PREFIX_INTENT_PHONE
                                                + lPhoneNumber));
                        Context lContext = Logix.getInstance()
                                .getContext();

                        if (lIntentCall.resolveActivity(lContext
                                .getPackageManager()) != null) {
                            lContext.startActivity(lIntentCall);
                        }
                    }
                } catch (Exception ex) {
                    Logger.t(TAG).d(
                            "Error call event:"
                                    + ex.getMessage());
                    return false;
                }
                break;
            }

            case ActionType.SHOW_DIALOG_VALUE: {
                Logger.t(TAG).d("doAction: SHOW_DIALOG_VALUE");
                Context lContext = Logix.getInstance().getContext();
                // The dialog is built and shown on whichever thread is running the action, which
                // is the worker thread when the list came through execute.
                mMainDialog = new MainDialog(lBindingsList, pExtElement, lContext);
                mMainDialog.show();
                break;
            }

            case ActionType.TOAST_VALUE: {
                Logger.t(TAG).d("doAction: TOAST_VALUE");
                // The toast is only shown when the Logix context is an Activity, because
                // runOnUiThread is needed to reach the main thread. Otherwise nothing is shown and
                // the action still succeeds.
                if (lBindingsList.size() > 0) {
                    final String lMsg = getData(lBindingsList.get(0),
                            pExtElement);
                    if (lMsg != null) {
                        Logger.t(TAG).d("toast message: " + lMsg);

                        if (Logix.getInstance().getContext() instanceof Activity) {

                            ((Activity) Logix.getInstance().getContext()).runOnUiThread((new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(Logix.getInstance().getContext(), lMsg,
                                            Toast.LENGTH_LONG)
                                            .show();
                                }
                            }));
                        }
                    }
                }
                break;
            }

            case ActionType.FULL_RESET_VALUE: {
                Logger.t(TAG).d("doAction: FULL_RESET_VALUE");
                try {
                    // A failed reset returns false, which stops the rest of the list.
                    Logix.getInstance().getCacheManager().reset();
                } catch (Exception e) {
                    Logger.t("CACHE_FLUSH_ERROR").e(e.fillInStackTrace(), "Error in clear cache.");
                    return false;
                }
                break;
            }

            case ActionType.POST_VALUE: {
                // Binding 0 is the raw dataset id; each later binding is resolved and added to the
                // post body, with null turned into "" so positions stay aligned. For example,
                // ["42", an unset cookie, "x"] posts ["", "x"] to dataset 42. A non-numeric id is
                // caught and ends as true without posting.
                Logger.t(TAG).d("doAction: POST_VALUE");
                try {
                    int i = 0;

                    Integer datasetId = null;
                    List<String> postData = new ArrayList<>();

                    for (Binding binding : lBindingsList) {
                        if (i == 0) {
                            datasetId = Integer.parseInt(binding.getValue());
                        } else {
                            String value = getData(binding,
                                    pExtElement);
                            if (value == null) {
                                value = "";
                            }
                            postData.add(value);
                        }
                        i++;
                    }

                    // An empty binding list leaves the id null. The action then succeeds without
                    // posting or locking the screen.
                    if (datasetId == null) {
                        Logger.t(TAG).d("PostValue: empty datasetId");
                        return true;
                    }

                    Logger.t(TAG).d("datasetid: " + datasetId + " , postData: " + postData.toString());

                    // The screen stays locked until sendPost calls back. Both callbacks unlock it
                    // and raise POSTED on the caller, so the configuration reacts the same way to
                    // success and to failure.
                    Logix.getInstance().getScreenManager().lockScreen();

                    Logix.getInstance().sendPost(datasetId, postData, new ICallback() {

                        @Override
                        public void success(Object pObject) {
                            Logix.getInstance().getScreenManager().unlockScreen();
                            if (pExtElement != null) {
                                pExtElement.event(EventType.POSTED);
                            }
                        }

                        @Override
                        public void failure() {
                            Logix.getInstance().getScreenManager().unlockScreen();
                            if (pExtElement != null) {
                                pExtElement.event(EventType.POSTED);
                            }
                        }
                    });
                    // Returns as soon as the request is handed off. Later actions in the list run
                    // before the response arrives.
                    return true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            }

            case ActionType.RUN_EXTERNAL_VALUE: {
                Logger.t(TAG).d("doAction: RUN_EXTERNAL_VALUE");
                // Without a UI handler the whole action is skipped. Binding 0 is the raw library
                // name and bindings 1 to 5 are resolved parameters. A missing binding stops
                // collection there, and the parameters not yet read stay "".
                if (mUiHandler != null) {
                    String library = "";
                    String lParam = "";
                    String lFilter = "";
                    String lParam1 = "";
                    String lParam2 = "";
                    String lParam3 = "";

                    try {
                        library = lBindingsList.get(0).getValue();
                        lParam = getData(lBindingsList.get(1), pExtElement);
                        lFilter = getData(lBindingsList.get(2), pExtElement);
                        lParam1 = getData(lBindingsList.get(3), pExtElement);
                        lParam2 = getData(lBindingsList.get(4), pExtElement);
                        lParam3 = getData(lBindingsList.get(5), pExtElement);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // The "email" library is sent immediately on the current thread, while
                    // "zendesk" and "launch_package" are posted to the main thread below. Any
                    // other name does nothing but still succeeds.
                    switch (library) {
                        case "zendesk":
                            break;
                        case "email":
                            Email.send(lParam, lFilter, lParam1, lParam2, lParam3);
                            break;
                    }

                    final String lLibrary = library;
                    final String lLparam = lParam;
                    final String lLfilter = lFilter;
                    final String lLparam1 = lParam1;
                    final String lLparam2 = lParam2;
                    final String lLparam3 = lParam3;

                    mUiHandler.post(new Runnable() {
                        public void run() {
                            switch (lLibrary) {
                                case "zendesk":
                                    Zendesk.runParams(lLparam, lLfilter, lLparam1, lLparam2, lLparam3);
                                    break;
                                case "launch_package":
                                    ru.selnetec.external.Package.runParams(lLparam, lLfilter, lLparam1, lLparam2, lLparam3);
                                    break;
                            }
                        }
                    });
                }
                break;
            }

            case ActionType.BREAK_VALUE: {
                // Returning false stops the loop in execute or syncexecute. Inside a MULTIACTION
                // it only sets isDone, and the remaining children still run.
                Logger.t(TAG).d("doAction: BREAK_VALUE");
                return false;
            }

            case ActionType.HEADER_AUTH_VALUE: {
                Logger.t(TAG).d("doAction: HEADER_AUTH_VALUE");
                // Both outcomes raise POSTED on the caller, so the configuration cannot tell a
                // success from a failure through the event.
                new HeaderAuth(new ICallback() {
                    @Override
                    public void success(Object pObject) {
                        if (pExtElement != null) {
                            pExtElement.event(EventType.POSTED);
                        }
                    }

                    @Override
                    public void failure() {
                        if (pExtElement != null) {
                            pExtElement.event(EventType.POSTED);
                        }
                    }
                });
                break;
            }

            case ActionType.CLOSE_DIALOG_VALUE: {
                Logger.t(TAG).d("doAction: CLOSE_DIALOG_VALUE");
                // The reference is cleared only when the dialog was still showing; a dialog closed
                // some other way stays referenced.
                if (mMainDialog != null) {
                    if (mMainDialog.isShowing()) {
                        mMainDialog.dismiss();
                        mMainDialog = null;
                    }
                }
                break;
            }

            case ActionType.GO_BACK_VALUE: {
                Logger.t(TAG).d("doAction: GO_BACK_VALUE");
                // Navigates back through the screen manager.
                Logix.getInstance().getScreenManager().back();
                break;
            }

            case 17: { // NOTIFICATION_VALUE
                Logger.t(TAG).d("doAction: NOTIFICATION_VALUE");
                // Returns false, which ends the rest of the action list.
                return false;
            }

            case 21: { // HASH_VALUE
                Logger.t(TAG).d("doAction: HASH_VALUE");
                // Runs on the main thread, and the action succeeds before the hash is computed.
                // Binding 0 is the storage key, binding 1 the method and bindings 2 to 6 the
                // hashed parameters. All are resolved with a null dataset, so dataset bindings
                // yield null here. A missing binding is caught inside the runnable and nothing is
                // stored.
                if (mUiHandler != null) {
                    mUiHandler.post(new Runnable() {
                        public void run() {
                            String key;
                            int lMetodHash;

                            try {
                                key = getData(lBindingsList.get(0), (Dataset) null);
                                lMetodHash = Integer.parseInt(getData(lBindingsList.get(SHA_1_METHOD_INDEX), (Dataset) null));
                                String param1 = getData(lBindingsList.get(2), (Dataset) null);
                                String param2 = getData(lBindingsList.get(3), (Dataset) null);
                                String param3 = getData(lBindingsList.get(4), (Dataset) null);
                                String param4 = getData(lBindingsList.get(5), (Dataset) null);
                                String param5 = getData(lBindingsList.get(6), (Dataset) null);


                                String md5 = "";

                                // Only a method value of exactly 1 selects SHA-1. For example "1"
                                // gives SHA-1, while "0" or "2" give MD5, and a non-numeric value
                                // throws and stores nothing.
                                if (lMetodHash != SHA_1_METHOD_INDEX) {
                                    md5 = UtilSecurity.getEncryptedStringMD5(param1, param2, param3, param4, param5);
                                } else {
                                    md5 = UtilSecurity.getEncryptedStringSHA1(param1, param2, param3, param4, param5);
                                }

                                Logix.getInstance().getLocalStorage().setStringValue(key, md5);
                                Logger.t(TAG).d("doAction HASH: set hash = " + md5);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                break;
            }

            case 18: { // EVENT_VALUE
                // Needs seven bindings. A shorter list throws from this block, which has no catch,
                // so the exception leaves doAction.
                Logger.t(TAG).d("doAction: EVENT_VALUE");

                    String analytic = getData(lBindingsList.get(0), pExtElement);
                    String eventName = getData(lBindingsList.get(1), pExtElement);
                    String key1 = getData(lBindingsList.get(2), pExtElement);
                    String value1 = getData(lBindingsList.get(3), pExtElement);
                    String key2 = getData(lBindingsList.get(4), pExtElement);
                    String value2 = getData(lBindingsList.get(5), pExtElement);
                    String key3 = getData(lBindingsList.get(6), pExtElement);

                    // The analytics name is compared in lower case, so "Yandex" also matches. Any
                    // other name sends nothing and still succeeds.
                    switch (analytic.toLowerCase()) {
                        case "yandex":
                            YandexMetricaUtil.sendReport(eventName, key1, value1, key2, value2, key3);
                            break;
                }
                break;

            }

            case ActionType.CALCULATE_VALUE: {
                Logger.t(TAG).d("doAction: CALCULATE_VALUE");

                // Binding 0 is the raw storage key, binding 1 the resolved operation and every
                // binding from index 2 on an argument. For example [name, op, a, b] calls
                // Calculate with op and [a, b] and stores the result under name.
                int lStartArguments = 2;
                List<String> lArguments = new ArrayList<String>();

                String lSaveCookie = lBindingsList.get(0).getValue();
                String lArithmeticOperation = getData(lBindingsList.get(1), pExtElement);

                for (int i = lStartArguments; i < lBindingsList.size(); i++) {
                    lArguments.add(getData(lBindingsList.get(i), pExtElement));
                }

                String lResult = new Calculate(lArithmeticOperation, lArguments).calculate();
                Logix.getInstance().getLocalStorage().setStringValue(lSaveCookie, lResult);
                break;
            }

            case 19: // SET_TIMER_VALUE
                Logger.t(TAG).d("doAction: SET_TIMER_VALUE");
                List<Action> lActionsForExecute = null;
                // Without a caller element the timer actions come from the application-wide
                // events. Otherwise they come from the caller's own configuration.
                List<Event> events = pExtElement == null ? Logix.getInstance().getApplication().getEventsList() : pExtElement.getConfiguration().getEventsList();

                String lTimer = getData(lBindingsList.get(0), pExtElement);
                String lValue = getData(lBindingsList.get(1), pExtElement);
                Integer lDelay;
                try {
                    // The delay is given in seconds; "5" becomes 5000 ms, and a missing or
                    // non-numeric binding gives 0.
                    lDelay = Integer.parseInt(getData(lBindingsList.get(2), pExtElement)) * MILLIS_IN_SECOND;
                } catch (Exception e) {
                    lDelay = 0;
                }
                String lIsNow;
                try {
                    lIsNow = getData(lBindingsList.get(3), pExtElement);
                } catch (Exception e) {
                    lIsNow = "0";
                }
                // Passed to TimerManager in the order [timer name, value, delay in ms, now flag].
                // Bindings 0 and 1 must exist, since reading them is not guarded.
                List<String> lCacheDataset = new ArrayList<>();
                lCacheDataset.add(0, lTimer);
                lCacheDataset.add(1, lValue);
                lCacheDataset.add(2, Integer.toString(lDelay));
                lCacheDataset.add(3, lIsNow);
                // actions of the last timer event (type 2) are run on timer
                for (Event event : events) {
                    if (event.getType() != EventType.TIMER_VALUE) {
                        continue;
                    } else {
                        lActionsForExecute = event.getActionsList();
                    }
                }
                // With no timer event to run, the value slot is overwritten with "0" before the
                // task is registered.
                if (lActionsForExecute == null) {
                    lCacheDataset.set(1, "0");
                }
                final List<Action> lTimerActions = lActionsForExecute;
                // When the timer fires, the actions go back through putActions, so they run on a
                // new background thread with the same caller element.
                TimerManager.addTask(lCacheDataset, new TimerManager.ITimerCallback() {
                    @Override
                    public void onTimerEvent(String timerName) {
                        if (lTimerActions != null) {
                            Logix.getInstance().getActionManager().putActions(lTimerActions, pExtElement);
                        }
                    }
                });
                break;
            case 20: { // POST_ASYNC_VALUE
                Logger.t(TAG).d("doAction: POST_ASYNC_VALUE");
                try {

                    int i = 0;

                    Integer datasetId = null;
                    List<String> postData = new ArrayList<>();

                    // Reads position 4 of the current screen's parameters, the slot SHOW_SCREEN
                    // fills from its binding 4. A value of 0 turns the screen lock off, while null
                    // parameters leave it on. A non-numeric value is caught and ends the action as
                    // true without posting.
                    List<String> paramScreen = Logix.getInstance()
                            .getScreenManager().getCurrentScreenParams();
                    boolean isMaskLoading;
                    if (paramScreen != null && Integer.parseInt(paramScreen.get(4)) == 0) {
                        isMaskLoading = false;
                    } else {
                        isMaskLoading = true;
                    }

                    // Bindings are parsed as in POST: binding 0 is the raw dataset id, and the
                    // rest are resolved values with null sent as "".
                    for (Binding binding : lBindingsList) {
                        if (i == 0) {
                            datasetId = Integer.parseInt(binding.getValue());
                        } else {
                            String value = getData(binding,
                                    pExtElement);
                            if (value == null) {
                                value = "";
                            }
                            postData.add(value);
                        }
                        i++;
                    }

                    if (datasetId == null) {
                        Logger.t(TAG).d("PostAsyncValue: empty datasetId");
                        return true;
                    }

                    Logger.t(TAG).d("datasetid: " + datasetId + " , postAsyncData: " + postData.toString());

                    if (isMaskLoading) {
                        Logix.getInstance().getScreenManager().lockScreen();
                    }

                    boolean lShowCircleIndicator = isMaskLoading;

                    // Both callbacks raise POSTED_ASYNC rather than POSTED, and they unlock the
                    // screen only when it was locked above.
                    Logix.getInstance().sendPost(datasetId, postData, new ICallback() {

                        @Override
                        public void success(Object pObject) {
                            if (lShowCircleIndicator) {
                                Logix.getInstance().getScreenManager().unlockScreen();
                            }
                            if (pExtElement != null) {
                                pExtElement.event(EventType.POSTED_ASYNC);
                            }
                        }

                        @Override
                        public void failure() {
                            if (lShowCircleIndicator) {
                                Logix.getInstance().getScreenManager().unlockScreen();
                            }
                            if (pExtElement != null) {
                                pExtElement.event(EventType.POSTED_ASYNC);
                            }
                        }
                    });
                    return true;

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            }

            case 22: // RESET_CACHE_VALUE
                Logger.t(TAG).d("doAction: RESET_CACHE_VALUE");
                // Binding 0 is the dataset id, read with a null dataset so a dataset binding gives
                // null; non-numeric or missing gives -1. An empty or missing key becomes null. An
                // empty user id becomes null, but a missing one becomes "-1", so ["12"] alone
                // resolves to id 12, key null and user "-1".
                String cacheKey = null;
                Integer cacheDatasetId = -1;
                String userId = null;

                try {
                    cacheDatasetId = Integer.parseInt(getData(lBindingsList.get(CACHE_DATASETID_INDEX),
                            (Dataset) null));
                } catch (Exception e) {
                    Logger.t(TAG).d("RESET_CACHE_VALUE: getDatasetId error = " + e.getMessage());
                    cacheDatasetId = -1;
                }

                try {
                    cacheKey = getData(lBindingsList.get(CACHE_KEY_INDEX),
                            pExtElement);
                    if (cacheKey == null || cacheKey.isEmpty()) {
                        cacheKey = null;
                    }
                } catch (Exception e) {
                    Logger.t(TAG).d("RESET_CACHE_VALUE: getCacheKey error = " + e.getMessage());
                    cacheKey = null;
                }

                try {
                    userId = getData(lBindingsList.get(CACHE_USERID),
                            pExtElement);
                    if (userId == null || userId.isEmpty()) {
                        userId = null;
                    }
                } catch (Exception e) {
                    Logger.t(TAG).d("RESET_CACHE_VALUE: getUserId error = " + e.getMessage());
                    userId = "-1";
                }

                final int lCacheDatasetIdFinal = cacheDatasetId;
                final String lKeyFinal = cacheKey;
                final String lUserIdFinal = userId;
                if (mUiHandler != null) {
                    // The reset runs later on the main thread. Without a UI handler the bindings
                    // are parsed but nothing is reset.
                    mUiHandler.post(new Runnable() {
                        public void run() {

                            Logix.getInstance().getCacheManager().resetCacheDataset(lCacheDatasetIdFinal,
                                    lKeyFinal, lUserIdFinal);
                        }
                    });
                }
                break;

            case 23: // UPDATE_CACHE_VALUE
                Logger.t(TAG).d("doAction: UPDATE_CACHE_VALUE");
                // Bindings are read exactly as in RESET_CACHE, with the same defaults of -1, null
                // and "-1".
                String cacheUpdateKey = null;
                Integer cacheUpdateDatasetId = -1;
                String userIdCacheUpdate = null;

                try {
                    cacheUpdateDatasetId = Integer.parseInt(getData(lBindingsList.get(CACHE_DATASETID_INDEX),
                            (Dataset) null));
                } catch (Exception e) {
                    Logger.t(TAG).d("RESET_CACHE_VALUE: getDatasetId error = " + e.getMessage());
                    cacheUpdateDatasetId = -1;
                }

                try {
                    cacheUpdateKey = getData(lBindingsList.get(CACHE_KEY_INDEX),
                            pExtElement);
                    if (cacheUpdateKey == null || cacheUpdateKey.isEmpty()) {
                        cacheUpdateKey = null;
                    }
                } catch (Exception e) {
                    Logger.t(TAG).d("RESET_CACHE_VALUE: getCacheKey error = " + e.getMessage());
                    cacheUpdateKey = null;
                }

                try {
                    userIdCacheUpdate = getData(lBindingsList.get(CACHE_USERID),
                            pExtElement);
                    if (userIdCacheUpdate == null || userIdCacheUpdate.isEmpty()) {
                        userIdCacheUpdate = null;
                    }
                } catch (Exception e) {
                    Logger.t(TAG).d("RESET_CACHE_VALUE: getUserId error = " + e.getMessage());
                    userIdCacheUpdate = "-1";
                }

                final String lKeyCacheUpdateFinal = cacheUpdateKey;
                final String lUserIdCacheUpdateFinal = userIdCacheUpdate;
                final int lCacheUpdateDatasetIdFinal = cacheUpdateDatasetId;

                // The map is built before posting and handed to the cache manager together with
                // the dataset id, key and user id.
                final Map<String, String> lCachedDatasetParams = new ArrayMap<>();

                // expire immediately, cache policy 10
                try {
                    lCachedDatasetParams.put("expire_date", "0");
                    lCachedDatasetParams.put("cachePolicyType",
                            String.valueOf(10));
                } catch (Exception error) {
                    Logger.t(TAG).d("doAction: error while init params - " + error.getMessage());
                }
                if (mUiHandler != null) {
                    // The update runs later on the main thread. Without a UI handler nothing is
                    // updated, yet the action still succeeds.
                    mUiHandler.post(new Runnable() {
                        public void run() {

                            Logix.getInstance().getCacheManager()
                                    .updateCachedParamsDataset(lCacheUpdateDatasetIdFinal, lKeyCacheUpdateFinal,
                                            lUserIdCacheUpdateFinal, lCachedDatasetParams);
                        }
                    });
                }
                break;
            default:
                // An unknown action type fails and stops the rest of the list.
                return false;
        }
        // Every branch that ends with break reports success here.
        return true;
    }

    /**
     * Get data from dataset.
     *
     * @param pBinding
     *         - data binding;
     * @param pDataset
     *         - input dataset;
     * @return Target data.
     */
    protected String getData(Binding pBinding, Dataset pDataset) {
        String result = null;
        Logger.t(TAG).d("getData: pBinding, pDataset");

        // A constant binding returns its value unchanged; a binding type not handled below returns
        // null.
        if (pBinding.getType() == BindingType.CONSTANT_VALUE) { // Data value

            result = pBinding.getValue();

        } else if (pBinding.getType() == BindingType.DATASET_VALUE) { // Dataset value

            // With no dataset the result is null. Only row 0 is read, at the field given by the
            // binding index, and an empty dataset also gives null. A bad index is reported to
            // Yandex Metrica and leaves null.
            if (pDataset == null) {
                return result;
            }
            int lIndex = pBinding.getIndex();
            if (pDataset.getRowsCount() > 0) {
                try {
                    result = pDataset.getRows(0).getFields(lIndex);
                } catch (Exception e) {
                    YandexMetrica.reportError(TAG, e);
                }
            }
            Logger.t(TAG).d("getData: constant value=" + result);

        } else if (pBinding.getType() == BindingType.LOCAL_VALUE) { // Cookies value

            // The binding value is the cookie name looked up through Logix.
            result = Logix.getInstance().getCookie(pBinding.getValue());

            Logger.t(TAG)
                    .d("getData: cookie @" + pBinding.getValue() + " value="
                            + result);
        } else if (pBinding.getType() == BindingType.ELEMENT_VALUE) { // Element

            ExtElement extElement = null;
            try {
                // The binding value must be a numeric element id. A non-numeric value is logged
                // and gives null, as does an id that no screen holds. The field is then read at
                // the binding index.
                int lElementId = Integer.parseInt(pBinding.getValue());

                extElement = findExtElement(lElementId);
            } catch (Exception e) {
                Logger.t(TAG).d("getData: element not found - " + e.getMessage());
            }
            if (extElement != null) {
                int lFieldIndex = pBinding.getIndex();
                result = extElement.getField(lFieldIndex);

                Logger.t(TAG).d("getData: element value=" + result);
            }

        } else if (pBinding.getType() == BindingType.DATASET_STATUS_VALUE) { // Dataset state

            // The binding value is the dataset id. Unlike the element case it is not guarded, so a
            // non-numeric value throws to the caller.
            int lDatasetId = Integer.parseInt(pBinding.getValue());
            // Index 0 gives the dataset status, 1 the row count on the current screen's pool, 2
            // the load time and 3 the cache status; any other index gives null. Index 1 needs a
            // current screen and gives "-1" when that pool lacks the dataset.
            switch (pBinding.getIndex()) {
                case 0:

                    result = String.valueOf(Logix
                            .getInstance().getCacheManager()
                            .getDatasetStatus(lDatasetId));
                    break;

                case 1:
                    Dataset lDatasetCurrentPage = Logix.getInstance().getScreenManager().getCurrentScreen().getPoolDataset().get(lDatasetId);
                    result = lDatasetCurrentPage != null ? String.valueOf(lDatasetCurrentPage.getRowsCount()) : "-1";
                    break;

                case 2:
                    result = String.valueOf(Logix.getInstance()
                            .getCacheManager().getDatasetLoadTime(lDatasetId));
                    Logger.t(TAG).d("getData: get datasetloadtime - " + lDatasetId);
                    break;
                case 3:
                    result = String.valueOf(Logix.getInstance().getCacheManager().getDatasetCacheStatus(lDatasetId));
            }
        }
        return result;
    }

    /**
     * Get data from dataset.
     *
     * @param pBinding
     *         - data binding;
     * @param pExtElement
     *         - input element;
     * @return Target data.
     */
    public String getData(Binding pBinding, ExtElement pExtElement) {
        String lValue = null;
        Logger.t(TAG).d("getData: pBinding, pExtElement");
        // Dataset bindings are read from the screen and element post data, not from a Dataset
        // object. The binding value is the dataset id and must be numeric, since a parse failure
        // is not caught.
        if (pBinding.getType() == BindingType.DATASET_VALUE) { // Dataset
            Integer lDatasetID = Integer.parseInt(pBinding.getValue());
            int lIndex = pBinding.getIndex();

            if (Logix.getInstance().getScreenManager().getCurrentScreen() != null) {
                lValue =
                        Logix.getInstance()
                                .getScreenManager()
                                .getCurrentScreen()
                                .getPostData(lDatasetID, lIndex);
            }
            // The caller's post data wins whenever it is not null. If the screen gives "a" and the
            // element null, the result is "a"; if the element gives "b", the result is "b".
            String lElementValue = pExtElement != null ? pExtElement.getPostData(lDatasetID, lIndex) : null;
            lValue = lElementValue != null ?
                    lElementValue :
                    lValue;

            Logger.t(TAG).d("getData: dataset id=" + lDatasetID + " index=" + lIndex
                    + " value=" + lValue);
        } else {
            // Every other binding type is handled by the Dataset overload with no dataset, so a
            // dataset read is never reached from this path.
            lValue = getData(pBinding, (Dataset) null);
            // Type 3 falls back to the caller's own field at the binding index when no element
            // with that id is found.
            if (lValue == null && pBinding.getType() == BindingType.ELEMENT_VALUE && pExtElement != null) {
                lValue = pExtElement.getField(pBinding.getIndex());
            }
        }

        return lValue;
    }

    @Override
    public void showScreen(String pScreenName) {
        Logger.t(TAG).d("showScreen: " + pScreenName);
        // Binding 0 carries the screen name as the value SHOW_SCREEN parses with Integer.parseInt.
        // A name that is not numeric therefore leaves the screen id unset, and the action fails.
        Binding.Builder lBindingBuilder1 = Binding.newBuilder();
        lBindingBuilder1.setIndex(0).setType(0)
                .setValue(String.valueOf(pScreenName));
        // Binding 1 sets the history flag to 1, the same value SHOW_SCREEN falls back to when that
        // binding is missing.
        Binding.Builder lBindingBuilder2 = Binding.newBuilder();
        lBindingBuilder2.setIndex(1).setType(0)
                .setValue(Integer.toString(1));

        Action.Builder lActionBuilder = Action.newBuilder();
        lActionBuilder.setType(ActionType.SHOW_SCREEN_VALUE)
                .addBindings(lBindingBuilder1.build())
                .addBindings(lBindingBuilder2);
        List<Action> lActionList = new ArrayList<Action>();
        lActionList.add(lActionBuilder.build());

        // Sent through the action manager held by Logix rather than this instance, asynchronously
        // and with no caller element, so the screen switch happens after this method returns.
        Logix.getInstance().getActionManager().putActions(lActionList,
                null);
    }
}
