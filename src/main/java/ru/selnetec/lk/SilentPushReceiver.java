package ru.selnetec.lk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

/**
 * Сохраняет тихий пуш в PUSH_PREFS_FILE: Logix.execDelayedEvents проигрывает его как PUSH_RECEIVE.
 */
public class SilentPushReceiver extends BroadcastReceiver {

    public static final String ACTION_SILENT_PUSH = "ru.selnetec.lk.SILENT_PUSH";
    private static final String PUSH_PREFS_FILE = "PUSH_PREFS_FILE";

    @Override
    public void onReceive(Context context, Intent intent) {
        String pushData = intent.getStringExtra(MainActivity.EXTRA_PUSH_DATA);
        if (pushData == null) {
            return;
        }
        try {
            SharedPreferences preferences = context.getSharedPreferences(PUSH_PREFS_FILE, 0);
            Set<String> set = new HashSet<>(preferences.getStringSet(PUSH_PREFS_FILE, new HashSet<String>()));
            set.add(new JSONObject().put("c", pushData).toString());
            preferences.edit().putStringSet(PUSH_PREFS_FILE, set).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
