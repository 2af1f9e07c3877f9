package org.jpos.jcard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Base64;

import javax.crypto.spec.SecretKeySpec;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.jpos.ee.DB;
import org.jpos.iso.ISOAmount;
import org.jpos.iso.ISOMsg;
import org.jpos.rest.APIAuthentication;
import org.jpos.rest.APICredential;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The back-office REST API (deploy/25_rest-txnmgr.xml, 26_rest-server.xml) called over HTTP with the seeded consumer. */
class RestApiTest extends DeployedJCard {
    static final String SECRET = "1laJHGKypijvTkljO44ETHyqUyVdVgaBJVD0t2GRqu2=";
    static final Path CLOUD = Path.of("target/cloud-storage");
    static String token;

    @BeforeAll
    static void start() throws Exception {
        // Both ports must be free and set before start() binds them.
        for (String p : new String[] { "url-service.currency-exchange.port", "rest.port" })
            try (ServerSocket s = new ServerSocket(0)) {
                System.setProperty(p, Integer.toString(s.getLocalPort()));
            }
        System.setProperty("cloud.storage.dir", CLOUD.toString());
        DeployedJCard.start();
        // The token of card 0015 addresses the card in the PAN calls.
        token = DB.exec(db -> (String) db.session().createQuery("select token from Card where lastFour = '0015'").uniqueResult());
    }

    /** answers "status RC" or "status body" when the answer has no RC */
    static String call(String version, String consumer, String method, String path, String body) throws Exception {
        // A null body is hashed as a null payload and sent with no body.
        byte[] payload = body != null ? body.getBytes(StandardCharsets.UTF_8) : null;
        long ts = System.currentTimeMillis();
        APICredential cred = APICredential.builder().version(version).consumerId(consumer).timestamp(ts).nonce("n1").build();
        // The hash is an HMAC-SHA256 with the consumer's secret over the credential and payload;
        // the header must repeat the same version, consumer, timestamp and nonce.
        byte[] hash = APIAuthentication.computeHash(cred, new SecretKeySpec(Base64.getDecoder().decode(SECRET), "HmacSHA256"), payload);
        HttpRequest r = HttpRequest.newBuilder(URI.create("http://localhost:" + System.getProperty("rest.port") + path))
          .header("Authorization", "JCARD " + version + ":" + consumer + ":" + ts + ":n1:"
            + Base64.getEncoder().encodeToString(hash))
          .method(method, body != null ? HttpRequest.BodyPublishers.ofString(body) : HttpRequest.BodyPublishers.noBody()).build();
        HttpResponse<String> resp = HttpClient.newHttpClient().send(r, HttpResponse.BodyHandlers.ofString());
        // The body must be JSON, or readTree throws before the status is returned.
        JsonNode json = new ObjectMapper().readTree(resp.body());
        return resp.statusCode() + " " + (json.has("RC") ? json.get("RC").asText() : resp.body());
    }

    static long count(String sql) throws Exception {
        return DB.exec(db -> ((Number) db.session().createNativeQuery(sql).uniqueResult()).longValue());
    }

    static String pan(String consumer, String version) throws Exception {
        return call(version, consumer, "GET", "/api/cards/" + token + "/pan", null);
    }

    @Test
    void consumerCheckRefusesUnknownMalformedOldVersionMissingRoleAndForgedHash() throws Exception {
        // The reader consumer has only role.restapi, which is not enough to read a PAN.
        DB.execWithTransaction(db -> db.session().createNativeQuery("insert into consumer (id, hash) values ('reader', '" + SECRET + "');"
          + "insert into consumer_permissions values ('reader', 'role.restapi')").executeUpdate());
        assertEquals("401 consumer.not.found", pan("nobody", "1.0"));
        // A consumer id with a space is refused as a malformed credential.
        assertEquals("401 invalid.credential.consumer", pan("back office", "1.0"));
        assertEquals("400 invalid.version", pan("backoffice", "0.9"));
        assertEquals("403 invalid.consumer.permissions", pan("reader", "1.0"));
        HttpRequest forged = HttpRequest.newBuilder(URI.create("http://localhost:" + System.getProperty("rest.port")
          + "/api/cards/" + token + "/pan")).header("Authorization", "JCARD 1.0:backoffice:1:n1:Zm9yZ2Vk").build();
        // A wrong hash for a known consumer is refused with 401.
        assertEquals(401, HttpClient.newHttpClient().send(forged, HttpResponse.BodyHandlers.discarding()).statusCode());
    }

