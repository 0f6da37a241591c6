/*
 * Parses spuIds into a Long, using 0 when it is null or non-numeric.
 */
package com.talbera.transaction.bean

import com.talbera.basic.bean.InstanceReqBean

fun InstanceReqBean.scopeSpuId(): Long = spuIds?.toLongOrNull() ?: 0
