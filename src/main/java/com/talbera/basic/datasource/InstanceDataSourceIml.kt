package com.talbera.basic.datasource

import com.talbera.basic.api.BasicApiManager
import com.talbera.basic.bean.ApiBaseResult
import com.talbera.basic.bean.DataResult
import com.talbera.basic.bean.GroupBean
import com.talbera.basic.bean.InstanceReqBean
import com.talbera.basic.data.network.error.ExceptionHandler
import com.talbera.bizlibrary.viewmodel.BaseViewModel
import com.talbera.other.viewmodel.PermissionInstanceInfoBean

/**
 * The user's groups and the cloud phones in them (GET_GROUP_LIST, FIND_INSTANCE_LIST). [owner], where
 * given, shows loading while a request runs.
 */
class InstanceDataSourceIml {

    /** A failure to reach the server comes back as the result's error; any answer as its value. */
    suspend fun getGroupList(reqBean: InstanceReqBean, owner: BaseViewModel): DataResult<ApiBaseResult<MutableList<GroupBean>>> {
        owner.startLoad()
        return try {
            DataResult(BasicApiManager.api.getGroupList(reqBean.keyword), null)
        } catch (e: Exception) {
            DataResult(null, ExceptionHandler.handleException(e).errMsg)
        } finally {
            owner.endLoad()
        }
    }

    /** All the group's phones, page after page; the first page that fails is the answer. */
    suspend fun getInstanceList(reqBean: InstanceReqBean, groupId: Long, owner: BaseViewModel): ApiBaseResult<List<PermissionInstanceInfoBean>> {
        owner.startLoad()
        try {
            val all = mutableListOf<PermissionInstanceInfoBean>()
            var pageNo = 1
            while (true) {
                val page = BasicApiManager.api.getInstancePage(groupId, reqBean.keyword, pageNo, PAGE_SIZE)
                if (!page.isSuccess) return ApiBaseResult(page.code, page.msg, all, page.ts)
                all += page.data?.list.orEmpty()
                val info = page.data?.page
                if (info == null || info.pageNo >= info.pageTotal) return ApiBaseResult(page.code, page.msg, all, page.ts)
                pageNo = info.pageNo + 1
            }
        } finally {
            owner.endLoad()
        }
    }

    suspend fun getGroupList(reqBean: InstanceReqBean): ApiBaseResult<MutableList<GroupBean>> = BasicApiManager.api.getGroupList(reqBean.keyword)

    /** Page [pageNo] of the group's phones. */
    suspend fun getInstanceList(reqBean: InstanceReqBean, groupBean: GroupBean, pageNo: Int) =
        BasicApiManager.api.getInstanceList(groupBean.groupId, reqBean.keyword, pageNo, PAGE_SIZE)

    /** The first page of the phones of the request's group whose name or code holds its keyword. */
    suspend fun searchInstanceList(reqBean: InstanceReqBean) = BasicApiManager.api.getInstanceList(reqBean.groupId, reqBean.keyword, 1, PAGE_SIZE)

    private companion object {
        const val PAGE_SIZE = 50
    }
}
