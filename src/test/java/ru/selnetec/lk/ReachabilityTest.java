package ru.selnetec.lk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.orhanobut.logger.LogAdapter;
import com.orhanobut.logger.Logger;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.java_websocket.WebSocket;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.selnetec.logix.Logix;
import ru.selnetec.net.sis.Packet;
import ru.selnetec.utils.TimerManager;

/** J11: the 95 s watchdog's error view, the no-connection dialog and the web-resource check. */
@RunWith(RobolectricTestRunner.class)
public class ReachabilityTest {
    private static final String WATCHDOG = "CHECK_CURRENT_SCREEN_NOT_EMPTY";
    private AppRunner app;
    private HttpServer web;

    @After
    public void tearDown() {
        app.stop();
        web.stop(0);
    }

    /** Runs now the task TimerManager holds under the name, as its timer would. */
    private static void fire(String name) throws Exception {
        Field tasks = TimerManager.class.getDeclaredField("tasks");
        tasks.setAccessible(true);
        Object options = ((Map<?, ?>) tasks.get(null)).get(name);
        Field task = options.getClass().getDeclaredField("task");
        task.setAccessible(true);
        ((TimerTask) task.get(options)).run();
    }

    @Test
    public void watchdogShowsErrorViewDialogFollowsNetworkAndWebCheckRunsOnStart() throws Exception {
        final AtomicInteger httpHits = new AtomicInteger();
        web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/", exchange -> {
            httpHits.incrementAndGet();
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        web.start();
        System.setProperty("lk.check.http", "http://127.0.0.1:" + web.getAddress().getPort() + "/");
        System.setProperty("lk.check.https", "https://127.0.0.1:1/");
        final List<String> log = new CopyOnWriteArrayList<>();
        Logger.addLogAdapter(new LogAdapter() {
            @Override
            public boolean isLoggable(int priority, String tag) {
                return true;
            }

            @Override
            public void log(int priority, String tag, String message) {
                log.add(message);
            }
        });

        app = new AppRunner(AppRunner.BLANK_APP);
        app.server.dropReplies.add((int) Packet.COMMAND_START);
        final MainActivity activity = app.launch();

        // No Application comes: the watchdog Logix set finds no screen and shows the error view.
        assertTrue(TimerManager.hasTask(WATCHDOG));
        fire(WATCHDOG);
        assertTrue(AppRunner.waitFor(() -> activity.findViewById(R.id.error_system_nointernet) != null, 5000));
        assertEquals(View.GONE, activity.findViewById(R.id.logo).getVisibility());

        // Without a network the check shows the dialog and drops the watchdog; it closes when the
        // network is back.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Logix.getInstance().getScreenManager().setInternetConnectionCheckTask(95000, WATCHDOG);
        Logix.getInstance().checkInternetEnabled();
        assertTrue(AppRunner.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Передача данных по сотовой сети выключена", shadowOf(dialog).getTitle().toString());
        assertFalse(TimerManager.hasTask(WATCHDOG));
        shadowOf(connectivity).setActiveNetworkInfo(network);
        assertTrue(AppRunner.waitFor(() -> !dialog.isShowing(), 5000));

        // The server answers again: after the reconnect the first screen replaces the error view,
        // and the web-resource check reaches the HTTP target and logs both results.
        app.server.dropReplies.clear();
        for (WebSocket conn : app.server.getConnections()) conn.close();
        assertTrue(AppRunner.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment) != null, 10000));
        assertTrue(AppRunner.waitFor(() -> activity.findViewById(R.id.error_system_nointernet) == null, 5000));
        assertTrue(AppRunner.waitFor(() -> log.stream().anyMatch(m -> m.contains("https://127.0.0.1:1/") && m.contains("is not reachable")), 15000));
        assertEquals(1, httpHits.get());
        assertTrue(log.stream().anyMatch(m -> m.contains("http://127.0.0.1:" + web.getAddress().getPort() + "/) - is reachable with code(200)")));
    }
}
