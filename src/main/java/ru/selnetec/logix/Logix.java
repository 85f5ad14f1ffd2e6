/*
 * Logix is a process-wide singleton that runs an application described by a server configuration.
 * It boots by sending a start request that carries device cookies through the cache manager. It
 * keeps the returned Application, queues its actions and builds the menu from its menu element.
 * Later calls pass screen, element and image lookups to the cache manager and forward
 * activity-result and permission callbacks to registered listeners. Lifecycle and push events
 * become action lists for the action manager. setActivity should run before setContext, and
 * setContext before start, because each step fills values that the next one copies or sends.
 */
package ru.selnetec.logix;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;

import com.google.protobuf.GeneratedMessageV3;
import com.orhanobut.logger.Logger;

import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import ru.selnetec.configuration.proto.Application;
import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.DatasetRow;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.configuration.proto.Event;
import ru.selnetec.configuration.proto.PostRequest;
import ru.selnetec.configuration.proto.PostResponse;
import ru.selnetec.configuration.proto.SendCookiesRequest;
import ru.selnetec.configuration.proto.StartRequest;
import ru.selnetec.configuration.proto.StartResponse;
import ru.selnetec.lk.application.MtsApplication;
import ru.selnetec.lk.splashprogress.IStopSplashProgressListener;
import ru.selnetec.managers.ActionManager;
import ru.selnetec.managers.IActionManager;
import ru.selnetec.managers.IScreenManager;
import ru.selnetec.managers.ScreenManager;
import ru.selnetec.net.cache.CacheListener;
import ru.selnetec.net.cache.CacheManager;
import ru.selnetec.net.cache.CacheManagerDB;
import ru.selnetec.threading.BackgroundTask;
import ru.selnetec.threading.TaskManager;
import ru.selnetec.utils.FingerHelper;
import ru.selnetec.utils.OldKeystoreHelper;
import ru.selnetec.utils.TimerManager;
import ru.selnetec.utils.UtilDate;
import ru.selnetec.utils.UtilNetwork;
import ru.selnetec.utils.UtilSecurity;
import ru.selnetec.utils.Visual;
import ru.selnetec.utils.WebResourceAvailability;

import templates.EmptyElement;
import templates.ExtElement;
import templates.ICallback;
import templates.ReachabilityErrorDialog;

public class Logix {

    private static final String TAG = "Logix";
    /**
     * JSON key under which each push entry saved in shared preferences keeps its query-style
     * payload string, read by execDelayedEvents.
     */
    private static final String DATA_KEY = "c";
    /*
     * id набора данных, в который кладутся данные пуша.
     */
    private static final int EVENT_OPTIONS_DATASET = 2000;

    public static final String POST_STATUS = "status";

    /**
     * Passed to TimerManager.addTask as the delay of the polling task. The name below is reused to
     * delete that same task once a network is found.
     */
    private final int CHECK_INTERNET_AVALIABLE_TASK_DELAY = 500;
    private final String CHECK_INTERNET_AVALIABLE_TASK = "checkActiveInternetConnections";


    /**
     * Created lazily by whichever getInstance overload runs first. That first call decides whether
     * mContext is set at construction, and later contexts passed to getInstance are ignored.
     */
    private static Logix sLogix;
    private ConnectivityManager mConnectivityManager;
    /**
     * Set once, from the first StartResponse. While it is null, getMenuItems, event, syncevent and
     * executeDefaultAppActions do nothing.
     */
    private Application mApplication;


    private ExtElement mCurrentScreen;
    private Context mContext;


    private LocalStorage mLocalStorage;
    private IStopSplashProgressListener iStopSplashProgressListener;
    private IScreenManager mScreenManager;
    private IActionManager mActionManager;
    private CacheManager mCacheManager;
    /**
     * Filled by setActivity with pixel sizes as decimal strings. They reach local storage only
     * when setContext runs, and stay empty strings until setActivity has run.
     */
    private String mScreenWidht = "";
    private String mScreenHeight = "";

    /**
     * Keyed by a string the caller chooses, so registering again under the same key replaces the
     * earlier listener. Every stored listener gets every result, with no filtering by request
     * code.
     */
    private final ConcurrentHashMap<String, PreferenceManager.OnActivityResultListener> activityResultListener = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, ActivityCompat.OnRequestPermissionsResultCallback> permissionResultListener = new ConcurrentHashMap<>();

