/*
 * JUnit builds a new instance for each test method, so every test gets its own DB. That DB is
 * opened with a begun transaction in open and closed in rollback without any commit. The first
 * test saves a card holder with two addresses and a state transition, flushes, then looks them up
 * by real id and by filter maps. The other tests cover a lookup by id, the Card copy constructor
 * and Jackson reading empty JSON.
 */
package org.jpos.ee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Lookups of the entity managers against the mapping in jcard_test (rolled back), and the entities they hand on. */
class EntityManagersTest {
    final DB db = new DB();

    @BeforeEach
    void open() {
        db.open();
        db.beginTransaction();
    }

    @AfterEach
    void rollback() {
        db.close();
    }

    @Test
    void cardHolderLookupsByRealIdAndFilters() {
        // The nanoTime suffix makes an earlier run's real id unlikely, so the filter count below
        // can expect exactly one.
        String realId = "20" + System.nanoTime();
        CardHolder ch = new CardHolder();
        ch.setRealId(realId);
        ch.setActive(true);
        db.save(ch);
        Set<CardHolderAddress> addresses = new HashSet<>();
        for (String number : new String[] { "1", "2" }) {
            CardHolderAddress a = new CardHolderAddress(true, "LEGAL", "Calle", number, "Rosario", "AR-S", "032", "2000",
              null, null, ch);
            addresses.add(a);
            db.save(a);
            // Checked right after save, so it fails if save changes the address's hashCode after
            // it went into the HashSet.
            assertTrue(addresses.contains(a));
        }
        db.save(new CardStateTransition(null, realId, LocalDateTime.now(), CardState.DISTRIBUTION.name(), null,
          CardType.PHYSICAL));
        // Writes the pending rows so the queries below find them inside the open transaction.
        db.session().flush();

        assertSame(ch, new CardHolderAddressManager(db).getByRealId(realId));
        CardHolderManager mgr = new CardHolderManager(db);
        // Filters are grouped by target: card holder fields, address fields and an empty ordering
        // map; both addresses match the locality, yet one card holder is counted.
        Map<String, Map<String, Object>> filters = Map.of("mapForCardHolder", Map.of("realId", realId),
          "mapForAddress", Map.of("locality", "Rosario"), "mapOrder", Map.of());
        assertEquals(1L, mgr.getCountCardHolderByFilters(filters));
        assertEquals(List.of(ch), mgr.getCardHolderByFilters(0, 10, filters));
    }

    @Test
    void usageLimitAccountById() {
        UsageLimitAccount ula = new UsageLimitAccount();
        db.save(ula);
        assertSame(ula, new UsageLimitAccountManager(db).getById(ula.getId()));
    }

    @Test
    void entitiesCopiedOrReadFromJsonWithoutOptionalProperties() throws Exception {
        Card card = new Card();
        card.setType(CardType.PHYSICAL);
        card.setPhysicalState(PhysicalCardState.ACTIVE);
        Card copy = new Card(card);
        assertTrue(copy.isPhysical() && copy.isActive());

        ObjectMapper json = new ObjectMapper();
        // An empty JSON object must still read as id 0 for both usage limit types.
        assertEquals(0L, json.readValue("{}", UsageLimit.class).getId());
        assertEquals(0L, json.readValue("{}", UsageLimitAccount.class).getId());
        assertEquals(json.readValue("{}", CardHolderPhone.class), new CardHolderPhone());
    }
}
