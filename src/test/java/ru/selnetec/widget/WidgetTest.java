package ru.selnetec.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import ru.selnetec.lk.AppRunner;

/** J8: APPWIDGET_UPDATE reaches each widget provider, whose UpdateWidgetService sets its layout. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    @Test
    public void updateBroadcastSetsEachSizesLayout() throws Exception {
        check(ScreenWidgetSmall.class, ScreenWidgetSmall.UpdateWidgetService.class, 11, 1);
        check(ScreenWidgetMedium.class, ScreenWidgetMedium.UpdateWidgetService.class, 12, 3);
        check(ScreenWidgetLarge.class, ScreenWidgetLarge.UpdateWidgetService.class, 13, 4);
    }

    /** The layouts differ in their number of sections. */
    private void check(Class<? extends AppWidgetProvider> provider, Class<? extends Service> service,
                       int widgetId, int sections) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        widgets.bindAppWidgetId(widgetId, new ComponentName(app, provider));

        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(new ComponentName(app, provider))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId}));
        shadowOf(Looper.getMainLooper()).idle();

        // Robolectric hands the broadcast to every receiver of the action, not only the named one.
        Intent started = null;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(service.getName())) started = i;
        }
        assertNotNull(started);
        assertEquals(widgetId, started.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

        Robolectric.buildService(service, started).create().startCommand(0, 1);
        assertTrue(AppRunner.waitFor(() -> widgets.getViewFor(widgetId) != null, 20000));
        assertEquals(sections, ((ViewGroup) widgets.getViewFor(widgetId)).getChildCount());
    }
}
