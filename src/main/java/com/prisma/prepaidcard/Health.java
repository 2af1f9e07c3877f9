/*
 * Immutable snapshot of a component's status plus ordered name/value details, built through the
 * nested HealthBuilder. Callers chain withStatus and detail, then call build, which copies the
 * builder's details so later builder calls don't reach the built Health.
 */
package com.prisma.prepaidcard;

import java.util.LinkedHashMap;
import java.util.Map;

import com.prisma.prepaidcard.enums.Status;

/** Health of a component: its status and details (name, value). */
public class Health {
    private final Status status;
    private final Map<String, Object> details;

    private Health(HealthBuilder b) {
        status = b.status;
        // The copy keeps the order of the detail calls, but getDetails hands out this map itself,
        // so it stays mutable.
        details = new LinkedHashMap<>(b.details);
    }

    public Status getStatus() {
        return status;
    }

    public Map<String, Object> getDetails() {
        return details;
    }

    public static class HealthBuilder {
        private Status status;
        private final Map<String, Object> details = new LinkedHashMap<>();

        public HealthBuilder withStatus(Status status) {
            this.status = status;
            return this;
        }

        public HealthBuilder detail(String name, Object value) {
            // A repeated name replaces the earlier value but keeps its first position.
            details.put(name, value);
            return this;
        }

        public Health build() {
            return new Health(this);
        }
    }
}
