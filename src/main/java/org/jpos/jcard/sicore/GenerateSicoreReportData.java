/*
 * Builds SICORE report data for a date range from completed transactions not yet reported. For
 * each transaction and each tax account it looks for GL entries on that account in layer 32 and
 * turns them into a SicoreTransaction plus a SicoreTaxPayer for the cardholder. A transaction that
 * was not reversed uses its own first matching entry and currency conversion. A reversed one is
 * reported through its reversal transaction's entries and conversion, and only when the reversal
 * holds exactly two entries on that account. It needs SICORE_REQUEST and SICORE_PROCESS in the
 * context, stores a SicoreReport under SICORE_DATA, and throws if nothing was found.
 */
package org.jpos.jcard.sicore;

import static java.lang.Integer.parseInt;
import static org.jpos.jcard.conversion.TaxType.resolveTaxType;
import static org.jpos.jcard.helper.CardholderHelper.getCuil;
import static org.jpos.jcard.helper.CardholderHelper.getLegalAddress;

import java.time.ZoneId;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.jpos.ee.BLException;
import org.jpos.ee.CardHolderIdentification;
import org.jpos.ee.CurrencyConversion;
import org.jpos.ee.DB;
import org.jpos.ee.TranLog;
import org.jpos.ee.TranLogManager;
import org.jpos.gl.FinalAccount;
import org.jpos.gl.GLEntry;
import org.jpos.jcard.JCardTxnSupport;
import org.jpos.jcard.conversion.TaxType;
import org.jpos.jcard.sicore.model.SicoreReport;
import org.jpos.jcard.sicore.model.SicoreTaxPayer;
import org.jpos.jcard.sicore.model.SicoreTransaction;
import org.jpos.jcard.sicore.request.CreateArSicoreReportRequest;
import org.jpos.transaction.Context;

public class GenerateSicoreReportData extends JCardTxnSupport {

    /**
     * Only GL entries whose layer equals this value are taken as tax entries.
     */
    private static final short FINAL_LAYER = 32;

    private final SicoreTaxAccountsProvider taxAccountsProvider;

    public GenerateSicoreReportData() {
        this.taxAccountsProvider = new SicoreTaxAccountsProvider();
    }

    /**
     * Lets the caller supply the tax-account provider in place of the default one.
     */
    public GenerateSicoreReportData(SicoreTaxAccountsProvider taxAccountsProvider) {
        this.taxAccountsProvider = taxAccountsProvider;
    }

