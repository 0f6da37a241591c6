package com.talbera.device.bean

/** The device parameters a cloud phone can be given (getPhoneOptionalParams). */
data class PhoneParamsBean(
    val brandList: List<BrandBean> = emptyList(),
    val timezoneList: List<String> = emptyList(),
    val localeList: List<String> = emptyList(),
    val simOperatorList: List<String> = emptyList()
)

/** A phone brand and its models. */
data class BrandBean(val brandId: String = "", val brandsName: String? = null, val modelList: List<ModelBean> = emptyList())

data class ModelBean(val modelId: String = "", val modelName: String? = null)
