package ru.selnetec.net.websocket;

public interface IWebSocket {

    public void send(byte[] data);

    public void close();

    public org.java_websocket.WebSocket.READYSTATE getReadyState();

}
