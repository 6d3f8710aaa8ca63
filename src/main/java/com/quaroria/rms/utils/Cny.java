/*
 * Rounds an amount to cents and spells it in Chinese capitals with Hutool.
 */
package com.quaroria.rms.utils;

import com.quaroria.rms.exception.RtException;

import java.math.BigDecimal;
import java.math.RoundingMode;

import cn.hutool.core.convert.Convert;

/**
 * Amounts in Chinese capitals for the receipt, e.g. 100 gives 壹佰元整.
 */
public class Cny {

    private Cny() {
        throw new RtException("constructor is not permitted.");
    }

    public static String toCny(BigDecimal amount) {
        BigDecimal value = amount.setScale(2, RoundingMode.HALF_UP);
        // Hutool receives the absolute value, and the sign is written back below as a leading 负.
        String text = Convert.digitToChinese(value.abs());
        return value.signum() < 0 ? "负" + text : text;
    }
}
