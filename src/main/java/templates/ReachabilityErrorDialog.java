/*
 * Shows a non-cancelable alert when network data is unavailable. The alert has an OK button whose
 * behaviour is picked by one of three string constants, and a settings button that opens Wi-Fi
 * settings. Callers normally use the shared instance from getInstance, which keeps the current
 * dialog in a field. Each showErrorDialog call dismisses the previous dialog before building a new
 * one, then posts the show to the main looper. onConnect reverses this: it starts the splash
 * progress, closes the dialog and unlocks the current screen, while onFailureConnection simply
 * shows the dialog again.
 */
package templates;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import com.orhanobut.logger.Logger;

import ru.selnetec.lk.splashprogress.IStartSplashProgressListener;
import ru.selnetec.logix.Logix;
import ru.selnetec.managers.ScreenManager;

/**
 * диалог при пропаже доступа к интернету
 */
public class ReachabilityErrorDialog {

    /**
     * Log tag used when opening settings fails.
     */
    private static final String TAG = "ReachabilityErrorDialog";

    private final String DIALOG_HEADER = "Передача данных по сотовой сети выключена";
    private final String DIALOG_MESSAGE = "Для доступа к данным включите передачу данных по сотовой сети или воспользуйтесь Wi-Fi.";
    private final String DIALOD_BUTTON_OK = "ОК";
    private final String DIALOG_BUTTON_SETINGS = "Настройки";

    /**
     * Actions understood by the OK button in showErrorDialog; any other string makes OK only close
     * the dialog.
     */
    public static final String RELOAD = "RELOAD";
    public static final String EXIT_APP = "EXIT_APP";
    public static final String OPEN_DIALOG_AGAIN = "OPEN_DIALOG_AGAIN";

    private AlertDialog.Builder dialogBuilder;
    private AlertDialog dialog;
    private Context context;
    private boolean authSucsess = false;
    /**
     * Shared instance, created lazily by getInstance.
     */
    private static ReachabilityErrorDialog reachabilityErrorDialog;
    /**
     * Must be set before onConnect runs, because onConnect calls it without a null check.
     */
    private IStartSplashProgressListener mStartSplashProgressListener;

    public ReachabilityErrorDialog() {
    }

    public void setStartSplashProgressListener(IStartSplashProgressListener listener) {
        mStartSplashProgressListener = listener;
    }

    /**
     * Creates the instance on the first call and returns the same object afterwards; the public
     * constructor still allows separate instances that do not share this dialog.
     */
    public static ReachabilityErrorDialog getInstance() {
        if (reachabilityErrorDialog == null) {
            reachabilityErrorDialog = new ReachabilityErrorDialog();
        }
        return reachabilityErrorDialog;
    }

    /**
     * переход в настройки
     */
    public void openSettings() {
        // FLAG_ACTIVITY_NEW_TASK lets startActivity be called from a context that is not an
        // Activity; any failure to start settings is only logged.
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            Logix.getInstance().getContext().startActivity(intent);
        } catch (Exception e) {
            Logger.d(TAG, "openSettings: " + e.getMessage());
        }
    }

    /**
     * показываем диалог
     *
     * @param buttonOkAction - действие по кнопуке ок
     */
    public void showErrorDialog(String buttonOkAction) {
        // While authSucsess is true, nothing is shown.
        if (!authSucsess) {
            // Dismissing the old dialog first keeps repeated calls from stacking dialogs, because
            // the field is overwritten just below.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            // The builder uses the current fragment activity, since a dialog needs an activity
            // window to attach to.
            dialogBuilder = new AlertDialog.Builder(ScreenManager.getInstance().getFragmentActivity());
            dialogBuilder
                    .setCancelable(false)
                    .setTitle(DIALOG_HEADER)
                    .setMessage(DIALOG_MESSAGE)
                    .setPositiveButton(DIALOD_BUTTON_OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // A null buttonOkAction throws NullPointerException here when OK is
                            // pressed, because Java switches on String dereference the value.
                            // OPEN_DIALOG_AGAIN rebuilds the dialog with the same action, so OK
                            // keeps bringing it back.
                            switch (buttonOkAction) {
                                case RELOAD:
                                    Logix.getInstance().checkInternetEnabled();
                                    break;
                                case EXIT_APP:
                                    Logix.getInstance().closeApplication();
                                    break;
                                case OPEN_DIALOG_AGAIN:
                                    showErrorDialog(OPEN_DIALOG_AGAIN);
                                    break;
                            }
                        }
                    });
            // No listener is set here; the real Settings handler is attached in onShow, once the
            // button view exists.
            dialogBuilder.setNegativeButton(DIALOG_BUTTON_SETINGS, null);
            dialog = dialogBuilder.create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialogInterface) {
                    try {
                        // Setting the listener on the button view replaces AlertDialog's own
                        // handler, so pressing Settings opens settings without dismissing the
                        // dialog.
                        Button b = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                        b.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                openSettings();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            try {
                // The show is posted to the main looper, so this method can be called from any
                // thread. run reads the dialog field when it executes, so it shows whatever dialog
                // the field holds at that moment.
                new Handler(Logix.getInstance().getContext().getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            dialog.show();
                        } catch (Exception e) {
                            System.out.println("e");
                        }
                    }
                });
            } catch (Exception e) {
            }
        }
    }

    /**
     * закрытие диалога
     */
    public void closeErrorDialog() {
        // Dismisses only a dialog that is showing; the reference stays in the field.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }


    /**
     * Runs in a set order: splash progress starts, the dialog closes, and the screen is unlocked
     * only when a current screen exists.
     */
    public void onConnect() {
        mStartSplashProgressListener.onStart();
        closeErrorDialog();
        if (Logix.getInstance().getScreenManager().getCurrentScreen() != null) {
            Logix.getInstance().getScreenManager().unlockScreen();
        }
    }


    /**
     * Shows the dialog with the given OK action; see the action constants.
     */
    public void onFailureConnection(String buttonOkAction) {
        showErrorDialog(buttonOkAction);
    }
}
