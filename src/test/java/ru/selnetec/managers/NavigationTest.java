package ru.selnetec.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import java.security.Permission;
import java.time.Duration;
import java.util.Collections;

import com.google.protobuf.TextFormat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ru.selnetec.configuration.proto.Action;
import ru.selnetec.fragment.BlankFragment;
import ru.selnetec.lk.AppRunner;
import ru.selnetec.lk.BlankActivity;
import ru.selnetec.lk.MainActivity;
import ru.selnetec.lk.R;
import ru.selnetec.logix.Logix;
import ru.selnetec.screenbuilder.ScreenBuilder;

/** J2: screens open with history flags, come back through back and GO_BACK, and BlankActivity shows one. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    private AppRunner app;

    @After
    public void tearDown() {
        app.stop();
    }

    /** A screen with one label; its BACK event stores the cookie back_ID. */
    public static String screen(int id, String text) {
        return "elements { element_id: " + id + " configurations { configuration_id: " + (id * 10) + " template: 0 bindings { value: \"FFFFFFFF\" }\n"
                + "  events { type: 11 actions { type: 4 bindings { value: \"back_" + id + "\" } bindings { value: \"seen\" } } }\n"
                + "  children { element_id: " + (id * 10 + 1) + " configurations { configuration_id: " + (id * 10 + 1) + " template: 22\n"
                + "    bindings { value: \"8\" } bindings { value: \"8\" } bindings { value: \"1\" } bindings { value: \"1\" }\n"
                + "    bindings { value: \"FF000000\" } bindings { value: \"18\" } bindings { value: \"1\" } bindings { value: \"" + text + "\" } } } } }\n";
    }

    public static String show(int id, int flag) {
        return "type: 1 bindings { value: \"" + id + "\" } bindings { value: \"" + flag + "\" index: 1 }";
    }

    /** Runs one action as the program runs an event's actions. */
    public static void run(String action) throws Exception {
        Action.Builder builder = Action.newBuilder();
        TextFormat.merge(action, builder);
        Logix.getInstance().getActionManager().putActions(Collections.singletonList(builder.build()), null);
    }

    private boolean showing(int id, String text, int fragments) {
        Fragment f = app.activity().getSupportFragmentManager().findFragmentById(R.id.main_fragment);
        return f instanceof BlankFragment && ((BlankFragment) f).getScreen_id() == id && f.getView() != null
                && AppRunner.texts(f.getView()).contains(text)
                && app.activity().getSupportFragmentManager().getFragments().size() == fragments;
    }

    /** The status System.exit was called with, stopped before the JVM exits. */
    private static int exitStatus(Runnable runnable) {
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException(Integer.toString(status));
            }
        });
        try {
            runnable.run();
        } catch (SecurityException e) {
            return Integer.parseInt(e.getMessage());
        } finally {
            System.setSecurityManager(old);
        }
        fail("no exit");
        return -1;
    }

    @Test
    public void historyFlagsBackGoBackExitAndBlankActivity() throws Exception {
        app = new AppRunner("actions { " + show(1, 1) + " }\n"
                + screen(1, "One") + screen(2, "Two") + screen(3, "Three") + screen(4, "Four"));
        final MainActivity activity = app.launch();
        assertTrue(AppRunner.waitFor(() -> showing(1, "One", 1), 30000));

        // Flag 0 adds screen 2 over screen 1; back reveals screen 1 and runs its BACK event.
        run(show(2, 0));
        assertTrue(AppRunner.waitFor(() -> showing(2, "Two", 2), 10000));
        activity.onBackPressed();
        assertTrue(AppRunner.waitFor(() -> showing(1, "One", 1)
                && "seen".equals(Logix.getInstance().getLocalStorage().getStringValue("back_1")), 10000));

        // Flag 2 shows screen 3 over screen 1; GO_BACK closes it.
        run(show(3, 2));
        assertTrue(AppRunner.waitFor(() -> showing(3, "Three", 2), 10000));
        run("type: 11");
        assertTrue(AppRunner.waitFor(() -> showing(1, "One", 1), 10000));

        // Flag 1 clears the history: screen 2 is the last one, so back shows the exit toast and stays.
        run(show(2, 1));
        assertTrue(AppRunner.waitFor(() -> showing(2, "Two", 1), 10000));
        int toasts = ShadowToast.shownToastCount();
        activity.onBackPressed();
        assertEquals("Нажмите ещё раз, чтобы выйти", ShadowToast.getTextOfLatestToast());
        assertTrue(showing(2, "Two", 1));
        // After the 2 s window a back press warns again; a second press within it exits.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        activity.onBackPressed();
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        assertEquals(1, exitStatus(activity::onBackPressed));

        // BlankActivity shows a screen by id that was never loaded before.
        Intent intent = new Intent(activity, BlankActivity.class).putExtra(ScreenBuilder.SCREEN_ID, 4);
        final BlankActivity blank = Robolectric.buildActivity(BlankActivity.class, intent).setup().get();
        assertTrue(AppRunner.waitFor(() -> AppRunner.texts(blank.getWindow().getDecorView()).contains("Four"), 10000));
    }
}
