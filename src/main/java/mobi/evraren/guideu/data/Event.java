package mobi.evraren.guideu.data;

import java.util.Date;

import mobi.evraren.guideu.util.Util;

/**
 * Map object for an event, adding a category id and icon filename to the shared fields. Its
 * openDateTime string is parsed on demand into either a full timestamp or a date.
 */
public class Event extends BaseDbObject {

    private static final long serialVersionUID = -4239083631084243456L;

    private int categoryId;
    private String iconFilename;

    public Event(
            int id,
            int isMustSee,
            String address,
            String openDateTime,
            String infoFieldsJson,
            String geomJson,
            int categoryId,
            String iconFilename) {

        super(
                id,
                isMustSee,
                address,
                openDateTime,
                infoFieldsJson,
                geomJson);

        this.categoryId = categoryId;
        this.iconFilename = iconFilename;
    }

    public Date getTimeAndDate() {
        // Parses openDateTime anew on each call with the database date-time converter.
        return Util.dbObjectTimeAndDateToDateObject(openDateTime);
    }

    public Date getDate() {
        // Reads the same source string but parses it with the event-date converter; both getters
        // depend on the format of openDateTime.
        return Util.eventDateToDateObject(openDateTime);
    }

    public int getCategoryId() {
        return categoryId;
    }

    public String getIconFilename() {
        return iconFilename;
    }
}
