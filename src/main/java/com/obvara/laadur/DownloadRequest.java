/*
 * Describes what to download and how to report it: the source URI, destination folder and file
 * name, notification options, a title, two PendingIntents, and two string Bundles for extras and
 * HTTP headers. Callers usually fill it through the nested Builder and then call start, which
 * hands it to Laadur.start. It crosses process boundaries as a Parcelable inside the Download it
 * belongs to. The service reads the URI and headers on each HTTP attempt and rewrites the URI when
 * it follows a redirect.
 */
package com.obvara.laadur;

import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.net.URL;

public class DownloadRequest implements Parcelable {
    private String uri;
    private String folderPath;
    private String fileName;
    private boolean showNotification;
    private boolean keepNotification;
    private String title;
    private PendingIntent completedIntent, contentIntent;
    /**
     * Both Bundles start empty so putExtra and putHeader can add to them right away; every header
     * entry becomes a request header on each HTTP attempt, redirects included.
     */
    private Bundle extras = new Bundle(), headers = new Bundle();

    /**
     * Returns the Download created by Laadur.start; if folderPath is empty, that call writes the
     * default cache folder back into this request.
     */
    public Download start(Context context) {
        return Laadur.start(context, this);
    }

    public PendingIntent getContentIntent() {
        return contentIntent;
    }

