/*
 * Sends a user-given number of synthetic CMF messages through the "cli-mux" MUX and prints how
 * many were sent, approved and failed. exec first checks that Card rows exist, then builds a pool
 * of MTIs in 10/40/50 proportions and loads all card tokens once. Each send draws and removes one
 * MTI at random, picks a random card and decrypts its PAN through the registered SSM and BDK, and
 * fills the other fields from fixed values, the clock and a persistent STAN counter. The counters
 * are instance fields that every send call updates.
 */
package org.jpos.q2.cli;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;

import org.hibernate.Query;
import org.jpos.cmf.CMFField;
import org.jpos.ee.Card;
import org.jpos.ee.CardManager;
import org.jpos.ee.Constants;
import org.jpos.ee.DB;
import org.jpos.iso.ISODate;
import org.jpos.iso.ISOException;
import org.jpos.iso.ISOMsg;
import org.jpos.iso.ISOUtil;
import org.jpos.iso.MUX;
import org.jpos.q2.CLICommand;
import org.jpos.q2.CLIContext;
import org.jpos.q2.iso.QMUX;
import org.jpos.security.SecureDESKey;
import org.jpos.security.SecureKeyStore;
import org.jpos.security.jceadapter.SSM;
import org.jpos.space.Space;
import org.jpos.space.SpaceFactory;
import org.jpos.space.SpaceUtil;
import org.jpos.util.NameRegistrar;

/**
 * Sends fabricated messages for testing
 */
public class SENDTXN implements CLICommand {

    /**
     * jdbm-backed space under log/simulator holding the "STAN" sequence, so numbers keep
     * increasing across restarts.
     */
    private Space psp = SpaceFactory.getSpace("jdbm:simulator:log/simulator");

    private int totalTxn;
    private int msgSent = 0;
    private int successMsg = 0;
    private int failedMsg = 0;
    /**
     * Remaining MTIs for this run; getMti removes each one it returns, so every entry is used at
     * most once.
     */
    private List <String> mtis;
    /**
     * Card tokens loaded once per exec run; getPan picks among them at random.
     */
    String[] tknArr;

    private Random random = new Random();

    /**
     * @param strings command name followed by the number of txns to send
     */
    @Override
    public void exec(CLIContext cli, String[] strings) throws Exception {
        if (strings.length > 1) {
            // Counts Card rows in its own DB session; zero means there is no card to take a PAN
            // from.
            int count = (int) DB.exec((db) -> {
                CriteriaBuilder criteriaBuilder = db.session().getCriteriaBuilder();
                CriteriaQuery<Long> query = criteriaBuilder.createQuery(Long.class);
                query.select(criteriaBuilder.count(query.from(Card.class)));
                return db.session().createQuery(query).uniqueResult().intValue();
            });
            if(count == 0) {
                cli.println("Can't send txns. Please generate testdata first.");
                return;
            }
            System.out.println("Starting..");
            totalTxn = Integer.parseInt(strings[1]);
            // With 10 txns this gives round(1.0)=1 "2100", round(4.0)=4 "2220" and round(5.0)=5
            // "2200". Rounding can make the pool larger than totalTxn: with 5 txns it holds
            // 1+2+3=6 entries, and the extra entry is left unused.
            int count2100 = (int)Math.round(totalTxn * 0.1);
            int count2220 = (int)Math.round(totalTxn * 0.4);
            int count2200 = (int)Math.round(totalTxn * 0.5);
            List<String> aList = Collections.nCopies(count2100, "2100");
            List<String> bList = Collections.nCopies(count2220, "2220");
            List<String> cList = Collections.nCopies(count2200, "2200");
            // Collections.nCopies lists are immutable, so a fresh ArrayList is needed before
            // getMti can remove entries.
            mtis = new ArrayList();
            mtis.addAll(aList);
            mtis.addAll(bList);
            mtis.addAll(cList);
            tknArr = getTokens();
            // A "2220" is preceded by its own "2100", so one iteration can send two messages and
            // the printed sent count can exceed totalTxn.
            for(int i = 0; i < totalTxn; i++){
                send();
            }
            System.out.println("" + totalTxn+ " txn parsed.");
            System.out.println("Messages sent: " + msgSent);
            System.out.println("Success: " + successMsg);
            System.out.println("Failed: " + failedMsg);
        } else {
            System.out.println("Missing arguments <txn number>");
        }
    }