   private Logix(){

    }

    private Logix(Context pContext) {
        mContext = pContext;
    }

    /**
     * Returns the shared instance, building and initialising it on the first call. No context is
     * stored when this overload is the one that creates it.
     */
    public static Logix getInstance() {
        Logger.t(TAG).d("getInstance: ");
        if (sLogix == null) {
            sLogix = new Logix();
            sLogix.init();
        }
        return sLogix;
    }

    /**
     * Builds the collaborators with local storage first. It then schedules the screen manager's
     * connection check under CHECK_CURRENT_SCREEN_NOT_EMPTY, which checkInternetEnabled deletes
     * when the network is down.
     */
    private void init() {
        Logger.t(TAG).d("init: ");
        mLocalStorage = LocalStorage.getInstance(mContext);
        mCacheManager = new CacheManagerDB();
        mScreenManager = ScreenManager.getInstance();
        mActionManager = new ActionManager();
        mScreenManager.setInternetConnectionCheckTask(95000, ScreenManager.CHECK_CURRENT_SCREEN_NOT_EMPTY);

    }

    public static Logix getInstance(Context pContext) {
        Logger.t(TAG).d("getInstance: context");
        if (sLogix == null) {
            sLogix = new Logix(pContext);
            sLogix.init();
        }
        return sLogix;
    }

    //--------------------------------
    //---- Public api
    //--------------------------------


    public CacheManager getCacheManager() {
        return mCacheManager;
    }

    public IActionManager getActionManager() {
        return mActionManager;
    }

    public IScreenManager getScreenManager() {
        return mScreenManager;
    }

