/*
 * Contract the splash screen implements so the presenter can drive its bar, message and error
 * state.
 */
package ru.selnetec.lk.splashprogress;

public interface IProgressView {
    void hideProgressBar();

    void showProgressBar();

    void startProgress(int progress);

    void stopProgress();

    void setSplashMesssage(String message);

    void showError();
}
