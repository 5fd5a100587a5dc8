// Stand-in for ArcGIS Runtime for Android's MapOnTouchListener, which can't be had here: the touch
// listener set on a MapView. A drag pans the map; a press and release without moving is a single
// tap, handed to onSingleTap (which the app overrides). Written from this app's calls (MapFragment).
package com.esri.android.map;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class MapOnTouchListener implements View.OnTouchListener {

    private final MapView map;
    private final int touchSlop;
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private boolean dragging;

    public MapOnTouchListener(Context context, MapView view) {
        this.map = view;
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    map.panBy(event.getX() - lastX, event.getY() - lastY);
                    lastX = event.getX();
                    lastY = event.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    onSingleTap(event);
                }
                dragging = false;
                return true;
            default:
                return true;
        }
    }

    /** A tap at the event's screen position; the return value is not used here. */
    public boolean onSingleTap(MotionEvent point) {
        return false;
    }
}
