package org.jpos.jcard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.ws.rs.core.Response;

import org.jpos.transaction.Context;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A decline carries the HTTP status of its result code for the REST consumers. */
class VerifyOnlyInternalSorTest {
    @AfterEach
    void clear() {
        System.clearProperty("issuer.external-sor");
    }

    @Test
    void externalSorIssuerIsDeclinedAsBadRequest() {
        System.setProperty("issuer.external-sor", "true");
        Context ctx = new Context();
        assertEquals(JCardTxnSupport.ABORTED, new VerifyOnlyInternalSor().prepare(1L, ctx));
        assertEquals("invalid.feature.not.allowed.external.sor", ctx.get("RC"));
        assertEquals(Response.Status.BAD_REQUEST, ctx.get("status-code"));
    }
}
