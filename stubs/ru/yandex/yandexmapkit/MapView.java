// Stand-in for Yandex MapKit's ru.yandex.yandexmapkit.MapView: no tiles; draws the overlays, pans on drag, taps reach the overlays.
package ru.yandex.yandexmapkit;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class MapView extends View {

    private final MapController mapController = new MapController(this);
    private float downX, downY, lastX, lastY;
    private boolean dragging;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapController getMapController() {
        return mapController;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mapController.getOverlayManager().draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                downY = lastY = y;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(x - downX, y - downY) < ViewConfiguration.get(getContext()).getScaledTouchSlop())
                    return true;
                if (!dragging) mapController.notifyMapEvent(1);
                dragging = true;
                mapController.scrollBy(lastX - x, lastY - y);
                lastX = x;
                lastY = y;
                mapController.notifyMapEvent(2);
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) mapController.notifyMapEvent(3);
                else mapController.getOverlayManager().onSingleTapUp(x, y);
                return true;
        }
        return super.onTouchEvent(event);
    }
}
