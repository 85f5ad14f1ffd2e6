package ru.selnetec.net.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocket;

import org.java_websocket.handshake.ServerHandshake;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.selnetec.configuration.proto.StartRequest;
import ru.selnetec.lk.AppRunner;
import ru.selnetec.logix.Logix;
import ru.selnetec.net.sis.Packet;

/** J13: the Java-WebSocket clients no app code uses, against the stand-in server of the running app. */
@RunWith(RobolectricTestRunner.class)
public class WebSocketTest {
    private static AppRunner app;
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

    @Before
    public void launchOnce() throws Exception {
        if (app == null) {
            app = AppRunner.started();
        }
        System.setProperty("lk.websocket.uri", "ws://127.0.0.1:" + app.server.getPort());
    }

    @AfterClass
    public static void stop() {
        app.stop();
    }

    /** Queues what the socket reports: the handshake, messages, and the close code. */
    private final IWebSocketListener listener = new IWebSocketListener() {
        @Override public void onOpen(ServerHandshake handshakedata) { events.add(handshakedata); }
        @Override public void onMessage(String message) { events.add(message); }
        @Override public void onMessage(ByteBuffer bytes) { events.add(bytes); }
        @Override public void onClose(int code, String reason, boolean remote) { events.add(code); }
        @Override public void onError(Exception ex) { events.add(ex); }
    };

    private Object next() throws InterruptedException {
        return events.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void webSocketSendsDeviceHeadersAndDeliversReplies() throws Exception {
        WebSocket socket = WebSocket.getInstance(listener);
        assertTrue(next() instanceof ServerHandshake);

        Packet start = new Packet();
        start.setCommand_ID(Packet.COMMAND_START);
        start.setSequence_number((short) 77);
        start.setPayload(StartRequest.newBuilder().putCookies("probe", "sent").build().toByteArray());
        socket.send(start.getStream().toByteArray());
        Packet reply = new Packet((ByteBuffer) next());
        assertEquals(77, reply.getSequence_number());
        assertEquals(0, reply.getCommand_status());
        // Without a device_uid cookie the server files cookies under the Synapps-Device-UID header.
        String uid = Logix.getInstance().getLocalStorage().getStringValue("Synapps-Device-UID");
        assertEquals("sent", app.server.getCookies(uid).get("probe"));
        socket.close();
        assertEquals(1000, next());
    }

    @Test
    public void wrapperReportsOpenAndCloseAndManagerMakesTlsSockets() throws Exception {
        WebSocketWrapper wrapper = new WebSocketWrapper(URI.create(System.getProperty("lk.websocket.uri")), listener);
        assertTrue(wrapper.connectBlocking());
        assertTrue(next() instanceof ServerHandshake);
        Packet dataset = new Packet();
        dataset.setCommand_ID(Packet.COMMAND_DATASET);
        dataset.setSequence_number((short) 78);
        wrapper.send(dataset.getStream().toByteArray());
        assertEquals(78, new Packet((ByteBuffer) next()).getSequence_number());
        wrapper.closeBlocking();
        assertEquals(1000, next());

        assertTrue(WebSocketManager.createSocket() instanceof SSLSocket);
    }
}
