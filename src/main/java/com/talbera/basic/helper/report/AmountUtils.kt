package com.talbera.basic.helper.report

import com.talbera.libutil.commonutil.FileSizeUtil
import java.util.Locale

object AmountUtils {
    /** An amount in fen as yuan with two decimals: 1999 gives "19.99". */
    fun fen2yuan(fen: Long): String = String.format(Locale.US, "%.2f", fen / 100.0)

    /** Whole yuan without decimals, otherwise as fen2yuan: 2000 gives "20", 1999 gives "19.99". */
    fun fen2yuanWhole(fen: Long): String = if (fen % 100 == 0L) (fen / 100).toString() else fen2yuan(fen)

    /** A byte count for display, as FileSizeUtil gives it: 1536 gives "1.50KB". */
    fun convertFileSize(size: Long): String = FileSizeUtil.getFormatSize(size)
}
