/*
 * Each operation turns both doubles into BigDecimals built from their shortest decimal text,
 * computes exactly, and converts back to double.
 */
package com.quaroria.rms.utils;

import com.quaroria.rms.exception.RtException;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Exact decimal arithmetic on doubles: 3 x 4.99 gives 14.97, not 14.969999999999999.
 */
public class Arith {

    /** Decimals kept by a division. */
    private static final int DEF_DIV_SCALE = 10;

    private Arith() {
        // Throwing here also blocks instances created through reflection.
        throw new RtException("constructor is not permitted.");
    }

    public static double add(double v1, double v2) {
        return decimal(v1).add(decimal(v2)).doubleValue();
    }

    public static double sub(double v1, double v2) {
        return decimal(v1).subtract(decimal(v2)).doubleValue();
    }

    public static double mul(double v1, double v2) {
        return decimal(v1).multiply(decimal(v2)).doubleValue();
    }

    /**
     * Divides to 10 decimals, half up; a zero divisor throws ArithmeticException.
     */
    public static double div(double v1, double v2) {
        return decimal(v1).divide(decimal(v2), DEF_DIV_SCALE, RoundingMode.HALF_UP).doubleValue();
    }

    public static double round(double v, int scale) {
        // Example: round(2.675, 2) reads "2.675" and rounds half up to 2.68, whereas the binary
        // value of 2.675 is slightly below it and would give 2.67.
        return decimal(v).setScale(scale, RoundingMode.HALF_UP).doubleValue();
    }

    private static BigDecimal decimal(double v) {
        // Double.toString gives the short decimal a user sees, such as "4.99", rather than the
        // double's full binary expansion.
        return new BigDecimal(Double.toString(v));
    }
}
