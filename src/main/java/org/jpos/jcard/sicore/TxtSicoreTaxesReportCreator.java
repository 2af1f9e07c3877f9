package org.jpos.jcard.sicore;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jpos.ee.BLException;
import org.jpos.ee.CardHolderIdentificationType;
import org.jpos.jcard.Assertion;
import org.jpos.jcard.sicore.model.SicoreTransaction;

/**
 * SicoreTaxesReportCreator implementation for creating .txt file. File structure must follow DGR guidelines.
 */
final class TxtSicoreTaxesReportCreator implements SicoreTaxesReportCreator {

    /**
     * Reported when create is given a null or empty set, before any file is opened.
     */
    private static final String MSG_EX_SICORE_TRANSACTIONS_NULL_OR_EMPTY = "Sicore Transactions cannot be null/empty";
    private static final String MSG_EX_INVALID_CARDHOLDER_DOCUMENT_TYPE = "Invalid cardholder document type - should be CUIL not %s";
    private static final String MSG_EX_INVALID_FIELD_LENGTH = "Sicore - %s length cannot be greater than %s";
    /**
     * Relative path, so the file lands in the working directory and each call overwrites the
     * previous report.
     */
    private static final String FILE_PATH = "sicore_transactions_report.txt";

    /**
     * Gives 10 characters, e.g. "05/03/2021", the same width as PUBLICATION_DATE.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy");

    private static final char PAD_CHAR = '0';
    /**
     * Written explicitly so every record ends in CRLF whatever the platform line separator is.
     */
    private static final String NEW_LINE = "\r\n";

    // This field represents the voucher code for the debits on Sicore by DGR
    private static final String VOUCHER_CODE_DEBITS = "05";

    // This field represents the voucher code for the credits on Sicore by DGR
    private static final String VOUCHER_CODE_CREDITS = "03";

    /**
     * Fixed value - means on how the data of amounts will be present on file
     */
    private static final String OPERATION_CODE = "2";

    /**
     * Fixed value - 00 means "initial retention"
     */
    private static final String CONDITION_CODE = "00";

    /**
     * Fixed string that indicates there is no exclusion percentage on taxes
     */
    private static final String EXCLUSION_PERCENTAGE = "000.00";

    /**
     * Fixed value on how much of the withheld tax will be credited to the DGR
     */
    private static final String RETENTION_PRACTICED_TO_SUBJECTS = "0";

    /**
     * Ten blanks, matching the width of a dd/MM/yyyy date.
     */
    private static final String PUBLICATION_DATE = "          ";

    // This field represents the document type for CUILs
    private static final String CUIL_DOCUMENT_CODE = "86";

    /**
     * Fourteen blanks, keeping the fixed record width.
     */
    private static final String ORIGINAL_CERTIFICATE_NUMBER = "              ";

    /**
     * Writes one fixed-width line per transaction. Every record is built before the file is
     * opened, so one bad transaction fails the whole call and nothing new is written.
     */
    @Override
    public File create(Set<SicoreTransaction> sicoreTransactions) throws IOException, BLException {
        if (CollectionUtils.isEmpty(sicoreTransactions)) {
            throw new BLException("sys.error.txn", MSG_EX_SICORE_TRANSACTIONS_NULL_OR_EMPTY);
        }
        List<String> dataToWrite = generateDataToWriteFile(sicoreTransactions);
        return createFile(dataToWrite);
    }

    /**
     * Line order follows the set's iteration order, which a hash-based set does not fix.
     */
    private List<String> generateDataToWriteFile(Set<SicoreTransaction> sicoreTransactions) throws BLException {
        List<String> dataToWrite = new ArrayList<>();
        for (SicoreTransaction txn : sicoreTransactions) {
            dataToWrite.add(transformSicoreTransactionToString(txn));
        }
        return dataToWrite;
    }

