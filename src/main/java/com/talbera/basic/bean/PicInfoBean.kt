package com.talbera.basic.bean

/**
 * One advert picture. maxTimePerDay caps the showings per day (0 = no cap); interactType "display"
 * means the picture opens nothing, otherwise jumpLink / jumpPage say where a tap leads.
 */
data class PicInfoBean(
    val id: String = "",
    val imgUrl: String = "",
    val maxTimePerDay: Int = 0,
    val interactType: String = "",
    val jumpLink: String = "",
    val jumpPage: String = ""
)
