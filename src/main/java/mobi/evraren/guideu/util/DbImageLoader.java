package mobi.evraren.guideu.util;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

/**
 * The image downloader given to Universal Image Loader: file:// (the downloaded resources) and
 * http:// URIs are read as UIL's own downloader reads them.
 */
public class DbImageLoader extends BaseImageDownloader {

    public DbImageLoader(Context context) {
        super(context);
    }
}
