/*
 * Holds one protocol message as a fixed 40-byte header plus a byte payload. It can be parsed from
 * a ByteBuffer, written out with getStream, or read from an InputStream with readInputStream.
 * getStream writes the header fields big-endian in the listed order, followed by the payload when
 * one is set. The two readers differ: readInputStream rejects a header length below 40 and skips
 * extra header bytes, while the ByteBuffer constructor falls back to taking everything after the
 * fixed fields.
 */
package ru.selnetec.net.sis;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 2 bytes 	Header_Length
 * 2 bytes 	Command_ID 	{ COMMAND_ID }
 * 2 bytes 	Command_Status
 * 2 bytes 	Sequence_Number
 * 8 bytes 	Optional Parameter A
 * 8 bytes 	Optional Parameter B
 * 8 bytes 	Optional Parameter C
 * 8 bytes 	Request ID
 * <p>
 * followed by the payload
 */
public class Packet {

    public static final short COMMAND_START = 0x0001;

    public static final short COMMAND_SCREEN = 0x0003;
    public static final short COMMAND_DATASET = 0x0004;
    public static final short COMMAND_IMAGE = 0x0005;
    public static final short COMMAND_POST = 0x0006;

    public static final short COMMAND_COOKIE = 0x0008;

    public static final short COMMAND_ERROR = 0x0009;

    /**
     * Fields are shorts and longs as on the wire. Getters widen them to int or long and keep the
     * sign, so a sequence number stored as 0xFFFF reads as -1.
     */
    private short header_length;
    private short command_ID;
    private short command_status;
    private short sequence_number;
    private long optional_a;
    private long optional_b;
    private long optional_c;
    private long request_id;

    private byte[] payload;

    /**
     * Only header_length is set. The other fields are zero and the payload is null until set.
     */
    public Packet() {
        header_length = 40;
    }

    public Packet(ByteBuffer buffer) {

        ((Buffer) buffer).position(0);
        // A buffer shorter than 40 bytes throws BufferUnderflowException in these reads. Values
        // follow the buffer's own byte order, which this constructor leaves unchanged.
        header_length = buffer.getShort();
        command_ID = buffer.getShort();
        command_status = buffer.getShort();
        sequence_number = buffer.getShort();

        optional_a = buffer.getLong();
        optional_b = buffer.getLong();
        optional_c = buffer.getLong();

        request_id = buffer.getLong();

        // The payload starts at header_length and runs to the limit.
        // Example: limit 52, header 40 gives 12 payload bytes. If header_length is below 40 or
        // beyond the limit, the payload is everything remaining.
        int payloadLength = buffer.limit() - header_length;
        if (header_length < buffer.position() || payloadLength < 0) {
            payloadLength = buffer.remaining();
        } else {
            ((Buffer) buffer).position(header_length);
        }

        byte[] b = new byte[payloadLength];

        buffer.get(b);
        payload = b;


    }

    public int getHeader_length() {
        return header_length;
    }

    public void setHeader_length(short header_length) {
        this.header_length = header_length;
    }

    public int getCommand_ID() {
        return command_ID;
    }

    public void setCommand_ID(short command_ID) {
        this.command_ID = command_ID;
    }

    public int getCommand_status() {
        return command_status;
    }

    public void setCommand_status(short command_status) {
        this.command_status = command_status;
    }

    public int getSequence_number() {
        return sequence_number;
    }

    public void setSequence_number(short sequence_number) {
        this.sequence_number = sequence_number;
    }

    public long getOptional_a() {
        return optional_a;
    }

    /**
     * Takes an int, which is sign-widened into the long field, as with the other two optional
     * setters.
     */
    public void setOptional_a(int optional_a) {
        this.optional_a = optional_a;
    }

    public long getOptional_b() {
        return optional_b;
    }

    public void setOptional_b(int optional_b) {
        this.optional_b = optional_b;
    }

    public long getOptional_c() {
        return optional_c;
    }

    public void setOptional_c(int optional_c) {
        this.optional_c = optional_c;
    }

