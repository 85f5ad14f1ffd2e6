/*
 * Implements the cache manager on top of a Realm database. Screens, elements, images and datasets
 * are first looked up in local Realm tables; on a miss or a stale row they are requested through
 * the shared QueueManager, and the protobuf replies are parsed and written back to Realm. Dataset
 * lookups run on one HandlerThread created by the constructor. Requests for the same dataset or
 * image are merged: waiting consumers sit in the poolDataset and poolImage maps, and the matching
 * ones are answered when the single reply or failure arrives. Dataset rows are selected by dataset
 * id plus an optional hash key and user id, and every query here filters on those columns.
 */
package ru.selnetec.net.cache;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.view.ViewGroup;

import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.orhanobut.logger.Logger;
import com.yandex.metrica.YandexMetrica;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.CachePolicy;
import ru.selnetec.configuration.proto.DatasetResponse;
import ru.selnetec.configuration.proto.DatasetRow;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.configuration.proto.ElementResponse;
import ru.selnetec.configuration.proto.ErrorResponse;
import ru.selnetec.lk.R;
import ru.selnetec.logix.Logix;
import ru.selnetec.net.cache.model.Dataset;
import ru.selnetec.net.cache.model.Image;
import ru.selnetec.net.queuemanager.IQueueManager;
import ru.selnetec.net.queuemanager.QueueManager;
import ru.selnetec.net.queuemanager.QueueRequest;
import ru.selnetec.net.sis.Packet;
import ru.selnetec.net.sis.PacketBuilder;
import ru.selnetec.utils.UtilDate;
import ru.selnetec.utils.UtilSecurity;
import ru.selnetec.utils.YandexMetricaUtil;

import templates.IBindings;
import templates.ICallback;
import templates.LanguageConstants;

/**
 * Менеджер обертка для работы с запросами
 */

public class CacheManagerDB extends CacheManager {

    private static final String CACHE_STATUS_NOT_FOUND = "";
    private static final String REQUEST_ERROR_EXCEPTION = "error";
    public static final String REQUEST_ERROR_TIMEOUT = "timeout";
    private static final String TAG = "CacheManagerDB";
    private static final String STATUS_NULL_DATASET = "-1";
    /**
     * initRealmDb finds by this name a handler thread that an earlier instance of this manager
     * left running.
     */
    private static final String REALM_THREAD_NAME = "REALM_DB_THREAD_MAIN";

    private static final int MILLISECONDS_IN_SECOND = 1000;
    /**
     * Passed to addRequest for screen, element, image and dataset fetches; the sendRequest
     * variants use either the queue's default or the caller's timeout.
     */
    private static final int DEFAULT_TIMEOUT_REQUEST = 180_000;

    /**
     * Set in init() before initRealmDb runs, so it is ready before any request can be queued.
     */
    private IQueueManager queueManager;
    /**
     * Handler on mRealmHandlerThread; getDataset(int, ...) posts all its cache lookups here, so
     * they run one at a time in posting order.
     */
    private Handler mRealmHandler;
    private HandlerThread mRealmHandlerThread;

    /**
     * Bindings waiting for a dataset reply, keyed by the consumer. One entry per IBindings: a
     * second request from the same consumer replaces the first entry's index and binding.
     */
    private ConcurrentHashMap<IBindings, PoolDatasetItem> poolDataset = new ConcurrentHashMap<>();
    private ConcurrentHashMap<ICallback, Integer> poolElement = new ConcurrentHashMap<>();
    /**
     * Callbacks waiting for an image, mapped to the image id they asked for; filled and drained by
     * getImage.
     */
    private ConcurrentHashMap<ICallback, Integer> poolImage = new ConcurrentHashMap<>();
    /**
     * Status of the last network attempt per dataset id ("timeout" or the command status);
     * getDatasetStatus falls back to it when no Realm row exists.
     */
    private ConcurrentHashMap<Integer, PoolDatasetInfoItem> poolDatasetInfo = new ConcurrentHashMap<>();


    /**
     * Order matters: queueManager is set first, then Realm is touched and the worker thread is
     * started.
     */
    public CacheManagerDB() {
        init();
        initRealmDb();
    }

    private void initRealmDb() {
        Logger.t(TAG).d("initRealmDb: ");

        // Runs on the constructing thread before the worker exists, so the default Realm is opened
        // once up front.
        clearRealmDb();

        // Находим поток ‘REALM_DB_THREAD_MAIN’ и прерываем его
        Set<Thread> threads = Thread.getAllStackTraces().keySet();
        // Any previous worker with the same name is stopped, so two instances do not keep two
        // Realm threads alive.
        for (Thread t : threads) {
            if (t.getName().equals(REALM_THREAD_NAME)) {
                if (t instanceof HandlerThread) {
                    ((HandlerThread) t).quit();
                } else {
                    t.interrupt();
                }
                // Only the first thread with that name is stopped.
                break;
            }
        }

        // создаем новый
        if (mRealmHandlerThread != null)
            mRealmHandlerThread.quit();
        // A fresh worker per instance; its Looper backs mRealmHandler, which getDataset(int, ...)
        // relies on.
        mRealmHandlerThread = new HandlerThread(REALM_THREAD_NAME);
        mRealmHandlerThread.start();
        mRealmHandler = new Handler(mRealmHandlerThread.getLooper());
    }

    private void clearRealmDb() {
        Logger.t(TAG).d("clearRealmDb: ");

        // пустая транзакция для инициализации Realm
        Realm realm = getRealmInstance();
        realm.beginTransaction();
        realm.commitTransaction();
        // Closed at once; every later access opens its own instance through getRealmInstance.
        realm.close();
    }

    private void init() {
        Logger.t(TAG).d("init: ");

        queueManager = QueueManager.getInstance();
    }

    /**
     * Each call hands out a default Realm instance that the caller must close on the same thread;
     * the caller of getCachedDatasetById keeps it open on purpose.
     */
    private Realm getRealmInstance() {
        Logger.t(TAG).d("getRealmInstance: ");

        return Realm.getDefaultInstance();
    }

