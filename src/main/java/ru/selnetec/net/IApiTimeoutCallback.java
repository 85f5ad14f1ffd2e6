package ru.selnetec.net;

/**
 * Callback для прерывания таймаута
 */
public interface IApiTimeoutCallback {
    /**
     * коллбэк таймаута
     */
    void timeout();
}
