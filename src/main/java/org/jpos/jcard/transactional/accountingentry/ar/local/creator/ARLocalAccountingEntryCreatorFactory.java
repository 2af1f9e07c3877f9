/*
 * Static factory that exposes the package-private local entry creator; each call returns a new
 * instance.
 */
package org.jpos.jcard.transactional.accountingentry.ar.local.creator;

public final class ARLocalAccountingEntryCreatorFactory {

    private ARLocalAccountingEntryCreatorFactory() {
    }

    public static ARLocalAccountingEntryCreator getInstance() {
        return new LocalAccountingEntryCreator();
    }
}