    /**
     * Each field is padded to a fixed width. When every field fits, a record is 145 characters
     * before CRLF: 2+10+16+16+4+3+1+14+10+2+1+14+6+10+2+20+14. Any failure, including a length
     * check, is rethrown with the tranlog id.
     */
    private String transformSicoreTransactionToString(SicoreTransaction txn) throws BLException {
        try {
            return new StringBuilder(getVoucherCode(txn))
                    .append(getDate(txn)) // Date that the voucher was received by DGR
                    .append(getVoucherNumber(txn)) // Voucher number, taken from the transaction id
                    .append(getTotalAmount(txn)) // Total amount of the transaction including taxes and vat
                    .append(getTaxCode(txn)) // Tax code associated with the transaction
                    .append(getTaxRegime(txn)) // Tax regime associated with the transaction
                    .append(OPERATION_CODE) // Fixed value - means on how the data of amounts will be present on file
                    .append(txn.isCredit() ? getBaseAmountWithoutTax(txn) : getTaxAmount(txn))  // Base amount without taxes. WHEN CREDIT TAX AMOUNT WHEN DEBIT
                    .append(getDate(txn)) // Date when the taxes were paid to DGR
                    .append(CONDITION_CODE) // 00 means "initial retention"
                    .append(RETENTION_PRACTICED_TO_SUBJECTS) // Fixed value on how much of the withheld tax will be credited to the DGR
                    .append(getTaxAmount(txn)) // Tax amount
                    .append(EXCLUSION_PERCENTAGE) // Fixed string that indicates there is no exclusion percentage on taxes
                    .append(PUBLICATION_DATE) // Blank publication date
                    .append(getCardHolderDocumentType(txn)) // 86 for CUIL
                    .append(getCardHolderIdentification(txn)) // Att: There is no validation defined about the Live/Dead document code
                    .append(ORIGINAL_CERTIFICATE_NUMBER) // Blank original certificate number
                    .toString();
        } catch (Exception ex) {
            throw new BLException("sys.error.txn", "Failed to process sicore for transaction id: '" + txn.getTranlog().getId() + "'", ex);
        }
    }

    private String getVoucherCode(SicoreTransaction transaction) {
        return transaction.isCredit() ? VOUCHER_CODE_DEBITS : VOUCHER_CODE_CREDITS;
    }

    private String getDate(SicoreTransaction transaction) {
        return DATE_FORMAT.format(transaction.getDate());
    }

    private String getVoucherNumber(SicoreTransaction transaction) throws BLException {
        // leftPad leaves a longer string unchanged, so without this check an oversized value would
        // shift every later field.
        validateFieldLength(transaction.getId().toString(), "transaction id", 16);
        return StringUtils.leftPad(transaction.getId().toString(), 16, PAD_CHAR);
    }

    /**
     * BigDecimal.toString keeps the scale, e.g. 123.45 becomes "0000000000123.45" (16 chars).
     * 123.4 gives a different string.
     */
    private String getTotalAmount(SicoreTransaction transaction) throws BLException {
        validateFieldLength(transaction.getTransactionAmount().toString(), "transaction amount", 16);
        return StringUtils.leftPad(transaction.getTransactionAmount().toString(), 16, PAD_CHAR);
    }

    private String getBaseAmountWithoutTax(SicoreTransaction transaction) throws BLException {
        validateFieldLength(transaction.getBaseAmount().toString(), "transaction base amount", 14);
        return StringUtils.leftPad(transaction.getBaseAmount().toString(), 14, PAD_CHAR);
    }

    private String getTaxAmount(SicoreTransaction transaction) throws BLException {
        validateFieldLength(transaction.getTaxAmount().toString(), "tax amount", 14);
        return StringUtils.leftPad(transaction.getTaxAmount().toString(), 14, PAD_CHAR);
    }

    private String getTaxCode(SicoreTransaction transaction) throws BLException {
        validateFieldLength(String.valueOf(transaction.getTaxCode()), "tax code", 4);
        return StringUtils.leftPad(String.valueOf(transaction.getTaxCode()), 4, PAD_CHAR);
    }

    private String getTaxRegime(SicoreTransaction transaction) throws BLException {
        validateFieldLength(String.valueOf(transaction.getTaxRegimeCode()), "tax regime", 3);
        return StringUtils.leftPad(String.valueOf(transaction.getTaxRegimeCode()), 3, PAD_CHAR);
    }

    /**
     * Only CUIL is accepted, compared case-insensitively. Any other type aborts the whole report.
     */
    private String getCardHolderDocumentType(SicoreTransaction transaction) throws BLException {
        if (transaction.getCardHolderIdentification().getType().equalsIgnoreCase(CardHolderIdentificationType.CUIL.name())) {
            return CUIL_DOCUMENT_CODE;
        }

        throw new BLException("sys.error.txn", String.format(MSG_EX_INVALID_CARDHOLDER_DOCUMENT_TYPE, transaction.getCardHolderIdentification().getType()));
    }

    /**
     * The number is padded to 20 characters as stored, with no digit or format check.
     */
    private String getCardHolderIdentification(SicoreTransaction transaction) throws BLException {
        validateFieldLength(transaction.getCardHolderIdentification().getNumber(), "cardholder document number", 20);
        return StringUtils.leftPad(transaction.getCardHolderIdentification().getNumber(), 20, PAD_CHAR);
    }

    private File createFile(List<String> dataToWrite) throws IOException {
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

    /**
     * The field must be non-null. Equal to size passes, one character more fails.
     */
    private void validateFieldLength(final String field, final String fieldName, int size) throws BLException {
        Assertion.assertFalse(field.length() > size, "sys.error.txn", String.format(MSG_EX_INVALID_FIELD_LENGTH, fieldName, size));
    }
}
