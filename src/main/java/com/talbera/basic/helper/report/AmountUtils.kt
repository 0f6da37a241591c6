package com.talbera.basic.helper.report

import java.util.Locale

object AmountUtils {
    /** An amount in fen as yuan with two decimals: 1999 gives "19.99". */
    fun fen2yuan(fen: Long): String = String.format(Locale.US, "%.2f", fen / 100.0)
}
