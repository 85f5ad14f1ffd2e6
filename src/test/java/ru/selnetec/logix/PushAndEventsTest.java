package ru.selnetec.logix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.selnetec.lk.AppRunner;
import ru.selnetec.lk.MainActivity;
import ru.selnetec.lk.R;
import ru.selnetec.lk.SilentPushReceiver;

/** J6: the activity's resume and pause, a push it is opened with and stored silent pushes run the Application's events. */
@RunWith(RobolectricTestRunner.class)
public class PushAndEventsTest {
    private AppRunner app;

    @After
    public void tearDown() {
        app.stop();
    }

    private static String cookie(String key) {
        return Logix.getInstance().getLocalStorage().getStringValue(key);
    }

    @Test
    public void lifecycleAndPushesRunTheApplicationEventsWithoutAnElement() throws Exception {
        app = new AppRunner(""
                + "actions { type: 1 bindings { value: \"1\" } bindings { value: \"1\" index: 1 } }\n"
                // AWAKE reads the current screen's dataset; PAUSE reads an element that isn't there, then goes on.
                + "events { type: 9 actions { type: 4 bindings { value: \"awake\" } bindings { type: 1 value: \"10\" index: 0 } } }\n"
                + "events { type: 10 actions { type: 4 bindings { value: \"absent\" } bindings { type: 3 value: \"999\" }"
                + " bindings { value: \"paused\" } bindings { value: \"yes\" } } }\n"
                // PUSH_RECEIVE and PUSH_RESPONSE read the push's values (dataset 2000).
                + "events { type: 13 actions { type: 4 bindings { value: \"received\" } bindings { type: 1 value: \"2000\" index: 0 } } }\n"
                + "events { type: 14 actions { type: 4 bindings { value: \"opened\" } bindings { type: 1 value: \"2000\" index: 1 } } }\n"
                + "elements { element_id: 1 configurations { configuration_id: 1 template: 0 dataset_ids: 10 bindings { value: \"FFFFFFFF\" }\n"
                + "  children { element_id: 2 configurations { configuration_id: 2 template: 22 bindings { value: \"8\" } bindings { value: \"8\" }"
                + " bindings { value: \"1\" } bindings { value: \"1\" } bindings { value: \"FF000000\" } bindings { value: \"18\" } bindings { value: \"1\" }"
                + " bindings { type: 1 value: \"10\" index: 0 } } } } }\n"
                + "datasets { dataset_id: 10 cache_policy: NO_CACHE rows { fields: \"balance\" } }\n");
        // A silent push stored while the app was closed and the push the app is opened with run once the Application is loaded.
        Context context = RuntimeEnvironment.getApplication();
        new SilentPushReceiver().onReceive(context, new Intent().putExtra(MainActivity.EXTRA_PUSH_DATA, "id=6"));
        app.controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(context, MainActivity.class).putExtra(MainActivity.EXTRA_PUSH_DATA, "order=C-9&screen=3")).setup();
        final MainActivity activity = app.activity();
        assertTrue(AppRunner.waitFor(() -> AppRunner.texts(activity.findViewById(R.id.main_fragment)).contains("balance"), 30000));
        assertTrue(AppRunner.waitFor(() -> cookie("received").equals("6") && cookie("opened").equals("3"), 10000));

        app.controller.pause();
        assertTrue(AppRunner.waitFor(() -> cookie("paused").equals("yes"), 10000));

        activity.sendBroadcast(new Intent(SilentPushReceiver.ACTION_SILENT_PUSH).setPackage(activity.getPackageName())
                .putExtra(MainActivity.EXTRA_PUSH_DATA, "id=7&note="));
        assertTrue(AppRunner.waitFor(() -> !activity.getSharedPreferences("PUSH_PREFS_FILE", 0).getAll().isEmpty(), 10000));
        app.controller.resume();
        AppRunner.waitFor(() -> cookie("awake").equals("balance") && cookie("received").equals("7"), 10000);
        assertEquals("balance", cookie("awake"));
        assertEquals("7", cookie("received"));
        assertTrue(AppRunner.waitFor(() -> activity.getSharedPreferences("PUSH_PREFS_FILE", 0).getAll().isEmpty(), 10000));

        app.controller.newIntent(new Intent().putExtra(MainActivity.EXTRA_PUSH_DATA, "a=1&b=2"));
        assertTrue(AppRunner.waitFor(() -> cookie("opened").equals("2"), 10000));
    }
}
