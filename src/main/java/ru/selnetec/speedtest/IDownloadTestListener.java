package ru.selnetec.speedtest;

public interface IDownloadTestListener {
    /** speed in bits per second, time in ms since the test started. */
    void OnDownloadTestProgress(long speed, long time);

    void OnDownloadTestComplete(boolean result);
}
