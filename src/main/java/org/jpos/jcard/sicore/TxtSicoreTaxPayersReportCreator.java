/*
 * Writes SICORE tax payers as fixed-width text lines, one per payer in the set's iteration order,
 * each ending in CRLF. A line joins eight fields in a fixed order: identification (11), name (20),
 * street (15), street number (5), locality (20), state code (2), postal code (8) and document type
 * (2), 83 characters in all. Free-text fields are truncated or space-padded, while the others are
 * length-checked and rejected when too long. The lines go to one fixed relative file that each
 * call overwrites, and that file is returned.
 */
package org.jpos.jcard.sicore;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jpos.ee.BLException;
import org.jpos.ee.CardHolderIdentificationType;
import org.jpos.jcard.Assertion;
import org.jpos.jcard.sicore.model.SicoreTaxPayer;

final class TxtSicoreTaxPayersReportCreator implements SicoreTaxPayersReportCreator {
    private static final String MSG_EX_INVALID_TAX_PAYERS_EMPTY = "Sicore Payers list cannot be null/empty";
    private static final String MSG_EX_INVALID_FIELD_LENGTH = "Sicore - %s length cannot be greater than %s";
    private static final String MSG_EX_INVALID_CARDHOLDER_DOCUMENT_TYPE = "Invalid cardholder document type - should be CUIL not %s";
    private static final String MSG_EX_INVALID_CARDHOLDER_STATE= "Invalid cardholder state %s";
    private static final String MSG_EX_INVALID_SICORE_STATE_CODE= "sicore state code length greater than allowed";

    /**
     * Written after every record, the last one included, so the file ends with CRLF.
     */
    private static final String NEW_LINE = "\r\n";
    /**
     * Resolved against the process working directory; each create call rewrites this same file.
     */
    private static final String FILE_PATH = "sicore_tax_payers.txt";
    private static final char SPACE_PAD = ' ';
    private static final char ZERO_PAD = '0';
    private static final String CUIL_DOCUMENT_CODE = "86";


    @Override
    public File create(Set<SicoreTaxPayer> sicoreTaxPayers) throws IOException, BLException {
        validateNotEmptyTaxPayers(sicoreTaxPayers);

        List<String> dataToWrite = generateDataToWriteFile(sicoreTaxPayers);
        return createFile(dataToWrite);
    }

    private List<String> generateDataToWriteFile(Set<SicoreTaxPayer> sicoreTaxPayers) throws BLException {
        List<String> dataToWrite = new ArrayList<>();

        for (SicoreTaxPayer payer : sicoreTaxPayers) {
            dataToWrite.add(transformSicoreTaxPayerToString(payer));
        }

        return dataToWrite;
    }

    /**
     * Any failure in a field is rewrapped with the payer id: a length check, an unknown state, a
     * non-CUIL document or a null value. The first bad payer stops the whole report.
     */
    private String transformSicoreTaxPayerToString(SicoreTaxPayer payer) throws BLException {
        try {
            return new StringBuilder(getIdentification(payer))
                    .append(getBusinessName(payer))
                    .append(getStreet(payer))
                    .append(getStreetNumber(payer))
                    .append(getLocality(payer))
                    .append(getStateCode(payer))
                    .append(getPostalCode(payer))
                    .append(getDocumentType(payer))
                    .toString();
        } catch (Exception ex) {
            throw new BLException(
                    "sys.error.txn",
                    "Failed to process sicore for cardholder id: '" + payer.getId() + "'",
                    ex
            );
        }
    }

    private File createFile(List<String> dataToWrite) throws IOException {
        // FileWriter uses the platform default charset and truncates an existing file.
        try (BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(FILE_PATH))) {
            for (String s : dataToWrite) {
                bufferedWriter.write(s);
                newLine(bufferedWriter);
            }
        }

