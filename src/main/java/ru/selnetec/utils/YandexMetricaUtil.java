package ru.selnetec.utils;

import com.yandex.metrica.YandexMetrica;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends an AppMetrica event whose parameters nest: sendReport("e", "a", "b", "c") reports
 * {"a": {"b": "c"}}. Null or empty parameters are skipped.
 */
public class YandexMetricaUtil {

    public static void sendReport(String eventName, String... params) {
        Object value = null;
        for (int i = params.length - 1; i >= 0; i--) {
            if (params[i] == null || params[i].isEmpty()) continue;
            if (value == null) {
                value = params[i];
            } else {
                Map<String, Object> level = new HashMap<>();
                level.put(params[i], value);
                value = level;
            }
        }
        Map<String, Object> attributes;
        if (value instanceof Map) {
            //noinspection unchecked
            attributes = (Map<String, Object>) value;
        } else {
            attributes = new HashMap<>();
            if (value != null) attributes.put((String) value, "");
        }
        YandexMetrica.reportEvent(eventName, attributes);
    }
}
