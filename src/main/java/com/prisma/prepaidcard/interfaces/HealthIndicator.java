package com.prisma.prepaidcard.interfaces;

import com.prisma.prepaidcard.Health;

/** A component that can tell whether it is working. */
public interface HealthIndicator {
    Health report();
}