    public void setContentIntent(PendingIntent contentIntent) {
        this.contentIntent = contentIntent;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getFolderPath() {
        return folderPath;
    }

    public void setFolderPath(String folderPath) {
        this.folderPath = folderPath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public boolean isShowNotification() {
        return showNotification;
    }

    public void setShowNotification(boolean showNotification) {
        this.showNotification = showNotification;
    }

    public boolean isKeepNotification() {
        return keepNotification;
    }

    public void setKeepNotification(boolean keepNotification) {
        this.keepNotification = keepNotification;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public PendingIntent getCompletedIntent() {
        return completedIntent;
    }

    public void setCompletedIntent(PendingIntent completedIntent) {
        this.completedIntent = completedIntent;
    }

    public Bundle getExtras() {
        return extras;
    }

    /**
     * Returns the live Bundle, not a copy, so entries put into it change this request.
     */
    public Bundle getHeaders() {
        return headers;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        // Equality covers the URI, folder, file name, both flags, title and completedIntent;
        // contentIntent, extras and headers are not compared, so two requests that differ only
        // there are equal.
        DownloadRequest that = (DownloadRequest) o;

        if (keepNotification != that.keepNotification)
            return false;
        if (showNotification != that.showNotification)
            return false;
        if (completedIntent != null ? !completedIntent.equals(that.completedIntent) : that.completedIntent != null)
            return false;
        if (folderPath != null ? !folderPath.equals(that.folderPath) : that.folderPath != null)
            return false;
        if (fileName != null ? !fileName.equals(that.getFileName()) : that.fileName != null)
            return false;
        if (title != null ? !title.equals(that.title) : that.title != null)
            return false;
        if (uri != null ? !uri.equals(that.uri) : that.uri != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal requests always get equal hash
        // codes.
        int result = uri != null ? uri.hashCode() : 0;
        result = 31 * result + (folderPath != null ? folderPath.hashCode() : 0);
        result = 31 * result + (fileName != null ? fileName.hashCode() : 0);
        result = 31 * result + (showNotification ? 1 : 0);
        result = 31 * result + (keepNotification ? 1 : 0);
        result = 31 * result + (completedIntent != null ? completedIntent.hashCode() : 0);
        result = 31 * result + (title != null ? title.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // The text omits extras and headers.
        final StringBuilder sb = new StringBuilder("DownloadRequest{");
        sb.append("uri='").append(uri).append('\'');
        sb.append(", folderPath='").append(folderPath).append('\'');
        sb.append(", fileName='").append(fileName).append('\'');
        sb.append(", showNotification=").append(showNotification);
        sb.append(", keepNotification=").append(keepNotification);
        sb.append(", completedIntent=").append(completedIntent);
        sb.append(", contentIntent=").append(contentIntent);
        sb.append(", title='").append(title).append('\'');
        sb.append('}');
        return sb.toString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Write order is uri, folderPath, fileName, the two flags as ints 1 or 0, title,
        // completedIntent, contentIntent, extras, headers; createFromParcel must read the same
        // sequence.
        out.writeString(uri);
        out.writeString(folderPath);
        out.writeString(fileName);
        out.writeInt(showNotification ? 1 : 0);
        out.writeInt(keepNotification ? 1 : 0);
        out.writeString(title);
        // These helpers write a marker for a null PendingIntent, so either intent may be unset.
        PendingIntent.writePendingIntentOrNullToParcel(completedIntent, out);
        PendingIntent.writePendingIntentOrNullToParcel(contentIntent, out);
        out.writeBundle(extras);
        out.writeBundle(headers);
    }

    public static final Creator<DownloadRequest> CREATOR = new Creator<DownloadRequest>() {
        public DownloadRequest createFromParcel(Parcel in) {
            DownloadRequest request = new DownloadRequest();
            request.uri = in.readString();
            request.folderPath = in.readString();
            request.fileName = in.readString();
            // Any value other than 1 reads as false, matching the 1 or 0 written above.
            request.showNotification = in.readInt() == 1;
            request.keepNotification = in.readInt() == 1;
            request.title = in.readString();
            request.completedIntent = PendingIntent.readPendingIntentOrNullFromParcel(in);
            request.contentIntent = PendingIntent.readPendingIntentOrNullFromParcel(in);
            // readBundle replaces the empty Bundles created by the field initializers.
            request.extras = in.readBundle();
            request.headers = in.readBundle();
            return request;
        }

        public DownloadRequest[] newArray(int size) {
            return new DownloadRequest[size];
        }
    };

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Collects settings on the single DownloadRequest it creates; each setter returns the builder
     * for chaining.
     */
    public static class Builder {
        private DownloadRequest request = new DownloadRequest();

        public Builder setUri(String uri) {
            request.setUri(uri);
            return this;
        }

        /**
         * The Uri and URL overloads store the string form, so all three forms end up in the same
         * uri field.
         */
        public Builder setUri(Uri uri) {
            return setUri(uri.toString());
        }

        public Builder setUrl(URL url) {
            return setUri(url.toString());
        }

        public Builder setFolderPath(String folderPath) {
            request.setFolderPath(folderPath);
            return this;
        }

        /**
         * Stores the File's absolute path, so a relative File resolves against the process's
         * working directory.
         */
        public Builder setFolderPath(File folderPath) {
            return setFolderPath(folderPath.getAbsolutePath());
        }

        public Builder setFileName(String fileName) {
            request.setFileName(fileName);
            return this;
        }

        /**
         * Stores the file's name; the folder comes from setFolderPath or the default.
         */
        public Builder setFileName(File fileName) {
            return setFileName(fileName.getName());
        }

        public Builder setShowNotification(boolean show) {
            request.setShowNotification(show);
            return this;
        }

        public Builder setKeepNotification(boolean keep) {
            request.setKeepNotification(keep);
            return this;
        }

        public Builder setCompletedIntent(PendingIntent intent) {
            request.setCompletedIntent(intent);
            return this;
        }

        public Builder setTitle(String title) {
            request.setTitle(title);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            request.setContentIntent(intent);
            return this;
        }

        /**
         * Values go into the request's extras Bundle; an existing key is overwritten.
         */
        public Builder putExtra(String key, String value) {
            request.getExtras().putString(key, value);
            return this;
        }

        /**
         * Header names are Bundle keys, so each name holds one value and a later call with the
         * same name replaces the earlier one.
         */
        public Builder putHeader(String key, String value) {
            request.getHeaders().putString(key, value);
            return this;
        }

        /**
         * Returns the same instance every time, so setters called after build still change a
         * request already handed out.
         */
        public DownloadRequest build() {
            return request;
        }
    }
}
