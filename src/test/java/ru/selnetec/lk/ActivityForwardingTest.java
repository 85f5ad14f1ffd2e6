package ru.selnetec.lk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Map;

import org.java_websocket.WebSocket;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import ru.selnetec.lk.splashprogress.ProgressViewPresenter;
import ru.selnetec.logix.Logix;
import ru.selnetec.net.sis.Packet;

/** MainActivity: the splash progress while waiting, and permission results reaching templates. */
@RunWith(RobolectricTestRunner.class)
public class ActivityForwardingTest {
    private AppRunner app;

    @After
    public void tearDown() {
        app.stop();
    }

    /** Runs the splash timer to its end by waking each one-second sleep, which its loop survives. */
    private static void runSplashTimerOut() {
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : e.getValue()) {
                if (frame.getClassName().startsWith(ProgressViewPresenter.class.getName())) {
                    while (e.getKey().isAlive()) e.getKey().interrupt();
                    return;
                }
            }
        }
    }

    @Test
    public void splashRunsUntilApplicationOrTimerEndThenPermissionResultsReachTemplates() throws Exception {
        app = new AppRunner(AppRunner.BLANK_APP);
        app.server.dropReplies.add((int) Packet.COMMAND_START);
        final MainActivity activity = app.launch();
        final ProgressBar bar = activity.findViewById(R.id.splash_progress);
        final TextView splashText = activity.findViewById(R.id.splash_text);
        final View errorButton = activity.findViewById(R.id.error_button);

        // No Application yet: the progress counts, and at its end the error button shows.
        assertTrue(AppRunner.waitFor(() -> bar.getProgress() >= 1, 5000));
        assertEquals("Соединение с сервером...", splashText.getText().toString());
        assertEquals(View.GONE, errorButton.getVisibility());
        runSplashTimerOut();
        assertTrue(AppRunner.waitFor(() -> errorButton.getVisibility() == View.VISIBLE, 5000));
        assertEquals("Сообщить о проблеме", ((TextView) errorButton).getText().toString());
        assertEquals(90, bar.getProgress());
        assertEquals(View.GONE, bar.getVisibility());

        // A new check restarts the progress; the Application's arrival stops it.
        Logix.getInstance().checkInternetEnabled();
        assertTrue(AppRunner.waitFor(() -> bar.getVisibility() == View.VISIBLE && errorButton.getVisibility() == View.GONE, 5000));
        app.server.dropReplies.clear();
        for (WebSocket conn : app.server.getConnections()) conn.close();
        assertTrue(AppRunner.waitFor(() -> bar.getVisibility() == View.GONE && splashText.getVisibility() == View.GONE, 10000));
        assertTrue(Logix.getInstance().getApplication() != null);

        ShadowActivity shadow = shadowOf(activity);
        // The device info's location request is answered through MainActivity.onRequestPermissionsResult.
        app.build(AppRunner.element("element_id: 6 configurations { template: 129 }"));
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadow.getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(shadow.getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Недостаточно прав для получения координат устройства", ShadowToast.getTextOfLatestToast());
    }
}
