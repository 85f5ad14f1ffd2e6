/*
 * Base home-screen widget provider that runs the platform's default handling for each lifecycle
 * callback (enabled, update, deleted, disabled) and then logs it under the tag in LOG_TAG; the
 * three subclasses shown extend onUpdate to draw their layouts.
 */
package ru.selnetec.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import com.orhanobut.logger.Logger;

import java.util.Arrays;

public abstract class ScreenWidget extends AppWidgetProvider {
    final String LOG_TAG = "WidgetLog";

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        Logger.t(LOG_TAG).d("onEnabled");
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // The ids are printed with Arrays.toString, so a null array logs as "null" rather than
        // throwing.
        Logger.t(LOG_TAG).d("onUpdate " + Arrays.toString(appWidgetIds));
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        Logger.t(LOG_TAG).d("onDeleted " + Arrays.toString(appWidgetIds));
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        Logger.t(LOG_TAG).d("onDisabled");
    }
}
