package mobi.evraren.guideu.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CropStrategyTest {

    private static String topCrop(int fromW, int fromH, int toW, int toH) {
        return CropStrategy.TOP_CROP.crop(new CropStrategy.Rectangle(fromW, fromH), new CropStrategy.Rectangle(toW, toH)).toString();
    }

    @Test
    public void topCropFitsTheWidthAndStartsTenPercentDownWithinTheImage() {
        assertEquals("x=0 y=200 w=1000 h=600 sf=0.5", topCrop(1000, 2000, 500, 300));
        // the offset is capped so that the region ends at the bottom edge
        assertEquals("x=0 y=50 w=1000 h=600 sf=0.5", topCrop(1000, 650, 500, 300));
        // a source lower than the scaled target keeps its whole height
        assertEquals("x=0 y=0 w=2000 h=1000 sf=0.25", topCrop(2000, 1000, 500, 300));
        // upscaling: 200x400 to 400x300 takes the top 150 px after a 40 px offset
        assertEquals("x=0 y=40 w=200 h=150 sf=2.0", topCrop(200, 400, 400, 300));
    }
}
