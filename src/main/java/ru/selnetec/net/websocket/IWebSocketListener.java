package ru.selnetec.net.websocket;

import java.nio.ByteBuffer;

import org.java_websocket.handshake.ServerHandshake;

public interface IWebSocketListener {
    void onOpen(ServerHandshake handshakedata);

    void onMessage(String message);

    void onMessage(ByteBuffer bytes);

    void onClose(int code, String reason, boolean remote);

    void onError(Exception ex);
}
