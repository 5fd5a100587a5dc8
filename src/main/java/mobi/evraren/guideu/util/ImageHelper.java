package mobi.evraren.guideu.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;

import com.nostra13.universalimageloader.cache.disc.impl.TotalSizeLimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.nostra13.universalimageloader.utils.StorageUtils;

import ee.mobi.scrolls.Log;

import java.io.File;

import mobi.evraren.guideu.R;

public class ImageHelper {

    private static final int DISK_CACHE_SIZE = 4 * 1024 * 1024; //4MB
    public static final int MEMORY_MAX_LIMIT_FOR_IMAGES = 50 * 1024 * 1024; //50MB
    public static final int MEMORY_MIN_LIMIT_FOR_IMAGES = 2 * 1024 * 1024; //2MB
    /**
     * Share of the app's maximum memory given to the image memory cache, before clamping to the
     * two limits above.
     */
    public static final float MEMORY_FRACTION_OF_TOTAL_APP_MEMORY = 0.15f;
    private static ImageLoader imageLoader;
    private static Log log = Log.getInstance(ImageHelper.class);

    public static ImageLoader init(Context context) {
        // Once the loader is initialised it is returned unchanged, so repeated calls do no work.
        if (imageLoader == null || !imageLoader.isInited()) {
            imageLoader = ImageLoader.getInstance();

            float maxMemInMegaBytes = Util.getDeviceMaxMemory(context);
            // Util.getDeviceMaxMemory is treated as megabytes. With 192 MB: 192 × 1048576 × 0.15 ≈
            // 30.2 million bytes, inside the limits; 512 MB gives about 80.5 million, capped to 50
            // MB; 8 MB gives about 1.26 million, raised to 2 MB.
            int memoryCacheSizeInBytes = (int)(maxMemInMegaBytes * 1024f * 1024f * MEMORY_FRACTION_OF_TOTAL_APP_MEMORY);
            if (memoryCacheSizeInBytes > MEMORY_MAX_LIMIT_FOR_IMAGES) {
                memoryCacheSizeInBytes = MEMORY_MAX_LIMIT_FOR_IMAGES;
            } else if (memoryCacheSizeInBytes < MEMORY_MIN_LIMIT_FOR_IMAGES){
                memoryCacheSizeInBytes = MEMORY_MIN_LIMIT_FOR_IMAGES;
            }

            LruMemoryCache memoryCache = new LruMemoryCache(memoryCacheSizeInBytes);
            TotalSizeLimitedDiscCache discCache = new TotalSizeLimitedDiscCache(getCorrectCacheDir(context, null), DISK_CACHE_SIZE);

            ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context)
                    .memoryCache(memoryCache)
                    .discCacheFileNameGenerator(new HashCodeFileNameGenerator())
                    .discCache(discCache)
                    .imageDownloader(new DbImageLoader(context));
            ImageLoaderConfiguration init = config.build();

            // The singleton may already hold a configuration from elsewhere; destroying it first
            // lets the configuration built here replace it.
            if (imageLoader.isInited()) {
                imageLoader.destroy();
            }
            imageLoader.init(init);

            log.d("ImageLoader init");
        }
        return imageLoader;
    }

    /**
     * The disk cache lives in the app's individual cache directory from StorageUtils.
     */
    protected static File getCorrectCacheDir(Context context, String forceSubDirForDbstuff) {
        return StorageUtils.getIndividualCacheDirectory(context);
    }

    /**
     * Unless an overload takes them as arguments, the placeholder is shown, memory caching is on,
     * disk caching is off and no crop is applied.
     */
    public static DisplayImageOptions getGeneralDisplayOptions(boolean isFadeWanted) {
        return getDisplayOptions(true, isFadeWanted, true, false, null, 0, 0, 0).build();
    }

    public static DisplayImageOptions getGeneralDisplayOptions(boolean needsPlaceholderImage, boolean isFadeWanted) {
        return getDisplayOptions(needsPlaceholderImage, isFadeWanted, true, false, null, 0, 0, 0).build();
    }

    public static DisplayImageOptions getGeneralDisplayOptions(int placeHolderAssetId, boolean isFadeWanted) {
        return getDisplayOptions(true, isFadeWanted, true, false, null, 0, 0, placeHolderAssetId).build();
    }

    public static DisplayImageOptions getGeneralDisplayOptions(boolean isFadeWanted, boolean cacheInMemory, boolean cacheOnDisk) {
        return getDisplayOptions(true, isFadeWanted, cacheInMemory, cacheOnDisk, null, 0, 0, 0).build();
    }

    public static DisplayImageOptions getGeneralDisplayOptions(boolean isFadeWanted, boolean cacheInMemory, boolean cacheOnDisk, CropStrategy cropStrategy, int targetWidth, int targetHeight) {
        return getDisplayOptions(true, isFadeWanted, cacheInMemory, cacheOnDisk, cropStrategy, targetWidth, targetHeight, 0).build();
    }

    private static DisplayImageOptions.Builder getDisplayOptions(
            boolean needsPlaceholderImage,
            boolean isFadeWanted,
            boolean cacheInMemory,
            boolean cacheOnDisk,
            CropStrategy cropStrategy,
            int targetWidth,
            int targetHeight,
            int placeHolderAssetId)
    {
        DisplayImageOptions.Builder options = new DisplayImageOptions.Builder();
        if (cacheInMemory) options.cacheInMemory();
        if (cacheOnDisk) options.cacheOnDisc();
        if (isFadeWanted) options.displayer(getDisplayer());
        // Display work is posted through a handler on the main looper.
        options.handler(getMainHandler());
        if (needsPlaceholderImage) {
            // A placeholderAssetId of 0 selects the default image_placeholder drawable, for both
            // failed loads and empty URIs.
            options.showImageOnFail(placeHolderAssetId != 0 ? placeHolderAssetId : getPlaceholderAssetId());
            options.showImageForEmptyUri(placeHolderAssetId == 0 ? getPlaceholderAssetId() : placeHolderAssetId);
        }
        addCropStrategyIfNeeded(options, cropStrategy, targetWidth, targetHeight);
        return options;
    }

    private static void addCropStrategyIfNeeded(DisplayImageOptions.Builder options, final CropStrategy cropStrategy, final int targetWidth, final int targetHeight) {
        // With no strategy no post-processor is set, and bitmaps are shown as decoded.
        if (options == null || cropStrategy == null) return;

        BitmapProcessor imageCropper = new BitmapProcessor() {
            @Override
            public Bitmap process(Bitmap sourceBitmap) {
                Bitmap scaledBitmap = null;
                Matrix matrix;
                // A null bitmap is logged and passed on as null.
                if (sourceBitmap == null) {
                    log.w("getScaledBitmap bitmap == null");
                } else {
                    final int bmpWidth = sourceBitmap.getWidth();
                    final int bmpHeight = sourceBitmap.getHeight();
                    boolean isPortraitImage = (bmpHeight > bmpWidth);

                    // Portrait images are cut at the strategy's offset. Example: a 600x1200 source
                    // for a 300x300 target gives factor 0.5, h = 600 and y = 120, so the 600x600
                    // region at y 120 scales to 300x300.
                    if (cropStrategy == CropStrategy.TOP_CROP && isPortraitImage) {
                        CropStrategy.Rectangle cropDimen = CropStrategy.TOP_CROP.crop(
                                new CropStrategy.Rectangle(bmpWidth, bmpHeight),
                                new CropStrategy.Rectangle(targetWidth, targetHeight));

                        matrix = new Matrix();
                        matrix.postScale((float)cropDimen.scaleFactor, (float)cropDimen.scaleFactor);

                        scaledBitmap = Bitmap.createBitmap(sourceBitmap, cropDimen.x, cropDimen.y, cropDimen.w, cropDimen.h, matrix, true);

                    } else if (cropStrategy == CropStrategy.TOP_CROP) {
                        CropStrategy.Rectangle cropDimen = CropStrategy.TOP_CROP.crop(
                                new CropStrategy.Rectangle(bmpWidth, bmpHeight),
                                new CropStrategy.Rectangle(targetWidth, targetHeight));

                        matrix = new Matrix();
                        matrix.postScale((float)cropDimen.scaleFactor, (float)cropDimen.scaleFactor);

                        scaledBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, cropDimen.w, cropDimen.h, matrix, true);

                    } else {
                        // Any other strategy leaves the bitmap unchanged.
                        scaledBitmap = sourceBitmap;
                    }
                }

                return scaledBitmap;
            }
        };
        options.postProcessor(imageCropper);
    }

    public static int getPlaceholderAssetId() {
        return R.drawable.image_placeholder;
    }

    private static Handler getMainHandler() {
        return new Handler(Looper.getMainLooper());
    }

    private static FadeInBitmapDisplayer getDisplayer() {
        // The fade-in lasts 500 ms.
        return new FadeInBitmapDisplayer(500);
    }

    public static String createDbImageUri(String tableName, int itemId) {
        return "db://" + tableName + "/" + String.valueOf(itemId);
    }
}
