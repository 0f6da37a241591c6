package com.talbera.basic.bean

/**
 * One page of a paged list: T is the list type itself, e.g. ApiResultList<List<MessageInfoBean>>.
 */
data class ApiResultList<T>(
    val list: T? = null,
    val page: ApiResultPage? = null
)
