package mobi.evraren.guideu;

import android.app.Application;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.Volley;

import ee.mobi.scrolls.Log;
import ee.mobi.scrolls.LogImplCat;

public class GuideuApplication extends Application {

    public RequestQueue queue;
    public DiskBasedCache cache;

    // add listeners to be able to know when DownloadManager is finished                
    private DownloadManagerFinished dlmListener;
    
    public static final String LOG_PROJECT_NAME = "guideu";

    @Override
    public void onCreate() {
        super.onCreate();
        queue = Volley.newRequestQueue(this);
        // The cache is rooted in the app's private files directory.
        cache = new DiskBasedCache(getFilesDir());
        // initialize() reads existing entries from disk. It runs once here, before any activity
        // can call getCache().
        cache.initialize();
        
        //add log implementation to this project
        Log.setImplementation(LogImplCat.class);
        Log.setVerbosity(2);
        
        Log.getInstance(this.getClass().getSimpleName()).d(LOG_PROJECT_NAME + " app started");

    }

    public RequestQueue getQueue() {
        return queue;
    }

    public DiskBasedCache getCache() {
        return cache;
    }
    
    // Registers the listener to be notified of finished downloads    
    public void setDlmListener(DownloadManagerFinished listener) {
            // Only one listener is held, so a new call replaces the previous one and null
            // unregisters it.
            dlmListener = listener;
    }

    // action to be taken when downloading is finished
    public void downloadComplete(){
            // Without a registered listener the completion is dropped.
            if (dlmListener != null){
                    dlmListener.downloadComplete();
            } 
    }

    public interface DownloadManagerFinished {
            public void downloadComplete();        
            public void downloadFailed();
    }  


}
