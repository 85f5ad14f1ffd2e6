/*
 * Callbacks that a BinaryProtocol makes on socket open, close and error, and for each decoded
 * packet.
 */
package ru.selnetec.net.sis;

public interface IBinaryProtocol {

    void onOpen();

    void onClose();

    void onMessage(Packet message);

    void onError(Exception ex);



}
