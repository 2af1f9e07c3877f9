// Stand-in for org.jpos.ee.DateRange (jPOS-EE), written from this project's callers.
package org.jpos.ee;

import java.time.LocalDate;

public record DateRange(LocalDate from, LocalDate to) {
}