    @Override
    protected int doPrepare(long id, Context ctx) throws BLException {
        validateDataRequiredIsPresentInCtx(ctx);
        // SICORE_REQUEST must be a CreateArSicoreReportRequest, or the cast throws
        // ClassCastException.
        var request = (CreateArSicoreReportRequest) ctx.get("SICORE_REQUEST");

        var db = getDB(ctx);

        var tranLogs = findTransactionsWithinDates(db, request);

        var taxesAccounts = getTaxesAccounts(db);

        // LinkedHashSets keep insertion order and drop items that are equal; a cardholder with
        // several taxed entries is kept once only if SicoreTaxPayer equality says so.
        var taxTransactions = new LinkedHashSet<SicoreTransaction>();
        var taxPayers       = new LinkedHashSet<SicoreTaxPayer>();

        for (var tranLog : tranLogs) {

            if (wasReversed(tranLog)) {

                // If the reversal transaction is missing, this is logged and the whole transaction
                // is skipped, with no tax reported for it.
                var txnReversal = getTranlogManager(db).byId(tranLog.getReversalId());
                if (txnReversal == null) {
                    ctx.log("tranlog reversal id: " + tranLog.getReversalId() + " was not found");
                    continue;
                }
                for(var taxAccount : taxesAccounts.entrySet()) {

                    var glEntriesReversal = findTaxEntriesInFinalLayer(txnReversal, taxAccount);

                    // Exactly two entries on this account in the reversal mark a partial reversal.
                    // Any other count (for example 0, 1 or 3) skips this tax account.
                    if(wasNotPartialReversal(glEntriesReversal))
                        continue;

                    var entryPartialReversed = getEntryPartialReversed(glEntriesReversal);

                    // If neither of the two entries is strictly positive, this throws BLException
                    // with sys.error.txn.
                    assertFalse(entryPartialReversed.isEmpty(), "sys.error.txn", "Could not find partial reversed for tranlog " + tranLog.getId());

                    // The conversion comes from the reversal transaction, but the
                    // SicoreTransaction and the taxpayer are built from the original tranLog.
                    var currencyConversion = getConversion(txnReversal);

                    var transaction = createTransaction(tranLog, taxAccount.getKey(), entryPartialReversed.get(), currencyConversion);
                    taxTransactions.add(transaction);

                    var taxPayer = createTaxPayer(tranLog);
                    taxPayers.add(taxPayer);
                }
            }else {
                for (var entry: taxesAccounts.entrySet()) {

                    // Only the first matching entry is used here, while the reversal branch needs
                    // exactly two.
                    var glEntry = findTaxEntryInFinalLayer(tranLog, entry);
                    if (glEntry.isPresent()) {

                        var currencyConversion = getConversion(tranLog);

                        var transaction = createTransaction(tranLog, entry.getKey(), glEntry.get(), currencyConversion);
                        taxTransactions.add(transaction);

                        var taxPayer = createTaxPayer(tranLog);
                        taxPayers.add(taxPayer);
                    }
                }
            }

        }

        // Fails the whole prepare with a BLException when no taxed entry was found across every
        // transaction in the range.
        if(CollectionUtils.isEmpty(taxTransactions) || CollectionUtils.isEmpty(taxPayers)) {
            throw new BLException("sicore.transactions_not_found");
        }

        ctx.put("SICORE_DATA", new SicoreReport(taxTransactions, taxPayers));

        return PREPARED;
    }

    private void validateDataRequiredIsPresentInCtx(Context ctx) throws BLException {
        assertNotNull(ctx.get("SICORE_REQUEST"), "sys.error.txn", "Sicore request cannot be null");
        assertNotNull(ctx.get("SICORE_PROCESS"), "sys.error.txn", "Sicore process cannot be null");
    }

    private Optional<GLEntry> findTaxEntryInFinalLayer(TranLog tranLog, Map.Entry<TaxType, FinalAccount> entry) {
        return tranLog.getGlTransaction().getEntries().stream()
                .filter(i -> i.getLayer() == FINAL_LAYER && i.getAccount().equals(entry.getValue()))
                .findFirst();
    }

    private List<GLEntry> findTaxEntriesInFinalLayer(TranLog tranLog, Map.Entry<TaxType, FinalAccount> entry) {
        return tranLog.getGlTransaction().getEntries().stream()
                .filter(i -> i.getLayer() == FINAL_LAYER && i.getAccount().equals(entry.getValue()))
                .collect(Collectors.toList());
    }

    private boolean wasReversed(TranLog tl) {
        return tl.getReversalId() != null;
    }

    private Optional<GLEntry> getEntryPartialReversed(List<GLEntry> glEntriesReversal) {
        // signum() == 1 selects only entries with a strictly positive amount.
        return glEntriesReversal.stream().filter(i -> i.getAmount().signum() == 1).findFirst();
    }

    private boolean wasNotPartialReversal(List<GLEntry> glEntries) {
        return glEntries.size() != 2;
    }

    /**
     * Any exception from reading the conversion is replaced by a BLException without its cause; a
     * null conversion also throws, with the RRN in the message.
     */
    private CurrencyConversion getConversion(TranLog tranLog) throws BLException {
        CurrencyConversion conversion;
        try {
            conversion = tranLog.getCurrencyConversionObject();
        } catch (Exception ex) {
            throw new BLException("sys.error.txn", "Couldn't obtain conversion data of transaction");
        }

        return Optional.ofNullable(conversion)
                .orElseThrow(
                        () -> new BLException("sys.error.txn", "Couldn't obtain conversion data of transaction " + tranLog.getRrn())
                );
    }

