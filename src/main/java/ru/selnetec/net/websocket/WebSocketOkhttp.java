package ru.selnetec.net.websocket;

import android.os.Build;

import com.orhanobut.logger.Logger;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocketListener;

import okio.ByteString;

import ru.selnetec.logix.Logix;
import ru.selnetec.net.dns_resolver.DnsResolver;
import ru.selnetec.utils.UtilSecurity;

/**
 * Version OkHTTP
 */
public class WebSocketOkhttp extends WebSocketListener implements IWebSocket {

    private static final String TAG = "WebSocketOkhttp";
    private static boolean TLS;
    private static final String STRING_CLOSE = "";
    private static final int CODE_CLOSE = 1000;
    private static final int API_RECONNECT_TIMEOUT = 10;
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 15000;
    private static final int PING_INTERVAL = 10000;
    private static final int WRITE_TIMEOUT = 15000;

    /**
     * Реализация обратного вызова к объекту пересылки
     */
    private IWebSocketListener listener;
    /**
     * Реализация WebSocket OkHTTP
     */
    private okhttp3.WebSocket webSocket;

    /**
     * Статус подключения, т.к в окхттп нет такого
     */
    private org.java_websocket.WebSocket.READYSTATE readystate = null;


    public static void main(String[] args) throws InterruptedException {

        System.out.println("Main Thread id: " + Thread.currentThread().getId());

        WebSocketOkhttp.getInstance(null);
        int i = API_RECONNECT_TIMEOUT;
        while (i-- > 0){
            Thread.sleep(1000);
        }
    }

    public static WebSocketOkhttp getInstance(IWebSocketListener listener){
        return new WebSocketOkhttp(listener);
    }

    /**
     * Конструктор WebSocket
     *
     * @param listener Реализация обратного вызова к объекту пересылки
     */
    public WebSocketOkhttp(IWebSocketListener listener){

        this.listener = listener;

        TLS = false;

        readystate = org.java_websocket.WebSocket.READYSTATE.NOT_YET_CONNECTED;

        // Смена DEVICE_ID логируется для выявления ошибок, связанных с UUID устройства
        String deviceIDCookies = Logix.getInstance().getCookie("device_uid");
        String currentDeviceID = UtilSecurity.getCurrentDeviceId();
        if(UtilSecurity.deviceIdIsChanged(deviceIDCookies)){
            Logger.t(TAG).d("DEVICE_ID changes. Old: "+deviceIDCookies+", New: "+currentDeviceID);
        }

        DnsResolver dnsResolver = new DnsResolver();
        OkHttpClient okHttpClient;
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        builder.pingInterval(PING_INTERVAL, TimeUnit.MILLISECONDS);
        builder.writeTimeout(WRITE_TIMEOUT, TimeUnit.MILLISECONDS);
        builder.readTimeout(READ_TIMEOUT, TimeUnit.MILLISECONDS);
        builder.connectTimeout(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS);
        builder.dns(dnsResolver);
        okHttpClient = builder.build();


        Request.Builder requestBuilder = new Request.Builder();

        requestBuilder.addHeader("Synapps-Device", "android/sdk" + Build.VERSION.SDK_INT + "_" + Build.DEVICE + "/" + Build.VERSION.RELEASE);
        requestBuilder.addHeader("Synapps-Device-UID", currentDeviceID);
        requestBuilder.addHeader("Synapps-Version", "1.0");

        Request request;

        requestBuilder.url(System.getProperty("lk.ws.url", "wss://stream.example/ws/"));
        request = requestBuilder.build();
        webSocket = okHttpClient.newWebSocket(request,this);
    }

    public void setListener(IWebSocketListener listener) {
        this.listener = listener;
    }

    @Override
    public void send(byte[] data) {
        boolean isSources = webSocket.send(ByteString.of(data));
        Logger.t(TAG).d("send: res " + isSources +" length "+data.length);
    }

    @Override
    public void close() {
        webSocket.close(CODE_CLOSE, STRING_CLOSE);
    }

    @Override
    public org.java_websocket.WebSocket.READYSTATE getReadyState(){
        return readystate;
    }

    @Override
    public void onOpen(okhttp3.WebSocket webSocket, Response response) {
        super.onOpen(webSocket, response);
        Logger.t(TAG).d("onOpen: ");
        readystate = org.java_websocket.WebSocket.READYSTATE.OPEN;

        if (listener != null){
            listener.onOpen(null);
        }
    }

    @Override
    public void onMessage(okhttp3.WebSocket webSocket, String text) {
        super.onMessage(webSocket, text);
        Logger.t(TAG).d("onMessage: " + text);
        if (listener != null) {
            listener.onMessage(text);
        }
    }

    @Override
    public void onMessage(okhttp3.WebSocket webSocket, ByteString bytes) {
        super.onMessage(webSocket, bytes);
        Logger.t(TAG).d("onMessage: ");

        if (listener != null) {
            byte[] data = bytes.toByteArray();

            listener.onMessage(ByteBuffer.wrap(data));
        }
    }

    @Override
    public void onClosing(okhttp3.WebSocket webSocket, int code, String reason) {
        super.onClosing(webSocket, code, reason);
        Logger.t(TAG).d("onClosing: ");
        readystate = org.java_websocket.WebSocket.READYSTATE.CLOSING;
        webSocket.close(CODE_CLOSE, STRING_CLOSE);
    }

    @Override
    public void onClosed(okhttp3.WebSocket webSocket, int code, String reason) {
        super.onClosed(webSocket, code, reason);
        Logger.t(TAG).d("onClosed: " + reason);
        if (listener != null){
            listener.onClose(code, reason, true);
        }
        readystate = org.java_websocket.WebSocket.READYSTATE.CLOSED;
    }

    @Override
    public void onFailure(okhttp3.WebSocket webSocket, Throwable t, Response response) {
        super.onFailure(webSocket, t, response);
        Logger.t(TAG).d("onFailure: " + t.getMessage());
        t.printStackTrace();
        readystate = org.java_websocket.WebSocket.READYSTATE.CLOSED;
        if (listener != null){
            listener.onError(new Exception(t));
        }
    }

}
