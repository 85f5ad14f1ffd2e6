package ru.selnetec.screenbuilder;

/**
 *
 * MessageEvent это событие внутренней шины для коммуникации
 */

public class MessageEvent {
    public int screen_id;
    /**
     * Not set by the constructor; it stays null until assigned.
     */
    public String message;
    public MessageEvent(int id){
        screen_id = id;
    }
}
