/*
 * Builds the closing seat that offsets the SICORE tax entries made by the base class, sending the
 * final leg to the received-money account. The base class passes the signed net of its tax entries
 * to one of the two overrides. Each override fetches the reserved-taxes, transferred-fee and
 * received-money accounts by system configuration key and returns five ARS entries of one amount,
 * tagged 1000 or 0.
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

public final class InternalSorSicoreAccountingEntryCreator extends SicoreAccountingEntryCreator {

	public InternalSorSicoreAccountingEntryCreator(SicoreTaxAccountsProvider taxAccountsProvider,
			AccountManager accountManager) {
		super(taxAccountsProvider, accountManager);
	}

	/**
	 * A negative balance such as -6 is negated to 6. The two 1000-tagged entries cancel each
	 * other, and at 0 the reserved-taxes credit, transferred-fee debit and received-money credit
	 * leave a net credit of 6. That credit offsets the tax entries' net debit.
	 */
	@Override
	protected List<GLEntry> createAccountingSeatWhenMoreDebitsThanCredits(BigDecimal allTaxesBalance)
			throws BLException, GLException {

		FinalAccount reservedTaxesAcct = findReservedTaxesAcct();
		FinalAccount transferredFeeAcct = findTransferredFeeAcct();
		FinalAccount receivedMoneyAcct = findReceivedMoneyAcct();

		List<GLEntry> entries = new ArrayList<>();
		entries.add(GLEntryUtils.createDebit(reservedTaxesAcct, allTaxesBalance.negate(), ARS, (short) 1000));
		entries.add(GLEntryUtils.createCredit(reservedTaxesAcct, allTaxesBalance.negate(), ARS, (short) 0));
		entries.add(GLEntryUtils.createCredit(transferredFeeAcct, allTaxesBalance.negate(), ARS, (short) 1000));
		entries.add(GLEntryUtils.createDebit(transferredFeeAcct, allTaxesBalance.negate(), ARS, (short) 0));
		entries.add(GLEntryUtils.createCredit(receivedMoneyAcct, allTaxesBalance.negate(), ARS, (short) 0));
		return entries;
	}

	/**
	 * The balance is positive here, so it is used unchanged with every side flipped from the debit
	 * case. For 6, the received-money debit makes the 0-tagged legs net to a debit of 6, which
	 * balances the tax entries' net credit.
	 */
	@Override
	protected List<GLEntry> createAccountingSeatWhenMoreCreditsThanDebits(BigDecimal allTaxesBalance)
			throws BLException, GLException {

		FinalAccount reservedTaxesAcct = findReservedTaxesAcct();
		FinalAccount transferredFeeAcct = findTransferredFeeAcct();
		FinalAccount receivedMoneyAcct = findReceivedMoneyAcct();

		List<GLEntry> entries = new ArrayList<>();
		entries.add(GLEntryUtils.createCredit(reservedTaxesAcct, allTaxesBalance, ARS, (short) 1000));
		entries.add(GLEntryUtils.createDebit(reservedTaxesAcct, allTaxesBalance, ARS, (short) 0));
		entries.add(GLEntryUtils.createDebit(transferredFeeAcct, allTaxesBalance, ARS, (short) 1000));
		entries.add(GLEntryUtils.createCredit(transferredFeeAcct, allTaxesBalance, ARS, (short) 0));
		entries.add(GLEntryUtils.createDebit(receivedMoneyAcct, allTaxesBalance, ARS, (short) 0));
		return entries;
	}

	/**
	 * Lookups throw the declared BLException or GLException, which propagates out of
	 * createAccountingEntries before any entry is returned.
	 */
	private FinalAccount findReservedTaxesAcct() throws BLException, GLException {
		return getAccountManager().findFinalAcctBySysConfigKey("GL_RESERVED_TAXES_ACCT");
	}

	private FinalAccount findTransferredFeeAcct() throws BLException, GLException {
		return getAccountManager().findFinalAcctBySysConfigKey("GL_TRANSFERRED_FEE_ACCT");
	}

	private FinalAccount findReceivedMoneyAcct() throws BLException, GLException {
		return getAccountManager().findFinalAcctBySysConfigKey("GL_RECEIVED_MONEY_ACCT");
	}
}
