/*
 * Each result pairs its payload with the spuId it was requested for, so an observer can match it
 * to the product it is showing.
 */
package com.talbera.transaction.bean

import com.talbera.basic.bean.ApiBaseResult
import com.talbera.basic.bean.GroupBean
import com.talbera.basic.bean.InstanceBean
import com.talbera.basic.bean.InstanceListBean

/** What FiltrateProductModel posts, each tagged with the product (spuId) it was asked for. */
class FiltrateGroupListResult(val spuId: Long, val result: ApiBaseResult<MutableList<GroupBean>>)

class FiltrateInstanceListResult(val spuId: Long, val payload: InstanceListBean)

/**
 * keyword is the search text this list answers.
 */
class FiltrateSearchResult(val spuId: Long, val keyword: String, val instanceList: List<InstanceBean>)

/**
 * Phones grouped under their GroupBean.
 */
class FiltrateSelectInstanceListResult(val spuId: Long, val data: Map<GroupBean, List<InstanceBean>>)

/**
 * A failed request for that product, with its message.
 */
class FiltrateSpuFail(val spuId: Long, val message: String)
