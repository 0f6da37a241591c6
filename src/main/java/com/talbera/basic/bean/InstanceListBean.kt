package com.talbera.basic.bean

/** One page of a group's cloud phones; mode 1 when it was loaded to select the whole group. */
class InstanceListBean(val data: ApiResultList<MutableList<InstanceBean>>, val groupBean: GroupBean, val mode: Int)
