// Stand-in for ArcGIS Runtime for Android's Callout, which can't be had here: shows a content view
// inside its MapView, centred above a map point and raised by an offset in pixels, at most
// maxWidth wide. The style (an XML resource id) is not applied. Written from this app's
// calls (MapFragment).
package com.esri.android.map;

import android.view.View;
import android.view.ViewGroup;

import com.esri.core.geometry.Point;

public class Callout {

    private final MapView map;
    View content;
    Point anchor;
    int offsetX;
    int offsetY;
    int maxWidth;
    private boolean showing;

    Callout(MapView map) {
        this.map = map;
    }

    /** Shows the view at the map point. */
    public void show(Point point, View view) {
        if (content != null && content != view) {
            map.removeView(content);
        }
        anchor = point;
        content = view;
        show();
    }

    /** Shows the last content again at its point. */
    public void show() {
        if (content == null) {
            return;
        }
        if (content.getParent() != map) {
            if (content.getParent() instanceof ViewGroup) {
                ((ViewGroup) content.getParent()).removeView(content);
            }
            map.addView(content);
        }
        content.setVisibility(View.VISIBLE);
        showing = true;
        map.requestLayout();
    }

    public void hide() {
        if (content != null && content.getParent() == map) {
            map.removeView(content);
        }
        showing = false;
    }

    public boolean isShowing() {
        return showing;
    }

    /** Moves the callout by x pixels right and y pixels up from its point. */
    public void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
        map.requestLayout();
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        map.requestLayout();
    }

    public void setStyle(int styleResId) {
    }
}
