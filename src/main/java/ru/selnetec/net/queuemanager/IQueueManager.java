/*
 * Contract for submitting requests, with or without a timeout, and for cancelling queued items.
 * PRIORITY names two levels.
 */
package ru.selnetec.net.queuemanager;

public interface IQueueManager {
    public enum PRIORITY {
        HIGH,
        COMMON
    }

    public void addRequest(QueueRequest request, int timeout);

    public void addRequest(QueueRequest request);

    public void cancel(IQueueItem item);
}
