/*
 * The two values a Health status can take, UP or DOWN.
 */
package com.prisma.prepaidcard.enums;

public enum Status {
    UP, DOWN
}
