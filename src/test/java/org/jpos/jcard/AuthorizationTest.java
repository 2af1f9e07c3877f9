/*
 * Sends 2100 authorizations through cli-mux to the program that DeployedJCard starts, then checks
 * field 39, the balances in field 54 and the TranLog row found by STAN. The cards are the seeded
 * ones. Several checks compare against a balance read earlier in the test instead of fixed
 * amounts. Two tests call code directly: the compliance check, with its own Context, and the
 * expiry job, which acts on a row aged by SQL.
 */
package org.jpos.jcard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.math.BigDecimal;
import java.nio.ByteBuffer;

import org.jpos.cmf.AmountType;
import org.jpos.core.SimpleConfiguration;
import org.jpos.ee.Card;
import org.jpos.ee.DB;
import org.jpos.ee.TranLog;
import org.jpos.iso.ISOField;
import org.jpos.iso.ISOMsg;
import org.jpos.iso.PosDataCode;
import org.jpos.jcard.batch.ExpireUnsettledAuths;
import org.jpos.q2.CLIContext;
import org.jpos.q2.cli.TESTDATA;
import org.jpos.transaction.Context;
import org.junit.jupiter.api.Test;

/** Authorizations (2100) through the deployed program: server, Dispatcher, IncomingSupport, txnmgr, seed data. */
class AuthorizationTest extends DeployedJCard {
    @Test
    void purchaseIsApprovedOnThePendingLayer() throws Exception {
        ISOMsg r = send(request("6270030000000015", "000000", "100.00"));
        assertEquals("2110", r.getMTI());
        assertEquals("0000", r.getString(39));
        assertEquals(6, r.getString(38).length());
        // A 100.00 purchase lowers the available balance by 100.00 while the ledger stays at
        // 1000000.00, so the authorization holds the amount rather than posting it.
        assertEquals(new BigDecimal("999900.00"), balance(r, AmountType.ACCOUNT_AVAILABLE_BALANCE));
        assertEquals(new BigDecimal("1000000.00"), balance(r, AmountType.ACCOUNT_LEDGER_CURRENT_BALANCE));
        TranLog tl = tranlog(r);
        assertEquals("0000", tl.getIrc());
        // The first GL entry is expected on layer 1032, the pending layer named by the test.
        assertEquals(1032, tl.getGlTransaction().getEntries().get(0).getLayer());
    }

    @Test
    void purchaseBeyondTheBalanceIsDeclined() throws Exception {
        // Two 8.00 purchases on card 0049: the first is expected approved and the second refused
        // with 1016, so the test relies on the card's balance covering one of them but not both.
        ISOMsg r = send(request("6270030000000049", "000000", "8.00"));
        assertEquals("0000", r.getString(39));
        r = send(request("6270030000000049", "000000", "8.00"));
        assertEquals("1016", r.getString(39));
        assertEquals("not.sufficient.funds", tranlog(r).getRc());
    }

    @Test
    void unknownCardAndMissingFieldsAreDeclined() throws Exception {
        ISOMsg r = send(request("6270039999999999", "000000", "1.00"));
        assertEquals("card.not.found", tranlog(r).getRc());
        ISOMsg m = request("6270030000000023", "000000", "1.00");
        m.unset(new int[] { 26 });
        assertEquals("9104", send(m).getString(39)); // missing.fields, declined before the TranLog is created
    }

    @Test
    void eCommerceCvv2WithoutItsPresenceIndicatorIsChecked() throws Exception {
        ISOMsg m = request("6270030000000023", "000000", "1.00");
        m.set(22, eCommerce());
        // A binary CVV2 subfield is sent with no presence indicator in the message; the test
        // expects it to be checked anyway and refused as cvv2.invalid.
        m.set("200.3.5", new ISOField(5, new byte[] { 7 }));
        m.set("49.2", "999");
        assertEquals("cvv2.invalid", tranlog(send(m)).getRc());
    }

