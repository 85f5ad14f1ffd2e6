package ru.selnetec.external;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;

import com.zendesk.sdk.feedback.ui.ContactZendeskActivity;
import com.zendesk.sdk.support.SupportActivity;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.zip.ZipInputStream;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import ru.selnetec.configuration.proto.EventType;
import ru.selnetec.lk.AppRunner;
import ru.selnetec.lk.MainActivity;
import ru.selnetec.lk.R;

/** J12: RUN_EXTERNAL actions (e-mail, the zipped log, Zendesk, packages) fired from an element of the running app. */
@RunWith(RobolectricTestRunner.class)
public class ExternalTest {
    private static final String LABEL = "template: 22 bindings { value: \"8\" } bindings { value: \"8\" } bindings { value: \"1\" } bindings { value: \"1\" }"
            + " bindings { value: \"FF000000\" } bindings { value: \"18\" } bindings { value: \"1\" } bindings { value: \"actor\" } ";
    private static AppRunner app;

    @Before
    public void launchOnce() throws Exception {
        if (app == null) {
            app = AppRunner.started();
        }
        // A mail app that takes plain-text ACTION_SEND.
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(activity().getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(activity().getPackageManager()).addIntentFilterForActivity(mail, filter);
    }

    @AfterClass
    public static void stop() {
        app.stop();
    }

    private static MainActivity activity() {
        return app.activity();
    }

    /** Fires RUN_EXTERNAL with these binding values from a built element's TOUCH event. */
    private static void runExternal(String... values) throws Exception {
        StringBuilder action = new StringBuilder("actions { type: 9");
        for (String value : values) {
            action.append(" bindings { value: \"").append(value).append("\" }");
        }
        app.build(AppRunner.element("element_id: 50 configurations { configuration_id: 50 " + LABEL
                + " events { type: 0 " + action + " } } }")).event(EventType.TOUCH);
    }

    /**
     * The next activity started, leaving out the system's permission screen. Read from the
     * instrumentation the activity starts through: Robolectric gives each test method a new one.
     */
    private static Intent nextStarted(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Instrumentation instrumentation = ReflectionHelpers.getField(activity(), "mInstrumentation");
            for (Intent started; (started = ReflectionHelpers.callInstanceMethod(shadowOf(instrumentation), "getNextStartedActivity")) != null; ) {
                if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) return started;
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    private static boolean screenLocked() {
        return activity().findViewById(R.id.circle_parent).getVisibility() == View.VISIBLE;
    }

    /** Fires the log mail and waits for its permission request and the locked screen. */
    private static ShadowActivity.PermissionsRequest requestLogMail() throws Exception {
        ShadowActivity shadow = shadowOf(activity());
        ShadowActivity.PermissionsRequest before = shadow.getLastRequestedPermission();
        runExternal("email", "log", "help@example.org", "Log", "See log", "");
        assertTrue(AppRunner.waitFor(() -> shadow.getLastRequestedPermission() != before, 10000));
        assertTrue(AppRunner.waitFor(ExternalTest::screenLocked, 10000));
        return shadow.getLastRequestedPermission();
    }

    /** The user's answer to the request, delivered as the system's permission screen returns it. */
    private static void answer(ShadowActivity.PermissionsRequest request, int result) {
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        ReflectionHelpers.callInstanceMethod(Activity.class, activity(), "dispatchActivityResult",
                ClassParameter.from(String.class, "@android:requestPermissions:"),
                ClassParameter.from(int.class, request.requestCode), ClassParameter.from(int.class, Activity.RESULT_OK),
                ClassParameter.from(Intent.class, data), ClassParameter.from(String.class, "test"));
    }

    /** A program standing in for `logcat` that prints the given text. */
    private static void logcatPrints(String text) throws Exception {
        File program = File.createTempFile("logcat", ".sh");
        program.deleteOnExit();
        Files.write(program.toPath(), ("#!/bin/sh\nprintf '" + text + "'\n").getBytes(StandardCharsets.UTF_8));
        assertTrue(program.setExecutable(true));
        System.setProperty("lk.logcat", program.getAbsolutePath());
    }

    @Test
    public void runExternalSendsMailOpensZendeskAndLaunchesPackages() throws Exception {
        runExternal("email", "plain", "help@example.org", "Subject", "Body", "");
        Intent mail = nextStarted(10000);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"help@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Subject", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Body", mail.getStringExtra(Intent.EXTRA_TEXT));

        runExternal("zendesk", "support", "billing", "user@example.org", "User");
        Intent support = nextStarted(10000);
        assertEquals(SupportActivity.class.getName(), support.getComponent().getClassName());
        assertArrayEquals(new String[]{"billing"}, support.getStringArrayExtra(SupportActivity.EXTRA_LABEL_NAMES));
        runExternal("zendesk", "createrequest", "", "user@example.org", "User");
        assertEquals(ContactZendeskActivity.class.getName(), nextStarted(10000).getComponent().getClassName());

        ComponentName launcher = new ComponentName("org.example.app", "org.example.app.Main");
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        main.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity().getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(activity().getPackageManager()).addIntentFilterForActivity(launcher, main);
        runExternal("launch_package", "org.example.app");
        assertEquals(launcher, nextStarted(10000).getComponent());
        runExternal("launch_package", "org.example.absent");
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=org.example.absent"), nextStarted(10000).getData());
    }

    @Test
    public void logMailAttachesZippedLogThroughFileProviderOnceWritingIsAllowed() throws Exception {
        logcatPrints("01-01 I/Logix: started\\n");
        answer(requestLogMail(), PackageManager.PERMISSION_GRANTED);

        Intent mail = nextStarted(10000);
        Uri log = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(Uri.parse("content://ru.selnetec.lk.provider/cache/logs/log.zip"), log);
        File zipped = new File(activity().getCacheDir(), "logs/log.zip");
        try (Cursor served = activity().getContentResolver().query(log, null, null, null, null)) {
            assertTrue(served.moveToFirst());
            assertEquals(zipped.length(), served.getLong(served.getColumnIndex(OpenableColumns.SIZE)));
        }
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipped))) {
            assertEquals("log.txt", zip.getNextEntry().getName());
            String text = new Scanner(zip, "UTF-8").useDelimiter("\\A").next();
            assertTrue(text, text.contains(" ru.selnetec.lk 3.2.2\n") && text.endsWith("01-01 I/Logix: started\n"));
        }
        assertTrue(AppRunner.waitFor(() -> !screenLocked(), 10000));
    }

    @Test
    public void logMailUnlocksScreenWhenWritingIsDeniedOrTheLogIsEmpty() throws Exception {
        logcatPrints("01-01 I/Logix: started\\n");
        answer(requestLogMail(), PackageManager.PERMISSION_DENIED);
        assertTrue(AppRunner.waitFor(() -> !screenLocked(), 10000));
        assertNull(nextStarted(300));

        System.setProperty("lk.logcat", "true");
        shadowOf(activity().getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        runExternal("email", "log", "help@example.org", "Log", "See log", "");
        assertTrue(AppRunner.waitFor(() -> "Пустой лог файл".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(AppRunner.waitFor(() -> !screenLocked(), 10000));
        assertNull(nextStarted(300));
        shadowOf(activity().getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
}
