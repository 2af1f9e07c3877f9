/*
 * Contract for turning a set of SICORE tax transactions into a report file, failing with
 * IOException or BLException.
 */
package org.jpos.jcard.sicore;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import org.jpos.ee.BLException;
import org.jpos.jcard.sicore.model.SicoreTransaction;

public interface SicoreTaxesReportCreator {
    File create(Set<SicoreTransaction> sicoreTransactions) throws IOException, BLException;
}
