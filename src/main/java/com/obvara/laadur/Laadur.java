/*
 * Runs downloads one at a time as an IntentService. start builds a Download, parcels it into an
 * Intent and starts the service; onStart announces it as added, and onHandleIntent performs the
 * HTTP GET on the worker thread, following up to nine redirects, and streams the body to the
 * target file. Every stage is reported through notifyListeners, which posts to the main thread, so
 * Listener callbacks, including the built-in NotificationHelper, run there. Bound clients reach
 * the service through LocalBinder to add listeners or read the download in progress.
 */
package com.obvara.laadur;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Laadur extends IntentService {
    private static final String EXTRA_DOWNLOAD = "download";
    private static final String EXTA_CONTENT_INTENT = "contentIntent";
    private static final int BUFFER_SIZE = 16384; // 16K
    /**
     * Global switch read by log; when false, only the Log.e call on failure still writes.
     */
    public static boolean logsEnabled = true;
    private final Binder binder = new LocalBinder();
    /**
     * Holds the NotificationHelper added in onCreate plus any clients' listeners; onDestroy
     * empties it.
     */
    private final Set<Listener> listeners = new HashSet<Listener>();
    private final android.os.Handler uiHandler = new android.os.Handler(Looper.getMainLooper());
    private NotificationHelper notificationHelper;

    /**
     * Set on the worker thread while onHandleIntent runs and cleared when it returns, so it is
     * null between downloads.
     */
    private Download currentDownload;

    public Laadur() {
        super("LaadurService");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        log("onCreate");
        notificationHelper = new NotificationHelper(this);
        listeners.add(notificationHelper);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        log("onDestroy");
        listeners.clear();
    }

    public Download getCurrentDownload() {
        return currentDownload;
    }

    public static Download start(Context context, DownloadRequest request) {
        log("Starting downloading %s", request.getUri());

        if (TextUtils.isEmpty(request.getFolderPath())) {
            // The default folder is a laadur directory under the app cache, and it is written back
            // into the caller's request.
            request.setFolderPath(context.getCacheDir() + File.separator + "laadur");
        }

        Download download = new Download();
        download.id = UUID.randomUUID().toString();
        download.request = request;
        download.downloaded = 0;
        download.size = -1;

        // Without a file name the random id names the file, e.g. <cache>/laadur/<uuid>.
        String fileName = !TextUtils.isEmpty(request.getFileName()) ? request.getFileName() : download.id;
        download.filePath = request.getFolderPath() + File.separator + fileName;

        Intent i = new Intent(context, Laadur.class);
        // The Intent carries a parcelled copy, so the service updates its own Download and the
        // returned object keeps size -1 and downloaded 0.
        i.putExtra(EXTRA_DOWNLOAD, download);
        i.putExtra(EXTA_CONTENT_INTENT, request.getContentIntent());
        context.startService(i);

        return download;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Download dl = intent.getParcelableExtra(EXTRA_DOWNLOAD);
        notifyListeners(dl, Event.ADDED, null);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Download dl = intent.getParcelableExtra(EXTRA_DOWNLOAD);
        currentDownload = dl;

        if (TextUtils.isEmpty(dl.request.getUri()) || !dl.request.getUri().startsWith("http://") && !dl.request.getUri().startsWith("https://")) {
            log("Malformed uri %s", dl.request.getUri());
        }

        // The content intent goes onto NotificationHelper's one shared builder, so the latest
        // download's intent applies to the whole notification.
        if (intent.getParcelableExtra(EXTA_CONTENT_INTENT) != null) {
            notificationHelper.setContentIntent(intent.getParcelableExtra(EXTA_CONTENT_INTENT));
        }

        HttpClient client = new DefaultHttpClient();
        HttpResponse resp = null;
        OutputStream out = null;
        InputStream in = null;
        byte[] buffer = new byte[BUFFER_SIZE];

        // Perform the request, and handle redirections
        redir:
        for (int redirects = 0; redirects < 10; redirects++) {
            try {
                // Prepare the request
                HttpGet get = new HttpGet(new URI(dl.request.getUri()));
                for (String key : dl.request.getHeaders().keySet())
                    get.addHeader(key, dl.request.getHeaders().getString(key));

                // Execute the request
                resp = client.execute(get);
                int statusCode = resp.getStatusLine().getStatusCode();

                // Check if the server returned the file or not
                if (resp.getStatusLine().getStatusCode() != 200) {
                    // If it's a redirection, try again
                    if (statusCode < 300 || statusCode >= 400) {
                        log("Response from server NOT OK (%d)", statusCode);
                        throw new IOException(String.format("Http status %d", statusCode));
                    }
                    if (redirects == 9) throw new IOException("Too many redirects");
                    dl.request.setUri(resp.getFirstHeader("Location").getValue());
                    log("Redirect to %s", dl.request.getUri());
                    resp.getEntity().consumeContent();
                    continue redir;
                }

                log("Response from server OK");
                // getContentLength returns -1 when the server sends no length, which
                // NotificationHelper shows as indeterminate progress.
                dl.size = resp.getEntity().getContentLength();

                // Open the file for writing
                File f = new File(dl.filePath);
                // Creates the target folder, including the default cache folder, before the file
                // is opened.
                f.getParentFile().mkdirs();
                out = new BufferedOutputStream(new FileOutputStream(f), BUFFER_SIZE);
                in = new BufferedInputStream(resp.getEntity().getContent(), BUFFER_SIZE);

                // Read the response body
                int l = 0;
                while ((l = in.read(buffer)) != -1) {
                    out.write(buffer, 0, l);
                    dl.downloaded += l;
                    // A PROGRESS event is posted for every chunk read, up to 16384 bytes each;
                    // listeners get the same Download object, so they see its values as of when
                    // they run.
                    notifyListeners(dl, Event.PROGRESS, null);
                }

                // Consume the end of the response
                resp.getEntity().consumeContent();

                // Close the file
                out.close();
                // Clearing out stops the finally block from closing the stream a second time.
                out = null;
                log("Total of %d bytes read, saved as %s", dl.downloaded, dl.filePath);
                notifyListeners(dl, Event.COMPLETED, null);

                // Send an intent to let the app know that the file has been downloaded.
                if (dl.request.getCompletedIntent() != null) {
                    Header contentType = resp.getFirstHeader("Content-Type");
                    // The completed intent receives RESULT_OK and an Intent whose data is the
                    // saved file's Uri, typed with the response Content-Type when present.
                    dl.request.getCompletedIntent().send(this, Activity.RESULT_OK, new Intent().setDataAndType(Uri.fromFile(f), contentType != null ? contentType.getValue() : null));
                }

                break redir;
            } catch (Exception e) {
                // Any failure, whether URI syntax, HTTP status, the redirect limit or I/O, posts
                // one ERROR with the exception message and stops the loop; a partly written file
                // stays on disk.
                log("Caught error: %s", e.getMessage());
                Log.e("Laadur", "Download failed", e);
                notifyListeners(dl, Event.ERROR, e.getMessage());
                break redir;
            } finally {
                // Runs on every path, including the redirect continue. A response without a body
                // (204, 304) has no entity.
                if (resp != null && resp.getEntity() != null) try {
                    resp.getEntity().consumeContent();
                } catch (IOException ignored) {
                }

                if (out != null) try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }

        // Shutting down the connection manager releases the connections of this client, which is
        // created anew for each intent.
        client.getConnectionManager().shutdown();
        currentDownload = null;
    }

    public void addListener(Listener l) {
        listeners.add(l);
    }

    public void removeListener(Listener l) {
        listeners.remove(l);
    }

    private void notifyListeners(final Download download, final Event event, final String message) {
        // Posting to the main looper keeps all listener calls on the UI thread, in the order the
        // events were raised.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener l : listeners) {
                    switch (event) {
                        case ADDED:
                            l.onDownloadStarted(download);
                            break;
                        case COMPLETED:
                            l.onDownloadCompleted(download);
                            break;
                        case PROGRESS:
                            l.onProgressUpdate(download);
                            break;
                        case ERROR:
                            l.onDownloadError(download, message);
                            break;
                    }
                }
            }
        });
    }

    /**
     * String.format runs only when logging is enabled.
     */
    private final static void log(String str, Object... data) {
        if (logsEnabled) {
            Log.d("Laadur", String.format(str, data));
        }
    }

    /**
     * Binder for clients in the same process; it returns this service instance directly.
     */
    public class LocalBinder extends Binder {
        public Laadur getService() {
            return Laadur.this;
        }
    }

    private enum Event {
        ADDED,
        COMPLETED,
        PROGRESS,
        ERROR
    }

    public interface Listener {
        void onDownloadStarted(Download download);

        void onDownloadCompleted(Download download);

        void onDownloadError(Download download, String message);

        void onProgressUpdate(Download download);
    }
}
