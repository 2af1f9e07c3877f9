/*
 * Contract for turning a set of SICORE tax payers into a report file, failing with IOException or
 * BLException.
 */
package org.jpos.jcard.sicore;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import org.jpos.ee.BLException;
import org.jpos.jcard.sicore.model.SicoreTaxPayer;

public interface SicoreTaxPayersReportCreator {
    File create(Set<SicoreTaxPayer> sicoreTaxPayers) throws IOException, BLException;
}
