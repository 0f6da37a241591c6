package com.talbera.basic.bean

/** An advert position's pictures, as answered for one advertType ("bootScreen", "homePage"). */
data class AdvertBean(
    val picInfo: List<PicInfoBean> = emptyList()
)
