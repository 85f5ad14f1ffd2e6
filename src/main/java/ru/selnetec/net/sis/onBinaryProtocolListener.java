package ru.selnetec.net.sis;

public abstract class onBinaryProtocolListener {
    public void onOpen() {
    }

    public void onMessage(Packet packet) {
    }

    public void onClose() {
    }

    public void onError(Exception e) {
    }
}
