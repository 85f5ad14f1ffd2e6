package ru.selnetec.net.websocket;

import com.orhanobut.logger.Logger;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class WebSocketManager {

    private static final String TAG = "WebSocketManager";

    private static SSLContext sslContext;

    public static SSLContext getSslContext() throws GeneralSecurityException {
        if (sslContext == null)
            sslContext = createSslContext(true);

        return sslContext;
    }

    public static Socket createSocket() throws GeneralSecurityException, IOException {
        if (sslContext == null)
            sslContext = createSslContext(true);

        return sslContext.getSocketFactory().createSocket();
    }

    private static SSLContext createSslContext(boolean useKeyManagers) throws GeneralSecurityException {
        try {
            long start = System.currentTimeMillis();

            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

            KeyManager[] keyManagers = null;
            if (useKeyManagers) {
                KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(
                        KeyManagerFactory.getDefaultAlgorithm());
                keyManagerFactory.init(null, null);
                keyManagers = keyManagerFactory.getKeyManagers();
            }

            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagers, trustManagers, null);

            Logger.t(TAG).i("SSL_INIT_TIME: " + (System.currentTimeMillis() - start));

        } catch (Exception e) {
            Logger.t(TAG).d("createSslContext error", e);
            sslContext = null;
            throw new GeneralSecurityException("createSslContext error", e);
        }

        return sslContext;
    }

}
