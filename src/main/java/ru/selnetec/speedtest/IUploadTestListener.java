package ru.selnetec.speedtest;

public interface IUploadTestListener {
    /** speed in bits per second, time in ms since the test started. */
    void OnUploadTestProgress(long speed, long time);

    void OnUploadTestComplete(boolean result);
}
