/*
 * Reads a JSON seed file and, inside one database transaction, builds the ledger chart and
 * journal, SysConfig rows, the issuer, acquirers, key sets, card products, cardholders with their
 * cards and opening balances, API consumers and result codes. Accounts are created first and kept
 * in a map keyed by code, and every later object refers to its accounts by that code. Card
 * creation uses the security module and key store looked up in NameRegistrar under "ssm" and "ks".
 * Each opening balance is posted as its own balanced ledger transaction. A summary line is printed
 * only after the transaction has committed.
 */
package org.jpos.util;

import java.io.File;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.jpos.ee.Acquirer;
import org.jpos.ee.Card;
import org.jpos.ee.CardHolder;
import org.jpos.ee.CardHolderAddress;
import org.jpos.ee.CardHolderAddressType;
import org.jpos.ee.CardHolderIdentification;
import org.jpos.ee.CardHolderIdentificationType;
import org.jpos.ee.CardManager;
import org.jpos.ee.CardProduct;
import org.jpos.ee.CardType;
import org.jpos.ee.Consumer;
import org.jpos.ee.DB;
import org.jpos.ee.Issuer;
import org.jpos.ee.KeySet;
import org.jpos.ee.PhysicalCardState;
import org.jpos.ee.ResultCode;
import org.jpos.ee.ResultCodeInfo;
import org.jpos.ee.SysConfig;
import org.jpos.ee.UsageLimit;
import org.jpos.ee.UsageLimitState;
import org.jpos.ee.VirtualCardState;
import org.jpos.gl.Account;
import org.jpos.gl.CompositeAccount;
import org.jpos.gl.FinalAccount;
import org.jpos.gl.GLSession;
import org.jpos.gl.GLTransaction;
import org.jpos.gl.Journal;
import org.jpos.q2.CLIContext;
import org.jpos.security.SecureKey;
import org.jpos.security.SecureKeyStore;
import org.jpos.security.jceadapter.SSM;

/**
 * Loads a seed data file (cfg/testdata.json) in one transaction: ledger chart and journal, SysConfig,
 * issuer, acquirers, key sets, card products, cardholders, cards (through CardManager, with the ssm/ks
 * registered by Q2) with their accounts and opening balances, and the result codes.
 * The optional mglSetup file, when given, supplies "chart" and "journal" instead of the data file.
 */
public class TestDataGenerator {
    private final CLIContext cli;
    private final String path;
    private final String mglSetup;
    /**
     * Holds every account saved by addAccount, keyed by code, including composites and the chart
     * root; account() resolves the seed file's account references through it. When a code appears
     * twice, the later account replaces the earlier one.
     */
    private final Map<String, Account> accounts = new HashMap<>();
    /**
     * Set inside the transaction callback, so it is usable only while generateData's transaction
     * is open.
     */
    private DB db;

    public TestDataGenerator(CLIContext cli, String path, String mglSetup) {
        this.cli = cli;
        this.path = path;
        this.mglSetup = mglSetup;
    }

