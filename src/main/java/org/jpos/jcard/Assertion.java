/*
 * Static guard helpers for the transaction participants. The String variants throw BLException
 * carrying the given result code and optional detail, and the Supplier variants throw whatever
 * exception the supplier builds. Each method reduces its condition to a boolean and passes it to
 * assertTrue or check.
 */
package org.jpos.jcard;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.jpos.ee.BLException;

/**
 * Checks that throw a {@link BLException} with the given result code, or the supplied exception
 */
public final class Assertion {
    private Assertion() { }

    public static void assertNotNull(Object o, String rc) throws BLException {
        assertTrue(o != null, rc);
    }

    public static void assertNotNull(Object o, String rc, String detail) throws BLException {
        assertTrue(o != null, rc, detail);
    }

    public static <X extends Throwable> void assertNotNull(Object o, Supplier<X> e) throws X {
        check(o != null, e);
    }

    public static void assertTrue(boolean b, String rc) throws BLException {
        if (!b)
            throw new BLException(rc);
    }

    public static void assertTrue(boolean b, String rc, String detail) throws BLException {
        if (!b)
            throw new BLException(rc, detail);
    }

    public static void assertFalse(boolean b, String rc, String detail) throws BLException {
        assertTrue(!b, rc, detail);
    }

    public static void assertNotEmpty(Collection<?> c, String rc) throws BLException {
        assertTrue(c != null && !c.isEmpty(), rc);
    }

    public static <X extends Throwable> void assertNotEmpty(Collection<?> c, Supplier<X> e) throws X {
        check(c != null && !c.isEmpty(), e);
    }

    public static <X extends Throwable> void assertNotZero(BigDecimal v, Supplier<X> e) throws X {
        // A null value throws NullPointerException rather than the supplied exception, so
        // assertNotNullNorZero covers the case where null is possible.
        check(v.signum() != 0, e);
    }

    public static <X extends Throwable> void assertNotNullNorZero(BigDecimal v, Supplier<X> e) throws X {
        // Zero at any scale, such as 0.00, fails because signum ignores scale.
        check(v != null && v.signum() != 0, e);
    }

    public static <X extends Throwable> void assertNotNullOrEmpty(String s, Supplier<X> e) throws X {
        // An empty or null string fails, but a blank one such as a single space passes.
        check(StringUtils.isNotEmpty(s), e);
    }

    private static <X extends Throwable> void check(boolean b, Supplier<X> e) throws X {
        // The exception is built only when the check fails, so the supplier costs nothing on
        // success.
        if (!b)
            throw e.get();
    }
}
