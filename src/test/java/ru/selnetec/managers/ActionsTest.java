package ru.selnetec.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import ru.selnetec.configuration.proto.EventType;
import ru.selnetec.configuration.proto.SendCookiesRequest;
import ru.selnetec.lk.AppRunner;
import ru.selnetec.lk.MainActivity;
import ru.selnetec.lk.R;
import ru.selnetec.logix.Logix;
import ru.selnetec.net.sis.Packet;

/** J5: the actions ActionManager runs, fired from elements built in the running MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class ActionsTest {
    private static final String LABEL = "bindings { value: \"8\" } bindings { value: \"8\" } bindings { value: \"1\" } bindings { value: \"1\" }"
            + " bindings { value: \"FF000000\" } bindings { value: \"18\" } bindings { value: \"1\" } ";
    private static final String DATASET_LABEL = LABEL + "bindings { type: 1 value: \"10\" index: 0 }";
    /** Screen 1 and the menu show field 0 of dataset 10; screen 3 is another screen; POST replies carry the POSTED event's actions. */
    private static final String APP = ""
            + "actions { type: 1 bindings { value: \"1\" } bindings { value: \"1\" index: 1 } }\n"
            + "menu_element_id: 9\n"
            + "events { type: 5 actions { type: 4 bindings { value: \"response\" } bindings { value: \"ran\" } } }\n"
            + "elements { element_id: 1 configurations { configuration_id: 1 template: 0 dataset_ids: 10 bindings { value: \"FFFFFFFF\" }\n"
            + "  children { element_id: 2 configurations { configuration_id: 2 template: 22 dataset_ids: 10 " + DATASET_LABEL + " } } } }\n"
            + "elements { element_id: 3 configurations { configuration_id: 3 template: 0 bindings { value: \"FFFFFFFF\" }\n"
            + "  children { element_id: 4 configurations { configuration_id: 4 template: 22 " + LABEL + " bindings { value: \"second\" } } } } }\n"
            + "elements { element_id: 9 configurations { configuration_id: 9 template: 0 dataset_ids: 10 bindings { value: \"FFFFFFFF\" }\n"
            + "  children { element_id: 8 configurations { configuration_id: 8 template: 22 " + DATASET_LABEL + " } } } }\n"
            + "datasets { dataset_id: 10 cache_policy: NO_CACHE rows { fields: \"old\" } }\n";

    private static AppRunner app;

    @Before
    public void launchOnce() throws Exception {
        if (app == null) {
            app = new AppRunner(APP);
            app.launch();
            assertTrue(AppRunner.waitFor(() -> screenTexts().contains("old"), 30000));
        }
    }

    /** The activity outlives each test: its pending work runs now, while this test's application stands. */
    @After
    public void settle() throws Exception {
        AppRunner.waitFor(() -> false, 500);
    }

    @AfterClass
    public static void stop() {
        app.stop();
    }

    private static List<String> screenTexts() {
        return AppRunner.texts(app.activity().findViewById(R.id.main_fragment));
    }

    private static String cookie(String key) {
        return Logix.getInstance().getLocalStorage().getStringValue(key);
    }

    /** Builds an element with these events (protobuf text) and fires its TOUCH event. */
    private static void touch(String events) throws Exception {
        app.build(AppRunner.element("element_id: 50 configurations { configuration_id: 50 template: 22 " + LABEL
                + " bindings { value: \"actor\" } " + events + " }")).event(EventType.TOUCH);
    }

    private static String action(int type, String... values) {
        StringBuilder out = new StringBuilder("actions { type: " + type);
        for (String value : values) {
            out.append(" bindings { value: \"").append(value).append("\" }");
        }
        return out.append(" } ").toString();
    }

    private static String setCookie(String key, String value) {
        return action(4, key, value);
    }

    private static String cookieIs(String key, String value) {
        return "conditions { operator: EQUAL_TO bindings { type: 2 value: \"" + key + "\" } bindings { value: \"" + value + "\" } }";
    }

    @Test
    public void localActionsStoreValuesAndMultiactionConditionsAndBreakStopTheList() throws Exception {
        touch("events { type: 0 "
                + setCookie("a", "3")
                + "actions { type: 15 bindings { value: \"sum\" } bindings { value: \"%1*%2+1\" } bindings { type: 2 value: \"a\" } bindings { value: \"4\" } }"
                + action(21, "md5", "0", "a", "b", "c", "d", "e")
                + action(21, "sha1", "1", "a", "b", "c", "d", "e")
                + "actions { type: 0 " + cookieIs("a", "3")
                + "  children { type: 4 " + cookieIs("a", "9") + " bindings { value: \"m1\" } bindings { value: \"yes\" } }"
                + "  children { type: 4 bindings { value: \"m2\" } bindings { value: \"yes\" } } }"
                + "actions { type: 0 " + cookieIs("a", "9") + " children { type: 4 bindings { value: \"m3\" } bindings { value: \"yes\" } } }"
                + action(18, "yandex", "event", "k", "v", "", "", "")
                + setCookie("beforeBreak", "yes")
                + action(14)
                + setCookie("afterBreak", "yes")
                + "}");
        assertTrue(AppRunner.waitFor(() -> cookie("beforeBreak").equals("yes") && !cookie("sha1").isEmpty(), 10000));
        AppRunner.waitFor(() -> false, 300);
        assertEquals("13.0", cookie("sum"));
        assertEquals("ab56b4d92b40713acc5af89985d4b786", cookie("md5"));
        assertEquals("03de6c570bfe24bfc328ccd7ca46b76eadaf4334", cookie("sha1"));
        assertEquals("", cookie("m1"));
        assertEquals("yes", cookie("m2"));
        assertEquals("", cookie("m3"));
        assertEquals("", cookie("afterBreak"));
    }

    @Test
    public void serverActionsReachTheServerAndRaisePosted() throws Exception {
        // POST: the reply's actions run and POSTED fires; POST_ASYNC fires POSTED_ASYNC; SEND_COOKIE reaches the server.
        touch("events { type: 0 " + action(12, "token", "abc") + action(8, "10", "one", "two") + action(20, "10", "async") + "}"
                + " events { type: 5 " + setCookie("posted", "yes") + "}"
                + " events { type: 12 " + setCookie("postedAsync", "yes") + "}");
        assertTrue(AppRunner.waitFor(() -> cookie("posted").equals("yes") && cookie("postedAsync").equals("yes"), 10000));
        assertEquals("ran", cookie("response"));
        boolean sent = false;
        for (Packet packet : app.server.getRequests()) {
            if (packet.getCommand_ID() == Packet.COMMAND_COOKIE) {
                sent |= "abc".equals(SendCookiesRequest.parseFrom(packet.getPayload()).getCookiesMap().get("token"));
            }
        }
        assertTrue(sent);
        // HEADER_AUTH: POSTED once the sign-in service has answered.
        System.setProperty("headerauth.token", "subscriber");
        touch("events { type: 0 " + action(10) + "} events { type: 5 " + setCookie("signedIn", "yes") + "}");
        assertTrue(AppRunner.waitFor(() -> cookie("signedIn").equals("yes"), 10000));
    }

    @Test
    public void updateKindsShowWhatWasPosted() throws Exception {
        // Each kind, run on POSTED after posting a new value to dataset 10, shows that value where it refreshes:
        // 0 all screens, 1 the current screen, 2 one element, 7 rebuilds the current screen, 4 the menu,
        // 5 and 6 update and rebuild the screen under the current one.
        int[][] kinds = {{0, 0}, {1, 0}, {2, 2}, {7, 0}};
        for (int[] kind : kinds) {
            final String value = "v" + kind[0];
            touch("events { type: 0 " + action(8, "10", value) + "} events { type: 5 " + action(2, "" + kind[0], "" + kind[1]) + "}");
            assertTrue(value, AppRunner.waitFor(() -> screenTexts().contains(value), 10000));
        }
        touch("events { type: 0 " + action(8, "10", "v4") + "} events { type: 5 " + action(2, "4") + "}");
        assertTrue(AppRunner.waitFor(() -> AppRunner.texts(Logix.getInstance().getScreenManager().getMenu().getView()).contains("v4"), 10000));
        // 3 sets one binding of an element: binding 2 names the element and its index the binding slot.
        touch("events { type: 0 actions { type: 2 bindings { value: \"3\" } bindings { value: \"0\" } bindings { value: \"2\" index: 7 } bindings { value: \"set\" } } }");
        assertTrue(AppRunner.waitFor(() -> screenTexts().contains("set"), 10000));
        touch("events { type: 0 actions { type: 1 bindings { value: \"3\" } bindings { value: \"0\" index: 1 } } }");
        assertTrue(AppRunner.waitFor(() -> screenTexts().contains("second"), 10000));
        for (final String kind : new String[] {"5", "6"}) {
            touch("events { type: 0 " + action(8, "10", "v" + kind) + "} events { type: 5 " + action(2, kind) + "}");
            assertTrue(kind, AppRunner.waitFor(() -> AppRunner.texts(
                    app.activity().getSupportFragmentManager().findFragmentByTag("1").getView()).contains("v" + kind), 10000));
        }
    }

    @Test
    public void urlCallAndToastStartTheirActivities() throws Exception {
        MainActivity activity = app.activity();
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "dialer";
        dialer.activityInfo.name = "dialer.Dial";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:123")), dialer);
        touch("events { type: 0 " + action(3, "https://example.org/page") + action(5, "123") + action(13, "Saved") + "}");
        assertTrue(AppRunner.waitFor(() -> "Saved".equals(ShadowToast.getTextOfLatestToast()), 10000));
        final List<String> started = new ArrayList<>();
        assertTrue(AppRunner.waitFor(() -> {
            for (Intent intent = nextStarted(); intent != null; intent = nextStarted()) {
                started.add(intent.getAction() + " " + intent.getData());
            }
            return started.size() == 2;
        }, 10000));
        assertTrue(started.toString(), started.containsAll(Arrays.asList("android.intent.action.VIEW https://example.org/page",
                "android.intent.action.DIAL tel:123")));
    }

    /** The activity was launched in an earlier test: its starts are kept by the Instrumentation it was launched with. */
    private static Intent nextStarted() {
        Instrumentation launchedWith = ReflectionHelpers.getField(app.activity(), "mInstrumentation");
        return ReflectionHelpers.callInstanceMethod(shadowOf(launchedWith), "getNextStartedActivity");
    }

    @Test
    public void dialogShowsItsTextsAndRaisesYesOrNoAndCloses() throws Exception {
        String dialog = "events { type: 0 " + action(6, "Title", "Pay {parameter-1}?", "Yes", "No", "", "", "", "", "", "", "10 USD") + "}"
                + " events { type: 3 " + setCookie("answer", "yes") + "}"
                + " events { type: 4 " + setCookie("answer", "no") + "}";
        AlertDialog shown = show(dialog, null);
        List<String> texts = AppRunner.texts(shown.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Title") && texts.contains("Pay 10 USD?") && texts.contains("No"));
        shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppRunner.waitFor(() -> cookie("answer").equals("yes"), 10000));
        shown = show(dialog, shown);
        shown.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(AppRunner.waitFor(() -> cookie("answer").equals("no"), 10000));
        final AlertDialog last = show(dialog, shown);
        touch("events { type: 0 " + action(16) + "}");
        assertTrue(AppRunner.waitFor(() -> !last.isShowing(), 10000));
    }

    private static AlertDialog show(String events, final AlertDialog previous) throws Exception {
        touch(events);
        assertTrue(AppRunner.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != previous
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void timerRaisesTimerEventOnceUnlessTurnedOff() throws Exception {
        // Timer "off" is set and turned off again; timer "on" fires once after a second.
        touch("events { type: 0 " + setCookie("ticks", "0") + action(19, "off", "1", "2", "0") + action(19, "off", "0", "2", "0")
                + action(19, "on", "1", "1", "0") + "}"
                + " events { type: 2 actions { type: 15 bindings { value: \"ticks\" } bindings { value: \"%1+1\" } bindings { type: 2 value: \"ticks\" } } }");
        assertTrue(AppRunner.waitFor(() -> cookie("ticks").equals("1.0"), 10000));
        AppRunner.waitFor(() -> false, 1500);
        assertEquals("1.0", cookie("ticks"));
    }
}