    private Set<TranLog> findTransactionsWithinDates(DB db, CreateArSicoreReportRequest request) {
        // The range runs from 00:00:00 on the from date to 23:59:59 on the to date in the system
        // default time zone, so from = to covers one day.
        return getTranlogManager(db).getAllCompletedAndNotReportedBySicore(
                Date.from(request.getFrom().atTime(0, 0, 0).atZone(ZoneId.systemDefault()).toInstant()),
                Date.from(request.getTo().atTime(23, 59, 59).atZone(ZoneId.systemDefault()).toInstant())
        );
    }

    /**
     * Protected, so a subclass can supply a different TranLogManager.
     */
    protected TranLogManager getTranlogManager(DB db) {
        return new TranLogManager(db);
    }

    /**
     * Any failure from the provider becomes a BLException with sys.error.txn.
     */
    private Map<TaxType, FinalAccount> getTaxesAccounts(DB db) throws BLException {
        try{
            return taxAccountsProvider.get(db);
        }catch (Exception ex){
            throw new BLException("sys.error.txn", "Error getting sicore tax accounts");
        }

    }

    /**
     * Selects the first conversion tax whose group resolves to the same TaxType as key. Code and
     * reg code are parsed as ints, so text that is not numeric throws NumberFormatException.
     * Credit and debit take the same arguments; entry.isCredit alone chooses which factory is
     * called.
     */
    private SicoreTransaction createTransaction(TranLog tranLog, TaxType key, GLEntry entry, CurrencyConversion currencyConversion) throws BLException {
        var tax = currencyConversion.getTaxes().stream()
                .filter(t -> resolveTaxType(t.getGroup()).equals(key))
                .findFirst()
                .orElseThrow(() -> new BLException("sys.error.txn", "Could not find a tax by tax group"));

        if(entry.isCredit()) {
            return SicoreTransaction.createCredit(
                    tranLog.getId(),
                    tranLog.getCaptureDate(),
                    currencyConversion.getTotalAmount(),
                    parseInt(tax.getCode()),
                    parseInt(tax.getRegCode()),
                    key,
                    currencyConversion.getBaseAmount(),
                    entry.getAmount(),
                    getCardholderCUIL(tranLog),
                    tranLog
            );
        }else{
            return SicoreTransaction.createDebit(
                    tranLog.getId(),
                    tranLog.getCaptureDate(),
                    currencyConversion.getTotalAmount(),
                    parseInt(tax.getCode()),
                    parseInt(tax.getRegCode()),
                    key,
                    currencyConversion.getBaseAmount(),
                    entry.getAmount(),
                    getCardholderCUIL(tranLog),
                    tranLog
            );
        }
    }

    private SicoreTaxPayer createTaxPayer(TranLog tranLog) throws BLException {
        // Checked first, because the identity and address fields below are read from the
        // cardholder.
        if(tranLog.getCardHolder() == null)
            throw new BLException("sys.error.txn", "Tranlog cardholder cannot be null");

        var cardHolder = tranLog.getCardHolder();
        return new SicoreTaxPayer(
                cardHolder.getId(),
                cardHolder.getFirstName(),
                cardHolder.getMiddleName(),
                cardHolder.getLastName(),
                cardHolder.getLastName2(),
                getCardholderCUIL(tranLog),
                getLegalAddress(cardHolder)
        );
    }

    private CardHolderIdentification getCardholderCUIL(TranLog tranLog) throws BLException {
        var cardHolder = tranLog.getCardHolder();
        // A CUIL is required; this runs once for the SicoreTransaction and again for the taxpayer.
        return Optional.ofNullable(getCuil(cardHolder))
                .orElseThrow(() -> new BLException("invalid.cardHolder", "Card holder " + cardHolder.getId() + "should have a CUIL"));
    }
}
