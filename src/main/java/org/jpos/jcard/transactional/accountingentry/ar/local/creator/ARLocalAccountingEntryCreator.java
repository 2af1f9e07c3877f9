/*
 * Turns one local entry input into its credit, debit and fee entries.
 */
package org.jpos.jcard.transactional.accountingentry.ar.local.creator;

public interface ARLocalAccountingEntryCreator {

    ARLocalAccountingEntry create(ARLocalAccountingEntryInput input);
}
