/*
 * Widget provider that redraws each of its widgets with the layout R.layout.three_section_widget.
 * For every id in an update, onUpdate starts the nested UpdateWidgetService with that id as an
 * extra. The service handles the intents one by one off the main thread, builds RemoteViews from
 * the layout and hands them to AppWidgetManager for that id. The logging of lifecycle callbacks is
 * inherited from ScreenWidget.
 */
package ru.selnetec.widget;

import android.app.IntentService;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.orhanobut.logger.Logger;

import ru.selnetec.lk.R;

public class ScreenWidgetMedium extends ScreenWidget {
    Context context;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // A null id array starts no service.
        if (appWidgetIds != null) {
            for (int id : appWidgetIds) {
                // обновляем каждый виджет
                Intent intent = new Intent(context, UpdateWidgetService.class);
                // The service reads this extra back with 0 as the default, so it must be the same
                // key.
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
                intent.setAction("FROM WIDGET PROVIDER");
                context.startService(intent);
            }
        }
    }

    public static class UpdateWidgetService extends IntentService {

        public UpdateWidgetService() {
            super("UpdateWidgetService");
        }

        @Override
        protected void onHandleIntent(Intent intent) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
            int appWidgetIdIntent = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            if (appWidgetIdIntent != 0) {
                try {
                    updateNewsAppWidget(appWidgetManager, appWidgetIdIntent, intent);
                } catch (NullPointerException ignored) {
                }
            }
        }

        public void updateNewsAppWidget(AppWidgetManager appWidgetManager, int appWidgetId, Intent intent) {

            // Construct the RemoteViews object
            Logger.t("String package name").v(getPackageName());

            // Nothing is set on the views, so each update shows the layout as declared and
            // replaces whatever the widget showed before.
            RemoteViews views = new RemoteViews(getPackageName(), R.layout.three_section_widget);

            appWidgetManager.updateAppWidget(appWidgetId, views);

        }

    }

}
