/*
 * Sends the other message types through the deployed program, mostly on card 0023: financials,
 * repeats, advices, presentments, reversals, transfers, account verification, installments and the
 * file update. It checks the response, the balances and the TranLog row. Each test first reads a
 * balance, with a 310000 inquiry or an approved message, and asserts the later balances relative
 * to it, since other tests move the same card's balances. approved() requires 0000; send() is used
 * where a decline is expected, which is then read from the TranLog rc.
 */
package org.jpos.jcard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.jpos.cmf.AmountType;
import org.jpos.ee.Card;
import org.jpos.ee.DB;
import org.jpos.ee.PhysicalCardState;
import org.jpos.ee.VirtualCardState;
import org.jpos.iso.ISOAmount;
import org.jpos.iso.ISOMsg;
import org.jpos.iso.ISOUtil;
import org.junit.jupiter.api.Test;

/** The business transactions beside the authorization, through the deployed program (deploy/20_txnmgr.xml). */
class FlowsTest extends DeployedJCard {
    static final String CARD = "6270030000000023";
    static final String CARD2 = "6270030000000031";

    /**
     * Builds DeployedJCard.request on CARD and replaces its MTI; ExternalSorTest reuses this
     * class's approved and available.
     */
    static ISOMsg request(String mti, String pcode, String amount) throws Exception {
        ISOMsg m = DeployedJCard.request(CARD, pcode, amount);
        m.setMTI(mti);
        return m;
    }

    static BigDecimal available(ISOMsg r) {
        return balance(r, AmountType.ACCOUNT_AVAILABLE_BALANCE);
    }

    static BigDecimal ledger(ISOMsg r) {
        return balance(r, AmountType.ACCOUNT_LEDGER_CURRENT_BALANCE);
    }

    static ISOMsg approved(ISOMsg m) throws Exception {
        ISOMsg r = send(m);
        assertEquals("0000", r.getString(39), r.getString(63));
        return r;
    }

    @Test
    void balanceInquiryAndFinancialPurchase() throws Exception {
        ISOMsg r = approved(request("2100", "310000", "0.00"));
        // A balance inquiry posts nothing to the GL.
        assertNull(tranlog(r).getGlTransaction());
        BigDecimal available = available(r), ledger = ledger(r);
        r = approved(request("2200", "000000", "10.00"));
        assertEquals(available.subtract(new BigDecimal("10.00")), available(r));
        // A 2200 financial lowers both the available and the ledger balance by 10.00, while the
        // 2100 purchase in AuthorizationTest leaves the ledger untouched.
        assertEquals(ledger.subtract(new BigDecimal("10.00")), ledger(r));
    }

    @Test
    void authorizationRepeatHoldsTheAmount() throws Exception {
        ISOMsg r = approved(request("2101", "000000", "2.00"));
        assertEquals(1032, tranlog(r).getGlTransaction().getEntries().get(0).getLayer());
    }

    @Test
    void financialRefundAndDepositCreditTheLedger() throws Exception {
        BigDecimal ledger = ledger(approved(request("2100", "310000", "0.00")));
        ISOMsg r = approved(request("2200", "200000", "5.00"));
        assertEquals(ledger.add(new BigDecimal("5.00")), ledger(r));
        r = approved(request("2200", "210000", "7.00"));
        // A 5.00 refund (200000) and then a 7.00 deposit (210000) leave the ledger 12.00 above
        // where it started.
        assertEquals(ledger.add(new BigDecimal("12.00")), ledger(r));
    }

    @Test
    void transferMovesMoneyBetweenAccounts() throws Exception {
        ISOMsg m = request("2200", "400000", "3.00");
        m.unset(26);
        // Field 26 is removed and two accounts are given. The ledger changes show field 102 as the
        // debited account of CARD and field 103 as the credited account of CARD2.
        m.set(102, "21.0002");
        m.set(103, "21.0003");
        BigDecimal ledger = ledger(approved(request("2100", "310000", "0.00")));
        BigDecimal ledger2 = ledger(approved(DeployedJCard.request(CARD2, "310000", "0.00")));
        assertEquals(ledger.subtract(new BigDecimal("3.00")), ledger(approved(m)));
        assertEquals(ledger2.add(new BigDecimal("3.00")), ledger(approved(DeployedJCard.request(CARD2, "310000", "0.00"))));
    }

