/*
 * Checks the ledger rules that posting relies on, through JCardTxnSupport.checkBalances and
 * GLSession.post. Before each test, getGLSession fills the Context with a DB, and a fresh chart
 * and journal are built in it. The chart holds a credit-side card account and a debit-side bank
 * account, and 100.00 USD is loaded into them. Tests then post spends on layer 840 or on the
 * pending layer 1840, and read balances summed over one or more layers.
 */
package org.jpos.jcard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.List;

import org.jpos.ee.BLException;
import org.jpos.ee.DB;
import org.jpos.gl.Account;
import org.jpos.gl.CompositeAccount;
import org.jpos.gl.FinalAccount;
import org.jpos.gl.GLException;
import org.jpos.gl.GLSession;
import org.jpos.gl.GLTransaction;
import org.jpos.gl.Journal;
import org.jpos.transaction.Context;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Ledger rules the posting participants rest on, checked through JCardTxnSupport in jcard_test (rolled back). */
class LedgerRulesTest {
    static final short USD = 840;
    static final short USD_PENDING = 1840;

    final Context ctx = new Context();
    /**
     * An empty anonymous subclass gives an instance whose helper methods the tests call directly.
     */
    final JCardTxnSupport participant = new JCardTxnSupport() { };
    GLSession gls;
    Journal journal;
    FinalAccount card;
    FinalAccount bank;

    @BeforeEach
    void chart() throws Exception {
        gls = participant.getGLSession(ctx);
        DB db = ctx.get("DB");
        CompositeAccount chart = new CompositeAccount();
        // nanoTime keeps the chart and journal codes unique, so earlier charts never collide with
        // this one.
        chart.setCode("ledger-rules-" + System.nanoTime());
        db.save(chart);
        card = account(db, chart, "card", false);
        bank = account(db, chart, "bank", true);
        journal = new Journal();
        journal.setName(chart.getCode());
        journal.setChart(chart);
        db.save(journal);
        GLTransaction load = new GLTransaction("load");
        // card is a credit account (setDebit(false)), so crediting it 100.00 gives it a positive
        // balance of 100.00.
        load.createDebit(bank, new BigDecimal("100.00"), null, USD);
        load.createCredit(card, new BigDecimal("100.00"), null, USD);
        gls.post(journal, load);
    }

    @AfterEach
    void rollback() {
        ((DB) ctx.get("DB")).close();
    }

    @Test
    void debitPastAvailableBalanceIsRefused() throws Exception {
        GLTransaction hold = spend("60.00", USD_PENDING);
        // The first 60.00 hold fits the 100.00 balance. Once it is posted, only 40.00 is left over
        // both layers, so a second 60.00 throws a BLException whose message is the code passed in.
        participant.checkBalances(gls, journal, hold, "not.sufficient.funds", List.of(card));
        gls.post(journal, hold);

        BLException e = assertThrows(BLException.class, () -> participant.checkBalances(
          gls, journal, spend("60.00", USD_PENDING), "not.sufficient.funds", List.of(card)));
        assertEquals("not.sufficient.funds", e.getMessage());
    }

    @Test
    void unbalancedIsRefusedAndReverseUndoesPostedLayers() throws Exception {
        GLTransaction unbalanced = spend("10.00", USD);
        unbalanced.createCredit(bank, new BigDecimal("0.01"), null, USD);
        assertThrows(GLException.class, () -> gls.post(journal, unbalanced));

        GLTransaction hold = spend("60.00", USD_PENDING);
        gls.post(journal, hold);
        // Summing layers 840 and 1840 gives 100.00 − 60.00 = 40.00.
        assertEquals("40.00", balance(card, USD, USD_PENDING));
        GLTransaction rev = hold.createReverse();
        // The reversal posts the opposite entries and gives the card back 60.00, so the check
        // passes and layer 1840 ends at zero.
        participant.checkBalances(gls, journal, rev, "activity.prevents.reversal", List.of(card));
        gls.post(journal, rev);

        assertEquals("100.00", balance(card, USD));
        assertEquals("0.00", balance(card, USD_PENDING));
        assertEquals("100.00", balance(bank, USD));
        assertEquals("0.00", balance(bank, USD_PENDING));
    }

    private GLTransaction spend(String amount, short layer) {
        GLTransaction txn = new GLTransaction("spend");
        txn.createDebit(card, new BigDecimal(amount), null, layer);
        txn.createCredit(bank, new BigDecimal(amount), null, layer);
        return txn;
    }

    private String balance(Account acct, short... layers) {
        // setScale(2) without a rounding mode throws ArithmeticException if a balance has more
        // than two decimals.
        return gls.getBalance(journal, acct, layers).setScale(2).toPlainString();
    }

    private static FinalAccount account(DB db, CompositeAccount chart, String code, boolean debit) {
        FinalAccount acct = new FinalAccount();
        acct.setCode(code);
        // true makes bank a debit-side account, so the load's debit raises its balance.
        acct.setDebit(debit);
        acct.setParent(chart);
        db.save(acct);
        return acct;
    }
}
