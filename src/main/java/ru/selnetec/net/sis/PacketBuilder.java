package ru.selnetec.net.sis;

import com.google.protobuf.GeneratedMessageV3;

import ru.selnetec.configuration.proto.ErrorRequest;
import ru.selnetec.configuration.proto.PostRequest;
import ru.selnetec.configuration.proto.SendCookiesRequest;
import ru.selnetec.configuration.proto.StartRequest;
import ru.selnetec.utils.UtilRandom;

public class PacketBuilder {

    public static short sequence_number = 0;

    public PacketType packetType;

    private int optionalA = 0;
    private int optionalB = 0;
    private int optionalC = 0;
    private long request_id = 0;

    /** Requests are built on several threads: each gets a number of its own. */
    private static synchronized short nextSequenceNumber() {
        return ++sequence_number;
    }

    public Packet build(GeneratedMessageV3 pduRequest){
        short sequence = nextSequenceNumber();
        request_id = Math.abs(UtilRandom.getLong());
        if(pduRequest instanceof StartRequest){
            Packet packet = new Packet();
            packet.setSequence_number(sequence);
            packet.setOptional_a(optionalA);
            packet.setOptional_b(optionalB);
            packet.setOptional_c(optionalC);
            packet.setRequest_id(request_id);
            packet.setCommand_ID((short) 1);
            packet.setCommand_status((short) 0);
            packet.setPayload(pduRequest.toByteArray());
            return packet;
        } else if(pduRequest instanceof PostRequest){
            Packet packet = new Packet();
            packet.setSequence_number(sequence);
            packet.setOptional_a((int)((PostRequest)pduRequest).getDatasetId());
            packet.setOptional_b(optionalB);
            packet.setOptional_c(optionalC);
            packet.setRequest_id(request_id);
            packet.setCommand_ID((short) 6);
            packet.setCommand_status((short) 0);
            packet.setPayload(pduRequest.toByteArray());
            return packet;
        } else if(pduRequest instanceof SendCookiesRequest){
            Packet packet = new Packet();
            packet.setSequence_number(sequence);
            packet.setOptional_a(optionalA);
            packet.setOptional_b(optionalB);
            packet.setOptional_c(optionalC);
            packet.setRequest_id(request_id);
            packet.setCommand_ID((short) 8);
            packet.setCommand_status((short) 0);
            packet.setPayload(pduRequest.toByteArray());
            return packet;
        } else if(pduRequest instanceof ErrorRequest){
            Packet packet = new Packet();
            packet.setSequence_number(sequence);
            packet.setOptional_a(optionalA);
            packet.setOptional_b(optionalB);
            packet.setOptional_c(optionalC);
            packet.setRequest_id(request_id);
            packet.setCommand_ID((short) 9);
            packet.setCommand_status((short) 0);
            packet.setPayload(pduRequest.toByteArray());
            return packet;
        }
        return null;
    }

    public Packet build(){
        short sequence = nextSequenceNumber();
        request_id = Math.abs(UtilRandom.getLong());
        Packet packet = new Packet();
        packet.setSequence_number(sequence);
        packet.setOptional_a(optionalA);
        packet.setOptional_b(optionalB);
        packet.setOptional_c(optionalC);
        packet.setRequest_id(request_id);
        switch (packetType){
            case start: {
                packet.setCommand_ID((short) 1);
                packet.setCommand_status((short) 0);
                StartRequest startRequest = StartRequest.newBuilder().build();
                packet.setPayload(startRequest.toByteArray());
                break;
            }
            case element:
                packet.setCommand_ID((short) 3);
                packet.setCommand_status((short) 0);
                break;
            case dataset:
                packet.setCommand_ID((short) 4);
                packet.setCommand_status((short) 0);
                break;
            case image:
                packet.setCommand_ID((short) 5);
                packet.setCommand_status((short) 0);
                break;
            case post:
                packet.setCommand_ID((short) 6);
                packet.setCommand_status((short) 0);
                break;
            default:
                packet = null;
                break;
        }
        return packet;
    }

    public PacketType getPacketType() {
        return packetType;
    }

    public void setPacketType(PacketType packetType) {
        this.packetType = packetType;
    }

    public void setOptionalA(int optionalA) {
        this.optionalA = optionalA;
    }

    public void setOptionalB(int optionalB) {
        this.optionalB = optionalB;
    }

    public void setOptionalC(int optionalC) {
        this.optionalC = optionalC;
    }

    public void setRequest_id(int request_id) {
        this.request_id = request_id;
    }

    public enum PacketType {
        start,
        element,
        dataset,
        image,
        post
    }
}