    @Override
    public boolean sendRequest(CacheListener requestListener) {
        Logger.t(TAG).d("sendRequest");
        PacketBuilder packetBuilder = new PacketBuilder();
        boolean cacheFound = false;
        // The reply is parsed with the caller's responseBuilder; the listener is called from the
        // queue's callback thread, not from the caller's.
        QueueRequest queueRequest = new QueueRequest(packetBuilder.build(requestListener.requestBuilder)) {
            @Override
            public void onSuccess(Packet response) {
                // Local storage key "status" always holds the outcome of the latest sendRequest:
                // the command status as a decimal string, "error" when the payload cannot be
                // parsed, or "timeout" after onFailure.
                Logix.getInstance().getLocalStorage().setStringValue("status", Integer.toString(response.getCommand_status()));
                if (response.getCommand_status() == 0) {
                    Logger.t(TAG).d("post success dataset: " + request.getOptional_a() + " request-id: " + request.getRequest_id() + " status: " + response.getCommand_status());
                    if (requestListener != null && requestListener.responseBuilder != null) {
                        try {
                            // mergeFrom adds into the listener's builder, so a builder reused
                            // across calls also carries fields from earlier replies.
                            GeneratedMessageV3 responseProtobuf = (GeneratedMessageV3) requestListener.responseBuilder.mergeFrom(response.getPayload()).build();
                            requestListener.onSuccess(responseProtobuf);

                        } catch (InvalidProtocolBufferException e) {
                            e.printStackTrace();
                            Logix.getInstance().getLocalStorage().setStringValue("status", REQUEST_ERROR_EXCEPTION);
                            requestListener.onFailure();
                        }
                    }
                } else {
                    // A non-zero status carries an ErrorResponse; it goes to onSuccess too, so the
                    // listener has to tell the two message types apart.
                    ErrorResponse.Builder errorBuilder = ErrorResponse.newBuilder();
                    Logger.t(TAG).d("post fail status: " + response.getCommand_status() + " request-id: " + request.getRequest_id());
                    try {
                        errorBuilder.mergeFrom(response.getPayload());
                        ErrorResponse errorResponse = errorBuilder.build();
                        Logger.t(TAG).d("post fail message: " + errorResponse.getMessage());
                        requestListener.onSuccess(errorResponse);

                    } catch (InvalidProtocolBufferException e) {
                        e.printStackTrace();
                        Logix.getInstance().getLocalStorage().setStringValue("status", REQUEST_ERROR_EXCEPTION);
                        requestListener.onFailure();
                    }
                }
            }

            @Override
            public void onFailure() {
                Logger.t(TAG).d("post fail timeout dataset: " + request.getOptional_a() + " request-id: " + request.getRequest_id());
                Logix.getInstance().getLocalStorage().setStringValue("status", REQUEST_ERROR_TIMEOUT);
                // onFailure reaches the listener only for queue failures and unparsable payloads;
                // server errors arrive through onSuccess.
                requestListener.onFailure();
            }
        };

        queueManager.addRequest(queueRequest);
        // cacheFound is never set, so this always returns false and the result comes only through
        // the listener.
        return cacheFound;

    }

    @Override
    public boolean sendRequest(CacheListener requestListener, int timeout) {
        Logger.t(TAG).d("sendRequest");
        PacketBuilder packetBuilder = new PacketBuilder();
        boolean cacheFound = false;
        QueueRequest queueRequest = new QueueRequest(packetBuilder.build(requestListener.requestBuilder)) {
            @Override
            public void onSuccess(Packet response) {
                Logix.getInstance().getLocalStorage().setStringValue("status", Integer.toString(response.getCommand_status()));
                String status = String.valueOf(response.getCommand_status());
                // Runs before the status branch, so every reply, error or not, leaves a NO_CACHE
                // Dataset row whose status getDatasetStatus can report.
                saveModel(status);
                if (response.getCommand_status() == 0) {
                    try {
                        Logger.t(TAG).d("post success dataset: " + request.getOptional_a() + " request-id: " + request.getRequest_id() + " status: " + response.getCommand_status());
                        GeneratedMessageV3 responseProtobuf = (GeneratedMessageV3) requestListener.responseBuilder.mergeFrom(response.getPayload()).build();
                        requestListener.onSuccess(responseProtobuf);

                    } catch (InvalidProtocolBufferException e) {
                        e.printStackTrace();
                        Logix.getInstance().getLocalStorage().setStringValue("status", REQUEST_ERROR_EXCEPTION);
                        requestListener.onFailure();
                    }
                } else {
                    Logger.t(TAG).d("post fail status: " + response.getCommand_status() + " request-id: " + request.getRequest_id());
                    ErrorResponse.Builder errorBuilder = ErrorResponse.newBuilder();
                    try {
                        errorBuilder.mergeFrom(response.getPayload());
                        ErrorResponse errorResponse = errorBuilder.build();
                        Logger.t(TAG).d("post fail message: " + errorResponse.getMessage());

                        requestListener.onSuccess(errorResponse);

                    } catch (InvalidProtocolBufferException e) {
                        e.printStackTrace();
                        Logix.getInstance().getLocalStorage().setStringValue("status", REQUEST_ERROR_EXCEPTION);
                        requestListener.onFailure();
                    }
                }
            }

            @Override
            public void onFailure() {
                Logger.t(TAG).d("post fail timeout dataset: " + request.getOptional_a() + " request-id: " + request.getRequest_id());
                String status = REQUEST_ERROR_TIMEOUT;
                // The timeout is recorded the same way, with status "timeout".
                saveModel(status);
                Logix.getInstance().getLocalStorage().setStringValue("status", REQUEST_ERROR_TIMEOUT);
                requestListener.onFailure();
            }

            // Builds an unmanaged Dataset keyed by the request's optional_a, which carries the
            // dataset id, and stores it through saveToCache.
            private void saveModel(String status) {
                Dataset model = new Dataset();
                model.setStatus(status);
                model.setCachePolicyType(CachePolicy.NO_CACHE);
                model.setDataset_id(request.getOptional_a());
                saveToCache(model);
            }
        };

        // Unlike the first overload, the caller's timeout is passed to the queue.
        queueManager.addRequest(queueRequest, timeout);
        return cacheFound;

    }

    @Override
    public Element getScreen(int screenId) {
        Logger.t(TAG).d("getScreen: " + screenId);
        Realm realm = getRealmInstance();
        // Matches a cached element with this id that is either not yet expired (expire_date after
        // now, in epoch milliseconds) or stored with the FOREVER policy.
        RealmQuery<ru.selnetec.net.cache.model.Element> query = realm.where(ru.selnetec.net.cache.model.Element.class);
        query.equalTo("element_id", screenId);
        query.beginGroup();
        query.greaterThan("expire_date", new Date().getTime());
        query.or();
        query.equalTo("cachePolicyType", CachePolicy.FOREVER_VALUE);
        query.endGroup();
        // findFirst returns null on a miss; a hit's payload is parsed into a standalone protobuf
        // message.
        ru.selnetec.net.cache.model.Element element = query.findFirst();
        if (element != null) {
            Element.Builder builder = Element.newBuilder();
            try {
                builder.mergeFrom(element.getPayload());
                return builder.build();
            } catch (InvalidProtocolBufferException e) {
                e.printStackTrace();
                // A corrupt cached payload yields null and does not fall through to a network
                // fetch.
                return null;
            } finally {
                realm.close();
            }
        }
        // On a miss the Realm is closed before queuing, because the reply arrives on another
        // thread.
        realm.close();
        PacketBuilder builder = new PacketBuilder();
        builder.setPacketType(PacketBuilder.PacketType.element);
        builder.setOptionalA(screenId);
        QueueRequest queueRequest = new QueueRequest(builder.build()) {
            @Override
            public void onSuccess(Packet response) {
                try {
                    ElementResponse.Builder builder = ElementResponse.newBuilder();
                    builder.mergeFrom(response.getPayload());
                    Element screen = builder.build().getElement();
                    ru.selnetec.net.cache.model.Element model = new ru.selnetec.net.cache.model.Element();
                    model.setData(screen);
                    // The reply is only written to the cache and nobody is called back, so the
                    // screen is returned only by a later getScreen call that finds the row.
                    saveToCache(model);
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure() {
                Logger.t(TAG).d("onFailure: getScreen - " + screenId);
                // The UI is touched only when the app context is an Activity, and then through a
                // post to the main looper, because onFailure runs on the queue's thread.
                if (Logix.getInstance().getContext() instanceof Activity) {
                    new Handler(Logix.getInstance().getContext().getMainLooper()).post(() -> {
                        View progressView = ((Activity) Logix.getInstance().getContext()).findViewById(R.id.progress_view_servise);
                        if (progressView != null) {
                            ViewGroup parent = (ViewGroup) progressView.getParent();
                            progressView.setVisibility(View.GONE);
                            // Hides the shared progress view and shows the connection error in
                            // that view's parent.
                            LanguageConstants.getInstance().setInternetConnectionFailError(parent);
                        }
                    });
                }
            }
        };
        queueManager.addRequest(queueRequest, DEFAULT_TIMEOUT_REQUEST);
        // A cache miss always returns null.
        return null;
    }

    /**
     * Asynchronous: the lookup runs on the Realm worker thread and the result reaches pIBindings
     * through setBindingValue or failBinding, from the worker or from the network callbacks.
     */
    @Override
    public void getDataset(final int pIndex, final String pHashKey, final Binding pBinding, final IBindings pIBindings) {
        Logger.t(TAG).d("getDataset: " + Integer.parseInt(pBinding.getValue()) + ", pHashKey=" + pHashKey);

        // Taken on the calling thread, so the load time of a cache hit includes the wait in the
        // worker's queue.
        final long lDatasetStartLoadTime = Calendar.getInstance().getTimeInMillis();

        // With no worker handler the call does nothing and pIBindings is never called back.
        if (mRealmHandler != null) {
            mRealmHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A binding value that does not parse stays -1, so the cache lookup simply
                    // finds no row.
                    int datasetId = -1;
                    try {
                        datasetId = Integer.parseInt(pBinding.getValue());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Пытаемся получить датасет из кеша
                    Dataset lCacheDataset = getCachedDatasetById(datasetId, pHashKey);

                    // No row for this id, hash key and user id: go to the network, which also
                    // merges with a request already in flight.
                    if (lCacheDataset == null) {
                        // создаем удаленный запрос датасета
                        createRemoteRequestForDataset(pIndex, pHashKey, pBinding, pIBindings);
                    } else {
                        // переложим значение кешированного датасета в pIBindings
                        updateCachedDataset(lCacheDataset, lDatasetStartLoadTime, pIBindings, pIndex, pBinding, pHashKey);
                    }
                }
            });
        }
    }

