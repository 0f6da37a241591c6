package com.talbera.basic.bean

/** A batch of proxies deleted or added: the ids that went through and why the others failed. */
data class ProxyDeleteResultBean(
    val successList: List<String> = emptyList(),
    val failList: List<FailItem> = emptyList()
) {
    data class FailItem(val failReason: String = "")
}
