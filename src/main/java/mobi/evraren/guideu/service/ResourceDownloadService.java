/*
 * Keeps a local resources folder in step with a list of resource URLs, prepares a bundled map
 * database, and reports progress by broadcast. onStartCommand launches two AsyncTasks.
 * DownloaderTask compares hashed URL names with the files present, deletes files no longer listed
 * and downloads missing ones, and PrepareMapDataTask copies mapcache.sqlite through
 * DataBaseCreator. Each finished download and the map step call operationDone. It counts against
 * totalDownloads, which is the downloads plus one. It sends a progress broadcast, or on the last
 * operation a done broadcast carrying the shared success flag.
 */
package mobi.evraren.guideu.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import ee.mobi.scrolls.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mobi.evraren.guideu.database.DataBaseCreator;
import mobi.evraren.guideu.util.Util;

public class ResourceDownloadService extends Service {

    private final Log log = Log.getInstance(this);

    /**
     * Shared by both tasks: DownloaderTask sets them up, and operationDone compares them to decide
     * when the run is over.
     */
    private int downloadCount;
    private int totalDownloads;

    /**
     * Cleared by any failed download and sent with the done broadcast.
     */
    private boolean success = true;

    /**
     * Intent extras: the resource URLs the database refers to, and the hashed file names already
     * in the resources folder.
     */
    public static final String EXTRA_DB_RESOURCE_PATHS = "mobi.evraren.guideu.service.EXTRA_DB_RESOURCE_PATHS";
    public static final String EXTRA_RESOURCE_FOLDER_CONTENT = "mobi.evraren.guideu.service.EXTRA_RESOURCE_FOLDER_CONTENT";

    public static final String INTENT_ACTION_PROGRESS_UPDATE = "mobi.evraren.guideu.service.INTENT_ACTION_PROGRESS_UPDATE";
    public static final String BROADCAST_EXTRA_TOTAL_PROGRESS = "mobi.evraren.guideu.service.BROADCAST_EXTRA_TOTAL_PROGRESS";
    public static final String BROADCAST_EXTRA_CURRENT_PROGRESS = "mobi.evraren.guideu.service.BROADCAST_EXTRA_CURRENT_PROGRESS";

    public static final String INTENT_ACTION_DONE = "mobi.evraren.guideu.service.INTENT_ACTION_DONE";
    public static final String BROADCAST_EXTRA_SUCCESS = "mobi.evraren.guideu.service.BROADCAST_EXTRA_SUCCESS";

