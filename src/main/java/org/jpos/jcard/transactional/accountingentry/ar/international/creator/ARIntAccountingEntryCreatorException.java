/*
 * Unchecked exception of the international entry creator, thrown when a configured account lookup
 * fails; the two-argument form keeps the cause.
 */
package org.jpos.jcard.transactional.accountingentry.ar.international.creator;

public final
class ARIntAccountingEntryCreatorException extends RuntimeException {
    public
    ARIntAccountingEntryCreatorException(final String message) {
        super(message);
    }

    public
    ARIntAccountingEntryCreatorException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
