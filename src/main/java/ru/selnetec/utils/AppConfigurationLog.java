/*
 * Serializes the given Android Configuration to JSON with Gson and swaps it for the JSON kept from
 * the previous call in Logix local storage. If the stored JSON parses back to a Configuration, it
 * compares the two with Configuration.diff and logs the name of one changed field. Storage and
 * parse errors are caught and logged, and the new JSON is logged at the end either way. The stored
 * value is what the next call compares against, so calls must follow the order in which
 * configurations arrive.
 */
package ru.selnetec.utils;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;

import com.google.gson.Gson;
import com.orhanobut.logger.Logger;

import ru.selnetec.logix.Logix;

public class AppConfigurationLog {
    private static final String TAG = AppConfigurationLog.class.getSimpleName();

    /**
     * Local storage key under which the last seen configuration JSON is kept between calls.
     */
    private static final String APP_SYS_CONFIGURATION = "app_sys_configuration";

    public static void write(Configuration configurationNew) {
        // Serialization happens before the try block, so an exception thrown by Gson here reaches
        // the caller instead of being logged.
        String newConfig = new Gson().toJson(configurationNew, Configuration.class);
        try {
            // Nothing may be stored yet on the first call; Gson maps null JSON text to null, and
            // in that case the comparison below is skipped and only the new value is saved.
            String oldConfig = Logix.getInstance().getLocalStorage().getStringValue(APP_SYS_CONFIGURATION);
            Logger.t(TAG).d("write: oldConfig = " + oldConfig);
            // The new value is saved before the old one is parsed, so even if parsing the old JSON
            // fails, the next call compares against the current configuration.
            Logix.getInstance().getLocalStorage().setStringValue(APP_SYS_CONFIGURATION, newConfig);

            Configuration configurationOld = new Gson().fromJson(oldConfig, Configuration.class);
            if (configurationOld != null) {
                // diff is a bitmask of ActivityInfo.CONFIG_* flags for the fields that differ. The
                // else-if chain tests them in a fixed order and logs only the first match, so a
                // rotation that sets both the orientation and the screen size bits logs just
                // "orientation".
                int diff = configurationOld.diff(configurationNew);
                if ((diff & ActivityInfo.CONFIG_MNC) != 0) {
                    Logger.t(TAG).d("write: changed param - " + MNC_TITLE);
                } else if ((diff & ActivityInfo.CONFIG_MCC) != 0) {
                    Logger.t(TAG).d("write: changed param - " + MCC_TITLE);
                } else if ((diff & ActivityInfo.CONFIG_LOCALE) != 0) {
                    Logger.t(TAG).d("write: changed param - " + LOCALE_TITLE);
                } else if ((diff & ActivityInfo.CONFIG_TOUCHSCREEN) != 0) {
                    Logger.t(TAG).d("write: changed param - " + TOUCHSCREEN_TITLE);
                } else if ((diff & ActivityInfo.CONFIG_KEYBOARD) != 0) {
                    Logger.t(TAG).d("write: changed param - " + KEYBOARD_TITLE);
                } else if ((diff & ActivityInfo.CONFIG_KEYBOARD_HIDDEN) != 0) {
                    Logger.t(TAG).d("write: changed param - " + KEYBOARD_HIDDEN_TITLE);
                } else if ((diff & ActivityInfo.CONFIG_NAVIGATION) != 0) {
                    Logger.t(TAG).d("write: changed param - " + NAVIGATION_TITLE);
                } else if ((diff & ActivityInfo.CONFIG_ORIENTATION) != 0) {
                    Logger.t(TAG).d("write: changed param - " + ORIENTATION_TITLE);
                } else if ((diff & ActivityInfo.CONFIG_SCREEN_LAYOUT) != 0) {
                    Logger.t(TAG).d("write: changed param - " + SCREEN_LAYOUT_TITLE);
                } else if ((diff & ActivityInfo.CONFIG_UI_MODE) != 0) {
                    Logger.t(TAG).d("write: changed param - " + UIMODE_TITLE);
                } else if ((diff & ActivityInfo.CONFIG_SCREEN_SIZE) != 0) {
                    Logger.t(TAG).d("write: changed param - " + SCREEN_SIZE_TITLE);
                } else if ((diff & ActivityInfo.CONFIG_SMALLEST_SCREEN_SIZE) != 0) {
                    Logger.t(TAG).d("write: changed param - " + SMALLEST_SCREEN_SIZE_TITLE);
                } else if ((diff & ActivityInfo.CONFIG_DENSITY) != 0) {
                    Logger.t(TAG).d("write: changed param - " + DENSITY_TITLE);
                } else if ((diff & ActivityInfo.CONFIG_LAYOUT_DIRECTION) != 0) {
                    Logger.t(TAG).d("write: changed param - " + LAYOUT_DIRECTION_TITLE);
                } else if (Build.VERSION.SDK_INT >= 26 && (diff & ActivityInfo.CONFIG_COLOR_MODE) != 0) {
                    if ((diff & ActivityInfo.CONFIG_COLOR_MODE) != 0) {
                        Logger.t(TAG).d("write: changed param - " + COLOR_MODE_TITLE);
                    }
                } else if ((diff & ActivityInfo.CONFIG_FONT_SCALE) != 0) {
                    Logger.t(TAG).d("write: changed param - " + FONT_SCALE_TITLE);
                } else {
                    // Reached when diff is 0 (identical configurations, logged as "unknown system
                    // param - 0") or has only flags not tested above; the raw bitmask is printed.
                    Logger.t(TAG).d("write: unknown system param - " + diff);
                }
            }
        } catch (Exception e) {
            // A storage or parse failure ends the comparison, but the new JSON may already have
            // been saved, depending on which step threw.
            Logger.t(TAG).d("write error: " + e.getMessage());
            e.printStackTrace();
        }
        Logger.t(TAG).d("write: newConfig = " + newConfig);
    }

    /**
     * Labels used only in the log messages above.
     */
    private static final String MCC_TITLE = "mcc";
    private static final String MNC_TITLE = "mnc";
    private static final String LOCALE_TITLE = "locale";
    private static final String TOUCHSCREEN_TITLE = "touchscreen";
    private static final String KEYBOARD_TITLE = "keyboard";
    private static final String KEYBOARD_HIDDEN_TITLE = "keyboardHidden";
    private static final String NAVIGATION_TITLE = "navigation";
    private static final String ORIENTATION_TITLE = "orientation";
    private static final String SCREEN_LAYOUT_TITLE = "screenLayout";
    private static final String UIMODE_TITLE = "uiMode";
    private static final String SCREEN_SIZE_TITLE = "screenHeightDp_screenWidthDp";
    private static final String SMALLEST_SCREEN_SIZE_TITLE = "smallestScreen";
    private static final String DENSITY_TITLE = "densityDpi";
    private static final String LAYOUT_DIRECTION_TITLE = "layoutDirection";
    private static final String COLOR_MODE_TITLE = "colorMode";
    private static final String FONT_SCALE_TITLE = "fontScale";
}