    @Test
    void eachComplianceCheckKeepsItsOwnCvv2Setting() throws Exception {
        CheckComplianceValidations lenient = new CheckComplianceValidations(), strict = new CheckComplianceValidations();
        SimpleConfiguration cfg = new SimpleConfiguration();
        cfg.put("check_cvv2_for_ecommerce", "false");
        lenient.setConfiguration(cfg);
        strict.setConfiguration(new SimpleConfiguration());
        Context ctx = new Context();
        // Both instances read the same POS data code and differ only in configuration. Both are
        // configured before either runs, so a setting kept in shared state would make one answer
        // like the other.
        ctx.put("POS_DATA_CODE", PosDataCode.valueOf(eCommerce()));
        assertEquals(JCardTxnSupport.PREPARED, lenient.prepare(1L, ctx) & JCardTxnSupport.PREPARED);
        assertEquals(JCardTxnSupport.ABORTED, strict.prepare(1L, ctx));
        assertEquals("cvv2.omitted", ctx.get("RC"));
    }

    static byte[] eCommerce() {
        byte[] pdc = new byte[16]; // key entered, e-commerce
        // ByteBuffer is big-endian by default, so each putInt sets a single bit in the last byte
        // of the 4-byte word at offset 0 and at offset 8.
        ByteBuffer.wrap(pdc).putInt(0, 1 << 2).putInt(8, 1 << 4);
        return pdc;
    }

    @Test
    void cashWithdrawalAndPurchaseWithCashback() throws Exception {
        // A 010000 cash withdrawal first, then 090000 purchases that carry a cashback amount in
        // field 54.
        assertEquals("0000", send(request("6270030000000031", "010000", "50.00")).getString(39));
        ISOMsg m = request("6270030000000031", "090000", "60.00");
        m.set(54, "00400322C000000001000");
        ISOMsg r = send(m);
        assertEquals("0000", r.getString(39));
        m = request("6270030000000031", "090000", "6000.00");
        m.set(54, "00400322C000000600000");
        // The same kind of message with a much larger amount and cashback is refused as
        // cashback.limit.exceeded.
        assertEquals("cashback.limit.exceeded", tranlog(send(m)).getRc());
    }

    @Test
    void expiryJobReversesAnAgedAuthorization() throws Exception {
        ISOMsg r = send(request("6270030000000023", "000000", "70.00"));
        BigDecimal available = balance(r, AmountType.ACCOUNT_AVAILABLE_BALANCE);
        long id = tranlog(r).getId();
        // Moves the authorization 40 days back in its own committed transaction, so the job,
        // running outside this test, sees it as aged.
        DB.execWithTransaction(db -> db.session()
          .createNativeQuery("update tranlog set date = date - interval '40 days' where id = " + id).executeUpdate());
        ExpireUnsettledAuths job = new ExpireUnsettledAuths();
        SimpleConfiguration cfg = new SimpleConfiguration();
        cfg.put("queue", "JCARD.TXN");
        job.setConfiguration(cfg);
        job.expireBatch(1);
        assertNotNull(tranlog(r).getReversalId());
        r = send(request("6270030000000023", "000000", "1.00"));
        // Example: if the available balance is A after the 70.00 hold, releasing the hold and
        // holding 1.00 gives A + 70.00 - 1.00 = A + 69.00.
        assertEquals(available.add(new BigDecimal("69.00")), balance(r, AmountType.ACCOUNT_AVAILABLE_BALANCE));
    }

    @Test
    void testDataRefusesADatabaseWithTransactions() throws Exception {
        send(request("6270030000000023", "000000", "1.00"));
        // TESTDATA runs again after a transaction exists, and the card count is expected to be 4,
        // so this run adds no cards.
        new TESTDATA().exec(new CLIContext(), new String[] { "TESTDATA", "cfg/testdata.json" });
        assertEquals(4L, (long) DB.exec(db -> db.session().createQuery("select count(*) from Card").uniqueResult()));
    }
}
