/*
 * Read-only view of a queued request: its packet and its progress from READY through SENDED to
 * DONE.
 */
package ru.selnetec.net.queuemanager;

import ru.selnetec.net.sis.Packet;

public interface IQueueItem {

    public enum RequestStatus{
        READY,
        SENDED,
        DONE
    }



    Packet getPacket();


    RequestStatus getRequestStatus();

}