    @Test
    void refundAuthorizationAndOCTAreConfirmedByTheJob() throws Exception {
        ISOMsg r = approved(request("2100", "200000", "4.00"));
        assertEquals(6032, tranlog(r).getGlTransaction().getEntries().get(0).getLayer());
        BigDecimal available = available(r);
        // An OCT (260000) is answered 8444 and leaves the available balance unchanged until the
        // job confirms it.
        r = send(request("2100", "260000", "6.00"));
        assertEquals("8444", r.getString(39));
        assertEquals(available, available(r));
        confirmByTheJob(r);
        // The job gives the row batch number 1 and a completion id; after that, the available
        // balance is 6.00 higher.
        assertEquals(1L, tranlog(r).getBatchNumber());
        assertNotNull(tranlog(r).getCompletionId());
        r = approved(request("2100", "310000", "0.00"));
        assertEquals(available.add(new BigDecimal("6.00")), available(r));
    }

    @Test
    void forcePostsPostApprovedAdvicesOnly() throws Exception {
        BigDecimal ledger = ledger(approved(request("2100", "310000", "0.00")));
        ISOMsg m = request("2220", "000000", "8.00");
        // A 2220 that carries field 39 0000 posts: a purchase lowers the ledger by 8.00 and a 3.00
        // refund brings it back to -5.00. Without field 39, nothing is posted.
        m.set(39, "0000");
        ISOMsg r = approved(m);
        assertEquals(ledger.subtract(new BigDecimal("8.00")), ledger(r));
        m = request("2220", "200000", "3.00");
        m.set(39, "0000");
        r = approved(m);
        assertEquals(ledger.subtract(new BigDecimal("5.00")), ledger(r));
        r = approved(request("2220", "000000", "8.00"));
        assertNull(tranlog(r).getGlTransaction());
    }

    @Test
    void authorizationAdviceHoldsWhenApprovedUntilReversed() throws Exception {
        BigDecimal available = available(approved(request("2100", "310000", "0.00")));
        ISOMsg m = request("2120", "000000", "12.00");
        m.set(39, "0000");
        // An approved advice holds 12.00 on layer 1032, and a second advice without field 39 posts
        // nothing. A 2420 names the advice by 2120, its STAN and its date, and restores the
        // available balance.
        ISOMsg advice = approved(m);
        assertEquals(available.subtract(new BigDecimal("12.00")), available(advice));
        assertEquals(1032, tranlog(advice).getGlTransaction().getEntries().get(0).getLayer());
        assertNull(tranlog(approved(request("2120", "000000", "12.00"))).getGlTransaction());
        m = request("2420", "000000", "12.00");
        m.set(56, "2120" + advice.getString(11) + advice.getString(12));
        assertEquals(available, available(approved(m)));
    }

    @Test
    void accountVerificationComparesTheNationalIdentifier() throws Exception {
        ISOMsg m = request("2100", "330000", "0.00");
        // Field 200.7 is compared: a match answers APPROVE in 200.12 and a mismatch FAILED, both
        // with 0000. Without 200.7 the rc is cvv2.account.verification.
        m.set("200.7", "23456789");
        assertEquals("APPROVE", approved(m).getString("200.12"));
        m.set("200.7", "99999999");
        assertEquals("FAILED", approved(m).getString("200.12"));
        assertEquals("cvv2.account.verification", tranlog(send(request("2100", "330000", "0.00"))).getRc());
    }

    @Test
    void installmentPurchaseAnswersTheIssuerInstallmentFields() throws Exception {
        ISOMsg m = request("2100", "000000", "15.00");
        // With 200.10 set to 01 and 200.11 to 1, the answer carries 01 in 200.21 and 1500 in
        // 200.22; 200.11 set to 2 gives invalid.installment.
        m.set("200.10", "01");
        m.set("200.11", "1");
        ISOMsg r = approved(m);
        assertEquals("01", r.getString("200.21"));
        assertEquals("1500", r.getString("200.22"));
        m = request("2100", "000000", "15.00");
        m.set("200.10", "01");
        m.set("200.11", "2");
        assertEquals("invalid.installment", tranlog(send(m)).getRc());
    }

    @Test
    void theAlertOfATransactionIsSentOnce() throws Throwable {
        // alerts() counts "J03010" in standard output while the request runs; a single occurrence
        // is expected.
        assertEquals(1, alerts("J03010", () -> // NotSupported
          assertEquals("9104", send(request("2100", "500000", "1.00")).getString(39))));
    }

