// Stand-in for Yandex MapKit's ru.yandex.yandexmapkit.overlay.OverlayItem: a drawable at a map point.
package ru.yandex.yandexmapkit.overlay;

import android.graphics.drawable.Drawable;

import ru.yandex.yandexmapkit.utils.GeoPoint;

public class OverlayItem implements Comparable<Object> {

    private final GeoPoint geoPoint;
    private final Drawable drawable;

    public OverlayItem(GeoPoint geoPoint, Drawable drawable) {
        this.geoPoint = geoPoint;
        this.drawable = drawable;
    }

    public GeoPoint getGeoPoint() {
        return geoPoint;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    @Override
    public int compareTo(Object object) {
        return 0;
    }
}
