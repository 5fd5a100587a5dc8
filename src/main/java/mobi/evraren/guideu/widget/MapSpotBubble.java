/*
 * Draws its children inside a rectangle inset by bubblePadding on every side, with a white stroked
 * border and, by its Type, short filled bars out to the left and right edges that join
 * neighbouring bubbles. The constructors call init, which reads the sizes and sets up both paints.
 * dispatchDraw draws the bars, builds the rectangle path if needed, clips the children to it and
 * strokes the border last. onSizeChanged clears the path, and setType picks which bars appear.
 */
package mobi.evraren.guideu.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import mobi.evraren.guideu.R;

public class MapSpotBubble extends FrameLayout {

    /**
     * Place in a row of bubbles: FIRST draws no left bar, LAST no right bar, MIDDLE draws both.
     */
    public enum Type {
        FIRST, MIDDLE, LAST
    }

    float strokeWidth;
    /**
     * Thickness of each connector bar, which is centred vertically on the view.
     */
    float hStrokeWidth;
    float bubbleRectCorner;
    /**
     * Inset of the bubble rectangle on all four sides, and also the length of each connector bar,
     * so a bar ends where the rectangle begins.
     */
    int bubblePadding;
    Paint borderPaint = new Paint();
    Paint connectorPaint = new Paint();
    Path path;
    Type type = Type.MIDDLE;

    public MapSpotBubble(Context context) {
        super(context);
        init(context);
    }

    public MapSpotBubble(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MapSpotBubble(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        strokeWidth = getResources().getDimension(R.dimen.bubble_stroke_width);
        hStrokeWidth = strokeWidth * 0.5f;
        bubbleRectCorner = getResources().getDimension(R.dimen.bubble_round_corner);
        bubblePadding = getResources().getDimensionPixelSize(R.dimen.bubble_horizontal_padding);
        borderPaint.setStrokeWidth(strokeWidth);
        borderPaint.setColor(getResources().getColor(android.R.color.white));
        borderPaint.setStyle(Paint.Style.STROKE);

        connectorPaint.setColor(getResources().getColor(R.color.spot_bubble_border));
        connectorPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (type != Type.FIRST) {
            // With height 100 and hStrokeWidth 2, the bar spans y 49 to 51 and x 0 to
            // bubblePadding.
            canvas.drawRect(new RectF(0, (getHeight() - hStrokeWidth) * 0.5f, bubblePadding, (getHeight() + hStrokeWidth) * 0.5f),
                    connectorPaint);
        }
        if (type != Type.LAST) {
            canvas.drawRect(new RectF(getWidth()-bubblePadding, (getHeight() - hStrokeWidth) * 0.5f, getWidth(), (getHeight() + hStrokeWidth) * 0.5f),
                    connectorPaint);
        }

        // The path is built at the first draw after each size change, and reused on later draws.
        if (path == null) {
            path = new Path();
            path.addRect(bubblePadding, bubblePadding, getWidth() - bubblePadding, getHeight() - bubblePadding, Path.Direction.CW);
        }
        // If the layer type was just switched, this draw skips the clip.
        if (!turnOffHardwareAccelerationIfNeeded(canvas)) {
            canvas.clipPath(path);
        }
        super.dispatchDraw(canvas);
        // Stroked after the children so they can't cover it; the stroke is centred on the
        // rectangle's edge.
        canvas.drawPath(path, borderPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // built again for the new size at the next draw
        path = null;
    }

    /**
     * Switches the view to a software layer on API levels 11 to 17 when the canvas
     * is hardware accelerated, so that clipPath can be used.
     *
     * @param canvas drawing canvas
     * @return true if the layer type was switched
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private boolean turnOffHardwareAccelerationIfNeeded(Canvas canvas) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2
                && canvas.isHardwareAccelerated()) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            return true;
        }
        return false;
    }

    /**
     * Nothing here redraws the view, so the change shows at the next draw.
     */
    public void setType(Type type) {
        this.type = type;
    }
}
