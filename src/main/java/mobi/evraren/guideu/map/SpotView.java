package mobi.evraren.guideu.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.esri.core.geometry.Geometry;
import com.esri.core.map.Graphic;
import com.esri.core.map.InfoTemplate;
import com.esri.core.symbol.PictureMarkerSymbol;

import java.util.Map;

import mobi.evraren.guideu.R;
import mobi.evraren.guideu.fragment.MapFragment;

/**
 * Builds map marker graphics for spots. Each marker is a 32x32 icon chosen by POIType, with the
 * label drawn on top in white.
 */
public class SpotView {
    public enum POIType {
        poiTypeVisited, // POI has been marked as visited
        poiTypeSelected, // The POI that is currently selected
        poiTypeUnvisited;
    };

    public static Graphic createGraphic(Context myContext, Geometry geometry, POIType poiType,
            Map<String, Object> attrs, InfoTemplate info) {
        return new Graphic(geometry, createSymbol(myContext, poiType, attrs), attrs, info);

    }

    public static PictureMarkerSymbol createSymbol(Context myContext, POIType poiType,
            Map<String, Object> attrs) {

        // The label is read under MapFragment.KEY_SPOT_LABEL. Callers must put it into attrs under
        // the same key.
        String label = (String) attrs.get(MapFragment.KEY_SPOT_LABEL);

        // The unvisited icon is the default for any type other than visited or selected, including
        // null.
        Drawable poiImg = myContext.getResources().getDrawable(R.drawable.poi_unvisited);
        if (poiType == POIType.poiTypeVisited) {

            poiImg = myContext.getResources().getDrawable(R.drawable.poi_visited);
        }
        else if (poiType == POIType.poiTypeSelected) {
            poiImg = myContext.getResources().getDrawable(R.drawable.poi_active);
        }

        Drawable sym = multisym(myContext, poiImg, label);

        PictureMarkerSymbol pic = new PictureMarkerSymbol(sym);
        // The marker is offset by 16, half the 32-pixel icon height.
        pic.setOffsetY(16);

        return pic;
    }

    public static BitmapDrawable multisym(Context myContext, Drawable img, String label) {
        BitmapDrawable drawable;
        // A null image gives a null drawable instead of a bitmap.
        if (img != null) {
            Bitmap bit = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);

            // Attach a canvas to the new bitmap
            Canvas tempCanvas = new Canvas(bit);

            // Use text painter for label
            Paint textPaint = new Paint();
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setColor(Color.WHITE);
            textPaint.setFakeBoldText(true); // make a bold text
            // The text is centred at x = 16, the middle of the 32-pixel bitmap, with its baseline
            // at y = 18.
            textPaint.setTextSize(16);

            // Stretch the drawable over the whole canvas
            img.setBounds(0, 0, tempCanvas.getWidth(), tempCanvas.getHeight());
            // Draw the image to our canvas
            img.draw(tempCanvas);
            // Draw Text on top of the image
            tempCanvas.drawText(label, 16, 18, textPaint);

            drawable = new BitmapDrawable(myContext.getResources(), bit);

        }
        else {
            drawable = null;
        }
        return drawable;
    }
}
