/*
 * Formats a Date as SQL datetime text in UTC. Each call makes its own SimpleDateFormat, because
 * that class is not thread-safe and so no formatter is shared between threads.
 */
package tellevia.sql;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;

public class SQLTimeFormatConverter {

    private SQLTimeFormatConverter() {
    }

    /**
     * A DATETIME literal in UTC, e.g. "2008-04-01 12:30:00".
     */
    public static String convertDateToString(Date date) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(new SimpleTimeZone(0, "UTC"));
        return f.format(date);
    }
}
