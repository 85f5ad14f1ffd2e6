// Stand-in for Yandex MapKit's ru.yandex.yandexmapkit.MapController: centre and zoom of a Web Mercator map (256 px tiles).
package ru.yandex.yandexmapkit;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.yandex.yandexmapkit.map.MapEvent;
import ru.yandex.yandexmapkit.map.OnMapListener;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class MapController {

    private final MapView mapView;
    private final OverlayManager overlayManager;
    private final List<OnMapListener> listeners = new CopyOnWriteArrayList<>();
    private volatile GeoPoint center = new GeoPoint(0, 0);
    private volatile float zoom = 10;

    MapController(MapView mapView) {
        this.mapView = mapView;
        this.overlayManager = new OverlayManager(this);
    }

    public OverlayManager getOverlayManager() {
        return overlayManager;
    }

    public float getZoomCurrent() {
        return zoom;
    }

    public void setZoomCurrent(float zoom) {
        this.zoom = zoom;
        notifyRepaint();
    }

    /** Moves the centre at once; listeners see it as a move that begins and ends. */
    public void setPositionAnimationTo(GeoPoint point) {
        notifyMapEvent(1);
        center = point;
        notifyRepaint();
        notifyMapEvent(3);
    }

    public void addMapListener(OnMapListener listener) {
        listeners.add(listener);
    }

    public void notifyRepaint() {
        mapView.postInvalidate();
    }

    public GeoPoint getGeoPoint(ScreenPoint point) {
        double world = 256 * Math.pow(2, zoom);
        double x = project(center)[0] + point.getX() - mapView.getWidth() / 2.0;
        double y = project(center)[1] + point.getY() - mapView.getHeight() / 2.0;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / world))));
        return new GeoPoint(lat, x / world * 360 - 180);
    }

    public ScreenPoint getScreenPoint(GeoPoint point) {
        double[] p = project(point), c = project(center);
        return new ScreenPoint((float) (p[0] - c[0] + mapView.getWidth() / 2.0), (float) (p[1] - c[1] + mapView.getHeight() / 2.0));
    }

    void scrollBy(float dx, float dy) {
        center = getGeoPoint(new ScreenPoint(mapView.getWidth() / 2f + dx, mapView.getHeight() / 2f + dy));
        notifyRepaint();
    }

    void notifyMapEvent(int msg) {
        for (OnMapListener listener : listeners) listener.onMapActionEvent(new MapEvent(msg));
    }

    private double[] project(GeoPoint point) {
        double world = 256 * Math.pow(2, zoom);
        double lat = Math.toRadians(point.getLat());
        return new double[]{(point.getLon() + 180) / 360 * world,
                (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * world};
    }
}
