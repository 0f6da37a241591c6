package com.talbera.basic.bean

/** Stored locally: how many times the home advert was shown on dateDay (yyyy.MM.dd). */
data class KvHomeDialogDayCountBean(
    val dateDay: String,
    val todayCount: Int
)
