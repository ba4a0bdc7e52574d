/*
 * Formats a millisecond epoch time as hours, minutes and seconds, then an unpadded day.month.year,
 * in the device's default time zone.
 */
package gr.norveto.totalschooldevelopmentdriver.utilities;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utilities {
    public static String convertTimeToHumanReadable(long time) {
        Date date = new Date(time);
        Format format = new SimpleDateFormat("HH:mm:ss d.M.yyyy", new Locale("el"));
        return format.format(date);
    }
}
