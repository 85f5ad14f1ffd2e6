package ru.selnetec.utils;

import android.content.Context;
import android.graphics.Typeface;

import com.orhanobut.logger.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads fonts from assets/fonts/NAME.ttf once each; an unknown name gives Typeface.DEFAULT.
 */
public class FontBuilder {
    private static final String TAG = "FontBuilder";
    private static final Map<String, Typeface> sCache = new HashMap<>();

    public static synchronized Typeface load(String name, Context context) {
        Typeface typeface = sCache.get(name);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + name + ".ttf");
            } catch (Exception e) {
                Logger.t(TAG).d("load: no font " + name);
                typeface = Typeface.DEFAULT;
            }
            sCache.put(name, typeface);
        }
        return typeface;
    }
}
