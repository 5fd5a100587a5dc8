/*
 * Maps a source rectangle and a target size to the source region to cut out and the scale to apply
 * to it. The private constructor limits strategies to the constants declared here.
 */
package mobi.evraren.guideu.util;

public abstract class CropStrategy {


    private CropStrategy() {

    }


    public static final CropStrategy TOP_CROP = new CropStrategy() {

        @Override
        public Rectangle crop(Rectangle from, Rectangle to) {
            // Scales by width. Example: from 1000x2000 to 500x400 gives factor 0.5, h = min(800,
            // 2000) = 800 and y = min(200, 1200) = 200, so the 1000x800 region at y 200 scales to
            // 500x400.
            float factor = (float)to.w / (float)from.w;

            int w = from.w;
            int h = (int)(Math.min(to.h / factor, from.h) + 0.5f);

            // The offset is 10% of source height, reduced when that would run past the bottom;
            // adding 0.5 rounds to the nearest pixel.
            int y = (int)(Math.min(from.h * 0.1f, from.h-h) + 0.5f);
            int x = 0;

            return new Rectangle(x, y, w, h, factor);

        }
    };

    public static final CropStrategy TOP_CROP_10_PERCENT_OFFSET = new CropStrategy() {

        @Override
        public Rectangle crop(Rectangle from, Rectangle to) {
            // TODO Account for offset
            return null;
        }
    };


    public abstract Rectangle crop(Rectangle from, Rectangle to);


    /**
     * x and y give the region's origin; scaleFactor defaults to 1.0.
     */
    public static class Rectangle {

        public int x;
        public int y;
        public int w;
        public int h;
        public double scaleFactor;

        public Rectangle(int w, int h) {
            this(w, h, 1.0);
        }

        public Rectangle(int w, int h, double sf) {
            this(0, 0, w, h, sf);
        }

        public Rectangle(int x, int y, int w, int h) {
            this(x, y, w, h, 1.0);
        }

        public Rectangle(int x, int y, int w, int h, double scaleFactor) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.scaleFactor = scaleFactor;
        }

        @Override
        public String toString() {
            return "x=" + this.x + " y=" + this.y + " w=" + this.w + " h=" + this.h + " sf=" + this.scaleFactor;
        }

    }

}
