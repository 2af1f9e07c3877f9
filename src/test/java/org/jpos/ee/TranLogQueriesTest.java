/*
 * Exercises the TranLog lookups done by FindOriginal, TranLogManager.getUnsettledTransactions and
 * CheckVelocity against rows saved in an open transaction. Each test gets a fresh DB and Context.
 * open() starts the transaction and stores the DB under "DB" for the participants, and rollback()
 * closes it without a commit. tranLog() saves rows that share the lifecycle trace
 * "tranlog-queries" and the instant now, so a query's results can be narrowed to this test's rows.
 */
package org.jpos.ee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.jpos.core.SimpleConfiguration;
import org.jpos.gl.GLSession;
import org.jpos.gl.GLTransaction;
import org.jpos.gl.Journal;
import org.jpos.iso.ISOMsg;
import org.jpos.jcard.CheckVelocity;
import org.jpos.jcard.FindOriginal;
import org.jpos.transaction.Context;
import org.jpos.transaction.TransactionParticipant;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** TranLog lookups of the transaction flows and batch jobs, against the mapping in jcard_test (rolled back). */
class TranLogQueriesTest {
    final DB db = new DB();
    final Context ctx = new Context();
    /**
     * Every saved row carries this instant, so a query window ending at now includes them.
     */
    final Date now = new Date();

    @BeforeEach
    void open() {
        db.open();
        db.beginTransaction();
        ctx.put("DB", db);
    }

    @AfterEach
    void rollback() {
        db.close();
    }

    @Test
    void findOriginalMatchesTheLifecycleTraceOfTheFirstMessage() throws Exception {
        TranLog original = tranLog("100.00.0000", "0000", "00");
        // A second message in the same lifecycle with sequence 01; FindOriginal must return the 00
        // row, not this one.
        tranLog("100.00.0000", "0000", "01");
        FindOriginal p = new FindOriginal();
        // Configured to match by lifecycle, with original-itc set to 100., the prefix of the itc
        // every row here gets.
        p.setConfiguration(cfg("fields", "lifecycle", "original-itc", "100."));
        TranLog reversal = new TranLog();
        reversal.setLifecycleTrace(original.getLifecycleTrace());
        reversal.setLifecycleIndicator("I");
        ctx.put("TRANLOG", reversal);
        ctx.put("REQUEST", new ISOMsg());

        p.prepare(1L, ctx);
        assertSame(original, ctx.get("ORIGINAL_TRANLOG"));
    }

    @Test
    void unsettledAuthorizationsArePostedApprovedAndNotReversed() throws Exception {
        Journal journal = new Journal();
        journal.setName("tranlog-queries-" + System.nanoTime());
        db.save(journal);
        // Of the four rows, only open is posted, approved with irc 0000 and without a reversal id.
        // The 1016 row is declined, the third carries a reversal id and the last has no GL
        // transaction.
        TranLog open = posted(tranLog("100.00.0000", "0000", "00"), journal);
        posted(tranLog("100.00.0000", "1016", "00"), journal);
        // setReversalId runs after save on the managed entity, and the session is expected to
        // flush it before the query below reads the table.
        posted(tranLog("100.00.0000", "0000", "00"), journal).setReversalId(open.getId());
        tranLog("100.00.0000", "0000", "00");

        // The window reaches back 60 seconds from now, which covers the rows just saved.
        List<TranLog> l = new TranLogManager(db).getUnsettledTransactions(new Date(now.getTime() - 60000), now, 0);
        // Other rows in the same database may fall inside the window, so only this test's
        // lifecycle trace is compared.
        l.removeIf(t -> !"tranlog-queries".equals(t.getLifecycleTrace()));
        assertEquals(List.of(open), l);
    }

    @Test
    void velocityProfileLimitsTheNumberOfDebits() throws Exception {
        Card card = card("velocity-test-" + System.nanoTime());
        // An earlier approved debit on the card. Against the profile's usage limit of 1 per day,
        // the test expects it to use up the allowance.
        tranLog("100.00.0000", "0000", "00").setCard(card);
        TranLog tl = tranLog("100.00.0000", null, "00");
        ctx.put("TRANLOG", tl);
        ctx.put("CARD", card);

        assertEquals(TransactionParticipant.ABORTED, new CheckVelocity().prepare(1L, ctx));
        assertEquals("velocity.limit.exceeded", ctx.get("RC"));
    }

    private Card card(String name) {
        // A separate issuer, card product, velocity profile and card are created per call, all
        // named by the unique name so they don't clash with seeded rows.
        long issuer = insert("insert into issuer(name, active, partialauthsupport) values ('" + name + "', true, false)");
        long cp = insert("insert into cardproduct(name, code, issuer, active, atm, pos, moto, ecommerce, tips, anonymous, extended,"
          + " cardnumberlength, smart, randomcardnumber, minloadamount, maxloadamount, cvvpositionontrack1, cvvpositionontrack2,"
          + " cvvlength, allowintcashback) values ('" + name + "', '" + name + "', " + issuer
          + ", true, true, true, true, true, true, false, false, 16, false, false, 0, 0, 0, 0, 3, false)");
        // One use per 1 day in currency 840, linked at position 0 of the card product's list of
        // profiles.
        long vp = insert("insert into velocityprofile(name, active, currencycode, days, usagelimit) values ('one a day', true, '840', 1, 1)");
        db.session().createNativeQuery("insert into cardproduct_velocityprofiles(cardproduct, posn, velocityprofile) values ("
          + cp + ", 0, " + vp + ")").executeUpdate();
        long card = insert("insert into card(realid, token, cardproduct, smart, virtual) values (0, '" + name + "', " + cp + ", false, false)");
        // Loaded through the session so that CheckVelocity gets a mapped Card that can reach its
        // product.
        return db.session().get(Card.class, card);
    }

    private long insert(String sql) {
        // Appends "returning id" and reads the generated key back as a Number, so the statement
        // must be a single-row insert.
        return ((Number) db.session().createNativeQuery(sql + " returning id").getSingleResult()).longValue();
    }

    private TranLog tranLog(String itc, String irc, String lifecycleSequence) {
        TranLog tl = new TranLog();
        tl.setDate(now);
        tl.setItc(itc);
        tl.setIrc(irc);
        tl.setAmount(new BigDecimal("10.00"));
        tl.setCurrencyCode("840");
        tl.setLifecycleTrace("tranlog-queries");
        tl.setLifecycleSequence(lifecycleSequence);
        tl.setLifecycleIndicator("I");
        db.save(tl);
        return tl;
    }

    /**
     * A row counts as posted by having a GL transaction. Here an empty one is posted to the
     * journal and linked to the row.
     */
    private TranLog posted(TranLog tl, Journal journal) throws Exception {
        GLTransaction txn = new GLTransaction("auth");
        new GLSession(db).post(journal, txn);
        tl.setGlTransaction(txn);
        return tl;
    }

    /**
     * Builds the configuration from alternating keys and values; an odd count throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    private static SimpleConfiguration cfg(String... kv) {
        Properties p = new Properties();
        for (int i = 0; i < kv.length; i += 2)
            p.setProperty(kv[i], kv[i + 1]);
        return new SimpleConfiguration(p);
    }
}