        return new File(FILE_PATH);
    }

    private void newLine(BufferedWriter bufferedWriter) throws IOException {
        bufferedWriter.write(NEW_LINE);
    }

    private void validateNotEmptyTaxPayers(Set<SicoreTaxPayer> sicoreTaxPayers) throws BLException {
        if (CollectionUtils.isEmpty(sicoreTaxPayers)) {
            throw new BLException(
                    "sys.error.txn",
                    MSG_EX_INVALID_TAX_PAYERS_EMPTY
            );
        }
    }

    private String getIdentification(SicoreTaxPayer payer) throws BLException {
        validateFieldLength(payer.getIdentification().getNumber(), "cardholder identification", 11);

        // Example: number "123" becomes "00000000123"; an 11-character number passes unchanged.
        return StringUtils.leftPad(payer.getIdentification().getNumber(), 11, ZERO_PAD);
    }

    private String getBusinessName(SicoreTaxPayer payer) {
        // Last name, one space, first name, each trimmed; for example "Abc" and "Def" give "Abc
        // Def" plus 13 spaces, and anything past 20 characters is cut.
        String businessName = payer.getLastName().trim().concat(" ").concat(payer.getFirstName().trim());

        if (businessName.length() > 20) {
            return businessName.substring(0, 20);
        }

        return StringUtils.rightPad(businessName, 20, SPACE_PAD);
    }

    private String getStreet(SicoreTaxPayer payer) {
        // Longer values are cut to 15 and shorter ones space-padded on the right, so the field is
        // exactly 15 wide.
        if (payer.getFiscalAddress().getStreet().length() > 15) {
            return payer.getFiscalAddress().getStreet().substring(0, 15);
        }

        return StringUtils.rightPad(payer.getFiscalAddress().getStreet(), 15, SPACE_PAD);
    }

    /**
     * Validated, not truncated: more than 5 characters rejects the payer.
     */
    private String getStreetNumber(SicoreTaxPayer payer) throws BLException {
        validateFieldLength(payer.getFiscalAddress().getNumber(), "number street", 5);

        return StringUtils.rightPad(payer.getFiscalAddress().getNumber(), 5, SPACE_PAD);
    }

    private String getStateCode(SicoreTaxPayer payer) throws BLException {
        // Maps the state code through SicoreStateCodes, e.g. AR-C gives "0", padded to "00", and
        // AR-V gives "24". An unmapped state, null included, throws with the state in the message.
        String code = SicoreStateCodes
                .getCode(payer.getFiscalAddress().getState())
                .orElseThrow(() -> new BLException("sys.error.txn", String.format(MSG_EX_INVALID_CARDHOLDER_STATE, payer.getFiscalAddress().getState())));

        if (code.length() > 2) {
            throw new BLException("sys.error.txn", MSG_EX_INVALID_SICORE_STATE_CODE);
        }

        return StringUtils.leftPad(code, 2, ZERO_PAD);
    }

    private String getPostalCode(SicoreTaxPayer payer) throws BLException {
        validateFieldLength(payer.getFiscalAddress().getPostalCode(), "postal code", 8);

        return StringUtils.rightPad(payer.getFiscalAddress().getPostalCode(), 8, SPACE_PAD);
    }

    private String getLocality(SicoreTaxPayer payer) {
        // Same cut-or-pad rule as the street, at width 20.
        if (payer.getFiscalAddress().getLocality().length() > 20) {
            return payer.getFiscalAddress().getLocality().substring(0, 20);
        }

        return StringUtils.rightPad(payer.getFiscalAddress().getLocality(), 20, SPACE_PAD);
    }

    private String getDocumentType(SicoreTaxPayer payer) throws BLException {
        // Compared case-insensitively with the enum name, so "cuil" passes; every other type
        // rejects the record.
        if (payer.getIdentification().getType().equalsIgnoreCase(CardHolderIdentificationType.CUIL.name())) {
            return CUIL_DOCUMENT_CODE;
        }

        throw new BLException(
                "sys.error.txn",
                String.format(MSG_EX_INVALID_CARDHOLDER_DOCUMENT_TYPE, payer.getIdentification().getType())
        );
    }

    /**
     * Only the length is checked, not the characters; a null field throws NullPointerException,
     * which the record builder wraps. Example message: "Sicore - postal code length cannot be
     * greater than 8".
     */
    private void validateFieldLength(String field, String fieldName, int size) throws BLException {
        Assertion.assertFalse(
                field.length() > size,
                "sys.error.txn",
                String.format(MSG_EX_INVALID_FIELD_LENGTH, fieldName, size)
        );
    }
}