    public void generateData() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        JsonNode data = mapper.readTree(new File(path));
        // With mglSetup, only "chart" and "journal" come from that file; every other section is
        // still read from the data file.
        JsonNode gl = mglSetup != null ? mapper.readTree(new File(mglSetup)) : data;
        // All saves share this one transaction; if load throws, commit is never reached, so none
        // of the seed data is committed.
        DB.execWithTransaction(d -> {
            db = d;
            load(data, gl);
            return null;
        });
        // The card and result-code counts come from the JSON, not from the database; the account
        // count is the number of distinct codes in the map.
        cli.println("Test data loaded from " + path + ": " + accounts.size() + " accounts, "
          + data.get("cards").size() + " cards, " + data.get("resultCodes").get("rows").size() + " result codes");
    }

    private void load(JsonNode data, JsonNode gl) throws Exception {
        // The root is always composite; each child becomes final or composite depending on whether
        // it has an "accounts" key.
        CompositeAccount chart = new CompositeAccount();
        addAccount(chart, null, gl.get("chart"));
        Journal journal = new Journal();
        journal.setName(gl.get("journal").asText());
        journal.setChart(chart);
        db.save(journal);

        // Each field of the sysconfig object becomes one SysConfig row, with the key as id and the
        // value's asText as value, so numbers are stored as their text.
        for (Map.Entry<String, JsonNode> e : (Iterable<Map.Entry<String, JsonNode>>) data.get("sysconfig")::fields) {
            SysConfig c = new SysConfig();
            c.setId(e.getKey());
            c.setValue(e.getValue().asText());
            db.save(c);
        }

        JsonNode n = data.get("issuer");
        Issuer issuer = new Issuer();
        // get() returns null for a missing field, so a missing issuer field throws
        // NullPointerException here; only account lookups and addAccount's debit and children
        // treat fields as optional.
        issuer.setName(n.get("name").asText());
        issuer.setInstitutionId(n.get("institutionId").asText());
        issuer.setActive(n.get("active").asBoolean());
        issuer.setPartialAuthSupport(n.get("partialAuthSupport").asBoolean());
        issuer.setJournal(journal);
        db.save(issuer);

        for (JsonNode a : data.get("acquirers")) {
            Acquirer acquirer = new Acquirer();
            acquirer.setName(a.get("name").asText());
            acquirer.setInstitutionId(a.get("institutionId").asText());
            // account() gives null when the field is absent, so every acquirer account is
            // optional.
            acquirer.setTransactionAccount(account(a, "transactionAccount"));
            acquirer.setFeeAccount(account(a, "feeAccount"));
            acquirer.setRefundAccount(account(a, "refundAccount"));
            acquirer.setDepositAccount(account(a, "depositAccount"));
            db.save(acquirer);
        }

        Map<String, KeySet> keySets = new HashMap<>();
        // Key sets are indexed by name for the card products below; if two share a name, both are
        // saved but the map keeps the later one.
        for (JsonNode k : data.get("keySets")) {
            KeySet ks = new KeySet();
            ks.setName(k.get("name").asText());
            ks.setCvk(k.get("cvk").asText());
            ks.setMdkAc(k.get("mdkAc").asText());
            ks.setPek(k.get("pek").asText());
            ks.setPvkA(k.get("pvkA").asText());
            ks.setPvkB(k.get("pvkB").asText());
            ks.setPvkI(k.get("pvkI").asText());
            db.save(ks);
            keySets.put(ks.getName(), ks);
        }

        Map<String, CardProduct> products = new HashMap<>();
        for (JsonNode p : data.get("cardProducts")) {
            // "channels" must spell a UsageLimitState constant exactly, or valueOf throws
            // IllegalArgumentException; that single state is applied to all seven channel flags.
            UsageLimitState allowed = UsageLimitState.valueOf(p.get("channels").asText());
            UsageLimit ul = new UsageLimit();
            // Each product gets its own usage limit, named after the product code.
            ul.setName(p.get("code").asText());
            ul.setCreatedTimestamp(new Date());
            ul.setAllowEcommerce(allowed);
            ul.setAllowPurchaseChip(allowed);
            ul.setAllowPurchaseContactless(allowed);
            ul.setAllowPurchaseMagneticStripe(allowed);
            ul.setAllowAtmOperation(allowed);
            ul.setAllowAtmWithdrawal(allowed);
            ul.setAllowOct(allowed);
            db.save(ul);
            CardProduct cp = new CardProduct();
            cp.setCode(p.get("code").asText());
            cp.setName(p.get("name").asText());
            cp.setActive(true);
            cp.setPos(true);
            cp.setAtm(true);
            cp.setMoto(true);
            cp.setEcommerce(true);
            cp.setIssuer(issuer);
            cp.setBin(p.get("bin").asText());
            cp.setCardNumberLength(p.get("cardNumberLength").asInt());
            // An unknown keySet name gives a null key set rather than an error.
            cp.setKeySet(keySets.get(p.get("keySet").asText()));
            cp.setUsageLimit(ul);
            cp.setIssuedAccount(account(p, "issuedAccount"));
            cp.setFeeAccount(account(p, "feeAccount"));
            cp.setLossesAccount(account(p, "lossesAccount"));
            // Parsed from text so the exact decimal is kept; for example "150.00" keeps scale 2.
            cp.setAuthCashbackLimit(new BigDecimal(p.get("authCashbackLimit").asText()));
            cp.setCvvPositionOnTrack1(p.get("cvvPositionOnTrack1").asInt());
            cp.setCvvPositionOnTrack2(p.get("cvvPositionOnTrack2").asInt());
            cp.setCvvLength(p.get("cvvLength").asInt());
            db.save(cp);
            products.put(cp.getCode(), cp);
        }

        // Both names must already be registered, or NameRegistrar.get throws NotFoundException;
        // "kid" names the key that is passed to createCard as dek.
        SSM ssm = (SSM) NameRegistrar.get("ssm");
        SecureKey dek = ((SecureKeyStore) NameRegistrar.get("ks")).getKey(data.get("kid").asText());
        CardManager cardManager = new CardManager(db);
        GLSession gls = new GLSession(db);
        FinalAccount funding = account(data, "fundingAccount");
        String currency = data.get("currency").asText();
        // startDate is an ISO yyyy-MM-dd date taken as local midnight in the JVM default zone;
        // every cardholder and card starts on it.
        Date start = Date.from(LocalDate.parse(data.get("startDate").asText()).atStartOfDay(ZoneId.systemDefault()).toInstant());
        for (JsonNode c : data.get("cards")) {
            // exp is four digits YYMM, read as year 2000+YY and month MM. A month outside 1 to 12
            // makes YearMonth.of throw DateTimeException, and non-digits throw
            // NumberFormatException.
            String exp = c.get("exp").asText();
            // The end is midnight at the start of the month's last day, not the end of that day;
            // for MM 02 in a leap year that is the 29th at 00:00.
            Date end = Date.from(YearMonth.of(2000 + Integer.parseInt(exp.substring(0, 2)), Integer.parseInt(exp.substring(2)))
              .atEndOfMonth().atStartOfDay(ZoneId.systemDefault()).toInstant());
            JsonNode h = c.get("cardholder");
            CardHolder ch = new CardHolder();
            // realId is used twice: as the holder's real id and as the number of the CUIL
            // identification saved below.
            ch.setRealId(h.get("realId").asText());
            ch.setFirstName(h.get("firstName").asText());
            ch.setLastName(h.get("lastName").asText());
            ch.setNationalIdentifier(h.get("nationalIdentifier").asText());
            ch.setActive(true);
            ch.setStartDate(start);
            ch.setEndDate(end);
            ch.setIssuer(issuer);
            db.save(ch);
            JsonNode a = h.get("address");
            // Saved as the holder's single legal address; the holder must already be saved, which
            // the line above does.
            db.save(new CardHolderAddress(true, CardHolderAddressType.LEGAL.name(), a.get("street").asText(),
              a.get("number").asText(), a.get("locality").asText(), a.get("state").asText(), a.get("country").asText(),
              a.get("postalCode").asText(), null, null, ch));
            db.save(new CardHolderIdentification(null, ch, true, CardHolderIdentificationType.CUIL.name(),
              h.get("realId").asText(), a.get("country").asText()));

            // An unknown product code gives null here, and cp.getBin() then throws
            // NullPointerException.
            CardProduct cp = products.get(c.get("product").asText());
            // Called with the product BIN, the PAN, the shared start and end dates, the current
            // time, the file-wide service code and the card's cvv2; the returned card is completed
            // below before it is saved.
            Card card = cardManager.createCard(cp.getBin(), ch, c.get("pan").asText(), start, end, new Date(),
              data.get("serviceCode").asText(), c.get("cvv2").asText(), null, ssm, dek, null);
            FinalAccount acct = account(c, "account");
            card.setCardProduct(cp);
            card.setType(CardType.PHYSICAL);
            card.setPhysicalState(PhysicalCardState.ACTIVE);
            card.setVirtualState(VirtualCardState.ACTIVE);
            card.setAccount(acct);
            // The card's one account is registered under the file's currency text, so the map
            // always holds exactly one entry.
            Map<String, FinalAccount> cardAccounts = new HashMap<>();
            cardAccounts.put(currency, acct);
            card.setAccounts(cardAccounts);
            db.save(card);

            BigDecimal balance = new BigDecimal(c.get("balance").asText());
            // The currency code doubles as the ledger layer and must parse as a short; for example
            // "032" gives layer 32.
            short layer = Short.parseShort(currency);
            GLTransaction txn = new GLTransaction("Opening balance " + acct.getCode());
            txn.setPostDate(new Date());
            // The funding account is debited and the card account credited by the same amount, so
            // the transaction balances; each card gets its own transaction, detailed with its
            // account code.
            txn.createDebit(funding, balance, null, layer);
            txn.createCredit(acct, balance, null, layer);
            gls.post(journal, txn);
        }

        for (JsonNode c : data.get("consumers")) {
            Consumer consumer = new Consumer();
            consumer.setId(c.get("id").asText());
            // The secret text is stored through setHash exactly as given.
            consumer.setHash(c.get("secret").asText());
            Set<String> permissions = new HashSet<>();
            // Each role becomes a permission named "role." plus the role; for example admin
            // becomes role.admin, and repeated roles collapse into one set entry.
            c.get("roles").forEach(r -> permissions.add("role." + r.asText()));
            consumer.setPermissions(permissions);
            db.save(consumer);
        }

        JsonNode rcs = data.get("resultCodes");
        // Each row is a positional array: element 0 is the name, also stored as the extended
        // result code; element 1 is the numeric id; element 2 is the result code; element 3 is the
        // info text.
        for (JsonNode r : rcs.get("rows")) {
            ResultCode rc = new ResultCode();
            Map<String, ResultCodeInfo> locales = new HashMap<>();
            rc.setId(r.get(1).asLong());
            rc.setName(r.get(0).asText());
            // The map is attached before the locale loop fills it, so the entries added below
            // reach this ResultCode through the same map instance.
            rc.setLocales(locales);
            db.save(rc);
            // Every locale gets a separate but identical ResultCodeInfo built from the same row;
            // only the map key differs.
            for (JsonNode locale : rcs.get("locales")) {
                ResultCodeInfo info = new ResultCodeInfo();
                info.setResultCode(r.get(2).asText());
                info.setResultInfo(r.get(3).asText());
                info.setExtendedResultCode(r.get(0).asText());
                locales.put(locale.asText(), info);
                db.save(info);
            }
        }
    }

    /** Saves the account described by n under parent (the chart when parent is null), then its children. */
    private void addAccount(Account acct, CompositeAccount parent, JsonNode n) {
        acct.setCode(n.get("code").asText());
        acct.setDescription(n.get("description").asText());
        // path() returns a missing node when "debit" is absent, and its asBoolean is false, so
        // debit defaults to false.
        acct.setDebit(n.path("debit").asBoolean());
        if (parent != null)
            acct.setParent(parent);
        // Each account is saved before its children, so every child's parent is already saved when
        // the child is.
        db.save(acct);
        // The chart root is stored in the map too, so a reference to its code resolves like any
        // other account.
        accounts.put(acct.getCode(), acct);
        for (JsonNode child : n.path("accounts"))
            addAccount(child.has("accounts") ? new CompositeAccount() : new FinalAccount(), (CompositeAccount) acct, child);
    }

    private FinalAccount account(JsonNode n, String field) {
        // An absent field gives null and an unknown code also gives null. A code that names a
        // composite account throws ClassCastException.
        return n.has(field) ? (FinalAccount) accounts.get(n.get(field).asText()) : null;
    }
}
