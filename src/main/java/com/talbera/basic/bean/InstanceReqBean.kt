package com.talbera.basic.bean

/** What a list of cloud phones asks for: a keyword in their names ("" all). */
data class InstanceReqBean(
    var keyword: String = ""
)