    /**
     * Set by DownloaderTask before any download; downloadFile writes its files directly inside it.
     */
    private File resourcesFolder;


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log.d("ResourceDownloadService() started");
        new DownloaderTask().execute(intent);
        // The map task is counted as one operation, so the done broadcast waits for it as well as
        // for every download.
        new PrepareMapDataTask().execute();
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service can only be started, not bound.
        return null;
    }


    private class DownloaderTask extends AsyncTask<Intent, String, Boolean> {

        @Override
        protected Boolean doInBackground(Intent... params) {

            // With a null intent nothing is compared or downloaded, and only the map step is
            // counted.
            if (params[0] != null) {
                // Both string arrays are expected in the intent's extras.
                String[] resourcePaths = params[0].getExtras().getStringArray(EXTRA_DB_RESOURCE_PATHS);
                String[] fileInFolderPaths = params[0].getExtras().getStringArray(EXTRA_RESOURCE_FOLDER_CONTENT);

                List<String> resourcePathList = Arrays.asList(resourcePaths);
                List<String> fileInFolderPathList = Arrays.asList(fileInFolderPaths);

                log.d("DB Files size: " + resourcePathList.size());
                log.d("Downloaded files size: " + fileInFolderPathList.size());

                /* Compare which resources should be downloaded and which currently exist but are unnecessery */
                ArrayList<String> downloadFiles = new ArrayList<>();
                ArrayList<String> hashedPaths = new ArrayList<>();
                // A resource is downloaded when the hash of its URL is not among the folder's file
                // names; every hash is kept for the cleanup pass below.
                for (String dbPath : resourcePathList) {
                    String dbPathHashed = Util.convertToHash(dbPath);
                    hashedPaths.add(dbPathHashed);
                    if (!fileInFolderPathList.contains(dbPathHashed)) {
                        downloadFiles.add(dbPath);
                    }
                }
                resourcesFolder = Util.getResourceFolderPath(ResourceDownloadService.this);
                // Files whose name matches no hashed URL are no longer referenced and are deleted.
                for (String filePath : fileInFolderPathList) {
                    if (!hashedPaths.contains(filePath)) {
                        File file = new File(resourcesFolder, filePath);
                        Util.deleteFile(file);
                    }
                }

                // Created after cleanup and before downloads, because downloadFile opens files
                // straight inside this folder.
                if (!resourcesFolder.exists()) resourcesFolder.mkdirs();

                // One extra operation for the map data preparation
                totalDownloads = downloadFiles.size() + 1;
                downloadCount = 0;
                success = true;

                // Downloads run one by one on this task's thread.
                for (String downloadPath : downloadFiles) {
                    downloadFile(downloadPath);
                }
            } else {
                totalDownloads = 1;
                downloadCount = 0;
            }
            return null;
        }
    }


    /**
     * Example: with two downloads the total is 3, so the first two calls broadcast progress 1 of 3
     * and 2 of 3, and the third sends the done broadcast.
     */
    private void operationDone() {
        downloadCount++;
        log.d("Finished operation " + downloadCount + " of " + totalDownloads);
        if (downloadCount == totalDownloads) {
            // Logs how many files the resources folder holds once everything has finished.
            log.d("Finished downloading files. Total count in resources folder: " + Util.getResourceFolderPath(this).list().length);
            Intent bradcastIntent = new Intent(INTENT_ACTION_DONE);
            bradcastIntent.putExtra(BROADCAST_EXTRA_SUCCESS, success);
            sendBroadcast(bradcastIntent);
        } else {
            Intent bradcastIntent = new Intent(INTENT_ACTION_PROGRESS_UPDATE);
            bradcastIntent.putExtra(BROADCAST_EXTRA_TOTAL_PROGRESS, totalDownloads);
            bradcastIntent.putExtra(BROADCAST_EXTRA_CURRENT_PROGRESS, downloadCount);
            sendBroadcast(bradcastIntent);
        }
    }


    /**
     * Downloads the resource from the <code>downloadPath</code> string and saves it with hashed file name.
     *
     * @param downloadPath The file path for the resource file to be downloaded
     */
    private void downloadFile(String downloadPath) {
        try {
            URL url = new URL(downloadPath);

            // Streams the URL into a file named by the URL's hash, 1 KB at a time;
            // try-with-resources closes both streams even when a read or write throws.
            try (InputStream input = new BufferedInputStream(url.openStream());
                 OutputStream output = new FileOutputStream(new File(resourcesFolder.getAbsolutePath() + File.separator + Util.convertToHash(downloadPath)))) {

                byte data[] = new byte[1024];
                int count;
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }


                output.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // One failure marks the whole run as failed; the next start resets it.
            success = false;
        }
        // Runs after both success and failure, so the count still reaches its total when a
        // download fails.
        operationDone();
    }

    private class PrepareMapDataTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            // The copy is attempted once per start; an IOException is only logged and does not
            // clear success.
            DataBaseCreator myDbHelper = new DataBaseCreator(ResourceDownloadService.this, "mapcache.sqlite");
            try {
                myDbHelper.createDataBase(ResourceDownloadService.this);
                myDbHelper.close();
            } catch (IOException ioe) {
                log.d("Failed to copy database");
                ioe.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            log.d("Map data done");
            // Runs on the main thread after the copy attempt, so the map step counts as done
            // whether or not the copy worked.
            operationDone();
        }

    }
}
