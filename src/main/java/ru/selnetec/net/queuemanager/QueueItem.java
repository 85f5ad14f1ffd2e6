/*
 * Pairs a packet with its request, its priority and its send status, and derives the pool key for
 * a packet. The key is the MD5 of the packet's sequence number after a leading space, written as
 * 32 hex digits. Any two packets that share a sequence number therefore map to the same key, and
 * this is how replies are matched to requests. Status starts as null until the queue manager sets
 * it.
 */
package ru.selnetec.net.queuemanager;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import ru.selnetec.net.sis.Packet;

public class QueueItem implements IQueueItem {

    private Packet packet;
    private IQueueManager.PRIORITY priority;
    private QueueRequest request;
    private RequestStatus status;

    /**
     * Leaves every field null.
     */
    public QueueItem() {
    }

    /**
     * Takes the priority from the request and uses the request's own packet. The request must be
     * non-null.
     */
    public QueueItem(QueueRequest request) {
        this.request = request;
        this.priority = request.getPriority();
        this.packet = request.request;

    }

    public QueueItem(Packet packet) {
        this.packet = packet;
        this.priority = IQueueManager.PRIORITY.COMMON;
    }

    public QueueItem(Packet packet, IQueueManager.PRIORITY priority) {
        this.packet = packet;
        this.priority = priority;
    }

    public void setStatus(RequestStatus status) {
        this.status = status;
    }

    @Override
    public RequestStatus getRequestStatus() {
        return status;
    }

    public static String getHash(Packet packet) {
        String s = " " + packet.getSequence_number();
        return md5(s);
    }

    public static String md5(String s) {
        byte[] digest = new byte[0];
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.reset();
            messageDigest.update(s.getBytes());
            digest = messageDigest.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Signum 1 makes the digest read as a non-negative number, so no minus sign appears in the
        // text.
        BigInteger bigInt = new BigInteger(1, digest);
        String hashText = bigInt.toString(16);
        // toString drops leading zero digits. A digest whose first byte is 0x0a gives 31 digits,
        // so one zero is prepended.
        while (hashText.length() < 32) {
            hashText = "0" + hashText;
        }
        return hashText;
    }

    @Override
    public Packet getPacket() {
        return packet;
    }

    public QueueRequest getRequest() {
        return request;
    }
}