    @Test
    void presentmentsConfirmTheAuthorizationOrPostWithoutOne() throws Exception {
        ISOMsg auth = approved(request("2100", "000000", "20.00"));
        BigDecimal available = available(auth), ledger = ledger(auth);
        ISOMsg m = request("2240", "000000", "20.00");
        // A presentment that carries the authorization's approval code confirms the hold: the
        // available balance is unchanged, the ledger falls by 20.00, and the authorization's
        // presentationId points at the presentment.
        m.set(38, auth.getString(38));
        ISOMsg r = approved(m);
        assertEquals(available, available(r));
        assertEquals(ledger.subtract(new BigDecimal("20.00")), ledger(r));
        assertEquals(tranlog(r).getId(), tranlog(auth).getPresentationId());
        // Without field 38, a presentment posts on its own: 9.00 lowers the available balance to
        // A-9, and a 4.00 refund presentment raises it to A-5.
        r = approved(request("2240", "000000", "9.00"));
        assertEquals(available.subtract(new BigDecimal("9.00")), available(r));
        r = approved(request("2240", "200000", "4.00"));
        assertEquals(available.subtract(new BigDecimal("5.00")), available(r));
        m = request("2240", "000000", "1.00");
        m.unset(22);
        m.set("200.2", "R"); // recurrent, without POS data code
        assertTrue(tranlog(approved(m)).isRecurrent());
        m = request("2240", "000000", "1.00");
        m.set(38, "A1B2C3");
        assertEquals("original.not.found", tranlog(send(m)).getRc()); // looked up as a presentment of an authorization
    }

    @Test
    void chipPresentmentsRecordTheirAmountCheck() throws Exception {
        // Two rounds, with and without field 5 on the authorization. The EMV amount check of the
        // presentment is expected to record success with field 5 and fail without it.
        for (BigDecimal settlement : new BigDecimal[] { new BigDecimal("10.00"), null }) {
            ISOMsg m = request("2100", "000000", "10.00");
            if (settlement != null)
                m.set(new ISOAmount(5, 32, settlement));
            ISOMsg auth = approved(m);
            m = request("2240", "000000", "10.00");
            m.set(38, auth.getString(38));
            m.set(55, ISOUtil.hex2byte("9F0206000000001000" + "9F1A020032")); // amount authorised, terminal country
            String status = tranlog(approved(m)).getEmvValidations().get("amount").get("status").asText();
            assertEquals(settlement != null ? "success" : "fail", status);
        }
    }

    @Test
    void partialReversalReleasesTheDifference() throws Exception {
        ISOMsg auth = approved(request("2100", "000000", "30.00"));
        ISOMsg m = request("2400", "000000", "30.00");
        m.set(56, "2100" + auth.getString(11) + auth.getString(12));
        ISOMsg replacement = new ISOMsg(30);
        replacement.set(new ISOAmount(1, 32, new BigDecimal("10.00")));
        m.set(replacement);
        // Example: if the available balance is A after the 30.00 hold, replacing the hold with
        // 10.00 releases 20.00, giving A + 20.00.
        assertEquals(available(auth).add(new BigDecimal("20.00")), available(approved(m)));
    }

    @Test
    void fileUpdateActivatesTheCard() throws Exception {
        // Suspends both the physical and the virtual state of card 0031 in a committed
        // transaction; the 2304 must make isActive true again.
        DB.execWithTransaction(db -> {
            Card c = (Card) db.session().createQuery("from Card where lastFour = '0031'").uniqueResult();
            c.setPhysicalState(PhysicalCardState.SUSPENDED);
            c.setVirtualState(VirtualCardState.SUSPENDED);
            return c;
        });
        ISOMsg m = DeployedJCard.request(CARD2, "000000", "0.00");
        m.setMTI("2304");
        // Fields 4, 19, 22, 26 and 43 are dropped from the file update, and field 101 names the
        // file CARDS.
        m.unset(new int[] { 4, 19, 22, 26, 43 });
        m.set(101, "CARDS");
        approved(m);
        Card card = DB.exec(db -> (Card) db.session().createQuery("from Card where lastFour = '0031'").uniqueResult());
        assertTrue(card.isActive());
    }
}
