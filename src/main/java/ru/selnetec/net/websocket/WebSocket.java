package ru.selnetec.net.websocket;

import android.os.Build;
import android.provider.Settings;

import com.orhanobut.logger.Logger;
import com.yandex.metrica.YandexMetrica;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;

import ru.selnetec.lk.application.MtsApplication;
import ru.selnetec.logix.Logix;
import ru.selnetec.utils.UtilSecurity;

public class WebSocket extends WebSocketClient implements IWebSocket {

    private static final String TAG = "WebSocket";
    private static boolean TLS;
    private static final int API_RECONNECT_TIMEOUT = 10;

    private IWebSocketListener listener;
    private WebSocket webSocket;

    public static void main(String[] args) throws InterruptedException {

        System.out.println("Main Thread id: " + Thread.currentThread().getId());

        WebSocket.getInstance(null);
        int i = API_RECONNECT_TIMEOUT;
        while (i-- > 0){
            Thread.sleep(100 * API_RECONNECT_TIMEOUT);
        }
    }

    public static WebSocket getInstance(IWebSocketListener listener){
        Map<String, String> map = new HashMap<>();
        String macAddressHashed = UtilSecurity.getEncryptedStringMD5(Settings.Secure.getString(Logix.getInstance().getContext().getContentResolver(), Settings.Secure.ANDROID_ID));

        Logix.getInstance().getLocalStorage().setStringValue("Synapps-Device", "android/sdk" + Build.VERSION.SDK_INT + "_" + Build.DEVICE + "/" + Build.VERSION.RELEASE);
        Logix.getInstance().getLocalStorage().setStringValue("Synapps-Device-UID", macAddressHashed);

        map.put("Synapps-Version", "1.0");
        map.put("Synapps-Device", "android/sdk" + Build.VERSION.SDK_INT + "_" + Build.DEVICE + "/" + Build.VERSION.RELEASE);
        if (Logix.getInstance().getContext() != null)
            map.put("Synapps-Device-UID", macAddressHashed);

        TLS = false;

        URI uri = URI.create(System.getProperty("lk.websocket.uri", "ws://203.0.113.10:8091"));

        return new WebSocket(uri, new Draft_6455(), map, 5000, listener);
    }

    private void init(){
        try {
            if (TLS)
                connectTLS();
            else
                connect();
        } catch (Exception e) {
            e.printStackTrace();
            YandexMetrica.reportError("FAIL_SOCKET_CONNECTION_CREATE", e);
            listener.onClose(0, e.getMessage(), false);
        }
    }

    public WebSocket(URI uri, Draft draft, Map<String, String> headers, int connectTimeout, IWebSocketListener listener) {
        super(uri, draft, headers, connectTimeout);
        this.listener = listener;
        init();
    }
    
    @Override
    public void onOpen(ServerHandshake handshakedata) {
        Logger.t(TAG).i("Opened");
        if (listener != null){
            listener.onOpen(handshakedata);
        }
    }

    @Override
    public void onMessage(String message) {
        Logger.t(TAG).i("onMessage");
        if (listener != null){
            listener.onMessage(message);
        }
    }

    @Override
    public void onMessage(ByteBuffer bytes) {
        Logger.t(TAG).i("onMessage");
        if (listener != null){
            listener.onMessage(bytes);
        }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        Logger.t(TAG).i("Closed " + reason);

        if (listener != null){
            listener.onClose(code, reason, remote);
        }

    }

    @Override
    public void onError(Exception ex) {
        try {
            Logger.t(TAG).d("Error " + ex.getMessage());
        } catch (Exception e) {
            System.out.println("Error " + ex.getMessage());
            YandexMetrica.reportError("FAIL_IN_SOCKET", e);
        }

        if (listener != null) {
            listener.onError(ex);
            YandexMetrica.reportError("FAIL_IN_SOCKET", ex);
        }
    }

    /**
     * Создание защищенного подключения с использованием сертификата сайта
     * @throws IOException
     * @throws CertificateException
     */
    public void connectTLS() throws KeyStoreException, IOException, CertificateException {

        SSLContext sslContext = null;

        try {
            // Загрузка пользовательского сертификата ЦС.
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            BufferedInputStream caInput = new BufferedInputStream(MtsApplication.getInstance().getAssets().open("certificates/mgts.cer"));
            Certificate ca;
            try {
                ca = cf.generateCertificate(caInput);
                System.out.println("ca=" + ((X509Certificate) ca).getSubjectDN());
            } finally {
                caInput.close();
            }

            // Создайте KeyStore, содержащий наш сертификат ЦС
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            // Создайте TrustManagerFactory, который будет использовать наш KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);

            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, tmf.getTrustManagers(), null);

        } catch (NoSuchAlgorithmException e) {
            YandexMetrica.reportError("FAIL_SOCKET_CONNECTION_CREATE_TLS", e);
            e.printStackTrace();
        } catch (KeyManagementException e) {
            YandexMetrica.reportError("FAIL_SOCKET_CONNECTION_CREATE_TLS", e);
            e.printStackTrace();
        }

        setSocket(sslContext.getSocketFactory().createSocket());
        connect();
    }

    public void setListener(IWebSocketListener listener) {
        this.listener = listener;
    }

}
