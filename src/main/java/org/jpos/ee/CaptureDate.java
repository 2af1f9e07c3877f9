/*
 * Computes the capture date, the calendar day of the next daily cutover, and caches it for at most
 * a minute so the day flips at cutover. The cutover time comes from the cutover property, or
 * 22:45:00 before configuration; initService primes the cache and registers the bean by name.
 */
package org.jpos.ee;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.jpos.q2.QBeanSupport;
import org.jpos.util.NameRegistrar;

public class CaptureDate extends QBeanSupport implements CaptureDateMBean {
    public static String DEFAULT_CUTOVER = "22:45:00";
    public static final long ONEDAY = 24*60*60*1000L;         // one day
    public static final long TIMEOUT = 60*1000L;    // don't cache longer than 60 seconds
    private volatile Date captureDate;
    private volatile long expire;

    @Override
    public void initService() {
        captureDate = getCaptureDate();
        NameRegistrar.register (getName(), this);
    }

    @Override
    public void destroyService() {
        NameRegistrar.unregister(getName());
    }

    public Date getCaptureDate() {
        long now = System.currentTimeMillis();
        if (now < expire)
            return captureDate;

        synchronized(this) {
            Date cutover = getCutover();
            Calendar cal = new GregorianCalendar();
            cal.setTime(cutover);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            captureDate = cal.getTime();
            // Caching stops at the cutover: at 22:44:30 with a 22:45 cutover the cache lasts 30
            // seconds, after which the next cutover is tomorrow and the date moves ahead one day.
            long timeout = Math.min (cutover.getTime() - now, TIMEOUT);
            expire = now + timeout;
        }
        return captureDate;
    }

    public Date getCutover() {
        // Appending :00:00 lets a setting of "23" or "23:30" parse as 23:00:00 or 23:30:00; the
        // default is used as is when cfg is null.
        String s = (cfg != null) ? cfg.get ("cutover", DEFAULT_CUTOVER) + ":00:00" : DEFAULT_CUTOVER;
        int hh = Integer.parseInt(s.substring(0,2));
        int mm = Integer.parseInt(s.substring(3,5));
        int ss = Integer.parseInt(s.substring(6,8));
        Date now = new Date();
        Calendar cal = new GregorianCalendar();
        cal.setTime (now);
        cal.set (Calendar.HOUR_OF_DAY, hh);
        cal.set (Calendar.MINUTE, mm);
        cal.set (Calendar.SECOND, ss);
        Date when = cal.getTime();
        if (when.before(now)) 
            when = new Date (when.getTime() + ONEDAY);
        return when;
    }
}
