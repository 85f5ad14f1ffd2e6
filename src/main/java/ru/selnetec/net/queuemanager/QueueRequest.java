/*
 * A packet to send plus callbacks for success and failure, with priority defaulting to COMMON.
 */
package ru.selnetec.net.queuemanager;

import ru.selnetec.net.sis.Packet;

public abstract class QueueRequest {

    public Packet request;
    public Packet response;

    public QueueRequest(Packet request) {
        this.request = request;
    }

    public abstract void onSuccess(Packet packet);

    public abstract void onFailure();


    public IQueueManager.PRIORITY getPriority() {
        return IQueueManager.PRIORITY.COMMON;
    }
}
