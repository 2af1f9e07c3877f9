// Stand-in for the jPOS-EE REST API server, written from this project's callers.
package org.jpos.rest;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.UUID;

import javax.ws.rs.core.Response.Status;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.jpos.ee.BLException;
import org.jpos.ee.DB;
import org.jpos.ee.ResultCode;
import org.jpos.ee.ResultCodeInfo;
import org.jpos.ee.ResultCodeManager;
import org.jpos.q2.QBeanSupport;
import org.jpos.space.Space;
import org.jpos.space.SpaceFactory;
import org.jpos.transaction.Context;

/**
 * HTTP server on localhost:port. Each route (property route, repeatable: "METHOD /path/{KEY} TXNNAME RESPONSE_KEY...")
 * turns a request into a Context: TXNNAME, RESTAPI_CREDENTIALS from the header
 * "Authorization: JCARD version:consumerId:timestamp:nonce:base64(hash)", RESTAPI_PAYLOAD (the body the hash covers),
 * each {KEY} path segment under KEY, and the JSON body as the class of property body.TXNNAME ("KEY class"); queues it on queue and waits (timeout ms) for
 * {@link SendResponse}. Answers the HTTP status of ctx status-code (200 when absent) and a JSON object of the route's
 * response keys plus RC and EXTRC, those present, and TEXT, the text of RC in the ResultCode table (property locale). A body that cannot be read is answered 400 with its RC.
 */
public class RestServer extends QBeanSupport {
    static final String REPLY = "REST_REPLY";
    private static final ObjectMapper JSON = new ObjectMapper();
    private HttpServer server;
    private Space<String, Context> sp;

    @Override
    protected void startService() throws Exception {
        sp = SpaceFactory.getSpace(cfg.get("space", null));
        server = HttpServer.create(new InetSocketAddress("localhost", cfg.getInt("port")), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    @Override
    protected void stopService() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            for (String route : cfg.getAll("route")) {
                String[] r = route.trim().split("\\s+");
                Context ctx = match(r, ex);
                if (ctx != null) {
                    answer(ex, r, run(ctx, r, ex));
                    return;
                }
            }
            answer(ex, Status.NOT_FOUND, JSON.createObjectNode());
        } finally {
            ex.close();
        }
    }

    /** @return the route's Context when method and path match, else null */
    private Context match(String[] r, HttpExchange ex) {
        String[] want = r[1].split("/"), got = ex.getRequestURI().getPath().split("/");
        if (!r[0].equals(ex.getRequestMethod()) || want.length != got.length)
            return null;
        Context ctx = new Context();
        for (int i = 0; i < want.length; i++) {
            if (want[i].startsWith("{"))
                ctx.put(want[i].substring(1, want[i].length() - 1), got[i]);
            else if (!want[i].equals(got[i]))
                return null;
        }
        return ctx;
    }

    private Context run(Context ctx, String[] r, HttpExchange ex) throws IOException {
        ctx.put("TXNNAME", r[2]);
        ctx.put("TIMESTAMP", new Date());
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String[] c = auth != null && auth.startsWith("JCARD ") ? auth.substring(6).split(":", -1) : new String[0];
        if (c.length == 5 && c[2].matches("\\d+"))
            ctx.put("RESTAPI_CREDENTIALS", APICredential.builder().version(c[0]).consumerId(c[1])
              .timestamp(Long.parseLong(c[2])).nonce(c[3]).build().withHash(Base64.getDecoder().decode(c[4])));
        byte[] payload = ex.getRequestBody().readAllBytes();
        ctx.put("RESTAPI_PAYLOAD", payload);
        String[] body = cfg.get("body." + r[2], "").split("\\s+");
        if (body.length == 2) {
            try {
                ctx.put(body[0], JSON.readValue(payload, Class.forName(body[1])));
            } catch (Exception e) {
                Throwable t = e.getCause() instanceof BLException ? e.getCause() : e;
                ctx.put("RC", t instanceof BLException ? t.getMessage() : "invalid.request");
                ctx.put("EXTRC", t instanceof BLException ? ((BLException) t).getDetail() : t.getMessage());
                ctx.put("status-code", Status.BAD_REQUEST);
                return ctx;
            }
        }
        String key = REPLY + "." + UUID.randomUUID();
        ctx.put(REPLY, key);
        sp.out(cfg.get("queue", "JCARD.REST"), ctx);
        Context done = sp.in(key, cfg.getLong("timeout", 60000L));
        if (done == null)
            ctx.put("status-code", Status.GATEWAY_TIMEOUT);
        return done != null ? done : ctx;
    }

    private void answer(HttpExchange ex, String[] r, Context ctx) throws IOException {
        ObjectNode body = JSON.createObjectNode();
        for (int i = 3; i < r.length; i++)
            if (ctx.get(r[i]) != null)
                body.set(r[i], JSON.valueToTree(ctx.get(r[i])));
        for (String k : new String[] { "RC", "EXTRC" })
            if (ctx.get(k) != null)
                body.put(k, ctx.getString(k));
        if (ctx.get("RC") != null)
            body.put("TEXT", text(ctx.getString("RC")));
        answer(ex, ctx.get("status-code", Status.OK), body);
    }

    /** @return the text of result code rc in property locale (the ResultCode table), else rc */
    private String text(String rc) {
        try {
            return DB.exec(db -> {
                ResultCodeManager mgr = new ResultCodeManager(db);
                ResultCode code = mgr.get(rc);
                ResultCodeInfo info = code != null ? mgr.getInfo(code, cfg.get("locale", "en")) : null;
                return info != null ? info.getResultInfo() : rc;
            });
        } catch (Exception e) {
            return rc;
        }
    }

    private void answer(HttpExchange ex, Status status, ObjectNode body) throws IOException {
        byte[] b = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status.getStatusCode(), b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }
}
