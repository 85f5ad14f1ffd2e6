/*
 * Keeps a pool of pending requests keyed by the hash of each packet's sequence number, sends them
 * over a BinaryProtocol and routes each reply to the request that shares its sequence number.
 * Adding a request pools it as READY and calls sendPool, which sends READY items while connected
 * and keeps at most REQUEST_SIMILALRY items SENDED. Opening or closing the connection resets every
 * item to READY, and opening also sends a start request that carries the stored cookies. Each
 * reply completes its item and triggers another sendPool. Timed requests fail through a named
 * timer unless a reply deletes it first.
 */
package ru.selnetec.net.queuemanager;

import com.orhanobut.logger.Logger;
import com.yandex.metrica.YandexMetrica;

import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

import ru.selnetec.configuration.proto.StartRequest;
import ru.selnetec.logix.Logix;
import ru.selnetec.net.sis.BinaryProtocol;
import ru.selnetec.net.sis.IBinaryProtocol;
import ru.selnetec.net.sis.Packet;
import ru.selnetec.net.sis.PacketBuilder;
import ru.selnetec.utils.TimerManager;
import ru.selnetec.utils.UtilNetwork;

public class QueueManager implements IBinaryProtocol, IQueueManager {

    /**
     * Upper bound on how many items sendPool lets be SENDED at once.
     */
    private final static int REQUEST_SIMILALRY = 100;

    private static final String TAG = "QueueManager";
    private static QueueManager queueManager;
    private BinaryProtocol binaryProtocol;
    private IQueueManager iQueueManager;
    /**
     * Keys come from QueueItem.getHash, so at most one item per sequence number is pooled, and a
     * later put with the same key replaces the earlier item.
     */
    private ConcurrentHashMap<String, QueueItem> pool = new ConcurrentHashMap<>();
    boolean flagReconnect = false;

    private QueueManager() {
        init();
    }

    public QueueManager(IQueueManager iQueueManager) {
        this.iQueueManager = iQueueManager;

    }

    private void init() {

    }

    /**
     * Lazily creates the shared manager and a BinaryProtocol that reports back to it. Later calls
     * return the same instance.
     */
    public static QueueManager getInstance() {
        if (queueManager == null) {
            Logger.t(TAG).d("getInstance: create new instance");
            queueManager = new QueueManager();
            queueManager.binaryProtocol = BinaryProtocol.getInstance(queueManager);

        } else {
            Logger.t(TAG).d("getInstance: instance exists");
        }
        return queueManager;

    }


    @Override
    public void addRequest(QueueRequest request, int timeout) {
        Logger.t(TAG).d("addRequest: request, timeout");
        final QueueItem item = new QueueItem(request);
        // The timer holds the item weakly. The item stays reachable while it is pooled.
        final WeakReference ref = new WeakReference(item);
        // Scheduled before the duplicate check, under the request's toString name. onMessage uses
        // that same name to cancel it, and a skipped duplicate's timer is deleted at once.
        TimerManager.addSingleTask(request.toString(), timeout, new TimerManager.ITimerCallback() {
            @Override
            public void onTimerEvent(String taskName) {
                Logger.t(TAG).d("timeout expire on add request");
                QueueItem expiredItem = (QueueItem) ref.get();
                if (expiredItem != null) {
                    // The item is removed before failure is reported, so a reply that arrives
                    // later finds nothing in the pool and is ignored.
                    QueueManager.this.cancel(expiredItem);
                    expiredItem.getRequest().onFailure();
                }
            }
        });

        // Two requests whose packets share a sequence number are duplicates. The first stays
        // pooled, and the second is dropped without any callback.
        String hash = item.getHash(item.getPacket());

        if (pool.containsKey(hash)) {
            Logger.t(TAG).i("Skip duplicate request: " + request.toString());
            TimerManager.deleteTask(request.toString());
        } else {
            pool.put(hash, item);
            item.setStatus(IQueueItem.RequestStatus.READY);
            sendPool();
        }
    }

    @Override
    public void addRequest(QueueRequest request) {
        Logger.t(TAG).d("addRequest: request");

        final QueueItem item = new QueueItem(request);
        String hash = item.getHash(item.getPacket());

        if (pool.containsKey(hash)) {
            Logger.t(TAG).i("Skip duplicate request: " + request.toString());
        } else {
            pool.put(hash, item);
            item.setStatus(IQueueItem.RequestStatus.READY);
            sendPool();
        }
    }

    @Override
    public void cancel(IQueueItem item) {
        Logger.t(TAG).d("cancel: request");
        // Looks up by packet hash, so it removes whatever item currently holds that sequence
        // number. No callback runs.
        pool.remove(QueueItem.getHash(item.getPacket()));
    }

