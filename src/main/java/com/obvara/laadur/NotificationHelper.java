/*
 * Shows one shared status-bar notification for every download the service reports, acting as the
 * Laadur listener added in onCreate. Started downloads join a list whose titles are joined into
 * the notification title; completion or error removes them, and the notification is cancelled once
 * the list is empty. Progress updates redraw the same notification at most once every 500 ms.
 */
package com.obvara.laadur;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import java.util.LinkedList;
import java.util.List;

public class NotificationHelper implements Laadur.Listener {
    private static final int NOTIF = 1;
    /**
     * When set to a positive string resource id, that resource formats the title with one
     * argument; otherwise the English text is used.
     */
    public static int dlStringResId = -1;
    private NotificationManager nm;
    private Context context;
    private NotificationCompat.Builder nb;
    private long lastNotifTs = -1;
    private List<Download> activeDownloads = new LinkedList<Download>();

    public NotificationHelper(Context context) {
        this.context = context;
        nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nb = new NotificationCompat.Builder(context);
    }

    public void setContentIntent(PendingIntent contentIntent) {
        nb.setContentIntent(contentIntent);
    }

    @Override
    public void onDownloadStarted(Download download) {
        activeDownloads.add(download);
        nb.setTicker(getDownloadingString(sanitizeTitle(download)));
        refreshNotification();
        // Clearing the ticker after notifying keeps later updates from repeating it.
        nb.setTicker(null);
    }

    private String sanitizeTitle(Download download) {
        return TextUtils.isEmpty(download.request.getTitle()) ? "Download" : download.request.getTitle();
    }

    @Override
    public void onDownloadCompleted(Download download) {
        // remove matches through Download.equals, which compares id, size, downloaded, path and
        // request.
        activeDownloads.remove(download);
        refreshNotification();
    }

    @Override
    public void onDownloadError(Download download, String message) {
        activeDownloads.remove(download);
        refreshNotification();
    }

    @Override
    public void onProgressUpdate(Download download) {
        // Throttle notification updates
        if (System.currentTimeMillis() - lastNotifTs > 500) {
            if (download.size > 0) {
                // Progress is scaled to thousands of bytes to fit an int: size 5,000,000 and
                // downloaded 2,500,000 give max 5000 and progress 2500.
                nb.setProgress((int) (download.size / 1000), (int) (download.downloaded / 1000), false);
            } else {
                nb.setProgress(0, 0, true);
            }

            lastNotifTs = System.currentTimeMillis();
            nm.notify(NOTIF, nb.build());
        }
    }

    public void refreshNotification() {
        if (activeDownloads.isEmpty()) {
            nm.cancel(NOTIF);
        } else {
            String[] titles = new String[activeDownloads.size()];
            for (int i = 0; i < titles.length; i++) {
                titles[i] = sanitizeTitle(activeDownloads.get(i));
            }
            // Two downloads titled A and B give the title built from "A, B"; an empty title shows
            // as Download.
            String str = TextUtils.join(", ", titles);
            nb.setContentTitle(getDownloadingString(str));
            nb.setSmallIcon(android.R.drawable.stat_sys_download);
            nm.notify(NOTIF, nb.build());
        }
    }

    public String getDownloadingString(String str) {
        return dlStringResId > 0 ? context.getString(dlStringResId, str) : String.format("Downloading %s", str);
    }
}
