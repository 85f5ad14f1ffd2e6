package ru.selnetec.utils;

/**
 * Receives the results of a fingerprint scan started by FingerHelper.
 */
public interface ITouchCallback {
    void setState(String state);

    void setPassed(boolean passed);
}
