package ru.selnetec.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;

import org.junit.Test;

import ru.selnetec.configuration.proto.ElementRequest;
import ru.selnetec.configuration.proto.ErrorRequest;
import ru.selnetec.configuration.proto.PostRequest;
import ru.selnetec.configuration.proto.SendCookiesRequest;
import ru.selnetec.configuration.proto.StartRequest;
import ru.selnetec.net.sis.Packet;
import ru.selnetec.net.sis.PacketBuilder;

/** The packet framing: a 40-byte big-endian header, then the payload. */
public class FramingTest {

    @Test
    public void packetRoundTripKeepsEveryHeaderFieldAtItsOffset() throws Exception {
        Packet sent = new Packet();
        sent.setCommand_ID((short) 6);
        sent.setCommand_status((short) 2);
        sent.setSequence_number((short) -3);
        sent.setOptional_a(0x01020304);
        sent.setOptional_b(-5);
        sent.setOptional_c(7);
        sent.setRequest_id(0x1122334455667788L);
        sent.setPayload(new byte[]{9, 8, 7});
        byte[] wire = sent.getStream().toByteArray();

        assertEquals(43, wire.length);
        ByteBuffer header = ByteBuffer.wrap(wire);
        assertEquals(40, header.getShort(0));
        assertEquals(6, header.getShort(2));
        assertEquals(2, header.getShort(4));
        assertEquals(-3, header.getShort(6));
        assertEquals(0x01020304L, header.getLong(8));
        assertEquals(-5L, header.getLong(16));
        assertEquals(7L, header.getLong(24));
        assertEquals(0x1122334455667788L, header.getLong(32));

        Packet fromBuffer = new Packet(ByteBuffer.wrap(wire));
        Packet fromStream = new Packet();
        fromStream.readInputStream(new ByteArrayInputStream(wire));
        for (Packet got : new Packet[]{fromBuffer, fromStream}) {
            assertEquals(40, got.getHeader_length());
            assertEquals(6, got.getCommand_ID());
            assertEquals(2, got.getCommand_status());
            assertEquals(-3, got.getSequence_number());
            assertEquals(0x01020304L, got.getOptional_a());
            assertEquals(-5L, got.getOptional_b());
            assertEquals(7L, got.getOptional_c());
            assertEquals(0x1122334455667788L, got.getRequest_id());
            assertArrayEquals(new byte[]{9, 8, 7}, got.getPayload());
        }
    }

    @Test
    public void builderGivesEachRequestItsCommandAndANewSequenceNumber() throws Exception {
        PacketBuilder builder = new PacketBuilder();
        Packet start = builder.build(StartRequest.newBuilder().putCookies("k", "v").build());
        Packet post = builder.build(PostRequest.newBuilder().setDatasetId(42).addParameters("p").build());
        Packet cookie = builder.build(SendCookiesRequest.getDefaultInstance());
        Packet error = builder.build(ErrorRequest.getDefaultInstance());
        builder.setPacketType(PacketBuilder.PacketType.dataset);
        builder.setOptionalA(77);
        Packet dataset = builder.build();

        assertEquals(Packet.COMMAND_START, start.getCommand_ID());
        assertEquals("v", StartRequest.parseFrom(start.getPayload()).getCookiesOrThrow("k"));
        assertEquals(Packet.COMMAND_POST, post.getCommand_ID());
        assertEquals(42L, post.getOptional_a());
        assertEquals(Packet.COMMAND_COOKIE, cookie.getCommand_ID());
        assertEquals(Packet.COMMAND_ERROR, error.getCommand_ID());
        assertEquals(Packet.COMMAND_DATASET, dataset.getCommand_ID());
        assertEquals(77L, dataset.getOptional_a());
        assertEquals(start.getSequence_number() + 4, dataset.getSequence_number());
        assertNull(builder.build(ElementRequest.getDefaultInstance()));
    }
}
