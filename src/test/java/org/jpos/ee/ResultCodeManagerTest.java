/*
 * Checks that ResultCodeManager finds a result code by its name and then answers that code's info
 * row for one locale, or null when the name or the locale has no row. The rows are inserted with
 * native SQL inside a transaction that the @AfterEach closes without a commit, so the id 990051
 * and its names are gone after each run.
 */
package org.jpos.ee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Result codes as PrepareResponse reads them: IRC by mnemonic, then DE-39/DE-63 in the configured locale (rolled back). */
class ResultCodeManagerTest {
    final DB db = new DB();

    @AfterEach
    void rollback() {
        // Closing without a commit is what undoes the inserted rows, since the test never commits.
        db.close();
    }

    @Test
    void resultCodeAnswersInEachLocale() {
        db.open();
        db.beginTransaction();
        sql("insert into resultcode(id, name) values (990051, 'test.rc.not.funds')");
        sql("insert into resultcodeinfo(resultcodeid, locale, resultcode, resultinfo, extendedresultcode)"
          + " values (990051, 'en-US', '1016', 'Not sufficient funds', null), (990051, 'es-AR', '1016', 'Fondos insuficientes', 'X1')");
        ResultCodeManager mgr = new ResultCodeManager(db);

        ResultCode rc = mgr.get("test.rc.not.funds");
        assertEquals(990051L, rc.getId());
        assertEquals("Not sufficient funds", mgr.getInfo(rc, "en-US").getResultInfo());
        ResultCodeInfo es = mgr.getInfo(rc, "es-AR");
        assertEquals("1016", es.getResultCode());
        assertEquals("Fondos insuficientes", es.getResultInfo());
        assertEquals("X1", es.getExtendedResultCode());
        // A locale without a row answers null: there is no fallback to en-US or to any other
        // locale that has one.
        assertNull(mgr.getInfo(rc, "pt-BR"));
        assertNull(mgr.get("test.rc.unknown"));
    }

    private void sql(String s) {
        db.session().createNativeQuery(s).executeUpdate();
    }
}
