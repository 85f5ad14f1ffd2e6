/*
 * Drives the splash progress bar from a worker thread that counts one step per second. It stops
 * when the Logix application object appears, the view pauses, a stop is requested, or 90 steps
 * pass, in which case it shows an error. onPostCreate registers this presenter as the start
 * listener with ReachabilityErrorDialog and as the stop listener with Logix. Volatile flags and a
 * generation counter let a stopped or superseded worker exit.
 */
package ru.selnetec.lk.splashprogress;

import android.os.Build;

import ru.selnetec.external.Email;
import ru.selnetec.logix.LocalStorage;
import ru.selnetec.logix.Logix;
import ru.selnetec.utils.TimerManager;

import templates.ReachabilityErrorDialog;

public class ProgressViewPresenter implements IStartSplashProgressListener, IStopSplashProgressListener {

    private IProgressView iProgressView;
    /**
     * Cleared in onPause, which ends the count rather than holding it, because the worker then
     * takes the stop branch.
     */
    private volatile boolean viewAvaileble = true;
    private volatile boolean progressIsAllowed = false;
    /**
     * Each start takes a new value that its worker keeps, so an older worker whose value no longer
     * matches leaves its loop at the next check.
     */
    private volatile int progressGeneration;
    public static final String LOCAL_PROGRESS_TIMER_COOKIE = "local_progress_timer";

    private final String EMAIL_TYPE = "log";
    private final String EMAIL_ADDRESS = "support@service.example";
    private final String MESSAGE_HEADER = "Проблема в работе приложения Пример";
    private final String START_SPLASH_TEXT = "Соединение с сервером...";
    private final String COOKIE_DEVICE_UID = "device_uid";
    private final String COOKIE_PHONE = "local_phone";
    private final int TIMER_MAX_VALUE = 90;
    private final int TIMER_DELAY = 1000;

    private int curentProgress;

    public ProgressViewPresenter(IProgressView iProgressView) {
        this.iProgressView = iProgressView;
    }

    public void onResume() {
        this.viewAvaileble = true;
    }

    public void onPause() {
        this.viewAvaileble = false;
    }

    public void onPostCreate() {
        ReachabilityErrorDialog.getInstance().setStartSplashProgressListener(this);
        Logix.getInstance().setiStopSplashProgressListener(this);
    }

    public void startSplashProgress() {
        iProgressView.setSplashMesssage(START_SPLASH_TEXT);
        iProgressView.showProgressBar();
        progressIsAllowed = true;
        final int generation = ++progressGeneration;
        new Thread() {
            @Override
            public void run() {
                // i runs from 0 through 90 inclusive with a one-second sleep on each step, so a
                // count that is never stopped shows the error after about 91 seconds.
                for (int i = 0; progressIsAllowed && generation == progressGeneration && i <= TIMER_MAX_VALUE; i++) {
                    if (viewAvaileble && Logix.getInstance().getApplication() == null) {
                        try {
                            // View methods are called on this worker thread, not on the UI thread.
                            iProgressView.startProgress(i);
                            curentProgress = i;
                            sleep(TIMER_DELAY);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // The generation check keeps a worker that was superseded during its last
                        // sleep from showing the error.
                        if (i == TIMER_MAX_VALUE && generation == progressGeneration) {
                            TimerManager.deleteTask("CHECK_CURRENT_SCREEN_NOT_EMPTY");
                            iProgressView.showError();
                        }
                    } else {
                        // Example: if the Logix application appears while i is 5, this branch runs
                        // at step 5, stops the bar and ends the loop, and the stored progress
                        // stays 4.
                        iProgressView.stopProgress();
                        progressIsAllowed = false;
                    }
                    // Runs on every step, including the stopping one, and stores the value under a
                    // local_ key, so getAllCookie leaves it out.
                    LocalStorage.getInstance(Logix.getInstance().getContext())
                            .setStringValue(LOCAL_PROGRESS_TIMER_COOKIE, String.valueOf(curentProgress));
                }
            }
        }.start();
    }

    public void sendErrorReport() {

        String title = MESSAGE_HEADER;

        String message = "Опишите проблему:";
        message += "\n";
        message += "\n";
        message += "\n";
        message += "--------------------------------------";

        message += "\nOS version: " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")";
        message += "\nManufacturer: " + Build.MANUFACTURER;
        message += "\nModel: " + Build.MODEL;
        // Reads the same preference key as LocalStorage.DEVICE_UID_COOKIE, so an unset id appears
        // as an empty string.
        message += "\nDevice UID: " + LocalStorage.getInstance(Logix.getInstance().getContext()).getStringValue(COOKIE_DEVICE_UID);
        message += "\nApplication version: 3.2.2 (149)\n";

        Email.send(EMAIL_TYPE, EMAIL_ADDRESS, title, message, "");
    }

    @Override
    public void onStart() {
        startSplashProgress();
    }

    @Override
    public void onStop() {
        // The worker sees the cleared flag only at its next loop check, after its current
        // one-second sleep.
        progressIsAllowed = false;
        iProgressView.stopProgress();
    }
}
