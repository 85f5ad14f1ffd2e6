/*
 * Builds an ACTION_SEND mail intent from positional string params and starts it on the main thread
 * through the screen manager's activity. The "log" command locks the screen, asks for
 * write-storage permission when Android M or later has not granted it, attaches the zipped
 * application log and then sends; any other command sends the plain mail at once. send hands off
 * to sendLog, directly or from the permission callback, and both paths end in sendEmail, which
 * unlocks the screen whether or not a mail app exists.
 */
package ru.selnetec.external;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.widget.Toast;

import com.orhanobut.logger.Logger;

import java.io.File;

import ru.selnetec.lk.MainActivity;
import ru.selnetec.logix.Logix;
import ru.selnetec.utils.logcat.LogCat;

/**
 * Sends e-mails, optionally with the zipped application log attached
 */
public class Email {

    private static final String TAG = "Email";
    private static final String PROVIDER_POSTFIX = ".provider";
    private static final String DEFAULT_MIME_TEXT_TYPE = "text/plain";
    private static final String MIME_TEXT_HTML_TYPE = "text/html";
    /**
     * Request code tying the storage permission request to the callback built in send.
     */
    private static final int REQUEST_WRITE_LOG = 201;

    /**
     * params: [0] command ("log" selects the attachment path), [1] recipient, [2] subject, [3]
     * body, [4] MIME type. All five entries must exist; a shorter array throws
     * ArrayIndexOutOfBoundsException before anything is sent.
     */
    public static void send(String... params) {

        String emailAddress = params[1];
        String subject      = params[2];
        String message      = params[3];

        // A null or empty params[4] falls back to text/plain; for example params[4] = "" gives
        // "text/plain", while "text/html" enables the HTML handling below.
        String mimeType = (params[4] != null) && !(params[4].equals(""))
                    ?   params[4] : DEFAULT_MIME_TEXT_TYPE;

        final Context context = Logix.getInstance().getContext();
        MainActivity activity = null;
        try {
            activity = (MainActivity)Logix.getInstance().getScreenManager().getFragmentActivity();
        }catch (Exception e){
            Logger.t(TAG).e(e.fillInStackTrace(), "");
        }

        // Without a MainActivity, including when the lookup or cast threw, the call ends without
        // locking the screen or sending anything.
        if (activity == null) return;

        // Switching on params[0] throws NullPointerException when the command is null.
        switch (params[0]) {
            case "log":
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType(Intent.normalizeMimeType(mimeType));
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);

                if (mimeType.equals(MIME_TEXT_HTML_TYPE)) {
                    // Newlines become <br> so the HTML keeps line breaks; EXTRA_TEXT gets the
                    // rendered Spanned form and EXTRA_HTML_TEXT the markup, e.g. "a\nb" gives
                    // "a<br>b".
                    String replace = message.replaceAll("\n","<br>");
                    intent.putExtra(Intent.EXTRA_TEXT,      Html.fromHtml(replace));
                    intent.putExtra(Intent.EXTRA_HTML_TEXT, replace);
                } else {
                    intent.putExtra(Intent.EXTRA_TEXT,      message);
                    intent.putExtra(Intent.EXTRA_HTML_TEXT, message);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // Effectively final copy so the anonymous callback can capture the activity.
                final MainActivity mainActivity = activity;
                ActivityCompat.OnRequestPermissionsResultCallback permissionCallback = new ActivityCompat.OnRequestPermissionsResultCallback() {
                    @Override
                    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                        Logger.t(TAG).d("PERMISSION_GET");
                        switch (requestCode) {
                            case REQUEST_WRITE_LOG: {
                                // Only a grant for the first requested permission leads to
                                // sending; a denial unlocks the screen.
                                if (grantResults.length > 0
                                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                    sendLog(intent, mainActivity, context);
                                } else {
                                    Logix.getInstance().getScreenManager().unlockScreen();
                                }
                                return;
                            }
                        }
                    }
                };
                // The screen stays locked until sendEmail unlocks it after the mail app is started
                // or found missing, or until the permission is denied or the log found empty.
                Logix.getInstance().getScreenManager().lockScreen();
                // Runtime permission checks exist only from Android M; below that, or when already
                // granted, the log is attached immediately.
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) &&
                        (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                                PackageManager.PERMISSION_GRANTED)) {

                    // Registered before requestPermissions so the callback is in place when a
                    // result is delivered.
                    Logix.getInstance().addPermissionRequestListener(TAG, permissionCallback);

                    activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_LOG);

                }else{
                    sendLog(intent, activity, context);
                }
                break;
            default:
                // Unlike the log path, the screen is not locked here, though sendEmail still
                // unlocks it.
                final Intent defaultIntent = new Intent(Intent.ACTION_SEND);
                defaultIntent.setType(Intent.normalizeMimeType(mimeType));

                defaultIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
                defaultIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

                if (mimeType.equals(MIME_TEXT_HTML_TYPE)) {
                    String replace = message.replaceAll("\n","<br>");
                    defaultIntent.putExtra(Intent.EXTRA_HTML_TEXT, replace);
                    defaultIntent.putExtra(Intent.EXTRA_TEXT,      Html.fromHtml(replace));
                } else {
                    defaultIntent.putExtra(Intent.EXTRA_HTML_TEXT, message);
                    defaultIntent.putExtra(Intent.EXTRA_TEXT,      message);
                }
                defaultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                sendEmail(defaultIntent);
                break;
        }
    }

    /**
     * With no log file nothing is sent and the screen is unlocked. If attaching fails, the mail is
     * still sent without the attachment.
     */
    private static void sendLog(Intent intent, Activity fragmentActivity, final Context context) {
        try {
            File logFile = LogCat.getInstance(fragmentActivity).getZippedLogFile(true);
            if (logFile != null) {
                Uri logUri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    logUri = FileProvider.getUriForFile(context, "ru.selnetec.lk.provider", logFile);
                } else {
                    logUri = Uri.fromFile(logFile);
                }

                intent.putExtra(Intent.EXTRA_STREAM, logUri);
            }else{
                // Called off the UI thread too, so the toast is posted to the main looper.
                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "Пустой лог файл", Toast.LENGTH_LONG).show();
                    }
                });
                Logix.getInstance().getScreenManager().unlockScreen();
                Logger.t(TAG).d("Empty log file");
                return;
            }
        } catch (Exception e) {
            Logger.t(TAG).d("error while add file: " + e.getMessage());
        }
        sendEmail(intent);
    }

    private static void sendEmail(final Intent intent) {
        // Posting to the main looper makes starting the activity and showing the toast happen on
        // the UI thread, whichever thread called.
        final Handler looper = new Handler(Logix.getInstance().getContext().getMainLooper());
        looper.post(new Runnable() {
            @Override
            public void run() {
                final PackageManager packageManager = Logix.getInstance().getScreenManager().getFragmentActivity().getPackageManager();

                // resolveActivity returns null when no installed app handles the intent, which
                // avoids ActivityNotFoundException from startActivity.
                if (intent.resolveActivity(packageManager) != null) {
                    Logix.getInstance().getScreenManager().getFragmentActivity().startActivity(intent);
                    // This unlock pairs with lockScreen in the log branch of send.
                    Logix.getInstance().getScreenManager().unlockScreen();

                } else {
                    Logix.getInstance().getScreenManager().unlockScreen();
                    Logger.t(TAG).d("send: Device has no email app");
                    Toast.makeText(Logix.getInstance().getContext(), "Отсутсвует почтовая программа", Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