    @Override
    public void onOpen() {
        Logger.t(TAG).d("onOpen: ");
        // Items left SENDED on the old connection go back to READY. They are sent by the next
        // sendPool, which runs on the next addRequest or reply.
        poolSetReady();

        StartRequest.Builder startRequest = StartRequest.newBuilder();

        // The start request carries every cookie from local storage.
        startRequest.putAllCookies(Logix.getInstance().getLocalStorage().getAllCookie());

        StartRequest build = startRequest.build();

        Logger.t(TAG).d("onOpen: build start request");

        PacketBuilder packetBuilder = new PacketBuilder();

        final QueueItem item = new QueueItem(new QueueRequest(packetBuilder.build(build)) {
            @Override
            public void onSuccess(Packet packet) {
                Logix.getInstance().start();
            }

            @Override
            public void onFailure() {
                Logger.t(TAG).d("onFailure: fail start request");
                YandexMetrica.reportError("FAIL_QUEUE_MANAGER_ON_OPEN", null);
            }
        });
        String hash = item.getHash(item.getPacket());
        // Pooled directly as SENDED and sent without sendPool, so the start request skips the
        // in-flight limit and has no timeout. Its reply reaches onSuccess through onMessage.
        pool.put(hash, item);
        item.setStatus(IQueueItem.RequestStatus.SENDED);

        binaryProtocol.send(item.getPacket());


    }

    private void sendPool() {
        // Serializes sendPool calls so the count and the sends of one pass don't interleave with
        // another pass.
        synchronized (this) {
            Logger.t(TAG).d("sendPool: ");
            QueueItem item;
            int sended = 0;
            for (Enumeration<QueueItem> element = pool.elements(); element.hasMoreElements(); ) {
                item = element.nextElement();
                if (item.getRequestStatus() == IQueueItem.RequestStatus.SENDED)
                    sended++;
            }

            // Nothing is sent unless the socket has opened and has not since closed or failed.
            // Example: with 98 items SENDED and 5 READY, two are sent and three wait.
            if (binaryProtocol.isConnecting() && sended < REQUEST_SIMILALRY) {

                for (Enumeration<QueueItem> e = pool.elements(); e.hasMoreElements() && sended < REQUEST_SIMILALRY; ) {
                    QueueItem o = e.nextElement();
                    if (o != null && o.getPacket() != null) {

                        if (o.getRequestStatus() == IQueueItem.RequestStatus.READY) {
                            try {

                                binaryProtocol.send(o.getPacket());

                                o.setStatus(IQueueItem.RequestStatus.SENDED);

                                Logger.t(TAG).d("RequestID = " + o.getPacket().getRequest_id());
                            } catch (Exception ex) {
                                Logger.t(TAG).d(ex.getMessage());

                                YandexMetrica.reportError("FAIL_SEND_BINARY_PACKET", ex);
                            }
                            // Counted even when send throws. In that case the item stays READY for
                            // a later pass.
                            sended++;
                        }
                    } else {
                        pool.remove(o);
                    }
                }
            }
        }
    }

    @Override
    public void onClose() {
        Logger.t(TAG).d("onClose: ");
        // Items awaiting replies on the closed connection return to READY so they are resent after
        // reconnecting.
        poolSetReady();
        flagReconnect = true;
    }

    private void poolSetReady() {
        Logger.t(TAG).d("poolSetReady: ");
        for (Enumeration<QueueItem> element = pool.elements(); element.hasMoreElements(); ) {
            element.nextElement().setStatus(IQueueItem.RequestStatus.READY);
        }
    }

    @Override
    public void onError(Exception ex) {
        Logger.t(TAG).d("onError: ");
        // An error with no message, or a null error, is neither logged in detail nor reported.
        if (
                ex == null
                        || ex.getMessage() == null
                        || ex.getMessage().length() <= 0) ;
        else {

            Logger.t(TAG).d(ex.getMessage());
            Logger.t(TAG).e(ex.fillInStackTrace(), "");

            // A host lookup or timeout failure is reported under a key that tells apart three
            // cases: no network, a network still connecting, and a connected network.
            if ((ex.getCause() instanceof UnknownHostException) || (ex.getCause() instanceof SocketTimeoutException)) {
                if (!UtilNetwork.isConnected()) {
                    YandexMetrica.reportError("QUEUE_MANAGER_ON_ERROR_NO_CONNECT", ex);
                } else if (UtilNetwork.isConnecting()) {
                    YandexMetrica.reportError("QUEUE_MANAGER_ON_ERROR_CONNECTING", ex);
                } else {
                    YandexMetrica.reportError("QUEUE_MANAGER_ON_ERROR", ex);
                }

            } else {
                YandexMetrica.reportError("QUEUE_MANAGER_ON_ERROR", ex);
            }
        }
    }

    @Override
    public void onMessage(Packet message) {
        Logger.t(TAG).d("onMessage: packet");

        // The reply's sequence number picks the pooled request. A reply with no match is dropped.
        String hash = QueueItem.getHash(message);
        QueueItem queueItem = pool.get(hash);

        if (queueItem != null) {
            // The timer is deleted and the item removed before onSuccess runs, so this request
            // cannot later be failed by its timeout.
            TimerManager.deleteTask(queueItem.getRequest().toString());
            queueItem.setStatus(IQueueItem.RequestStatus.DONE);
            pool.remove(hash);
            queueItem.getRequest().onSuccess(message);
        }
        // Runs even without a match, because a finished item frees a slot for the next READY one.
        sendPool();
    }
}
