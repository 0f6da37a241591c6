package com.talbera.basic.bean

import java.io.Serializable

data class ProductBean(val spuId: Long = 0, val spuName: String? = null, val spuIcon: String? = null) : Serializable
