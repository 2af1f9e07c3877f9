/*
 * Turns the SICORE report held in the transaction context into GL entries. It makes one entry per
 * configured tax account whose transactions do not net to zero, then asks a subclass for a closing
 * seat that offsets the net of those entries. Tax accounts come from the provider for the
 * context's database session, and the subclass resolves its counter accounts through the shared
 * account manager. Both nets use one sign rule, where credits add and debits subtract from 0.00,
 * so a negative figure means debits outweigh credits.
 */
package org.jpos.jcard.transactional.accountingentry;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;
import org.jpos.ee.AccountManager;
import org.jpos.ee.BLException;
import org.jpos.gl.FinalAccount;
import org.jpos.gl.GLEntry;
import org.jpos.gl.GLException;
import org.jpos.jcard.Assertion;
import org.jpos.jcard.conversion.TaxType;
import org.jpos.jcard.helper.ContextHelper;
import org.jpos.jcard.sicore.SicoreTaxAccountsProvider;
import org.jpos.jcard.sicore.model.SicoreReport;
import org.jpos.jcard.sicore.model.SicoreTransaction;
import org.jpos.transaction.Context;
import org.jpos.util.GLEntryUtils;

public abstract class SicoreAccountingEntryCreator implements AccountingEntryCreator {

	protected static final Currency ARS = Currency.getInstance("ARS");

	private final SicoreTaxAccountsProvider taxAccountsProvider;
	private final AccountManager accountManager;

	public SicoreAccountingEntryCreator(SicoreTaxAccountsProvider taxAccountsProvider,
			AccountManager accountManager) {
		this.taxAccountsProvider = taxAccountsProvider;
		this.accountManager = accountManager;
	}

	@Override
	public List<GLEntry> createAccountingEntries(Context context) throws BLException, GLException {

		Assertion.assertNotNull(context.get("SICORE_DATA"), "Sicore Data cannot be null");

		SicoreReport report = (SicoreReport) context.get("SICORE_DATA");
		List<GLEntry> entries = new ArrayList<>();

		Map<TaxType, FinalAccount> taxAccounts = taxAccountsProvider.get(ContextHelper.getDb(context));
		// A null or empty map stops processing with a BLException before any entry is built.
		validateTaxAccountsNotEmpty(taxAccounts);

		for (Map.Entry<TaxType, FinalAccount> taxAccount : taxAccounts.entrySet()) {
			// Accounts whose transactions net to zero give an empty Optional, so the add runs only
			// for accounts with a movement.
			createEntryTax(report, taxAccount)
				.map(entries::add);
		}

		// Each tax entry takes the opposite side of its transactions, so this total flips their
		// sign. A tax with a net debit of 10 gives a credit entry of 10, and another with a net
		// credit of 4 gives a debit entry of 4, so the total is 10 - 4 = 6.
		BigDecimal taxesBalance = calculateTaxesBalance(entries);
		// When the tax entries cancel out, or none were made, the list is returned with no closing
		// seat.
		if (isZero(taxesBalance)) {
			return entries;
		}

		// A negative total goes to the debit-side seat and a positive one, such as 6, to the
		// credit-side seat. Both receive the signed value, not its absolute value.
		if (wereMoreDebitsThanCredits(taxesBalance)) {
			entries.addAll(createAccountingSeatWhenMoreDebitsThanCredits(taxesBalance));
		}
		else {
			entries.addAll(createAccountingSeatWhenMoreCreditsThanDebits(taxesBalance));
		}

		return entries;
	}

	/**
	 * Posts the reverse of the net tax movement with a positive amount. Transactions netting to
	 * -10 give a credit of 10, and transactions netting to 4 give a debit of 4.
	 */
	private Optional<GLEntry> createEntryTax(SicoreReport report, Map.Entry<TaxType,
			FinalAccount> taxAccount) {
		Set<SicoreTransaction> transactions = findTransactionsByTaxType(report, taxAccount);
		BigDecimal balanceTaxCharged = calculateBalanceTaxCharged(transactions);
		if (isZero(balanceTaxCharged)) {
			return Optional.empty();
		}
		if (wereMoreDebitsThanCredits(balanceTaxCharged)) {
			return Optional.of(GLEntryUtils
					.createCredit(taxAccount.getValue(), balanceTaxCharged.negate(), ARS, (short) 0));
		}
		return Optional.of(GLEntryUtils
				.createDebit(taxAccount.getValue(), balanceTaxCharged, ARS, (short) 0));
	}

	private Set<SicoreTransaction> findTransactionsByTaxType(SicoreReport report,
			Map.Entry<TaxType, FinalAccount> entry) {
		return report.getTransactions()
				.stream()
				.filter(e -> e.getTaxType().equals(entry.getKey()))
				.collect(Collectors.toSet());
	}

	private void validateTaxAccountsNotEmpty(Map<TaxType, FinalAccount> taxAccounts)
			throws BLException {
		if (MapUtils.isEmpty(taxAccounts)) {
			throw new BLException("sys.error.txn",
					"Tax Accounts Sicore cannot be null/empty");
		}
	}

	/**
	 * Starts from 0.00, so a tax type with no transactions in the report nets to zero and gets no
	 * entry.
	 */
	private BigDecimal calculateBalanceTaxCharged(Set<SicoreTransaction> transactions) {
		return transactions.stream()
				.reduce(new BigDecimal("0.00"), this::sum, BigDecimal::add);
	}

	private BigDecimal calculateTaxesBalance(List<GLEntry> entries) {
		return entries.stream()
				.reduce(new BigDecimal("0.00"), this::sum, BigDecimal::add);
	}

	/**
	 * compareTo ignores scale, so 0.00 and 0 both count as zero.
	 */
	private boolean isZero(BigDecimal b) {
		return BigDecimal.ZERO.compareTo(b) == 0;
	}

	private boolean wereMoreDebitsThanCredits(BigDecimal b) {
		return b.compareTo(BigDecimal.ZERO) < 0;
	}

	/**
	 * Overloaded for transactions and GL entries, so both reduce calls apply the same credit-adds,
	 * debit-subtracts rule.
	 */
	private BigDecimal sum(BigDecimal a, SicoreTransaction b) {
		return b.isCredit() ? a.add(b.getTaxAmount()) : a.subtract(b.getTaxAmount());
	}

	private BigDecimal sum(BigDecimal a, GLEntry b) {
		return b.isCredit() ? a.add(b.getAmount()) : a.subtract(b.getAmount());
	}

	protected abstract List<GLEntry> createAccountingSeatWhenMoreDebitsThanCredits(BigDecimal allTaxesBalance)
			throws BLException, GLException;

	protected abstract List<GLEntry> createAccountingSeatWhenMoreCreditsThanDebits(BigDecimal allTaxesBalance)
			throws BLException, GLException;

	/**
	 * Subclasses use this accessor to look up their seat accounts.
	 */
	protected AccountManager getAccountManager() {
		return accountManager;
	}
}
