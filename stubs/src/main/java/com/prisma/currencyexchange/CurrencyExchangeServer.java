// Stand-in for Prisma's currency-exchange REST service (an outside server), written from this project's callers.
package com.prisma.currencyexchange;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.jpos.q2.QBeanSupport;

/**
 * GET {path}?base=USD&amount=10.00&target=ARS&apply_taxes=true... answers the conversion JSON
 * (base {amount, rate}, total_amount, taxes_data {base, taxes[]}) that JAXRSCurrencyExchangeRestClient reads.
 * Properties: port, path, rate.NNN (ARS per unit of the currency of numeric code NNN; ARS itself is 1),
 * tax (repeatable: "group taxCode regCode percent"), applied to the converted base when apply_taxes is true.
 */
public class CurrencyExchangeServer extends QBeanSupport {
    private static final ObjectMapper JSON = new ObjectMapper();
    private HttpServer server;

    @Override
    protected void startService() throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", cfg.getInt("port")), 0);
        server.createContext(cfg.get("path"), this::handle);
        server.start();
    }

    @Override
    protected void stopService() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws java.io.IOException {
        int status = 200;
        String body;
        try {
            body = JSON.writeValueAsString(convert(query(ex.getRequestURI().getRawQuery())));
        } catch (Exception e) {
            status = 400;
            body = JSON.createObjectNode().put("error", String.valueOf(e.getMessage())).toString();
        }
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    private ObjectNode convert(Map<String, String> q) {
        BigDecimal rate = rate(q.get("base")).divide(rate(q.get("target")), 6, RoundingMode.HALF_UP);
        BigDecimal amount = new BigDecimal(q.get("amount")).multiply(rate).setScale(2, RoundingMode.HALF_UP);
        ObjectNode base = JSON.createObjectNode().put("amount", amount).put("rate", rate);
        ObjectNode r = JSON.createObjectNode();
        r.set("base", base);
        BigDecimal total = amount;
        if (Boolean.parseBoolean(q.get("apply_taxes"))) {
            ObjectNode taxesData = r.putObject("taxes_data");
            taxesData.set("base", base);
            ArrayNode taxes = taxesData.putArray("taxes");
            for (String t : cfg.getAll("tax")) {
                String[] f = t.trim().split("\\s+"); // group taxCode regCode percent
                BigDecimal pct = new BigDecimal(f[3]);
                BigDecimal tax = amount.multiply(pct).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
                ObjectNode n = taxes.addObject().put("tax_code", f[1]).put("reg_code", f[2])
                  .put("description", f[0] + " " + pct + "%").put("amount", tax).put("group", f[0]);
                n.putObject("condition").put("type", "PERCENTAGE").put("value", pct);
                total = total.add(tax);
            }
        }
        return r.put("total_amount", total);
    }

    private BigDecimal rate(String currency) {
        int code = Currency.getInstance(currency).getNumericCode();
        if (code == 32)
            return BigDecimal.ONE;
        String v = cfg.get(String.format("rate.%03d", code), null);
        if (v == null)
            throw new IllegalArgumentException("no rate for " + currency);
        return new BigDecimal(v);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        for (String p : raw == null ? new String[0] : raw.split("&")) {
            int i = p.indexOf('=');
            if (i > 0)
                m.put(p.substring(0, i), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }
}