    @SuppressLint("HardwareIds")
    public void setContext(Context pContext) {
        Logger.t(TAG).d(String.format(Locale.getDefault(), "AppVersion: %s (%d), Network type: %s.",
                "3.2.2", 149, UtilNetwork.getNetworkName(mContext)));
        Logger.t(TAG).d("setContext: ");
        // Replacing the context also rebinds local storage before the device cookies are
        // rewritten. The device id cookie holds the MD5 hash of ANDROID_ID, not the raw id, and
        // the model cookie holds the manufacturer.
        mContext = pContext;
        mLocalStorage = LocalStorage.getInstance(mContext);
        mLocalStorage.setStringValue(LocalStorage.OS_COOKIE, "android");
        mLocalStorage.setStringValue(LocalStorage.DEVICE_OS_COOKIE, "android");
        mLocalStorage.setStringValue(LocalStorage.DPI_COOKIE, Visual.getMetric(mContext));
        mLocalStorage.setStringValue(LocalStorage.DEVICE_UID_COOKIE, UtilSecurity.getEncryptedStringMD5(Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID)));
        mLocalStorage.setStringValue(LocalStorage.OS_VERSION_COOKIE, Build.VERSION.RELEASE);
        mLocalStorage.setStringValue(LocalStorage.MODEL_COOKIE, Build.MANUFACTURER);
        // The screen-size cookies take whatever setActivity stored, so they are written as empty
        // strings if setActivity has not run yet.
        mLocalStorage.setStringValue(LocalStorage.LOCAL_SCREEN_WIDHT_COOKIE, mScreenWidht);
        mLocalStorage.setStringValue(LocalStorage.LOCAL_SCREEN_HEIGHT_COOKIE, mScreenHeight);
    }

    /**
     * Sends the start request. A StartResponse hands its Application to setApplication, and any
     * other response type schedules start again on a background task, so the request repeats until
     * a StartResponse arrives. onFailure only logs and does not retry.
     */
    public void start() {
        Logger.t(TAG).d("start: create start request");

        // Legacy keystore tokens are moved into local storage before the cookie snapshot below is
        // taken.
        checkOldAppAuthTokens();
        UtilSecurity.isDeviceRooted(mContext);

        StartRequest.Builder startRequestBuilder = StartRequest.newBuilder();

        // The start timestamp is stored before the cookie map is copied, so it goes out with this
        // request.
        mLocalStorage.setStringValue(LocalStorage.LOCAL_TIME_START_APP_COOKIE, UtilDate.getCurrentDateTimeInLong().toString());
        //Collective cookie
        startRequestBuilder.putAllCookies(mLocalStorage.getAllCookie());

        StartRequest startRequest = startRequestBuilder.build();

        final StartResponse.Builder builder = StartResponse.newBuilder();
        mCacheManager.sendRequest(new CacheListener(startRequest, builder) {
            @SuppressLint("StaticFieldLeak")
            @Override
            public void onSuccess(final GeneratedMessageV3 response) {
                Logger.t(TAG).d("onSuccess: get start response = " + response);
                if (response instanceof StartResponse) {
                    setApplication(((StartResponse) response).getApplication());
                } else {
                        TaskManager.execTask(
                                new BackgroundTask() {
                                    @Override
                                    protected Boolean exec() {
                                        start();
                                        return null;
                                    }

                                    @Override
                                    protected void postExec(Boolean result) {

                                    }
                                });

                }
            }

            @Override
            public void onFailure() {
                Logger.t(TAG).d("onFailure: fail start request");
            }
        });
    }

    @SuppressLint("StaticFieldLeak")
    private void setApplication(final Application pApplication) {

        if (mApplication != null) {
            iStopSplashProgressListener.onStop();
        } else {
            mApplication = pApplication;

            Logger.t(TAG).d("setApplication: ");
            TaskManager.execTask(
                    new BackgroundTask() {
                        @Override
                        public Boolean exec() {
                            mActionManager.putActions(pApplication.getActionsList(), null);
                            getMenuItems(
                                    new ICallback() {
                                        @Override
                                        public void success(Object element) {
                                            mScreenManager.buildMenu((Element) element);
                                        }

                                        @Override
                                        public void failure() {
                                            Logger.t("ERROR_SHOW_FIRST_SCREEN").d("error on first screen");
                                            setApplication(null);
                                            //если не удалось загрузить первый экран, блокируем меню
                                            mScreenManager.setMode(IScreenManager.MenuMode.LOCK);
                                        }
                                    });
                            return null;
                        }

                        @Override
                        protected void postExec(Boolean result) {
                            // Runs after the background work, so the resource check starts once
                            // actions are queued and the menu has been requested.
                            WebResourceAvailability.runCheck("Start App");
                        }
                    });

        }
    }

    public void showScreen(int pScreenId, List<String> pParameters) {
        Logger.t(TAG).d("showScreen: " + pScreenId);
        Logger.t(TAG).d(pParameters);
        mScreenManager.showScreen(pScreenId, pParameters);
    }

    public Element getScreen(int pScreenId) {
        Logger.t(TAG).d("getScreen: " + pScreenId);
        return mCacheManager.getScreen(pScreenId);
    }

    public Bitmap getImage(int pImageId, ICallback pICallback) {
        Logger.t(TAG).d("getImage: " + pImageId);
        return mCacheManager.getImage(pImageId, pICallback);
    }

    /**
     * Returns null without calling the callback when no application has loaded yet. Otherwise the
     * application's menu element id is narrowed from long to int and looked up through the cache
     * manager, which reports to the callback.
     */
    public Element getMenuItems(ICallback pICallback) {
        Logger.t(TAG).d("getMenuItems: ");
        if (mApplication != null)
            return mCacheManager.getElement(
                    (int) mApplication.getMenuElementId(), pICallback);
        return null;
    }

    /**
     * Rebuilds the menu from the cached menu element. A failure is ignored and leaves the current
     * menu in place.
     */
    public void buildMenu() {
        getMenuItems(
                new ICallback() {

                    @Override
                    public void success(Object element) {
                        mScreenManager.buildMenu((Element) element);
                    }

                    @Override
                    public void failure() {

                    }
                });
    }

    /**
     * The two size strings stored here feed the screen-size cookies the next time setContext runs.
     */
    public void setActivity(FragmentActivity activity) {
        Logger.t(TAG).d("setActivity: ");
        mScreenManager.setFragmentActivity(activity);
        mScreenHeight = String.valueOf(Visual.getScreenSize(activity).y);
        mScreenWidht = String.valueOf(Visual.getScreenSize(activity).x);
    }
    public Context getContext() {
        return mContext;

    }

    public LocalStorage getLocalStorage() {
        return mLocalStorage;
    }

    public Element getElement(int pElementId, ICallback pICallback) {
        Logger.t(TAG).d("getElement: " + pElementId);
        return mCacheManager.getElement(pElementId, pICallback);
    }

    public Application getApplication() {
        return mApplication;
    }

    public void addActivityResultListener(String pKey,
                                          PreferenceManager.OnActivityResultListener pOnActivityResultListener) {
        Logger.t(TAG).d("addActivityResultListener: pKey=" + pKey);
        activityResultListener.put(pKey, pOnActivityResultListener);
    }

    /**
     * Broadcasts to every registered listener. ConcurrentHashMap's weakly consistent enumeration
     * lets listeners be added or removed during the loop without an exception.
     */
    public void onActivityResultListener(int pRequestCode, int pResultCode, Intent pData) {
        Logger.t(TAG).d("onActivityResultListener: pRequestCode=" + pRequestCode
                + ", pResultCode=" + pResultCode);
        Enumeration<PreferenceManager.OnActivityResultListener> enumeration =
                activityResultListener.elements();
        while (enumeration.hasMoreElements()) {
            enumeration.nextElement().onActivityResult(pRequestCode, pResultCode, pData);
        }
    }

    public void setScreen(ExtElement pElement) {
        mCurrentScreen = pElement;
    }

    /**
     * Builds a PostRequest from the dataset id and the parameters in list order, and sends it with
     * 95000 as the extra argument. On success, actions carried by a PostResponse are queued before
     * the callback sees the response. A response of another type is still passed to success, with
     * nothing queued.
     */
    public void sendPost(long pDatasetId, List<String> pParameters, final ICallback pICallback) {
        PostRequest.Builder postRequestBuilder = PostRequest.newBuilder();
        postRequestBuilder.setDatasetId(pDatasetId);
        for (int i = 0; i < pParameters.size(); i++) {
            postRequestBuilder.addParameters(pParameters.get(i));
        }
        PostRequest postRequest = postRequestBuilder.build();
        PostResponse.Builder postBuilder = PostResponse.newBuilder();
        mCacheManager.sendRequest(new CacheListener(postRequest, postBuilder) {
            @Override
            public void onSuccess(GeneratedMessageV3 response) {
                if (response instanceof PostResponse) {
                    getActionManager().putActions(((PostResponse) response).getActionsList(), null);
                }
                pICallback.success(response);
            }

            @Override
            public void onFailure() {
                pICallback.failure();
            }
        }, 95000);
    }

    public void back() {
        mScreenManager.backUser();
    }

    /**
     * Same key replaces the earlier listener. Every stored listener receives every permission
     * result.
     */
    public void addPermissionRequestListener(String key, ActivityCompat.OnRequestPermissionsResultCallback pListener) {
        permissionResultListener.put(key, pListener);
    }

    public void onRequestPermissionsResultListener(int pRequestCode, String[] pPermissions,
                                                   int[] pGrantResults) {
        final Enumeration<ActivityCompat.OnRequestPermissionsResultCallback> enumeration =
                permissionResultListener.elements();
        while (enumeration.hasMoreElements()) {
            enumeration.nextElement().
                    onRequestPermissionsResult(pRequestCode, pPermissions, pGrantResults);
        }
    }

    //--------------------------------
    //---- Enums
    //--------------------------------

    public enum EventType {
        /**
         * Each value is matched against the configuration event type of the same name in event and
         * syncevent.
         */
        AWAKE, PAUSE, PUSH_RECEIVE, PUSH_RESPONSE
    }


    /**
     * Reads the stored value, then overrides it for five keys in two steps. The first switch maps
     * the key to a code, where -1 means no override, and the second switch picks the value. For
     * example, LOCAL_TIME_COOKIE at 12,345 ms since the epoch returns "12", in seconds. The
     * release version, build and configuration version keys return fixed strings. Any other key
     * returns the stored value unchanged.
     */
    public String getCookie(String pKey){
        int busy = -1;
        String value = getLocalStorage().getStringValue(pKey);
        switch (pKey) {
            case LocalStorage.LOCAL_TIME_COOKIE:
                busy = 0;
                break;
            case LocalStorage.LOCAL_RELEASE_VERSION_COOKIE:
                busy = 1;
                break;
            case LocalStorage.LOCAL_RELEASE_BUILD_COOKIE:
                busy = 2;
                break;
            case LocalStorage.LOCAL_CONFIGURATION_VERSION_COOKIE:
                busy = 3;
                break;
            case LocalStorage.LOCAL_DEVICE_TOUCH_ID_COOKIE:
                busy = 4;
                break;


        }
        switch (busy){
            case 0:
                value =(String.valueOf(System.currentTimeMillis() / 1000L));
                break;
            case 1:
                value ="3.2.2";
                break;
            case 2:
                value =String.valueOf(149);
                break;
            case 3:
                value ="1";
                break;
            case 4:
                // Reports "1" only on API 23 or later when FingerHelper.isPresent returns true.
                // Older releases always report "0".
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                   if (FingerHelper.isPresent(mContext))
                        value = "1";
                    else
                        value = "0";
                }
                else
                    value = "0";
                break;
        }
        Logger.t(TAG).d("getCookie "+pKey+" = "+value);
        return value;
    }

    /**
     * Queues the actions of each configured event whose type matches. Several events of the same
     * type each add their actions. PUSH_RECEIVE and PUSH_RESPONSE are queued with no element,
     * unlike the push paths below.
     */
    public void event(EventType pEventType){
        if (mApplication!=null)
        switch (pEventType) {
            case AWAKE:
                for (Event event : mApplication.getEventsList()) {
                    if (event.getType() == ru.selnetec.configuration.proto.EventType.AWAKE_VALUE) {
                        mActionManager.putActions(event.getActionsList(), null);
                    }
                }
                break;
            case PAUSE:
                for (Event event : mApplication.getEventsList()) {
                    if (event.getType() == ru.selnetec.configuration.proto.EventType.PAUSE_VALUE) {
                        mActionManager.putActions(event.getActionsList(), null);
                    }
                }
                break;
            case PUSH_RECEIVE:
                for (Event event : mApplication.getEventsList()) {
                    if (event.getType() == ru.selnetec.configuration.proto.EventType.PUSH_RECEIVE_VALUE) {
                        mActionManager.putActions(event.getActionsList(), null);
                    }
                }
                break;
            case PUSH_RESPONSE:
                for (Event event : mApplication.getEventsList()) {
                    if (event.getType() == ru.selnetec.configuration.proto.EventType.PUSH_RESPONSE_VALUE) {
                        mActionManager.putActions(event.getActionsList(), null);
                    }
                }
                break;
        }
    }

    /**
     * Unlike event, this runs matching actions synchronously through syncexecute. PUSH_RECEIVE
     * replays the pushes saved in shared preferences, and PUSH_RESPONSE falls through with no
     * effect.
     */
    public void syncevent(EventType pEventType){
        if (mApplication!=null)
        switch (pEventType) {
            case AWAKE:
                for (Event event : mApplication.getEventsList()) {
                    if (event.getType() == ru.selnetec.configuration.proto.EventType.AWAKE_VALUE) {
                        mActionManager.syncexecute(event.getActionsList(), null);
                    }
                }
                break;
            case PAUSE:
                for (Event event : mApplication.getEventsList()) {
                    if (event.getType() == ru.selnetec.configuration.proto.EventType.PAUSE_VALUE) {
                        mActionManager.syncexecute(event.getActionsList(), null);
                    }
                }
                break;
            case PUSH_RECEIVE:
                execDelayedEvents();
                break;
        }
    }


    /**
     * Runs only while the auth-tokens entry in local storage is empty, so a successful migration
     * happens once. For each non-empty keystore alias, the key is checked and the matching
     * encrypted token is decrypted. The pairs are joined as URL-encoded key=value items separated
     * by ';', so aliases a and b give "a=x;b=y", in HashMap order. Any exception, such as an alias
     * with no stored token, stops the migration before saving, so the next start tries again.
     */
    private void checkOldAppAuthTokens() {
        final Map<String, String> decryptedTokensMap = new HashMap<>();
        if (Logix.getInstance().getLocalStorage().getStringValue(LocalStorage.LOCAL_AUTH_TOKENS_COOKIE).equals("")) {
            //check account tokens in keystore
            final OldKeystoreHelper oldKeystoreHelper = new OldKeystoreHelper(mContext, "AndroidKeyStore");
            final Map<String, String> encTokens = oldKeystoreHelper.getRefreshTokens();
            if (encTokens.size() != 0) {
                KeyStore androidKeyStore;
                try {
                    androidKeyStore = oldKeystoreHelper.getKeyStore();
                    final List<String> aliasList = Collections.list(androidKeyStore.aliases());
                    if (aliasList.size() != 0) {
                        //decrypt tokens
                        for (String alias : aliasList) {
                            if (alias != null && !alias.equals("")) {
                                oldKeystoreHelper.checkKey(alias);
                                String decryptedToken = oldKeystoreHelper.DecryptString(alias, encTokens.get(alias).toString(), true);
                                decryptedTokensMap.put(alias, decryptedToken);
                                Logger.t(TAG).d("checkOldAppAuthTokens: alias = " + alias);
                            }
                        }
                        //save tokens to local storage
                        StringBuilder sb = new StringBuilder();
                        for (Map.Entry entry : decryptedTokensMap.entrySet()) {
                            if (sb.length() > 0) {
                                sb.append(';');
                            }
                            sb.append(URLEncoder.encode((String) entry.getKey(), "UTF-8"))
                                    .append('=')
                                    .append(URLEncoder.encode((String) entry.getValue(), "UTF-8"));
                        }
                        Logix.getInstance().getLocalStorage().setStringValue(LocalStorage.LOCAL_AUTH_TOKENS_COOKIE, sb.toString());
                    } else
                        Logger.t(TAG).d("empty keystore aliases");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else
                Logger.t(TAG).d("no tokens in shared preferences");
        }

    }

    @SuppressLint("StaticFieldLeak")
    public void executeDefaultAppActions() {
        if (mApplication != null)
            mActionManager.putActions(mApplication.getActionsList(), null);
    }

    /**
     * Ends the process at once. No lifecycle callbacks or pending tasks run.
     */
    public void closeApplication() {
        System.exit(0);
    }

    /**
     * When the active network is connected or connecting, the reachability dialog is told the
     * connection is back. Otherwise the dialog shows the reload failure, the empty-screen check is
     * removed and a polling task starts. The first tick that finds a network notifies the dialog
     * and deletes the polling task. The empty-screen check is not added back here.
     */
    public void checkInternetEnabled() {
        mConnectivityManager = (ConnectivityManager) this.mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (mConnectivityManager != null) {
                NetworkInfo netInfo = mConnectivityManager.getActiveNetworkInfo();
                if (netInfo != null && netInfo.isConnectedOrConnecting()) {
                    ReachabilityErrorDialog.getInstance().onConnect();
                } else {
                    ReachabilityErrorDialog.getInstance().onFailureConnection(ReachabilityErrorDialog.RELOAD);
                    TimerManager.deleteTask(ScreenManager.CHECK_CURRENT_SCREEN_NOT_EMPTY);
                    TimerManager.addTask(CHECK_INTERNET_AVALIABLE_TASK, CHECK_INTERNET_AVALIABLE_TASK_DELAY, new TimerManager.ITimerCallback() {
                        NetworkInfo netInfo = null;

                        @Override
                        public void onTimerEvent(String uuid) {
                            if (mConnectivityManager != null) {
                                netInfo = mConnectivityManager.getActiveNetworkInfo();
                                if (netInfo != null && netInfo.isConnectedOrConnecting()) {
                                    ReachabilityErrorDialog.getInstance().onConnect();
                                    TimerManager.deleteTask(CHECK_INTERNET_AVALIABLE_TASK);
                                }
                            }
                        }
                    });
                }
            }
    }
    /**
     * A null argument is ignored, so the listener set before stays in place.
     */
    public void setiStopSplashProgressListener(IStopSplashProgressListener iStopSplashProgressListener) {
        if (iStopSplashProgressListener != null)
            this.iStopSplashProgressListener = iStopSplashProgressListener;
    }

    /**
     * A stored empty string is returned as null, so callers only need to test for null.
     */
    public String getUserId() {
        String id = Logix.getInstance().getLocalStorage().getStringValue(LocalStorage.LOCAL_USER_ID);
        Logger.t(TAG).d("getUserId: " + id);
        return id.isEmpty() ? null : id;
    }

    @SuppressLint("StaticFieldLeak")
    public void handlePush(String pushData) {

        final ExtElement pushElement = createExtElementFromPushData(pushData);
        TaskManager.execTask(
                new BackgroundTask() {
                    @Override
                    protected Boolean exec() {

                        for (Event event : getApplication().getEventsList()) {
                            if (event.getType() == ru.selnetec.configuration.proto.EventType.PUSH_RESPONSE_VALUE) {
                                getActionManager().syncexecute(event.getActionsList(), pushElement);

                            }
                        }
                        return null;
                    }

                    @Override
                    protected void postExec(Boolean result) {

                    }

                });

    }

    /**
     * Turns a query-style string into one dataset row. Each '&'-separated parameter adds the piece
     * after its first '=', up to the next '=' if any. The -1 limit keeps empty values, so
     * "a=1&b=&c=3" gives the fields "1", "", "3". Names are dropped, so position is the only link
     * to meaning. A parameter with no '=' makes index [1] throw ArrayIndexOutOfBoundsException. An
     * empty string still gives one row with no fields.
     */
    private ExtElement createExtElementFromPushData(String pushData) {

        Configuration configuration = Configuration.newBuilder().build();

        Element element = Element.newBuilder().build();

        // init and failBinding are left empty, so the element does no setup and binding failures
        // pass silently.
        ExtElement extElement = new EmptyElement(getContext(), element, configuration) {
            @Override
            public void failBinding(Binding pBinding) {

            }

            @Override
            public void init() {

            }
        };
        // The pool is set before the put below, so the dataset can be found both as the element's
        // own dataset and by id 2000 in its pool.
        extElement.setPoolDataset(new ConcurrentHashMap<Integer, Dataset>());
        Dataset.Builder dataSetBuilder = Dataset.newBuilder();

        DatasetRow.Builder dataSetRowBuilder = DatasetRow.newBuilder();
        if (!pushData.equals("")) {
            String[] parameters = pushData.split("&");
            for (String parameter : parameters) {
                dataSetRowBuilder.addFields(parameter.split("=", -1)[1]);
            }
        }
        dataSetBuilder.addRows(dataSetRowBuilder.build());
        dataSetBuilder.setDatasetId(EVENT_OPTIONS_DATASET);

        Dataset dataset = dataSetBuilder.build();

        extElement.setDataset(dataset);
        extElement.getPoolDataset().put(EVENT_OPTIONS_DATASET, dataset);

        return extElement;
    }

    /**
     * Fire-and-forget: does nothing when the key, value or cache manager is null, and ignores both
     * outcomes. null is passed as the response builder.
     */
    public void sendCookie(String key, String value) {
        if (value != null && key != null) {
            SendCookiesRequest.Builder msgRequestBuilder = SendCookiesRequest.newBuilder();
            msgRequestBuilder.putCookies(key, value);
            SendCookiesRequest msgRequest = msgRequestBuilder.build();
            if (mCacheManager != null) {
                mCacheManager.sendRequest(
                        new CacheListener(msgRequest, null) {
                            @Override
                            public void onSuccess(GeneratedMessageV3 response) {
                            }

                            @Override
                            public void onFailure() {
                            }
                        });
            }
        }
    }

    /**
     * True only after a StartResponse has set the application. IsActive only checks that the
     * singleton exists.
     */
    public static boolean IsAppActive() {
        return sLogix != null && sLogix.getApplication() != null;
    }

    public static boolean IsActive() {
        return sLogix != null;
    }

    @SuppressLint("StaticFieldLeak")
    private void execDelayedEvents(){

        Logger.t(TAG).d("went into the function execDelayedEvents()");

        TaskManager.execTask(
                new BackgroundTask() {
                    @Override
                    protected Boolean exec() {

                        // Mode 0 is Context.MODE_PRIVATE, so the file is readable only by this
                        // app.
                        SharedPreferences sharedPreferences = MtsApplication.getInstance().getSharedPreferences("PUSH_PREFS_FILE", 0);
                        SharedPreferences.Editor editor = sharedPreferences.edit();

                        Set<String> set = sharedPreferences.getStringSet("PUSH_PREFS_FILE", null);

                        if (set != null && !set.isEmpty()) {
                            Logger.t(TAG).d("set != null");
                            for (String entry : set) {

                                JSONObject jsonPushData;
                                try {
                                    jsonPushData = new JSONObject(entry);
                                    String dataString = jsonPushData.getString(DATA_KEY);

                                    ExtElement pushElement = createExtElementFromPushData(dataString);

                                    for (Event event : mApplication.getEventsList()) {
                                        if (event.getType() == ru.selnetec.configuration.proto.EventType.PUSH_RECEIVE_VALUE) {
                                            mActionManager.syncexecute(event.getActionsList(), pushElement);
                                            Logger.t(TAG).d("PUSH_RECEIVE_VALUE");
                                        }
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // The whole file is cleared after the loop, so each stored push is
                        // replayed at most once, including entries that failed to parse.
                        editor.clear();
                        editor.apply();

                        return null;
                    }

                    @Override
                    protected void postExec(Boolean result) {

                    }

                });

    }
}