    public long getRequest_id() {
        return request_id;
    }


    public void setRequest_id(long request_id) {
        this.request_id = request_id;
    }

    /**
     * Returns the stored array itself, while setPayload stores a copy. A null argument to
     * setPayload throws NullPointerException.
     */
    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload.clone();
    }

    public ByteArrayOutputStream getStream() throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        ByteBuffer bb;

        // Each field gets its own big-endian buffer, so the header written is always 40 bytes,
        // whatever header_length holds.
        bb = ByteBuffer.allocate(2);
        bb.order(ByteOrder.BIG_ENDIAN);
        bb.putShort(header_length);
        stream.write(bb.array());

        bb = ByteBuffer.allocate(2);
        bb.order(ByteOrder.BIG_ENDIAN);
        bb.putShort(command_ID);
        stream.write(bb.array());

        bb = ByteBuffer.allocate(2);
        bb.order(ByteOrder.BIG_ENDIAN);
        bb.putShort(command_status);
        stream.write(bb.array());

        bb = ByteBuffer.allocate(2);
        bb.order(ByteOrder.BIG_ENDIAN);
        bb.putShort(sequence_number);
        stream.write(bb.array());

        bb = ByteBuffer.allocate(8);
        bb.order(ByteOrder.BIG_ENDIAN);
        bb.putLong(optional_a);
        stream.write(bb.array());

        bb = ByteBuffer.allocate(8);
        bb.order(ByteOrder.BIG_ENDIAN);
        bb.putLong(optional_b);
        stream.write(bb.array());

        bb = ByteBuffer.allocate(8);
        bb.order(ByteOrder.BIG_ENDIAN);
        bb.putLong(optional_c);
        stream.write(bb.array());

        bb = ByteBuffer.allocate(8);
        bb.order(ByteOrder.BIG_ENDIAN);
        bb.putLong(request_id);
        stream.write(bb.array());

        // With a null payload, as after the no-arg constructor, the stream is exactly 40 bytes.
        if (payload != null)
            stream.write(payload);


        return stream;

    }

    public void read(ByteBuffer buffer) {

    }

    public boolean readInputStream(InputStream is) throws IOException {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();


        ByteBuffer bb;

        bb = ByteBuffer.allocate(2);
        bb.order(ByteOrder.BIG_ENDIAN);

        // header_length is read first so the rest of the header can be sized from it.
        readFully(is, bb.array(), 2);

        header_length = bb.getShort();

        // Below 40 the fixed fields would not fit. Negative values also stop here.
        if (header_length < 40) {
            throw new IOException("Invalid header length: " + header_length);
        }

        // Example: a header_length of 48 reads 46 more bytes. The fields use 38 of them, and the
        // last 8 are skipped.
        bb = ByteBuffer.allocate(header_length - 2);
        bb.order(ByteOrder.BIG_ENDIAN);

        readFully(is, bb.array(), header_length - 2);


        // Reads start at position zero of the array that readFully filled, in big-endian order.
        command_ID = bb.getShort();
        command_status = bb.getShort();
        sequence_number = bb.getShort();

        optional_a = bb.getLong();
        optional_b = bb.getLong();
        optional_c = bb.getLong();

        request_id = bb.getLong();


        // The payload is copied in chunks of up to 1024 bytes until end of stream, so this method
        // returns only after the stream ends.
        byte[] buffer = new byte[1024];

        int count = 0;

        // the rest of the stream is the payload
        while ((count = is.read(buffer)) != -1) {
            baos.write(buffer, 0, count);
        }

        payload = baos.toByteArray();

        // Always returns true, since failures throw instead.
        return true;
    }

    /**
     * Loops because read may return fewer bytes than asked for. An early end of stream throws
     * EOFException.
     */
    private static void readFully(InputStream is, byte[] b, int len) throws IOException {
        int off = 0;
        while (off < len) {
            int n = is.read(b, off, len - off);
            if (n < 0) {
                throw new EOFException("Stream ended inside packet header");
            }
            off += n;
        }
    }
}
