// Stand-in for Yandex MapKit's my-location overlay: there is no location source, so it only keeps its switch.
package ru.yandex.yandexmapkit.overlay.location;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.overlay.Overlay;

public class MyLocationOverlay extends Overlay {

    private boolean enabled;

    public MyLocationOverlay(MapController mapController) {
        super(mapController);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
