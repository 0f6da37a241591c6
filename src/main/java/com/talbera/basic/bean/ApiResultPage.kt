package com.talbera.basic.bean

/** Paging info: pageNo is 1-based, the last page has pageNo >= pageTotal; quantityTotal counts all rows. */
data class ApiResultPage(
    val pageNo: Int = 0,
    val pageTotal: Int = 0,
    val quantityTotal: Int = 0
)
