// Stand-in for Yandex MapKit's ru.yandex.yandexmapkit.map.MapEvent: 1 move begins, 2 moving, 3 move ends.
package ru.yandex.yandexmapkit.map;

public class MapEvent {

    private final int msg;

    public MapEvent(int msg) {
        this.msg = msg;
    }

    public int getMsg() {
        return msg;
    }
}
