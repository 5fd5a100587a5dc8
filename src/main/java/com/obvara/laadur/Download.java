/*
 * Carries one download's state: a random id, the bytes written so far, the total size and the
 * target file path, plus the DownloadRequest that produced it. Laadur.start creates it and it
 * reaches the service inside an Intent as a Parcelable. The worker then updates size and
 * downloaded in place while listeners read them. Value equality over all five fields lets
 * NotificationHelper find a download in its list.
 */
package com.obvara.laadur;

import android.os.Parcel;
import android.os.Parcelable;

public class Download implements Parcelable {
    public String id;
    /**
     * size is -1 until the server answers, then the response entity's content length, which can
     * itself be -1 when unknown; downloaded counts the bytes written so far.
     */
    public long size, downloaded;
    public DownloadRequest request;
    public String filePath;

    public static final Creator<Download> CREATOR = new Creator<Download>() {
        @Override
        public Download createFromParcel(Parcel source) {
            Download download = new Download();
            // Fields are read in the exact order writeToParcel writes them: id, size, downloaded,
            // filePath, request; changing one side alone shifts every later read.
            download.id = source.readString();
            download.size = source.readLong();
            download.downloaded = source.readLong();
            download.filePath = source.readString();
            download.request = source.readParcelable(DownloadRequest.class.getClassLoader());
            return download;
        }

        @Override
        public Download[] newArray(int size) {
            return new Download[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeLong(this.size);
        dest.writeLong(this.downloaded);
        dest.writeString(this.filePath);
        dest.writeParcelable(this.request, flags);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        Download download = (Download) o;

        if (downloaded != download.downloaded)
            return false;
        if (size != download.size)
            return false;
        if (filePath != null ? !filePath.equals(download.filePath) : download.filePath != null)
            return false;
        if (id != null ? !id.equals(download.id) : download.id != null)
            return false;
        if (request != null ? !request.equals(download.request) : download.request != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (int) (size ^ (size >>> 32));
        result = 31 * result + (int) (downloaded ^ (downloaded >>> 32));
        result = 31 * result + (filePath != null ? filePath.hashCode() : 0);
        result = 31 * result + (request != null ? request.hashCode() : 0);
        return result;
    }
}
