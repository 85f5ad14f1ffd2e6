// Stand-in for Yandex MapKit's ru.yandex.yandexmapkit.OverlayManager: the map's overlays, drawn and tapped in order.
package ru.yandex.yandexmapkit;

import android.graphics.Canvas;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.location.MyLocationOverlay;

public class OverlayManager {

    private final MapController mapController;
    private final MyLocationOverlay myLocation;
    private final List<Overlay> overlays = new CopyOnWriteArrayList<>();

    OverlayManager(MapController mapController) {
        this.mapController = mapController;
        this.myLocation = new MyLocationOverlay(mapController);
    }

    public MyLocationOverlay getMyLocation() {
        return myLocation;
    }

    public void addOverlay(Overlay overlay) {
        overlays.add(overlay);
        mapController.notifyRepaint();
    }

    void draw(Canvas canvas) {
        for (Overlay overlay : overlays) overlay.draw(canvas);
    }

    /** The last added overlay is asked first. */
    boolean onSingleTapUp(float x, float y) {
        for (int i = overlays.size() - 1; i >= 0; i--) {
            if (overlays.get(i).onSingleTapUp(x, y)) return true;
        }
        return false;
    }
}
