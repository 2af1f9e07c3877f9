/*
 * Unchecked exception for failures while building conversion fees, optionally wrapping the
 * underlying cause, so callers need not declare it.
 */
package org.jpos.jcard.transactional.accountingentry.ar.international.tax;

public final class ARConversionFeeCreatorException extends RuntimeException {

    public ARConversionFeeCreatorException(final String message) {
        super(message);
    }

    public ARConversionFeeCreatorException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
