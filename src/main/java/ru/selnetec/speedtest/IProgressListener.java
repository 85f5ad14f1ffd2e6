package ru.selnetec.speedtest;

public interface IProgressListener {
    /** Bytes written so far. */
    void transferred(long num);
}
