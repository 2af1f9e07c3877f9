/*
 * Holds a date range for a report request, built by Jackson from two JSON strings. The constructor
 * parses each value as an ISO local date (four-digit year, month, day), rejects null or unparsable
 * input, and then checks the order of the range. Every failure is a BLException with code
 * invalid.request, so no instance exists with a bad range.
 */
package org.jpos.jcard.sicore.request;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.jpos.ee.BLException;
import org.jpos.jcard.Assertion;

public class CreateArSicoreReportRequest {

    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ISO_LOCAL_DATE;
    private final LocalDate from;
    private final LocalDate to;

    @JsonCreator
    public CreateArSicoreReportRequest(@JsonProperty("from") String rawFrom, @JsonProperty("to") String rawTo) throws BLException {
        from = convertFromToDate(rawFrom);
        to = convertToDate(rawTo);

        // Runs only after both fields are assigned, since the comparison reads them.
        validateDates();
    }

    public LocalDate getFrom() {
        return from;
    }

    public LocalDate getTo() {
        return to;
    }

    private void validateDates() throws BLException {
        // Equal dates pass, so a one-day range is allowed; only a 'from' strictly later than 'to'
        // fails.
        if (from.compareTo(to) > 0) {
            throw new BLException("invalid.request", "'from' cannot be after 'to'");
        }
    }

    private LocalDate convertFromToDate(String rawDate) throws BLException {
        // Checked before parsing so that a null gets its own message instead of falling into the
        // generic catch below.
        Assertion.assertNotNull(rawDate, () -> new BLException("invalid.request", "'from' date cannot be null"));
        try {
            return LocalDate.parse(rawDate, FORMATTER);
        } catch (Exception ex) {
            throw new BLException("invalid.request", "Invalid date '" + rawDate + "'");
        }
    }

    private LocalDate convertToDate(String rawDate) throws BLException {
        Assertion.assertNotNull(rawDate, () -> new BLException("invalid.request", "'to' date cannot be null"));
        try {
            return LocalDate.parse(rawDate, FORMATTER);
        } catch (Exception ex) {
            throw new BLException("invalid.request", "Invalid date '" + rawDate + "'");
        }
    }
}
