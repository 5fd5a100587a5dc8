/*
 * Formats a Calendar with day name, day, month, year, 24-hour time and numeric zone offset in the
 * default locale, or returns a fixed text for null.
 */
package mobi.evraren.guideu.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DateUtil {

    public static String getCalendarString(Calendar cal) {
        if (cal == null)
            return "No calendar";
        DateFormat serverDateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.getDefault());
        return serverDateFormat.format(cal.getTime());
    }

}
