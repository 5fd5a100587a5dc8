package mobi.evraren.guideu.data;

import java.io.Serializable;
import java.util.Date;

import mobi.evraren.guideu.util.Util;

/**
 * Read-only news item: no constructor or setter here fills its fields, and getDate parses the date
 * string on each call.
 */
public class News implements Serializable {

    private static final long serialVersionUID = -4239083631074187706L;

    private String title;
    private String link;
    private String content;
    private String date;
    private String[] images;

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }

    public String getContent() {
        return content;
    }

    public Date getDate() {
        return Util.ZULUTimeToDateObject(date);
    }

    public String getImageUrl() {
        // Returns the first image, or null when the array is null or empty.
        return images != null && images.length != 0 ? images[0] : null;
    }
}