    private void send() throws Exception {
        ISOMsg m = new ISOMsg();
        String amount = "5000";
        Date date = new Date();
        String mti = getMti();

        m.set(0, mti);
        m.set(2, getPan());
        m.set(3,"000000");
        // "8402" prefix followed by the amount zero-padded to 12 digits, giving
        // "8402000000005000".
        m.set(4, "8402" + ISOUtil.zeropad(amount, 12));
        // Fields 7, 12, 15 and 17 all come from the same Date, so they agree with each other.
        m.set(7, getDate(date));
        m.set(11, getStan());
        m.set(12, getDate(date,"yyyyMMddHHmmss"));
        m.set(14, "4901");
        m.set(15, getDate(date,"yyyyMMdd"));
        m.set(17, getDate(date,"MMdd"));
        m.set(32,"00000000001");
        m.set(37, getRrn());
        m.set(41, "29110001");
        m.set(42, "001001");
        m.set("43.2", "jCard Selftest system");
        m.set("43.4", "Montevideo");
        m.set("43.5", "MV");
        m.set("43.7", "UY");
        m.set(46, "07D84020000005000000001D840200000050");
        m.set(CMFField.JPF_VERSION.value(), Constants.JPOS_CMF_VERSION);
        MUX mux = QMUX.getMUX("cli-mux");
        boolean send = true;
        // 2220 needs a prior approved 2100; its approval code goes into field 38
        if("2220".equals(mti)){
            // The 2100 is a clone of the fully built message with only the MTI changed, so it
            // carries the same PAN, STAN and RRN.
            ISOMsg m1 = (ISOMsg) m.clone();
            m1.setMTI("2100");
            ISOMsg r1 = mux.request(m1, 5000);
            msgSent ++;
            // Only response code "0000" counts as approval. A null response after the 5-second
            // wait, or any other code, counts as a failure and the 2220 is not sent. An approved
            // 2100 is also counted as a success.
            if (r1 != null && r1.getString(39).equals("0000")) {
                m.set(25,"0000");
                m.set(38, r1.getString(38));
                successMsg++;
            } else {
                send = false;
                failedMsg++;
            }
        }
        if(send){
            // The final message waits up to 10 seconds, twice the 2100's timeout.
            ISOMsg r = mux.request(m, 10000);
            msgSent ++;
            if (r != null && r.getString(39).equals("0000")) {
                successMsg++;
            } else {
                failedMsg++;
            }
        }

    }


    private String getMti() {
        int index =  random.nextInt(mtis.size());
        String mti = mtis.get(index);
        mtis.remove(index);
        return mti;
    }

    /**
     * Reads every Card token with HQL and copies the untyped result list into a String array.
     */
    private static String[] getTokens()throws Exception{
        return DB.exec((db) -> {
            Query q = db.session().createQuery("select token from org.jpos.ee.Card");
            List tks = q.list();
            return (String[])tks.toArray(new String[0]);
        });
    }

    /**
     * Loads a random card by token, then decrypts its secure data with the current BDK. The PAN is
     * the map entry under key "P".
     */
    private String getPan() throws Exception{
        Card c = DB.exec((db) -> {
            CardManager mgr = new CardManager(db);
            int tknIdx = random.nextInt(tknArr.length);
            return mgr.getByToken(tknArr[tknIdx]);
        });
        SSM ssm = getSSM();
        Map<String, String> smap = ssm.customDecryptMap(getCurrentBDK(), c.getSecureData());
        String pan = smap.get("P");
        return pan;
    }

    /**
     * The BDK is the key "bdk.001" in the key store registered as "ks".
     */
    private SecureDESKey getCurrentBDK() throws NameRegistrar.NotFoundException, SecureKeyStore.SecureKeyStoreException {
        SecureKeyStore ks = (SecureKeyStore) NameRegistrar.get("ks");
        SecureDESKey bdk = ks.getKey("bdk.001");
        return bdk;
    }

    private SSM getSSM() throws NameRegistrar.NotFoundException {
        return (SSM) NameRegistrar.get("ssm");
    }

    private String getStan() throws ISOException {
        // Takes the next "STAN" value, keeps it within 12 digits and zero-pads it, so 42 becomes
        // "000000000042".
        long stan = SpaceUtil.nextLong(psp, "STAN") % 1_000_000_000_000L;
        return ISOUtil.zeropad(Long.toString(stan), 12);
    }

    private String getDate(Date d) {
        return ISODate.getDateTime(d);
    }

    private String getDate(Date d, String format) {
        return ISODate.formatDate(d, format);
    }

    /**
     * Day, hour and minute plus the last six digits of the millisecond clock. The millisecond part
     * is not zero-padded, so the result is 7 to 12 characters long.
     */
    private String getRrn() {
        return ISODate.formatDate(new Date(), "ddhhmm")
                + Long.toString(System.currentTimeMillis() % 1000000L);
    }


}
