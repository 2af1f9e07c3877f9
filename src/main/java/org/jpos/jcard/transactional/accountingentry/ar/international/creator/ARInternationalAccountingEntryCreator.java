/*
 * Contract for turning one conversion input into a complete international accounting entry.
 */
package org.jpos.jcard.transactional.accountingentry.ar.international.creator;

public
interface ARInternationalAccountingEntryCreator {
    ARInternationalAccountingEntry create(final ARInternationalAccountingEntryInput input);
}
