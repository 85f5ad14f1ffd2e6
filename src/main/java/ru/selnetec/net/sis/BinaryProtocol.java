/*
 * Adapts a websocket to packets: each binary frame becomes a Packet passed to one IBinaryProtocol
 * listener, and send serializes a Packet into one binary frame. Construction creates the socket on
 * a background task. The connected flag turns true on open and false on close or error. Both close
 * and error notify the listener and schedule recreating the socket through TimerManager, and a
 * failed send is handled as a close.
 */
package ru.selnetec.net.sis;

import com.orhanobut.logger.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ServerHandshake;

import ru.selnetec.net.websocket.IWebSocket;
import ru.selnetec.net.websocket.IWebSocketListener;
import ru.selnetec.net.websocket.WebSocketOkhttp;
import ru.selnetec.threading.BackgroundTask;
import ru.selnetec.threading.TaskManager;
import ru.selnetec.utils.TimerManager;

public class BinaryProtocol implements IWebSocketListener {


    /**
     * Delay passed to TimerManager before a lost socket is recreated.
     */
    public static final int INTERVAL_TASK = 1000;
    private static final String TAG = "BinaryProtocol";
    private IWebSocket ws;
    private IBinaryProtocol iBinaryProtocol;
    private boolean connected = false;
    private TimerManager.ITimerCallback callbackRestartSocket;

    public BinaryProtocol() {
        init();
    }

    /**
     * Parses the whole frame from position zero. The listener is called before the packet is
     * logged.
     */
    public void handling(ByteBuffer buffer) {
        Packet packet = new Packet(buffer);
        if (iBinaryProtocol != null) iBinaryProtocol.onMessage(packet);
        Logger.t(TAG).d(packet.toString());
    }

    public void send(Packet packet) {

        // A null packet is ignored without notice.
        if (packet == null)
            return;

        byte[] b = null;
        try {
            b = packet.getStream().toByteArray();
            ws.send(b);
        } catch (IOException e) {
            Logger.t(TAG).d(e.getMessage());
            // A write failure is treated as a lost connection: the listener is told, connected is
            // cleared and a reconnect is scheduled, all before the socket is closed.
            onClose(0, "", false);
            ws.close();
        }

    }

    /**
     * The reconnect callback is built first so restartWebSocket has something to schedule. When
     * called from the constructor, ws is null and a socket is always created. A later call keeps
     * an open socket and replaces one that is not open.
     */
    public void init() {
        callbackRestartSocket = new TimerManager.ITimerCallback() {
            @Override
            public void onTimerEvent(String taskName) {
                // Replaces the socket reference on the timer's thread. The old socket is not
                // closed here.
                ws = WebSocketOkhttp.getInstance(BinaryProtocol.this);
                try {
                    Logger.t(TAG).i("WebSocket recreate started after error");
                } catch (Exception e) {
                    System.out.println("WebSocket recreate started");
                }
            }
        };

        if (ws != null) {
            if (ws.getReadyState() == WebSocket.READYSTATE.OPEN) {
                Logger.t(TAG).i("Api already inited.");
                return;
            } else {
                Logger.t(TAG).i("Socket is expired. Reset.");
                ws = null;
            }
        }
        createSocket();
    }

    private void createSocket() {
        // ws is assigned inside this background task, so it stays null until the task has run.
        TaskManager.getInstance().setupTask(new BackgroundTask() {
            @Override
            protected Boolean exec() {
                ws = WebSocketOkhttp.getInstance(BinaryProtocol.this);
                Logger.t(TAG).d("WebSocketWrapper created");
                return true;
            }

            @Override
            protected void postExec(Boolean aBoolean) {

            }
        });
    }


    @Override
    public void onClose(int i, String s, boolean b) {
        if (iBinaryProtocol != null) iBinaryProtocol.onClose();
        connected = false;
        restartWebSocket();
    }

    @Override
    public void onError(Exception e) {
        if (iBinaryProtocol != null) iBinaryProtocol.onError(e);
        connected = false;
        restartWebSocket();
    }

    private void restartWebSocket() {

        if (callbackRestartSocket != null) {
            try {
                // Schedules one task under a fixed name, shared by close and error.
                if (Thread.currentThread().isAlive())
                    TimerManager.addSingleTask("API_AUTO_RECONNECT_TASK", INTERVAL_TASK, callbackRestartSocket);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onMessage(String s) {

    }

    @Override
    public void onMessage(ByteBuffer buffer) {
        Logger.t(TAG).d("onMessage");
        handling(buffer);
    }

    @Override
    public void onOpen(ServerHandshake serverHandshake) {
        connected = true;
        if (iBinaryProtocol != null) iBinaryProtocol.onOpen();
    }

    /**
     * Each call makes a new instance with its own socket. The listener is attached after the
     * constructor has already started creating that socket.
     */
    public static BinaryProtocol getInstance(IBinaryProtocol iBinaryProtocol) {

        BinaryProtocol t = new BinaryProtocol();
        t.iBinaryProtocol = iBinaryProtocol;

        Logger.t(TAG).d("getInstance: init Binary protocol");
        return t;
    }

    /**
     * True only between onOpen and the next onClose or onError.
     */
    public boolean isConnecting() {
        return connected;
    }

}
