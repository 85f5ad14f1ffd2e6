/*
 * Wraps one private SharedPreferences file in a process-wide singleton that stores typed values
 * under string keys and lists the shareable ones. Keys beginning with LOCAL_PREFIX stay on the
 * device only: getAllCookie drops them, along with null values, and keeps every other entry. If
 * the first getInstance call had no context, every later read returns its default and every write
 * is ignored.
 */
package ru.selnetec.logix;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.ArrayMap;

import com.orhanobut.logger.Logger;

import java.util.Map;

// Хранение локальных данных
public class LocalStorage {

    private static final String TAG = LocalStorage.class.getSimpleName();

    // Параметры с этим префиксом не попадают в getAllCookie
    public static final String LOCAL_PREFIX = "local_";

    /**
     * Keys without the local_ prefix, like this one, are returned by getAllCookie.
     */
    public static final String LOCAL_USER_ID = "user_id";
    public static final String OS_COOKIE = "os";
    public static final String MODEL_COOKIE = "model";
    public static final String OS_VERSION_COOKIE = "os_version";
    public static final String DPI_COOKIE = "dpi";
    public static final String USER_AUTHORIZED = "user_authorized";
    public static final String LOCAL_SCREEN_WIDHT_COOKIE = LOCAL_PREFIX + "screen_widht";
    public static final String LOCAL_SCREEN_HEIGHT_COOKIE = LOCAL_PREFIX + "screen_height";

    public static final String USER_AUTHORIZED_SUCCESS = "1";

    private static final String SH_NAME = "preferences";
    private static LocalStorage sLocalStorage;
    private final SharedPreferences mPref;

    private static final String OS = "android";
    public static final String LOCAL_RELEASE_VERSION_COOKIE = LOCAL_PREFIX + "release_version";
    public static final String LOCAL_RELEASE_BUILD_COOKIE = LOCAL_PREFIX + "release_build";
    public static final String LOCAL_DEVICE_TOUCH_ID_COOKIE = LOCAL_PREFIX + "device_touch_id";
    public static final String LOCAL_CONFIGURATION_VERSION_COOKIE = LOCAL_PREFIX + "configuration_version";
    public static final String LOCAL_SCHEME = LOCAL_PREFIX + "scheme";
    public static final String DEVICE_UID_COOKIE = "device_uid";
    public static final String DEVICE_OS_COOKIE = "device_os";
    public static final String LOCAL_AUTH_TOKENS_COOKIE = LOCAL_PREFIX + "auth_tokens";
    public static final String LOCAL_TIME_COOKIE = LOCAL_PREFIX + "time";
    public static final String LOCAL_TIME_START_APP_COOKIE = LOCAL_PREFIX + "time_start_app";


    private LocalStorage(Context pContext) {
        // A null context leaves mPref null for the life of the singleton, because getInstance
        // never builds a second instance.
        mPref = pContext != null ? pContext.getSharedPreferences(SH_NAME, Context.MODE_PRIVATE) : null;
    }

    public static LocalStorage getInstance(Context pContext) {
        Logger.t(TAG).d("getInstance: pContext");
        // Only the first call's context is used, and later contexts are ignored once an instance
        // exists.
        if (sLocalStorage == null) {
            sLocalStorage = new LocalStorage(pContext);
        }
        return sLocalStorage;
    }

    /**
     * Запись параметра
     *
     * @param cookie имя параметра
     * @param value  значение параметра
     */
    public void setBooleanValue(String cookie, boolean value) {
        if (mPref != null) {
            // apply updates memory at once and writes to disk in the background, so a read right
            // after this sees the new value.
            mPref.edit().putBoolean(cookie, value).apply();
        } else {
            return;
        }
    }

    /**
     * Чтение параметра
     *
     * @param cookie имя параметра
     */
    public boolean getBooleanValue(String cookie) {
        // A missing key and a missing preferences file both give false.
        return mPref != null && mPref.getBoolean(cookie, false);
    }

    /**
     * Запись параметра
     *
     * @param cookie имя параметра
     * @param value  значение параметра
     */
    public void setIntValue(String cookie, int value) {
        if (mPref != null) {
            mPref.edit().putInt(cookie, value).apply();
        } else {
            return;
        }
    }

    /**
     * Чтение параметра
     *
     * @param cookie имя параметра
     */
    public int getIntValue(String cookie) {
        // A missing key and a missing preferences file both give 0.
        return mPref != null ? mPref.getInt(cookie, 0) : 0;
    }

    /**
     * Запись параметра
     *
     * @param cookie имя параметра
     * @param value  значение параметра
     */
    public void setStringValue(String cookie, String value) {
        Logger.t(TAG).d("setStringValue " + cookie);
        if (mPref == null) {
            Logger.t(TAG).e("setStringValue: empty mPref");
            return;
        } else {
            // A null or empty key is ignored without logging, and a null value deletes the key
            // instead of storing null.
            if (cookie != null && !cookie.equals("")) {
                if (value != null) {
                    mPref.edit().putString(cookie, value).apply();
                } else {
                    mPref.edit().remove(cookie).apply();
                }
            }
        }
    }

    /**
     * Чтение параметра
     *
     * @param cookie имя параметра
     */
    public String getStringValue(String cookie) {
        if (mPref == null) {
            Logger.t(TAG).e("getStringValue: empty mPref");
            return "";
        } else {
            Logger.t(TAG).d("getStringValue: " + cookie);
            // Returns an empty string for an absent key and also when no preferences exist, so
            // callers cannot tell an unset value from an empty one.
            return mPref.getString(cookie, "");
        }
    }

    public Map<String, String> getAllCookie() {
        Logger.t(TAG).d("getAllCookie: ");
        if (mPref == null) {
            Logger.t(TAG).e("getAllCookie: empty mPref");
            // Gives an empty map instead of null so callers can iterate without a check.
            return new ArrayMap<>();
        }
        Map allEntries = mPref.getAll();
        // The keys are copied to an array first so entries can be removed from the map during the
        // loop.
        Object[] keys = allEntries.keySet().toArray();
        for (Object key : keys) {
            String keyString = key.toString();
            if (allEntries.containsKey(key)) {
                // Example: with entries os=android, user_id=42 and local_time=100, only os and
                // user_id remain.
                if (allEntries.get(key) == null || keyString.startsWith(LOCAL_PREFIX)) {
                    allEntries.remove(key);
                }
            }
        }
        Logger.t(TAG).d(allEntries.keySet());
        return allEntries;
    }
}
