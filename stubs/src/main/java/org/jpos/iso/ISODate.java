// Stand-in for org.jpos.iso.ISODate (jPOS), written from this project's callers.
package org.jpos.iso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ISODate {
    private static final long HALF_YEAR = 183L * 24 * 3600 * 1000;

    public static String formatDate(Date d, String pattern) {
        return new SimpleDateFormat(pattern).format(d);
    }
    /** Field 7 form, MMddHHmmss. */
    public static String getDateTime(Date d) {
        return formatDate(d, "MMddHHmmss");
    }
    /** Parses yyyyMMddHHmmss, or MMddHHmmss taking the year that puts the date nearest to now. */
    public static Date parseISODate(String s) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
            f.setLenient(false);
            if (s.length() == 14)
                return f.parse(s);
            Calendar now = Calendar.getInstance();
            Date d = f.parse(now.get(Calendar.YEAR) + s);
            Calendar c = Calendar.getInstance();
            c.setTime(d);
            if (d.getTime() - now.getTimeInMillis() > HALF_YEAR)
                c.add(Calendar.YEAR, -1);
            else if (now.getTimeInMillis() - d.getTime() > HALF_YEAR)
                c.add(Calendar.YEAR, 1);
            return c.getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException("invalid date '" + s + "'", e);
        }
    }
}
