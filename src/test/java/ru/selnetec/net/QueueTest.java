package ru.selnetec.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.GeneratedMessageV3;

import org.java_websocket.WebSocket;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.selnetec.configuration.proto.SendCookiesRequest;
import ru.selnetec.configuration.proto.SendCookiesResponse;
import ru.selnetec.lk.AppRunner;
import ru.selnetec.lk.MainActivity;
import ru.selnetec.lk.R;
import ru.selnetec.logix.Logix;
import ru.selnetec.net.cache.CacheListener;
import ru.selnetec.net.sis.Packet;
import ru.selnetec.net.sis.PacketBuilder;

/** J9: requests go through the queue over a websocket whose host name the DNS resolver maps to its fallback. */
@RunWith(RobolectricTestRunner.class)
public class QueueTest {
    private AppRunner app;

    @After
    public void tearDown() {
        app.stop();
    }

    /** A request whose reply never comes, as the cache manager sends it. */
    private static class Call extends CacheListener {
        volatile boolean succeeded;
        volatile boolean failed;
        volatile long failedAt;

        Call(String tag) {
            super(SendCookiesRequest.newBuilder().putCookies("q", tag).build(), SendCookiesResponse.newBuilder());
        }

        @Override
        public void onSuccess(GeneratedMessageV3 response) {
            succeeded = true;
        }

        @Override
        public void onFailure() {
            failedAt = System.currentTimeMillis();
            failed = true;
        }
    }

    private Call send(String tag, int timeout) {
        Call call = new Call(tag);
        if (timeout > 0) {
            Logix.getInstance().getCacheManager().sendRequest(call, timeout);
        } else {
            Logix.getInstance().getCacheManager().sendRequest(call);
        }
        return call;
    }

    private int received(String tag) throws Exception {
        int n = 0;
        for (Packet p : app.server.getRequests()) {
            if (p.getCommand_ID() == Packet.COMMAND_COOKIE && tag.equals(SendCookiesRequest.parseFrom(p.getPayload()).getCookiesMap().get("q"))) n++;
        }
        return n;
    }

    @Test
    public void droppedReplyFailsAfterTimeoutAndPendingRequestIsResentAfterServerClose() throws Exception {
        app = new AppRunner(AppRunner.BLANK_APP);
        System.setProperty("lk.ws.url", "ws://lk-server.test:" + app.server.getPort() + "/ws/");
        final MainActivity activity = app.launch();
        assertTrue(AppRunner.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment) != null, 30000));

        app.server.dropReplies.add((int) Packet.COMMAND_COOKIE);
        long sentAt = System.currentTimeMillis();
        final Call timed = send("timed", 500);
        final Call pending = send("pending", 0);
        assertTrue(AppRunner.waitFor(() -> timed.failed, 5000));
        assertTrue(timed.failedAt - sentAt >= 500);
        assertEquals("timeout", Logix.getInstance().getLocalStorage().getStringValue("status"));
        assertEquals(1, received("timed"));
        assertEquals(1, received("pending"));
        assertFalse(pending.failed || pending.succeeded);

        // The server closes the connection: the app reconnects at once (not after a failed ping,
        // 10 s) and resends what is still pending, but not what has timed out.
        app.server.dropReplies.clear();
        for (WebSocket conn : app.server.getConnections()) conn.close();
        assertTrue(AppRunner.waitFor(() -> pending.succeeded, 6000));
        assertEquals(2, received("pending"));
        assertEquals(1, received("timed"));
        assertFalse(timed.succeeded);

        // A connection lost without a close handshake is noticed as an error: a request made
        // meanwhile waits and goes out once on the new connection.
        for (WebSocket conn : app.server.getConnections()) conn.closeConnection(1006, "lost");
        Thread.sleep(300);
        final Call during = send("during", 0);
        assertTrue(AppRunner.waitFor(() -> during.succeeded, 6000));
        assertEquals(1, received("during"));

        // A reply in time cancels the timeout.
        final Call answered = send("answered", 500);
        assertTrue(AppRunner.waitFor(() -> answered.succeeded, 5000));
        Thread.sleep(800);
        assertFalse(answered.failed);

        // A request with a timeout that gets a pending request's sequence number is skipped, and
        // its timeout neither fails it nor drops the pending one.
        app.server.dropReplies.add((int) Packet.COMMAND_COOKIE);
        final Call first = send("first", 0);
        PacketBuilder.sequence_number--;
        final Call duplicate = send("duplicate", 500);
        Thread.sleep(800);
        assertFalse(duplicate.failed);
        app.server.dropReplies.clear();
        for (WebSocket conn : app.server.getConnections()) conn.close();
        assertTrue(AppRunner.waitFor(() -> first.succeeded, 6000));
    }
}
