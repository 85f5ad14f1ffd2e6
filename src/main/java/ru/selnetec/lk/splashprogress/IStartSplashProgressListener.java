/*
 * Callback used to begin the splash progress count again.
 */
package ru.selnetec.lk.splashprogress;

public interface IStartSplashProgressListener {
    void onStart();
}
