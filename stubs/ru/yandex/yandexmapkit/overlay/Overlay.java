// Stand-in for Yandex MapKit's ru.yandex.yandexmapkit.overlay.Overlay: items drawn centred on their points, with a hit test.
package ru.yandex.yandexmapkit.overlay;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class Overlay implements Comparable<Object> {

    private final MapController mapController;
    private final List<OverlayItem> items = new CopyOnWriteArrayList<>();

    public Overlay(MapController mapController) {
        this.mapController = mapController;
    }

    public List<OverlayItem> getOverlayItems() {
        return items;
    }

    public void addOverlayItem(OverlayItem item) {
        items.add(item);
    }

    public void clearOverlayItems() {
        items.clear();
    }

    @Override
    public int compareTo(Object object) {
        return 0;
    }

    public boolean onSingleTapUp(float x, float y) {
        return false;
    }

    /** The topmost item whose drawable covers the screen point, or null (the library's hit test). */
    protected OverlayItem a(float x, float y) {
        for (int i = items.size() - 1; i >= 0; i--) {
            Rect bounds = bounds(items.get(i));
            if (bounds != null && bounds.contains((int) x, (int) y)) return items.get(i);
        }
        return null;
    }

    public void draw(Canvas canvas) {
        for (OverlayItem item : items) {
            Rect bounds = bounds(item);
            if (bounds == null) continue;
            item.getDrawable().setBounds(bounds);
            item.getDrawable().draw(canvas);
        }
    }

    private Rect bounds(OverlayItem item) {
        Drawable drawable = item.getDrawable();
        if (drawable == null) return null;
        ScreenPoint p = mapController.getScreenPoint(item.getGeoPoint());
        int w = drawable.getIntrinsicWidth() / 2, h = drawable.getIntrinsicHeight() / 2;
        return new Rect((int) p.getX() - w, (int) p.getY() - h, (int) p.getX() + w, (int) p.getY() + h);
    }
}
