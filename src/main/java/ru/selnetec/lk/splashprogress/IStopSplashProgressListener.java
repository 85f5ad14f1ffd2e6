/*
 * Callback used to end a running splash progress count.
 */
package ru.selnetec.lk.splashprogress;

public interface IStopSplashProgressListener {
    void onStop();
}
