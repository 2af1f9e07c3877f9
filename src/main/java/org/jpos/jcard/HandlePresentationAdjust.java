/*
 * Works out how far the amount held on the brand side of the original transaction differs from
 * what has already been confirmed plus what is presented now. When that difference is not zero, it
 * prepares a single loss-account entry for it. Both the difference and any entries are placed in
 * the context; no ledger posting happens here, and the participant is read-only.
 */
package org.jpos.jcard;

import java.math.BigDecimal;
import java.util.List;

import org.jpos.ee.AccountManager;
import org.jpos.ee.TranLog;
import org.jpos.gl.FinalAccount;
import org.jpos.gl.GLCredit;
import org.jpos.gl.GLDebit;
import org.jpos.gl.GLEntry;
import org.jpos.jcard.helper.AmountHelper;
import org.jpos.transaction.Context;

public class HandlePresentationAdjust extends JCardTxnSupport {

  @Override
  protected int doPrepare(long id, Context ctx) throws Exception {

    AccountManager accManager = getAccountManager(ctx);
    TranLog original = (TranLog) ctx.get("ORIGINAL_TRANLOG");

    FinalAccount lossAccount = accManager.findFinalAcctBySysConfigKey("GL_ISSUERS_LOSSES_ACCT");

    Boolean isMultiple = (Boolean) ctx.get("IS_MULTIPLE_RECORDS", false);
    Boolean isLastRecord = (Boolean) ctx.get("IS_LAST_MULTIPLE_RECORDS", false);
    BigDecimal presentationAmount = AmountHelper.getAmountCtx(ctx);
    BigDecimal confirmedAmount = (BigDecimal) ctx.get("CONFIRMED_AMOUNT_TO_BRAND", BigDecimal.ZERO);

    // Requires the original GL transaction to have at least two entries; the second entry's amount
    // is taken as the authorized brand amount.
    GLEntry brandAccountEntry = original.getGlTransaction().getEntries().get(1);
    BigDecimal presentationDiff = calculateAuthorizationPresentationDiff(
      brandAccountEntry.getAmount(),
      confirmedAmount,
      presentationAmount,
      isMultiple,
      isLastRecord
    );

    ctx.put("BRAND_AUTHORIZATION_PRESENTATION_DIFF", presentationDiff);
    // A zero difference leaves BRAND_ADJUST_ENTRIES out of the context entirely.
    if (presentationDiff.compareTo(BigDecimal.ZERO) != 0)
      ctx.put("BRAND_ADJUST_ENTRIES", createDiffEntries(brandAccountEntry, lossAccount, presentationDiff));

    return PREPARED | NO_JOIN | READONLY;
  }

  private List<GLEntry> createDiffEntries(GLEntry entry, FinalAccount account, BigDecimal amount) {
    // The loss entry goes on the side opposite the brand entry (a debit against a credit,
    // otherwise a credit), and its amount is the negated difference, so a leftover of 10 becomes
    // -10.
    GLEntry debit = entry.isCredit() ? new GLDebit() : new GLCredit();
    debit.setAccount(account);
    debit.setAmount(amount.negate());
    debit.setDetail("Adjust Loss");

    return List.of(debit);
  }

  private BigDecimal calculateAuthorizationPresentationDiff(BigDecimal authorized,
                                                            BigDecimal confirmed,
                                                            BigDecimal toPresent,
                                                            boolean isMultiple,
                                                            boolean isLastMultiple) {
    // Example: authorized 100, confirmed 30, presented 50 leaves 20. A non-final record of a
    // multiple presentation reports that positive remainder as zero, while the last record or a
    // single presentation returns 20. A negative result is returned in every case.
    BigDecimal unconfirmedAmount = authorized.subtract(confirmed)
      .subtract(toPresent);
    if (isMultiple && !isLastMultiple && unconfirmedAmount.compareTo(BigDecimal.ZERO) > 0) {
      return BigDecimal.ZERO;
    }
    return unconfirmedAmount;
  }

  protected AccountManager getAccountManager(Context ctx){
    return new AccountManager(getDB(ctx));
  }

}
