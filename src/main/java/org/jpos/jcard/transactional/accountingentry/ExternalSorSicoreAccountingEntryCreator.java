/*
 * Builds the closing seat that offsets the SICORE tax entries made by the base class, using the
 * reserved-taxes, transferred-fee and cardholder transitory accounts. The base class calls one of
 * the two overrides with the signed net of its tax entries. Each override looks up its three
 * accounts by system configuration key and returns five ARS entries of equal amount, tagged with
 * the short value 1000 or 0.
 */
package org.jpos.jcard.transactional.accountingentry;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.jpos.ee.AccountManager;
import org.jpos.ee.BLException;
import org.jpos.gl.FinalAccount;
import org.jpos.gl.GLEntry;
import org.jpos.gl.GLException;
import org.jpos.jcard.sicore.SicoreTaxAccountsProvider;
import org.jpos.util.GLEntryUtils;

public final class ExternalSorSicoreAccountingEntryCreator extends SicoreAccountingEntryCreator {

	public ExternalSorSicoreAccountingEntryCreator(SicoreTaxAccountsProvider taxAccountsProvider,
			AccountManager accountManager) {
		super(taxAccountsProvider, accountManager);
	}

	/**
	 * The balance arrives negative, so every amount is negated to be positive. For -6, the debit
	 * and credit of 6 tagged 1000 cancel between reserved taxes and transferred fee. At 0, the
	 * reserved-taxes credit, transferred-fee debit and transitory credit net to a credit of 6,
	 * which offsets the tax entries' net debit of 6.
	 */
	@Override
	protected List<GLEntry> createAccountingSeatWhenMoreDebitsThanCredits(BigDecimal allTaxesBalance)
			throws BLException, GLException {

		FinalAccount reservedTaxesAcct = findReservedTaxesAcct();
		FinalAccount transferredFeeAcct = findTransferredFeeAcct();
		FinalAccount cardHolderTransitory = findCardholderTransitory();

		List<GLEntry> entries = new ArrayList<>();
		entries.add(GLEntryUtils.createDebit(reservedTaxesAcct, allTaxesBalance.negate(), ARS, (short) 1000));
		entries.add(GLEntryUtils.createCredit(reservedTaxesAcct, allTaxesBalance.negate(), ARS, (short) 0));
		entries.add(GLEntryUtils.createCredit(transferredFeeAcct, allTaxesBalance.negate(), ARS, (short) 1000));
		entries.add(GLEntryUtils.createDebit(transferredFeeAcct, allTaxesBalance.negate(), ARS, (short) 0));
		entries.add(GLEntryUtils.createCredit(cardHolderTransitory, allTaxesBalance.negate(), ARS, (short) 0));
		return entries;
	}

	/**
	 * Mirrors the debit case with every side swapped and the positive balance used as is. For 6,
	 * the 0-tagged legs net to a debit of 6 against the tax entries' net credit of 6.
	 */
	@Override
	protected List<GLEntry> createAccountingSeatWhenMoreCreditsThanDebits(BigDecimal allTaxesBalance)
			throws BLException, GLException {

		FinalAccount reservedTaxesAcct = findReservedTaxesAcct();
		FinalAccount transferredFeeAcct = findTransferredFeeAcct();
		FinalAccount cardHolderTransitory = findCardholderTransitory();

		List<GLEntry> entries = new ArrayList<>();
		entries.add(GLEntryUtils.createCredit(reservedTaxesAcct, allTaxesBalance, ARS, (short) 1000));
		entries.add(GLEntryUtils.createDebit(reservedTaxesAcct, allTaxesBalance, ARS, (short) 0));
		entries.add(GLEntryUtils.createDebit(transferredFeeAcct, allTaxesBalance, ARS, (short) 1000));
		entries.add(GLEntryUtils.createCredit(transferredFeeAcct, allTaxesBalance, ARS, (short) 0));
		entries.add(GLEntryUtils.createDebit(cardHolderTransitory, allTaxesBalance, ARS, (short) 0));
		return entries;
	}

	/**
	 * All three lookups go through the base class's account manager, and each override calls them
	 * again, so the accounts are resolved anew for every seat.
	 */
	private FinalAccount findReservedTaxesAcct() throws BLException, GLException {
		return getAccountManager().findFinalAcctBySysConfigKey("GL_RESERVED_TAXES_ACCT");
	}

	private FinalAccount findTransferredFeeAcct() throws BLException, GLException {
		return getAccountManager().findFinalAcctBySysConfigKey("GL_TRANSFERRED_FEE_ACCT");
	}

	private FinalAccount findCardholderTransitory() throws BLException, GLException {
		return getAccountManager().findFinalAcctBySysConfigKey("GL_CARDHOLDER_TRANSITORY_ACCT");
	}
}
