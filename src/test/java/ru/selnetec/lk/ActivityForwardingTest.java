package ru.selnetec.lk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Map;

import org.java_websocket.WebSocket;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import ru.selnetec.lk.splashprogress.ProgressViewPresenter;
import ru.selnetec.logix.Logix;
import ru.selnetec.net.sis.Packet;
import templates.ExtElement;

/** MainActivity: the splash progress while waiting, and activity and permission results reaching templates. */
@RunWith(RobolectricTestRunner.class)
public class ActivityForwardingTest {
    private AppRunner app;

    @After
    public void tearDown() {
        app.stop();
    }

    /** The contacts provider the phone picker reads: one row with a number. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                row[i] = ContactsContract.CommonDataKinds.Phone.NUMBER.equals(projection[i]) ? "+79161234567" : null;
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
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
    public void splashRunsUntilApplicationOrTimerEndThenResultsReachTemplates() throws Exception {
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
        assertEquals(90, bar.getProgress());
        assertEquals(View.GONE, bar.getVisibility());

        // A new check restarts the progress; the Application's arrival stops it.
        Logix.getInstance().checkInternetEnabled();
        assertTrue(AppRunner.waitFor(() -> bar.getVisibility() == View.VISIBLE && errorButton.getVisibility() == View.GONE, 5000));
        app.server.dropReplies.clear();
        for (WebSocket conn : app.server.getConnections()) conn.close();
        assertTrue(AppRunner.waitFor(() -> bar.getVisibility() == View.GONE && splashText.getVisibility() == View.GONE, 10000));
        assertTrue(Logix.getInstance().getApplication() != null);

        // The phone picker's contact comes back through MainActivity.onActivityResult.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        ExtElement phone = app.build(AppRunner.element("element_id: 5 configurations { template: 70 bindings { value: \"1\" } bindings { value: \"0\" }"
                + " bindings {} bindings {} bindings {} bindings {} bindings {} bindings {} bindings {} bindings { value: \"+7(###)###-##-##\" } }"));
        phone.getView().findViewById(R.id.button).performClick();
        ShadowActivity shadow = shadowOf(activity);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://" + ContactsContract.AUTHORITY + "/data/1")));
        assertTrue(((EditText) phone.getView().findViewById(R.id.edit_text)).getText().toString().contains("916"));

        // The device info's location request is answered through MainActivity.onRequestPermissionsResult.
        app.build(AppRunner.element("element_id: 6 configurations { template: 129 }"));
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadow.getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(shadow.getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Недостаточно прав для получения координат устройства", ShadowToast.getTextOfLatestToast());
    }
}
