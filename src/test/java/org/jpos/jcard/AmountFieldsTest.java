/*
 * Runs CheckFields over hand-built 2100 requests and checks what it puts in the Context: the
 * billing rate from field 10, the additional amounts from field 54, the PAN and expiry from track
 * 1, and the RC/EXTRC pair when a field is missing or malformed. The first test then passes the
 * same Context to SelectAmount, which reads what CheckFields stored. The fee test calls
 * getAcquirerFee directly on field 46, with the currency taken from the Context.
 */
package org.jpos.jcard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;

import org.jpos.cmf.AdditionalAmountsWrapper;
import org.jpos.cmf.AmountType;
import org.jpos.core.SimpleConfiguration;
import org.jpos.ee.BLException;
import org.jpos.iso.ISOAmount;
import org.jpos.iso.ISOMsg;
import org.jpos.transaction.Context;
import org.junit.jupiter.api.Test;

/** Amount fields 54 (additional amounts), 10 (billing rate) and 46 (fees) as the participants read them, and the fields
 *  CheckFields requires. */
class AmountFieldsTest {
    /**
     * The fee entry is used as given; the refusal case only swaps its D for C.
     */
    static final String SENDTXN_FEE = "07D84020000005000000001D840200000050";

    @Test
    void checkFieldsAndSelectAmountReadTheAmounts() throws Exception {
        ISOMsg m = new ISOMsg("2100");
        m.set(3, "000000");
        // Field 4 is in currency 32; SelectAmount is expected to choose it over the 840 amount in
        // field 6.
        m.set(new ISOAmount(4, 32, new BigDecimal("100.00")));
        m.set(new ISOAmount(6, 840, new BigDecimal("1.00")));
        m.set(10, "61000000");
        m.set(19, "032");
        m.set(54, "0002032" + "2C000000012345" + "0001032" + "2D000000000500");
        Context ctx = prepare(m);

        // The test expects field 10 read as a rate of 1.000000, with six decimal places.
        assertEquals(new BigDecimal("1.000000"), ctx.get("CARDHOLDER_BILLING_EXCHANGE_RATE"));
        AdditionalAmountsWrapper amounts = ctx.get("ADDITIONAL_AMOUNT");
        // The two field 54 entries are expected as an available balance of 123.45 and a ledger
        // balance of -5.00, each in currency 032.
        assertEquals(new BigDecimal("123.45"), amounts.getByAmountType(AmountType.ACCOUNT_AVAILABLE_BALANCE).getAmount());
        assertEquals(new BigDecimal("-5.00"), amounts.getByAmountType(AmountType.ACCOUNT_LEDGER_CURRENT_BALANCE).getAmount());
        assertEquals("032", amounts.getByAmountType(AmountType.ACCOUNT_LEDGER_CURRENT_BALANCE).getCurrencyCode());

        // prepare returns bit flags, so only the PREPARED bit is compared.
        assertEquals(JCardTxnSupport.PREPARED, new SelectAmount().prepare(1L, ctx) & JCardTxnSupport.PREPARED);
        assertEquals("032", ctx.get("CURRENCY"));
        assertEquals(new BigDecimal("100.00"), ctx.get("AMOUNT"));
    }

    @Test
    void malformedAdditionalAmountIsInvalidAmount() throws Exception {
        ISOMsg m = new ISOMsg("2100");
        m.set(3, "000000");
        // An entry the parser rejects. CheckFields records the failure under RC, with the field's
        // name in EXTRC, and prepare still returns normally.
        m.set(54, "0002032" + "2X000000012345");
        Context ctx = prepare(m);
        assertEquals("invalid.amount", ctx.get("RC"));
        assertEquals("Additional Amount", ctx.get("EXTRC"));
    }

    @Test
    void checkFieldsRequiresAMandatoryAmountAndReadsTheWholeTrack1Pan() throws Exception {
        ISOMsg m = new ISOMsg("2100");
        m.set(3, "000000");
        m.set(45, "B6270030000000000015^TEST/CARD^4901101");
        // PAN and AMOUNT are named beside field 3. Track 1 satisfies PAN, but AMOUNT is missing
        // because field 4 is unset.
        Context ctx = prepare(m, "3 PAN AMOUNT");
        assertEquals("missing.fields", ctx.get("RC"));
        assertEquals("AMOUNT", ctx.get("EXTRC"));
        // The whole 19-digit PAN is kept, and the expiry still reaches the Context even though the
        // check failed.
        assertEquals("6270030000000000015", ctx.get("PAN"));
        assertEquals("4901", ctx.get("EXP"));
    }

    @Test
    void debitAcquirerFeeIsChargedAndCreditFeeRefused() throws Exception {
        // An empty anonymous subclass is enough to call getAcquirerFee without configuring a
        // participant.
        JCardTxnSupport participant = new JCardTxnSupport() { };
        Context ctx = new Context();
        ctx.put("CURRENCY", "840");
        ISOMsg m = new ISOMsg("2100");
        m.set(46, SENDTXN_FEE + "99C03220000010000000001C032200000100");
        // The second entry appended after the fee does not change the 0.50 that the test expects
        // for currency 840.
        assertEquals(new BigDecimal("0.50"), participant.getAcquirerFee(m, ctx));

        m.set(46, SENDTXN_FEE.replace('D', 'C'));
        BLException e = assertThrows(BLException.class, () -> participant.getAcquirerFee(m, ctx));
        assertEquals("invalid.request", e.getMessage());
        assertEquals("negative acquirer fee", e.getDetail());
    }

    private Context prepare(ISOMsg m) throws Exception {
        return prepare(m, "3");
    }

    /**
     * Only the mandatory list varies between tests, defaulting to field 3; the optional list is
     * always 4 6 10 19 54.
     */
    private Context prepare(ISOMsg m, String mandatory) throws Exception {
        SimpleConfiguration cfg = new SimpleConfiguration();
        cfg.put("mandatory", mandatory);
        cfg.put("optional", "4 6 10 19 54");
        CheckFields checkFields = new CheckFields();
        checkFields.setConfiguration(cfg);
        Context ctx = new Context();
        ctx.put("REQUEST", m);
        checkFields.prepare(1L, ctx);
        return ctx;
    }
}