    /**
     * Decides from the row's expire_date whether the cached dataset can be served, and updates the
     * row's cache status and load time inside one write transaction on the worker thread.
     */
    private void updateCachedDataset(Dataset pCacheDataset, long pDatasetStartLoadTime, IBindings pIBindings, int pIndex, Binding pBinding, String pHashKey) {
        Logger.t(TAG).d("updateCachedDataset: " + Integer.parseInt(pBinding.getValue()) + ", pHashKey=" + pHashKey);

        Realm lRealm = Realm.getDefaultInstance();
        try {
            lRealm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    // получим объект Dataset
                    ru.selnetec.configuration.proto.Dataset lDatasetObject = pCacheDataset.getDatasetObject();

                    boolean lLoadRemote = true;    // грузить датасет с сервера (запрос)
                    // Three cases: expire_date 0 means no time-to-live, so an ACTUALIZED row is
                    // marked NOT_ACTUAL and reloaded; a future expire_date marks the row ACTUAL
                    // and serves it; a past one leaves the status as is and reloads. For example,
                    // expire_date = now + 60000 is served from cache.
                    if (pCacheDataset.getExpire_date() == 0) {
                        // срок хранения не задан, датасет грузится с сервера
                        if (pCacheDataset.getCache_status() == Dataset.CacheStatusEnum.CACHED_ACTUALIZED.getValue()) {
                            pCacheDataset.setCache_status(Dataset.CacheStatusEnum.CACHED_NOT_ACTUAL.getValue());
                        }
                    } else if (pCacheDataset.getExpire_date() > new Date().getTime()) {
                        // время хранения еще не истекло
                        try {
                            pCacheDataset.setCache_status(Dataset.CacheStatusEnum.CACHED_ACTUAL.getValue());
                            lLoadRemote = false;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Also reloads when the row exists but holds no dataset object.
                    if (lDatasetObject == null || lLoadRemote) {
                        // датасет не в кеше найден или его время истекло
                        createRemoteRequestForDataset(pIndex, pHashKey, pBinding, pIBindings);
                    } else {
                        // найден в кеше и еще актуален
                        pIBindings.setBindingValue(pIndex, pBinding, lDatasetObject);
                        // For example, a lookup posted at t = 1000 and served at t = 1040 stores a
                        // load time of 40 ms.
                        pCacheDataset.setLoad_time(Calendar.getInstance().getTimeInMillis() - pDatasetStartLoadTime);
                    }
                }
            });
        } finally {
            lRealm.close();
        }
    }

    /**
     * Queues one network request per dataset id and registers iBindings in poolDataset. The
     * request's callbacks save the result to Realm, record the status, and answer every pooled
     * binding for that id.
     */
    private void createRemoteRequestForDataset(final int index, final String pHashKey, final Binding binding, final IBindings iBindings) {
        Logger.t(TAG).d("createRemoteRequestForDataset: " + Integer.parseInt(binding.getValue()) + ", pHashKey=" + pHashKey);
        final int datasetId = Integer.parseInt(binding.getValue());
        // Any cached dataset is captured now, so on an error or timeout the callbacks can hand
        // back the last good copy instead of failing.
        final Dataset ds = getCachedDatasetById(datasetId, pHashKey);

        final ru.selnetec.configuration.proto.Dataset finalCacheDataset = ds != null ? ds.getDatasetObject() : null;

        // If any pending entry already waits for this dataset id, a request is in flight: only the
        // new consumer is registered, and the running request will answer it.
        Enumeration<PoolDatasetItem> enumeration = poolDataset.elements();
        while (enumeration.hasMoreElements()) {
            PoolDatasetItem el = enumeration.nextElement();
            if (datasetId == Integer.parseInt(el.binding.getValue())) {
                // уже в очереди на обработку
                poolDataset.put(iBindings, new PoolDatasetItem(index, binding, iBindings));
                return;
            }
        }

        // Registered before the request is queued, so a fast reply still finds this consumer in
        // the pool.
        poolDataset.put(iBindings, new PoolDatasetItem(index, binding, iBindings));
        PacketBuilder builder = new PacketBuilder();
        builder.setPacketType(PacketBuilder.PacketType.dataset);
        builder.setOptionalA(datasetId);

        // получить по сети
        final long datasetStartLoadTime = Calendar.getInstance().getTimeInMillis();
        // One status holder per request, shared by onSuccess and onFailure; each puts it into
        // poolDatasetInfo under the dataset id.
        final PoolDatasetInfoItem poolDatasetInfoItem = new PoolDatasetInfoItem();
        Logger.t(TAG).d("createRemoteRequestForDataset:  datasetId: " + datasetId);


        // The callbacks re-parse the dataset id from binding and match pooled entries by that
        // number, not by consumer.
        QueueRequest queueRequest = new QueueRequest(builder.build()) {
            @Override
            public void onSuccess(final Packet response) {
                int datasetId = Integer.parseInt(binding.getValue());
                DatasetResponse.Builder datasetBuilder = DatasetResponse.newBuilder();

                // Elapsed time in seconds rounded to three decimals: a reply 2345 ms after queuing
                // gives 2.345.
                final double lDatasetCompleteLoadTime =
                        UtilDate.getValueWithPrecision(
                                (Calendar.getInstance().getTimeInMillis() - datasetStartLoadTime) / (double) MILLISECONDS_IN_SECOND,
                                3  // количество знаков после запятой
                        );
                // Recorded before parsing, so getDatasetStatus can report the code even when the
                // payload is bad.
                poolDatasetInfoItem.setStatus(Integer.toString(response.getCommand_status()));
                poolDatasetInfo.put(datasetId, poolDatasetInfoItem);
                YandexMetricaUtil.sendReport("Данные", "Датасет", Integer.toString(datasetId), "Статус", String.valueOf(response.getCommand_status()));

                // Status 0 is success; any other value means the payload is an ErrorResponse.
                if (response.getCommand_status() == 0) {
                    Logger.t(TAG).d("onSuccess: request for dataset " + datasetId);
                    YandexMetricaUtil.sendReport("Данные", "Датасет", Integer.toString(datasetId), "Время загрузки", Double.toString(lDatasetCompleteLoadTime));
                    ru.selnetec.configuration.proto.Dataset datasetResponse = null;
                    try {
                        datasetBuilder.mergeFrom(response.getPayload());
                        // save to cache
                        datasetResponse = datasetBuilder.build().getDataset();
                        // Saved as ACTUALIZED before any consumer is answered, so a consumer that
                        // reads the cache during its callback sees the new row.
                        saveModel(String.valueOf(response.getCommand_status()), datasetResponse,
                                Dataset.CacheStatusEnum.CACHED_ACTUALIZED.getValue());

                        Logger.t(TAG).d("dataset success datasetId: " + datasetResponse.getDatasetId() + " , count: " + datasetResponse.getRowsCount());
                        for (DatasetRow row : datasetResponse.getRowsList()) {
                            Logger.t(TAG).d(row.toString());
                        }
                    } catch (InvalidProtocolBufferException e) {
                        e.printStackTrace();
                    }

                    // Answers and removes every entry for this dataset id. After each removal the
                    // key enumeration starts over, so the loop ends once no entry for this id is
                    // left. Entries whose value has vanished are dropped as well.
                    Enumeration<IBindings> enums = poolDataset.keys();
                    while (enums.hasMoreElements()) {
                        IBindings key = enums.nextElement();
                        PoolDatasetItem item = poolDataset.get(key);
                        if (item != null) {
                            if (datasetId == Integer.parseInt(item.binding.getValue())) {
                                // If the payload failed to parse, the waiting consumers get
                                // failBinding.
                                if (datasetResponse != null) {
                                    key.setBindingValue(item.index, item.binding, datasetResponse);
                                } else {
                                    key.failBinding(item.binding);
                                }

                                poolDataset.remove(key);
                                enums = poolDataset.keys();
                            }
                        } else {
                            Logger.t(TAG).d(key.toString());
                            poolDataset.remove(key);
                            enums = poolDataset.keys();
                        }
                    }
                } else {
                    Logger.t(TAG).d("onSuccess: not zero status for datasetId= " + datasetId);
                    // Ненулевой статус: в ответе сообщение об ошибке
                    ErrorResponse.Builder errorBuilder = ErrorResponse.newBuilder();

                    // The error is recorded as CACHED_NOT_ACTULIZED, and the last good dataset, if
                    // one was found, is saved again with the new status.
                    if (finalCacheDataset == null) {
                        saveModel(String.valueOf(response.getCommand_status()), null, Dataset.CacheStatusEnum.CACHED_NOT_ACTULIZED.getValue());
                    } else {
                        //проставим кэш от последнего удачного запроса
                        saveModel(String.valueOf(response.getCommand_status()), finalCacheDataset, Dataset.CacheStatusEnum.CACHED_NOT_ACTULIZED.getValue());
                    }

                    try {
                        // The error message is only logged; consumers receive cached data or a
                        // failure, not the message.
                        errorBuilder.mergeFrom(response.getPayload()).build();
                        String errorMessage = errorBuilder.getMessage();
                        Logger.t(TAG).d("dataset fail datasetId: " + datasetId);
                        Logger.t(TAG).d("onSuccess: status " + response.getCommand_status());
                        Logger.t(TAG).d("onSuccess: request id " + response.getRequest_id());
                        Logger.t(TAG).e(errorMessage);
                    } catch (InvalidProtocolBufferException e) {
                        e.printStackTrace();
                    }

                    // Unlike the success loop, this one keeps iterating the same enumeration after
                    // remove, which ConcurrentHashMap allows. An exception for one entry, such as
                    // an entry that has vanished, is logged and the loop moves on.
                    Enumeration<IBindings> enums = poolDataset.keys();
                    while (enums.hasMoreElements()) {
                        IBindings key = enums.nextElement();
                        PoolDatasetItem item = poolDataset.get(key);
                        try {
                            if (datasetId == Integer.parseInt(item.binding.getValue())) {
                                // Consumers get the cached copy captured when the request was
                                // created, or failBinding when there was none.
                                if (finalCacheDataset == null) {
                                    key.failBinding(item.binding);
                                } else {
                                    // положим значение из кеша (матрицу)
                                    key.setBindingValue(item.index, item.binding, finalCacheDataset);
                                }
                                poolDataset.remove(key);
                            }
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onFailure() {
                // A queue failure (for example a timeout) is handled like an error status, with
                // "timeout" as the recorded status.
                int datasetId = Integer.parseInt(binding.getValue());
                Logger.t(TAG).d("createRemoteRequestForDataset onFailure: " + datasetId);
                if (Logix.getInstance().getContext() instanceof Activity) {
                    new Handler(Logix.getInstance().getContext().getMainLooper()).post(() -> {
                        View progressView = ((Activity) Logix.getInstance().getContext()).findViewById(R.id.progress_view_servise);
                        if (progressView != null) {
                            ViewGroup parent = (ViewGroup) progressView.getParent();
                            progressView.setVisibility(View.GONE);
                            LanguageConstants.getInstance().setInternetConnectionFailError(parent);
                        }
                    });
                }
                // Both branches store "timeout" with CACHED_NOT_ACTULIZED; only the saved dataset
                // differs.
                if (finalCacheDataset == null)
                    saveModel(REQUEST_ERROR_TIMEOUT, null, Dataset.CacheStatusEnum.CACHED_NOT_ACTULIZED.getValue());
                else {
                    saveModel(REQUEST_ERROR_TIMEOUT, finalCacheDataset, Dataset.CacheStatusEnum.CACHED_NOT_ACTULIZED.getValue());
                }
                poolDatasetInfoItem.setStatus(REQUEST_ERROR_TIMEOUT);
                poolDatasetInfo.put(datasetId, poolDatasetInfoItem);

                // Same draining rule as the error path: cached copy if available, else
                // failBinding, and each answered entry is removed.
                Enumeration<IBindings> enums = poolDataset.keys();
                while (enums.hasMoreElements()) {
                    IBindings key = enums.nextElement();
                    PoolDatasetItem item = poolDataset.get(key);
                    try {
                        if (datasetId == Integer.parseInt(item.binding.getValue())) {
                            if (finalCacheDataset == null) {
                                key.failBinding(item.binding);
                            } else {
                                // положим значение из кеша (матрицу)
                                key.setBindingValue(item.index, item.binding, finalCacheDataset);
                            }
                            poolDataset.remove(key);
                        }
                    } catch (Exception e) {
                        Logger.t(TAG).d("onFailure: something wrong");
                        e.printStackTrace();
                    }
                }
            }

            // Writes one Dataset row for this id, hash key and user id in its own transaction on
            // whatever thread the queue callback runs, and closes that Realm through
            // try-with-resources.
            private void saveModel(String status, ru.selnetec.configuration.proto.Dataset pResponseDataset, int pDatasetCacheStatus) {
                int datasetId = Integer.parseInt(binding.getValue());
                try (Realm realm = getRealmInstance()) {
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            Dataset model = new Dataset();
                            // The row id is derived from the dataset id, the hash key and the
                            // current user id.
                            model.setId(UtilSecurity.getEncryptedStringMD5(Integer.toString(datasetId), pHashKey, Logix.getInstance().getUserId()));
                            model.setStatus(status);
                            model.setCache_status(pDatasetCacheStatus);
                            // Measured from datasetStartLoadTime, so it covers the full network
                            // round trip in milliseconds.
                            model.setLoad_time(Calendar.getInstance().getTimeInMillis() - datasetStartLoadTime);
                            // setData fills the model from the dataset and the keys and reports
                            // whether the result may be stored; a null dataset is passed on error
                            // paths with no cached copy.
                            boolean lCacheable = model.setData(pResponseDataset, pHashKey, Logix.getInstance().getUserId());
                            // Pruned before the insert, so its queries don't find the row being saved.
                            clearTTLDatasetCached(realm, model, pHashKey, Logix.getInstance().getUserId());
                            // Pruning runs even when nothing is inserted, so stale variants of
                            // this dataset are removed either way.
                            if (lCacheable) {
                                realm.insertOrUpdate(model);
                            }
                        }
                    });
                }
            }
        };
        queueManager.addRequest(queueRequest, DEFAULT_TIMEOUT_REQUEST);
        Logger.t(TAG).d("getDataset datasetid: " + Integer.parseInt(binding.getValue()) + " , requestid: " + queueRequest.request.getRequest_id());
    }

    /**
     * Deletes cached variants of the same dataset id that were stored under other hash keys or
     * user ids. It runs only when the model's cache policy type is 10 and only inside the caller's
     * write transaction, since deleteAllFromRealm needs one.
     */
    private void clearTTLDatasetCached(Realm realm, Dataset model, String hashKey, String userId) {

        Logger.t(TAG).d("clearTTLDatasetCached: datasetid " + model.getDataset_id() + " hashkey " + hashKey + " userid " + userId);

        if (model.getCachePolicyType() == 10) {
            // Four groups are collected: rows with neither hash nor user, rows with no hash and
            // another user, rows with no user and another hash, and rows with another hash and
            // another user.
            RealmQuery<Dataset> query1 = realm.where(Dataset.class);
            query1.equalTo("dataset_id", model.getDataset_id());
            query1.isNull("hash");
            query1.isNull("user_id");
            RealmResults<Dataset> resultAllKey = query1.findAll(); //без ключа и без идентификатора

            RealmQuery<Dataset> query2 = realm.where(Dataset.class);
            query2.equalTo("dataset_id", model.getDataset_id());
            query2.isNull("hash");
            query2.notEqualTo("user_id", userId);
            RealmResults<Dataset> resultAllKeyUser = query2.findAll(); //без ключа, с другим идентификатором

            RealmQuery<Dataset> query3 = realm.where(Dataset.class);
            query3.equalTo("dataset_id", model.getDataset_id());
            query3.isNull("user_id");
            query3.notEqualTo("hash", hashKey);
            RealmResults<Dataset> resultAllUser = query3.findAll(); //без идентификатора, с другим ключом

            RealmQuery<Dataset> query4 = realm.where(Dataset.class);
            query4.equalTo("dataset_id", model.getDataset_id());
            query4.notEqualTo("user_id", userId);
            query4.notEqualTo("hash", hashKey);
            RealmResults<Dataset> resultNotKey = query4.findAll(); //с другими ключом и идентификатором

            // Which groups go depends on the model's key flags. With both flags 1, only the
            // keyless groups (1, 2, 3) go; with both 0, groups 2, 3 and 4 go; with only the user
            // flag 1, groups 1, 3 and 4 go; otherwise groups 1, 2 and 4 go. For example, flags key
            // 0 and user 1 keep only rows with no hash stored for another user.
            if (model.getUseKeyValue() == 1 && model.getUseUserIdValue() == 1) {
                resultAllKey.deleteAllFromRealm();
                resultAllKeyUser.deleteAllFromRealm();
                resultAllUser.deleteAllFromRealm();
            } else if (model.getUseKeyValue() == 0 && model.getUseUserIdValue() == 0) {
                resultNotKey.deleteAllFromRealm();
                resultAllKeyUser.deleteAllFromRealm();
                resultAllUser.deleteAllFromRealm();
            } else if (model.getUseKeyValue() == 0) {
                resultAllKey.deleteAllFromRealm();
                resultNotKey.deleteAllFromRealm();
                resultAllUser.deleteAllFromRealm();
            } else {
                resultAllKey.deleteAllFromRealm();
                resultNotKey.deleteAllFromRealm();
                resultAllKeyUser.deleteAllFromRealm();
            }
        }
    }


    /**
     * Always returns null; the element arrives through the callback. On a cache hit, the callback
     * runs in AsyncTask.doInBackground, off the main thread; on a network answer, from the queue's
     * onSuccess or onFailure. It may be null.
     * Fetched elements are cached with the HOUR policy.
     */
    @Override
    public Element getElement(final int element_id, final ICallback callback) {
        Logger.t(TAG).d("getElement " + element_id);
        Realm realm = getRealmInstance();
        // Same freshness rule as getScreen: unexpired or FOREVER.
        RealmQuery<ru.selnetec.net.cache.model.Element> query = realm.where(ru.selnetec.net.cache.model.Element.class);
        query.equalTo("element_id", element_id);
        query.beginGroup();
        query.greaterThan("expire_date", new Date().getTime());
        query.or();
        query.equalTo("cachePolicyType", CachePolicy.FOREVER_VALUE);
        query.endGroup();
        ru.selnetec.net.cache.model.Element element = query.findFirst();
        if (element != null && element.getPayload() != null) {
            Element.Builder builder = Element.newBuilder();
            try {
                builder.mergeFrom(element.getPayload());
                final Element result = builder.build();
                // Delivery goes through an AsyncTask whether or not a callback was given; the
                // element itself is never returned.
                AsyncTask<Element, Void, Void> asyncTask = new AsyncTask<Element, Void, Void>() {
                    @Override
                    protected Void doInBackground(Element... elements) {
                        if (callback != null) callback.success(elements[0]);
                        return null;
                    }
                };
                asyncTask.execute(result);
                return null;
            } catch (Exception e) {
                // Any failure here, including a corrupt payload, is only logged; the callback is
                // not told.
                Logger.t("ERROR_GET_ELEMENT").e(e.fillInStackTrace(), "");
                e.printStackTrace();
                return null;
            } finally {
                realm.close();
            }
        }
        // On a miss the Realm is closed first, because the reply is handled on the queue's thread.
        realm.close();

        final long elementStartLoadTime = Calendar.getInstance().getTimeInMillis();
        PacketBuilder packetBuilder = new PacketBuilder();
        packetBuilder.setPacketType(PacketBuilder.PacketType.element);
        packetBuilder.setOptionalA(element_id);
        QueueRequest queueRequest = new QueueRequest(packetBuilder.build()) {
            @Override
            public void onSuccess(Packet response) {
                Logger.t(TAG).d("getElement " + element_id + " success");
                try {
                    ElementResponse.Builder builder2 = ElementResponse.newBuilder();
                    Element element = builder2.mergeFrom(response.getPayload()).build().getElement();

                    // время загрузки
                    final double currentLoadTime = Calendar.getInstance().getTimeInMillis() - elementStartLoadTime;

                    // Milliseconds to seconds with three decimals, for example 1234 ms becomes
                    // 1.234.
                    double seconds = currentLoadTime / MILLISECONDS_IN_SECOND; // перевод в секунды
                    seconds = UtilDate.getValueWithPrecision(seconds, 3);

                    YandexMetricaUtil.sendReport("Данные", "Элемент", String.valueOf(element_id), "Время загрузки", String.valueOf(seconds));

                    ru.selnetec.net.cache.model.Element model = new ru.selnetec.net.cache.model.Element();
                    model.setData(element);
                    model.setCachePolicyType(CachePolicy.HOUR);
                    saveToCache(model);

                    // The callback runs after the element is saved, so a cache read inside it
                    // finds the element.
                    if (callback != null) {
                        callback.success(element);
                    }
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                    Logger.t("ERROR_WIDGET").d(e.getMessage());
                    if (callback != null) {
                        callback.failure();
                    }
                }
            }

            @Override
            public void onFailure() {
                Thread.getAllStackTraces();
                // Failures are reported as a handled error naming the element id, before the UI is
                // updated.
                YandexMetrica.reportError("EXCEPTION_ON_ELEMENT_LOAD", new Exception(String.format(
                        Locale.getDefault(),
                        "fail on load elementId=%d",
                        element_id
                )));
                if (Logix.getInstance().getContext() instanceof Activity) {
                    new Handler(Logix.getInstance().getContext().getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // The context is checked again on the main thread, since it may have
                            // changed between post and run.
                            if (Logix.getInstance().getContext() instanceof Activity) {
                                View progressView = ((Activity) Logix.getInstance().getContext()).findViewById(R.id.progress_view_servise);
                                if (progressView != null) {
                                    ViewGroup parent = (ViewGroup) progressView.getParent();
                                    progressView.setVisibility(View.GONE);
                                    LanguageConstants.getInstance().setInternetConnectionFailError(parent);
                                }
                            }
                        }
                    });
                }
                if (callback != null) {
                    callback.failure();
                }
            }
        };
        queueManager.addRequest(queueRequest, DEFAULT_TIMEOUT_REQUEST);

        return null;
    }

    /**
     * A cache hit calls back and returns a decoded bitmap at once; a miss returns null and queues
     * one request per image id, answering every waiting callback when it ends. Cached images have
     * no expiry check.
     */
    @Override
    public Bitmap getImage(final int image_id, final ICallback callback) {
        Logger.t(TAG).d("getImage " + image_id);
        Realm realm = getRealmInstance();
        RealmQuery<Image> query = realm.where(Image.class);
        query.equalTo("image_id", image_id);
        Image cacheImage = query.findFirst();
        if (cacheImage != null) {
            try {
                // The payload is decoded twice, once for the callback and once for the return
                // value, so the two are distinct Bitmap objects.
                callback.success(BitmapFactory.decodeByteArray(cacheImage.getPayload(), 0, cacheImage.getPayload().length));
                return BitmapFactory.decodeByteArray(cacheImage.getPayload(), 0, cacheImage.getPayload().length);
            } finally {
                realm.close();
            }
        }
        realm.close();

        // If any callback already waits for this image id, the new callback is only registered and
        // the request already in flight answers it.
        Enumeration<Integer> enums = poolImage.elements();
        while (enums.hasMoreElements()) {
            Integer el = enums.nextElement();
            if (el == image_id) {
                // изображение уже в очереди на обработку
                poolImage.put(callback, image_id);
                return null;
            }
        }
        // Registered before queuing so the reply finds it; a callback reused for another image id
        // is moved to the newest id.
        poolImage.put(callback, image_id);
        PacketBuilder packetBuilder = new PacketBuilder();
        packetBuilder.setPacketType(PacketBuilder.PacketType.image);
        packetBuilder.setOptionalA(image_id);
        QueueRequest queueRequest = new QueueRequest(packetBuilder.build()) {
            @Override
            public void onSuccess(Packet response) {
                Logger.t(TAG).d("getImage " + image_id + " success");
                Image image = new Image();
                image.setImage_id(image_id);
                // The packet payload is cloned so the stored Image owns its own byte array.
                image.setPayload(response.getPayload().clone());
                saveToCache(image);
                Bitmap bitmap = BitmapFactory.decodeByteArray(image.getPayload(), 0, image.getPayload().length);
                // Every callback waiting for this image gets the same decoded Bitmap; after each
                // removal the enumeration restarts, and entries that have vanished are dropped.
                Enumeration<ICallback> enums = poolImage.keys();
                while (enums.hasMoreElements()) {
                    ICallback key = enums.nextElement();
                    Integer item = poolImage.get(key);
                    if (item != null) {
                        if (image_id == item) {
                            key.success(bitmap);
                            poolImage.remove(key);
                            enums = poolImage.keys();
                        }
                    } else {
                        poolImage.remove(key);
                        enums = poolImage.keys();
                    }
                }
                Logger.t(TAG).d("getImage " + image_id + " success done");
            }

            @Override
            public void onFailure() {

                // The connection error is shown before the waiting callbacks are failed.
                if (Logix.getInstance().getContext() instanceof Activity) {
                    new Handler(Logix.getInstance().getContext().getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            View progressView = ((Activity) Logix.getInstance().getContext()).findViewById(R.id.progress_view_servise);
                            if (progressView != null) {
                                ViewGroup parent = (ViewGroup) progressView.getParent();
                                progressView.setVisibility(View.GONE);
                                LanguageConstants.getInstance().setInternetConnectionFailError(parent);
                            }
                        }
                    });
                }

                Logger.t(TAG).d("getImage " + image_id + " fail");
                // Each callback waiting for this id receives failure and is removed, so a later
                // getImage for the id starts a new request.
                Enumeration<ICallback> enums = poolImage.keys();
                while (enums.hasMoreElements()) {
                    ICallback key = enums.nextElement();
                    Integer item = poolImage.get(key);
                    if (item != null) {
                        if (image_id == item) {
                            key.failure();
                            poolImage.remove(key);
                            enums = poolImage.keys();
                        }
                    } else {
                        poolImage.remove(key);
                        enums = poolImage.keys();
                    }
                }
            }
        };
        queueManager.addRequest(queueRequest, DEFAULT_TIMEOUT_REQUEST);

        return null;
    }

    /**
     * Adapts a plain callback onto the binding-based getDataset: the dataset id becomes a Binding
     * with type 1 and index 0, and a fresh IBindings per call gets its own pool entry.
     */
    @Override
    public void getDataset(long mainDatasetId, String pHashKey, final ICallback callback) {
        Logger.t(TAG).d("getDataset(mainDatasetId, pHashKey, callback) datasetId= " + mainDatasetId + ", pHashKey=" + pHashKey);
        Binding.Builder bindingBuilder = Binding.newBuilder();
        // The id is carried as a decimal string; later steps parse it with Integer.parseInt.
        bindingBuilder.setValue("" + mainDatasetId);
        bindingBuilder.setType(1);
        bindingBuilder.setIndex(0);
        getDataset(0, pHashKey, bindingBuilder.build(), new IBindings() {
            @Override
            public void setBindingValue(int index, Binding binding, ru.selnetec.configuration.proto.Dataset responseDataset) {
                // Cached and network results both arrive here, on the worker or the queue's
                // thread.
                callback.success(responseDataset);
            }

            @Override
            public void failBinding(Binding binding) {
                callback.failure();
            }
        });

    }

    /**
     * Same adapter as above, except that failure passes the requested dataset id to the callback.
     */
    @Override
    public void getDataset(long mainDatasetId, String pHashKey, final CallbackDataset callback) {
        Logger.t(TAG).d("getDataset(mainDatasetId, pHashKey, callback):" + mainDatasetId);
        Binding.Builder bindingBuilder = Binding.newBuilder();
        bindingBuilder.setValue("" + mainDatasetId);
        bindingBuilder.setType(1);
        bindingBuilder.setIndex(0);
        getDataset(0, pHashKey, bindingBuilder.build(), new IBindings() {
            @Override
            public void setBindingValue(int index, Binding binding, ru.selnetec.configuration.proto.Dataset responseDataset) {
                callback.success(responseDataset);
            }

            @Override
            public void failBinding(Binding binding) {
                callback.failure(mainDatasetId);
            }
        });
    }

    /**
     * Skips the cache check and goes straight to the network path on the calling thread rather
     * than the Realm worker; it still merges with a request already in flight for this id.
     */
    @Override
    public void getDatasetNet(long datasetId, String pHashKey, IBindings iBindings) {
        Logger.t(TAG).d("getDatasetNet " + datasetId);

        Binding.Builder bindingBuilder = Binding.newBuilder();
        bindingBuilder.setValue("" + datasetId);
        bindingBuilder.setType(1);
        bindingBuilder.setIndex(0);
        createRemoteRequestForDataset(0, pHashKey, bindingBuilder.build(), iBindings);
    }

    /**
     * Empties all three cache tables in one transaction; poolDataset, poolImage and
     * poolDatasetInfo are left as they are.
     */
    @Override
    public void reset() {
        Logger.t(TAG).d("reset: ");

        Realm realm = getRealmInstance();
        realm.beginTransaction();
        realm.delete(Image.class);
        realm.delete(Dataset.class);
        realm.delete(ru.selnetec.net.cache.model.Element.class);
        realm.commitTransaction();
        realm.close();

    }

    /**
     * Only pending dataset consumers are dropped; requests already queued still save their
     * results, but find no one to answer.
     */
    @Override
    public void clearPool() {
        poolDataset.clear();
    }

    /**
     * Returns the stored load time in milliseconds of the first row for this id, whatever its hash
     * or user, or -1 when there is none.
     */
    @Override
    public long getDatasetLoadTime(int datasetId) {
        Logger.t(TAG).d("getDatasetLoadTime: datasetId=" + datasetId);

        long result = -1;

        Realm realm = getRealmInstance();
        RealmQuery<Dataset> query = realm.where(Dataset.class);
        query.equalTo("dataset_id", datasetId);
        Dataset item = query.findFirst();
        if (item != null) {
            result = item.getLoad_time();
        }
        realm.close();
        return result;
    }

    @Override
    public String getDatasetStatus(int datasetId) {
        Logger.t(TAG).d("getDatasetStatus: datasetId=" + datasetId);

        // The default "-1" is returned when neither Realm nor poolDatasetInfo knows the id.
        String result = STATUS_NULL_DATASET;

        Realm realm = getRealmInstance();
        RealmQuery<Dataset> query = realm.where(Dataset.class);
        query.equalTo("dataset_id", datasetId);
        Dataset item = query.findFirst();
        // A Realm row wins over the in-memory status; poolDatasetInfo matters only when no row was
        // saved, for example when setData rejected the dataset.
        if (item != null) {
            result = item.getStatus();
        } else {
            // статус последнего запроса, если в базе датасета нет
            if (poolDatasetInfo.containsKey(datasetId))
                result = poolDatasetInfo.get(datasetId).getStatus();
        }
        realm.close();
        return result;
    }

    /**
     * Returns the cache status of the first row for this id, or -1 when there is none.
     */
    @Override
    public int getDatasetCacheStatus(int datasetId) {
        Logger.t(TAG).d("getDatasetCacheStatus: datasetId=" + datasetId);

        int result = -1;

        Realm realm = getRealmInstance();
        RealmQuery<Dataset> query = realm.where(Dataset.class);
        query.equalTo("dataset_id", datasetId);
        Dataset item = query.findFirst();
        if (item != null) {
            result = item.getCache_status();
        }
        realm.close();
        return result;
    }

    /**
     * Synchronized on this manager, so saves from different queue callbacks do not run their
     * transactions concurrently through this method.
     */
    synchronized private void saveToCache(RealmObject model) {
        Logger.t(TAG).d("saveToCache: ");

        Realm realm = getRealmInstance();
        realm.beginTransaction();
        // Copies the unmanaged model into Realm, replacing the row with the same primary key if
        // one exists.
        realm.copyToRealmOrUpdate(model);
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Finds a cached row for the current user and hash key, also accepting rows stored without a
     * hash or without a user. The returned object stays bound to an open Realm on the calling
     * thread.
     */
    @Override
    public Dataset getCachedDatasetById(int pDatasetId, String pHashString) {
        Logger.t(TAG).d("getCachedDatasetById: pDatasetId=" + pDatasetId + ", pHashString=" + pHashString);

        // A null user id or hash key is matched as an empty string, so such calls match only rows
        // whose value equals that string or is null.
        String userId = Logix.getInstance().getUserId() == null ? "" : Logix.getInstance().getUserId();
        String hashKey = pHashString == null ? "" : pHashString;

        Realm realm = null;
        Dataset item = null;
        try {
            realm = getRealmInstance();
            RealmQuery<Dataset> query = realm.where(Dataset.class);
            // Conditions: dataset_id equal, hash equal or null, and user_id equal or null. With
            // hash "abc" and user "u1", rows (abc, u1), (null, u1) and (null, null) match, but
            // (def, u1) does not; among several matches findFirst decides which one is used.
            query.equalTo("dataset_id", pDatasetId);

            query.beginGroup();
            {
                query.equalTo("hash", hashKey);
                query.or();
                query.isNull("hash");
            }
            query.endGroup();

            query.beginGroup();
            {
                query.equalTo("user_id", userId);
                query.or();
                query.isNull("user_id");
            }
            query.endGroup();
            item = query.findFirst();
            if (item == null) {
                Logger.t(TAG).d("getCachedDatasetById: " + pDatasetId + ", null");
                return item;
            }

            try {
                // Logging the rows may throw when the row has no dataset object; that is caught
                // and the row is still returned.
                Logger.t(TAG).d("getCachedDatasetById: " + pDatasetId + ", Data=" + item.getDatasetObject().getRowsList().toString());
            } catch (Exception e) {
                Logger.t(TAG).d("getCachedDatasetById: " + pDatasetId + ", not empty");
            }
            // Realm не закрываем: возвращаемый объект привязан к нему
            return item;
        } catch (Exception e) {
            // On a query error the Realm is closed and null is returned, since item is assigned
            // only by findFirst.
            Logger.t(TAG).d("DatasetCachePolicy error search : " + e.getMessage());
            e.printStackTrace();
            if (realm != null) realm.close();
        }
        return item;
    }

    /**
     * Overwrites numeric fields of the selected cached rows by field name, taking values from the
     * map as strings. Each row is copied out of Realm, changed by reflection, and written back
     * within one transaction.
     */
    @Override
    public void updateCachedParamsDataset(int pDatasetId, String pHashKey, String pUserId, final Map<String, String> pCachedDatasetParams) {
        Logger.t(TAG).d("updateCachedParamsDataset: pCacheDatasetId=" + pDatasetId + ", pHashKey=" + pHashKey + ", pUserId=" + pUserId);
        Logger.t(TAG).d(pCachedDatasetParams);

        final Realm lRealm = Realm.getDefaultInstance();
        try {
            RealmResults<Dataset> lDatasetRowsFind = null;
            // Null arguments choose the match: both null takes every row of the id; only hash null
            // takes rows with no hash and this user; only user null takes rows with this hash and
            // no user; otherwise both must match.
            if (pHashKey == null && pUserId == null) {
                RealmQuery<Dataset> lQuery = lRealm.where(Dataset.class);
                lQuery.equalTo("dataset_id", pDatasetId);
                lDatasetRowsFind = lQuery.findAll();
            } else {
                if (pHashKey == null) {
                    RealmQuery<Dataset> lQuery = lRealm.where(Dataset.class);
                    lQuery.equalTo("dataset_id", pDatasetId);
                    lQuery.isNull("hash");
                    lQuery.equalTo("user_id", pUserId);
                    lDatasetRowsFind = lQuery.findAll();
                } else if (pUserId == null) {
                    RealmQuery<Dataset> lQuery = lRealm.where(Dataset.class);
                    lQuery.equalTo("dataset_id", pDatasetId);
                    lQuery.equalTo("hash", pHashKey);
                    lQuery.isNull("user_id");
                    lDatasetRowsFind = lQuery.findAll();
                } else {
                    RealmQuery<Dataset> lQuery = lRealm.where(Dataset.class);
                    lQuery.equalTo("dataset_id", pDatasetId);
                    lQuery.equalTo("hash", pHashKey);
                    lQuery.equalTo("user_id", pUserId);
                    lDatasetRowsFind = lQuery.findAll();
                }
            }

            final RealmResults<Dataset> lDatasetRowsFinal = lDatasetRowsFind;
            lRealm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    if (lDatasetRowsFinal != null) {
                        for (Dataset lDataset : lDatasetRowsFinal) {
                            // Fields are set on an unmanaged copy; insertOrUpdate then writes the
                            // copy over the stored row.
                            RealmObject lDatasetObject = (RealmObject) lRealm.copyFromRealm(lDataset);
                            for (Map.Entry<String, String> entry : pCachedDatasetParams.entrySet()) {
                                try {
                                    // Only fields declared on the copy's own class are found; an
                                    // unknown name throws, is logged, and the other entries are
                                    // still applied.
                                    Field lField = lDatasetObject.getClass().getDeclaredField(entry.getKey());
                                    if (lField != null) {
                                        // found!
                                        if (Modifier.isPrivate(lField.getModifiers())) {
                                            lField.setAccessible(true);
                                        }

                                        // Only long and int fields are supported: an entry naming
                                        // a long field with value "0" stores 0L, other types are
                                        // logged and skipped, and an unparsable value throws and
                                        // is logged.
                                        if (lField.getType().equals(long.class)) {
                                            lField.set(lDatasetObject, Long.parseLong(entry.getValue()));
                                        } else if (lField.getType().equals(int.class)) {
                                            lField.set(lDatasetObject, Integer.parseInt(entry.getValue()));
                                        } else {
                                            Logger.t(TAG).d("execute: error not registered field type - " + lField.getType() + ", paramKey=" + entry.getKey() + ", paramValue=" + entry.getValue());
                                        }
                                    }
                                } catch (Exception e) {
                                    Logger.t(TAG).d("updateCachedParamsDataset paramKey=" + entry.getKey() + ", paramValue=" + entry.getValue() + ". Error: " + e.getMessage());
                                    e.printStackTrace();
                                }
                            }
                            // Called on the outer lRealm, which is the same instance the
                            // transaction runs on.
                            lRealm.insertOrUpdate(lDatasetObject);
                        }
                    }
                }
            });
        } finally {
            if (lRealm != null) {
                lRealm.close();
            }
        }
    }

    /**
     * Deletes the cached rows chosen by the same null rules as updateCachedParamsDataset;
     * getDataset then finds no row for that key and goes to the network.
     */
    @Override
    public void resetCacheDataset(int pCacheDatasetId, String pHashKey, String pUserId) {
        Logger.t(TAG).d("resetCacheDataset: pCacheDatasetId=" + pCacheDatasetId + ", pHashKey=" + pHashKey + ", pUserId=" + pUserId);

        final Realm lRealm = Realm.getDefaultInstance();
        try {
            RealmResults<Dataset> lDatasetRowsFind = null;
            if (pHashKey == null && pUserId == null) {
                RealmQuery<Dataset> lQuery = lRealm.where(Dataset.class);
                lQuery.equalTo("dataset_id", pCacheDatasetId);
                lDatasetRowsFind = lQuery.findAll();
            } else {
                if (pHashKey == null) {
                    RealmQuery<Dataset> lQuery = lRealm.where(Dataset.class);
                    lQuery.equalTo("dataset_id", pCacheDatasetId);
                    lQuery.isNull("hash");
                    lQuery.equalTo("user_id", pUserId);
                    lDatasetRowsFind = lQuery.findAll();
                } else if (pUserId == null) {
                    RealmQuery<Dataset> lQuery = lRealm.where(Dataset.class);
                    lQuery.equalTo("dataset_id", pCacheDatasetId);
                    lQuery.equalTo("hash", pHashKey);
                    lQuery.isNull("user_id");
                    lDatasetRowsFind = lQuery.findAll();
                } else {
                    RealmQuery<Dataset> lQuery = lRealm.where(Dataset.class);
                    lQuery.equalTo("dataset_id", pCacheDatasetId);
                    lQuery.equalTo("hash", pHashKey);
                    lQuery.equalTo("user_id", pUserId);
                    lDatasetRowsFind = lQuery.findAll();
                }
            }

            final RealmResults<Dataset> lDatasetRowsFinal = lDatasetRowsFind;
            lRealm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    if (lDatasetRowsFinal != null) {
                        // lDatasetRowsFind is assigned on every path above, so the null check
                        // never skips the delete.
                        lDatasetRowsFinal.deleteAllFromRealm();
                    }
                }
            });
        } finally {
            if (lRealm != null) {
                lRealm.close();
            }
        }
    }


    /**
     * Holder for the last request status of one dataset, shared between a request's two callbacks
     * and read by getDatasetStatus.
     */
    private class PoolDatasetInfoItem {
        private String status;

        public PoolDatasetInfoItem() {
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }
    }

    /**
     * One pending consumer of a dataset: index and binding are handed back unchanged to
     * setBindingValue or failBinding.
     */
    private class PoolDatasetItem {
        int index;
        Binding binding;
        /**
         * The same object as the entry's key in poolDataset; the answer loops call the key, not
         * this field.
         */
        IBindings iBinding;

        public PoolDatasetItem(int index, Binding binding, IBindings iBindings) {
            this.index = index;
            this.binding = binding;
            this.iBinding = iBindings;
        }
    }
}