    @Test
    void aRefusedConsumerWritesItsAlertOnce() throws Throwable {
        // Exactly one alert: the refused call writes it and the accepted call adds none.
        assertEquals(1, alerts("J03029", () -> {
            assertEquals("401 consumer.not.found", pan("nobody", "1.0"));
            assertTrue(pan("backoffice", "1.0").startsWith("200 "));
        }));
    }

    @Test
    void cardPanByUuidAndByToken() throws Exception {
        assertEquals("200 {\"PAN\":\"6270030000000015\"}", pan("backoffice", "1.0"));
        assertEquals("200 {\"PAN\":\"6270030000000015\"}", call("1.0", "backoffice", "GET", "/api/tokens/" + token + "/pan", null));
        assertEquals("404 resource.not.found", call("1.0", "backoffice", "GET", "/api/cards/unknown/pan", null));
        // The same unknown id gives 404 under cards but 400 under tokens.
        assertEquals("400 invalid.card.id", call("1.0", "backoffice", "GET", "/api/tokens/unknown/pan", null));
    }

    @Test
    void externalSorRefusesThePan() throws Exception {
        // The property is read per request; it is cleared in finally so later tests run without
        // external-SOR mode.
        System.setProperty("issuer.external-sor", "true");
        try {
            assertEquals("400 invalid.feature.not.allowed.external.sor", pan("backoffice", "1.0"));
        } finally {
            System.clearProperty("issuer.external-sor");
        }
    }

    @Test
    void sicoreReportOfTaxedPresentments() throws Exception {
        String today = LocalDate.now().toString(), range = "{\"from\":\"" + today + "\",\"to\":\"" + today + "\"}";
        for (String amount : new String[] { "10.00", "20.00" }) {
            ISOMsg m = request("6270030000000023", "000000", amount);
            m.setMTI("2240");
            m.set(new ISOAmount(4, 840, new BigDecimal(amount)));
            m.set(15, today.replace("-", ""));
            m.set(19, "840");
            // Field 38 matches no authorization, so each presentment posts without one.
            m.set(38, "000000");
            assertEquals("0000", send(m).getString(39));
        }
        String r = call("1.0", "backoffice", "POST", "/api/sicore/reports", range);
        // Drops the three-digit status and its space before the JSON.
        JsonNode json = new ObjectMapper().readTree(r.substring(4));
        assertEquals("SUCCESS", json.get("SICORE_PROCESS").get("status").asText());
        long id = json.get("SICORE_PROCESS").get("id").asLong();
        for (String path : new String[] { "SICORE_TAX_TRANSACTIONS_REPORT_PATH", "SICORE_TAX_PAYERS_PATH_REPORT" })
            assertTrue(Files.exists(CLOUD.resolve("jcard-sicore").resolve(json.get(path).asText())));
        for (String line : Files.readAllLines(CLOUD.resolve("jcard-sicore").resolve(json.get("SICORE_TAX_TRANSACTIONS_REPORT_PATH").asText())))
            assertEquals("05", line.substring(0, 2)); // a taxed purchase: debit voucher
        // Both presentments are tagged with the process id, and one GL transaction is posted for
        // the report.
        assertEquals(2L, count("select count(*) from tranlog where sicoreprocess = " + id));
        assertEquals(1L, count("select count(*) from gltransaction t join journal j on t.journal = j.id"
          + " where j.name = 'jcard' and t.detail like 'Sicore %'"));
        // A second run over the same day finds nothing left and is recorded as a FAILED process.
        assertEquals("400 sicore.transactions_not_found", call("1.0", "backoffice", "POST", "/api/sicore/reports", range));
        assertEquals(1L, count("select count(*) from sicoreprocess where status = 'FAILED' and rc = 'sicore.transactions_not_found'"));
        // A range whose end precedes its start is refused as invalid.request.
        assertEquals("400 invalid.request", call("1.0", "backoffice", "POST", "/api/sicore/reports",
          "{\"from\":\"" + today + "\",\"to\":\"2000-01-01\"}"));
    }
}
