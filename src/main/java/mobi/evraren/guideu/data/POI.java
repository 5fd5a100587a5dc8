package mobi.evraren.guideu.data;

import java.util.Date;

import mobi.evraren.guideu.util.Util;

/**
 * Point of interest on the map, adding a category id and icon filename to the shared database
 * fields.
 */
public class POI extends BaseDbObject {

    private static final long serialVersionUID = -4239083631074141876L;

    private int categoryId;
    private String iconFilename;

    public POI(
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

    public int getCategoryId() {
        return categoryId;
    }

    public Date getTimeAndDate() {
        // Parses openDateTime anew on each call with the database date-time converter, as Event
        // does.
        return Util.dbObjectTimeAndDateToDateObject(openDateTime);
    }

    public String getIconFilename() {
        return iconFilename;
    }

}
