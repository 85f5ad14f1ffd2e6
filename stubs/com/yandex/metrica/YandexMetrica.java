// Stand-in for Yandex AppMetrica's com.yandex.metrica.YandexMetrica: reports go nowhere; they are logged.
package com.yandex.metrica;

import android.app.Application;
import android.content.Context;

import com.orhanobut.logger.Logger;

import java.util.Map;

public class YandexMetrica {

    private static final String TAG = "YandexMetrica";

    public static void activate(Context context, YandexMetricaConfig config) {
    }

    public static void enableActivityAutoTracking(Application application) {
    }

    public static void reportEvent(String eventName, Map<String, Object> attributes) {
        Logger.t(TAG).d("reportEvent: " + eventName + " " + attributes);
    }

    public static void reportError(String message, Throwable error) {
        Logger.t(TAG).d("reportError: " + message + " " + error);
    }

    public static void reportUnhandledException(Throwable exception) {
        Logger.t(TAG).d("reportUnhandledException: " + exception);
    }
}
