/*
 * Starts the program once per test class, seeded, and gives the subclasses helpers to build 2100
 * requests, send them through the cli-mux MUX, read balances from field 54 and load the TranLog
 * row for a response. start() takes a free port, boots Q2 once to run TESTDATA, shuts it down,
 * then deploys again so that the services which need the seed start with it. Each request takes a
 * fresh STAN from a shared counter, and that STAN is the key tranlog() uses to find its row.
 */
package org.jpos.jcard;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.jpos.cmf.AdditionalAmountsWrapper;
import org.jpos.cmf.AmountType;
import org.jpos.core.SimpleConfiguration;
import org.jpos.ee.DB;
import org.jpos.ee.TranLog;
import org.jpos.iso.ISOAmount;
import org.jpos.iso.ISODate;
import org.jpos.iso.ISOMsg;
import org.jpos.iso.ISOUtil;
import org.jpos.iso.MUX;
import org.jpos.jcard.batch.OCTConfirmation;
import org.jpos.q2.CLIContext;
import org.jpos.q2.Q2;
import org.jpos.q2.cli.TESTDATA;
import org.jpos.q2.iso.QMUX;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.function.Executable;

/** The whole program deployed and seeded for the tests that send messages through cli-mux. */
abstract class DeployedJCard {
    static Q2 q2;
    static MUX mux;
    /**
     * Seeded from the clock modulo 100000000, so a new run starts its STANs somewhere other than
     * the last run did.
     */
    static AtomicLong stan = new AtomicLong(System.currentTimeMillis() % 100000000L);

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the OS pick a free port. The socket closes before Q2 binds that port through
        // the jcard.port property.
        try (ServerSocket s = new ServerSocket(0)) {
            System.setProperty("jcard.port", Integer.toString(s.getLocalPort()));
        }
        Q2 boot = new Q2("deploy"); // ssm and ks for the seed; the rest needs the seed data
        boot.deploy();
        new TESTDATA().exec(new CLIContext(), new String[] { "TESTDATA", "cfg/testdata.json" });
        boot.shutdown();
        q2 = new Q2("deploy");
        q2.deploy();
        // Shared by every test, and usable only between start and stop.
        mux = QMUX.getMUX("cli-mux");
    }

    @AfterAll
    static void stop() {
        q2.shutdown();
    }

    static ISOMsg request(String pan, String pcode, String amount) throws Exception {
        Date now = new Date();
        ISOMsg m = new ISOMsg("2100");
        m.set(2, pan);
        m.set(3, pcode);
        m.set(new ISOAmount(4, 32, new BigDecimal(amount)));
        m.set(7, ISODate.getDateTime(now));
        // Zero-padded to 12 digits; incrementAndGet hands out distinct values even to concurrent
        // callers.
        m.set(11, ISOUtil.zeropad(Long.toString(stan.incrementAndGet()), 12));
        m.set(12, ISODate.formatDate(now, "yyyyMMddHHmmss"));
        m.set(14, "4901");
        m.set(19, "032");
        byte[] pdc = new byte[16]; // card present, key entered, attended
        ByteBuffer.wrap(pdc).putInt(0, 1 << 2).putInt(4, 1 << 2).putInt(8, 1 << 1);
        m.set(22, pdc);
        m.set(26, "5411");
        m.set(32, "00000000001");
        m.set(41, "29110001");
        m.set("43.2", "jCard test merchant");
        m.set("200.40", "106");
        return m;
    }

    static ISOMsg send(ISOMsg m) throws Exception {
        // Waits up to 20 seconds; a null response fails the test here rather than at a later
        // dereference.
        ISOMsg r = mux.request(m, 20000);
        assertNotNull(r, "no response");
        return r;
    }

    /** ages the OCT answered by r past the job's wait and runs the OCTConfirmation job once */
    static void confirmByTheJob(ISOMsg r) throws Exception {
        long id = tranlog(r).getId();
        DB.execWithTransaction(db -> db.session()
          .createNativeQuery("update tranlog set date = date - interval '40 minutes' where id = " + id).executeUpdate());
        OCTConfirmation job = new OCTConfirmation();
        job.setConfiguration(new SimpleConfiguration());
        job.expireTransactionOCT(1);
    }

    /** runs calls and answers how many times the log (standard output) names the alert code */
    static int alerts(String code, Executable calls) throws Throwable {
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            calls.execute();
        } finally {
            System.setOut(out);
        }
        // split with limit -1 keeps trailing empty parts, so n occurrences give n+1 parts. For
        // example, two "J03010" in the log give 3 parts, and the method answers 2. The code is
        // matched together with its double quotes.
        return log.toString().split("\"" + code + "\"", -1).length - 1;
    }

    static BigDecimal balance(ISOMsg r, AmountType type) {
        return AdditionalAmountsWrapper.parse(r.getString(54)).getByAmountType(type).getAmount();
    }

    static TranLog tranlog(ISOMsg r) throws Exception {
        return DB.exec(db -> {
            // Takes the lowest id among rows with r's field 11, the STAN that the request sent and
            // the response carries back.
            TranLog tl = (TranLog) db.session().createQuery("from TranLog where stan = :s order by id")
              .setParameter("s", r.getString(11)).setMaxResults(1).uniqueResult();
            // Touching the entries loads them while the session is open, so callers can still read
            // them after DB.exec returns.
            if (tl.getGlTransaction() != null)
                tl.getGlTransaction().getEntries().size();
            return tl;
        });
    }
}
