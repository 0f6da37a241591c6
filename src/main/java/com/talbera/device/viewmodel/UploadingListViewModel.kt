/*
 * Keeps a per-instance list of upload tasks in step with database rows reached through
 * DataManager, limited by localMode to either negative-id or positive-id instances. initData reads
 * the stored instance and task rows, keeps those matching the mode, groups the tasks under their
 * instance id in taskMap and posts dataReadyEvent. integrateInstanceData first stores instances
 * not yet in the database and adds them to uploadInstances. It then calls integrateTaskData, which
 * creates task rows for the selected instances, inserts them, rebuilds taskMap from the database
 * and posts dataReadyEvent. All database work runs on Dispatchers.IO in viewModelScope, and
 * taskType and taskRemark must be set before tasks are built because each new task row copies
 * them.
 */
package com.talbera.device.viewmodel

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.talbera.basic.SingletonHolder
import com.talbera.basic.bean.InstanceBean
import com.talbera.basic.data.DataManager
import com.talbera.basic.data.db.room.entity.UploadFileEntity
import com.talbera.basic.data.db.room.entity.UploadInstanceEntity
import com.talbera.basic.data.db.room.entity.UploadingEntity
import com.talbera.basic.global.GlobalUploadData
import com.talbera.bizlibrary.utils.Event
import com.talbera.bizlibrary.viewmodel.BaseViewModel
import com.talbera.libutil.commonutil.Clog
import com.talbera.libutil.commonutil.MMKVUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class UploadingListViewModel : BaseViewModel() {
    /**
     * Instances shown on screen. initData replaces this list, while integrateInstanceData appends
     * to it. Its order sets the key order of taskMap.
     */
    var uploadInstances: MutableList<UploadInstanceEntity> = ArrayList()

    /**
     * Task rows grouped by instance id. An instance that has no tasks still gets a key, mapped to
     * an empty list.
     */
    var taskMap: MutableMap<Long, MutableList<UploadingEntity>> = LinkedHashMap()

    /**
     * Copied into every UploadingEntity that integrateTaskData creates, as is taskRemark.
     */
    var taskType = "instance"

    /**
     * Picks which stored rows this screen uses. When true, ids below zero such as -3 are kept;
     * when false, ids above zero are kept. Id 0 is kept by neither.
     */
    var localMode = false

    var taskRemark = ""

    private var dataManager: DataManager = DataManager
    /**
     * Read once when the view model is created, with 0L if the key is missing. Every query and
     * every new row uses this value.
     */
    private val userId = MMKVUtil.decodeLong("userId", 0L)

    /**
     * Set with postValue from the IO coroutines once uploadInstances and taskMap have been
     * rebuilt.
     */
    private val mutableDataReadyEvent = MutableLiveData<Event<Unit>>()
    val dataReadyEvent: LiveData<Event<Unit>> = mutableDataReadyEvent

    private val mutableRefreshEvent = MutableLiveData<Event<Unit>>()
    val refreshEvent: LiveData<Event<Unit>> = mutableRefreshEvent

    /**
     * Rebuilds both collections from the database for the current localMode. Example: stored
     * instances 5 and -2 with tasks for 5, 5 and -2, with localMode false, give uploadInstances
     * [5] and taskMap {5=[two tasks]}.
     */
    fun initData() {
        viewModelScope.launch(Dispatchers.IO) {
            val upInstances =
                dataManager.getUploadInstanceList(SingletonHolder.APPLICATION, userId)
            //判定展示或者隐藏
            val newInstances = mutableListOf<UploadInstanceEntity>()
            if (localMode) {
                for (bean in upInstances) {
                    if (bean.instanceId <= -1L) {
                        newInstances.add(bean)
                    }
                }
            } else {
                for (bean in upInstances) {
                    if (bean.instanceId > 0) {
                        newInstances.add(bean)
                    }
                }
            }
            // The reference is swapped on the IO thread, so readers should wait for
            // dataReadyEvent.
            uploadInstances = newInstances

            val uploadingInstances =
                dataManager.getUploadingList(SingletonHolder.APPLICATION, userId)
            val newUploadingInstance = mutableListOf<UploadingEntity>()
            if (localMode) {
                for (bean in uploadingInstances) {
                    if (bean.instanceId <= -1L) {
                        newUploadingInstance.add(bean)
                    }
                }
            } else {
                for (bean in uploadingInstances) {
                    if (bean.instanceId > 0) {
                        newUploadingInstance.add(bean)
                    }
                }
            }
            // Read-only copy that the nested matching loop walks for each instance.
            val uploadingList = newUploadingInstance.toList()
            Clog.d("uploadingData", "正在上传任务列表:" + uploadingList.size)
            for (insBean in uploadInstances) {
                val filterList = mutableListOf<UploadingEntity>()
                for (upTask in uploadingList) {
                    Clog.d(
                        "uploadingData",
                        "insBean.instanceId:" + insBean.instanceId + " upTask.instanceId:" + upTask.instanceId
                    )
                    if (insBean.instanceId == upTask.instanceId) {
                        filterList.add(upTask)
                    }
                }
                // Tasks whose instance id is not in uploadInstances get no entry and are dropped
                // from the view.
                taskMap[insBean.instanceId] = filterList
            }
            Clog.d("uploadingData", "initData 获取数据库中云手机列表:" + uploadInstances.size)
            // postValue is used because this code runs off the main thread.
            mutableDataReadyEvent.postValue(Event(Unit))
        }
    }

    //进入页面 上传列表初始化（新增或者更新）
    fun integrateInstanceData(
        context: Context,
        instanceList: List<InstanceBean>,
        checkAllFileList: MutableList<UploadFileEntity>
    ) {
        // Order matters: instance rows are saved and appended to uploadInstances before
        // integrateTaskData runs, because integrateData builds taskMap keys only from
        // uploadInstances.
        viewModelScope.launch(Dispatchers.IO) {
            // 获取数据库中的UploadInstanceList
            val dbInstanceList = dataManager.getUploadInstanceList(SingletonHolder.APPLICATION, userId)
            Clog.d("uploadingData", "云手机列表 获取数据库中 数量:" + dbInstanceList.size)
            Clog.d("uploadingData", "云手机列表 传入 数量:" + instanceList.size)
            // Collects the rows that are both inserted into the database and appended to
            // uploadInstances.
            val newhowList = ArrayList<UploadInstanceEntity>()
            //列表插入
            if (dbInstanceList.isEmpty()) {
                // With an empty table every passed instance is stored, whatever its select flag
                // or localMode. Task rows are still built only for the selected ones.
                for (insBean in instanceList) {
                    val instanceEntity = UploadInstanceEntity()
                    instanceEntity.userId = userId
                    instanceEntity.instanceId = insBean.instanceId
                    instanceEntity.instanceName = insBean.instanceName
                    instanceEntity.instanceCode = insBean.instanceCode
                    instanceEntity.url = insBean.apkUploadUrl
                    newhowList.add(instanceEntity)
                    Clog.d("uploadingData", "云手机列表 数据库空时新增表插入:" + instanceEntity.instanceId)
                    Clog.d("uploadingData", "云手机列表 数据库空时新增表插入URL:" + instanceEntity.url)
                }
            } else {//数据库里有数据，进行筛选判定 筛选出不在数据库的，插入进去
                // Stored local rows go into newhowList, so they are passed to
                // insertUploadInstanceList again and also appended to uploadInstances. The
                // non-local branch below appends stored rows directly and does not insert them
                // again.
                if (localMode) {
                    val newDbInstanceList = ArrayList<UploadInstanceEntity>()
                    for (bean in dbInstanceList) {
                        if (bean.instanceId < 0) {
                            newDbInstanceList.add(bean)
                        }
                    }
                    if(newDbInstanceList.isNotEmpty()){
                        newhowList.addAll(newDbInstanceList)
                    }
                } else {
                    val newDbInstanceList = ArrayList<UploadInstanceEntity>()
                    for (bean in dbInstanceList) {
                        if (bean.instanceId > 0) {
                            newDbInstanceList.add(bean)
                        }
                    }
                    // Stored positive-id rows go straight onto the display list and are left out
                    // of the insert.
                    uploadInstances.addAll(newDbInstanceList)
                    Clog.d(
                        "uploadingData",
                        "云手机列表 显示列表插入已经在数据库的:" + dbInstanceList.size
                    )
                }
                // In both modes each selected entry of instanceList is checked on its own: an
                // instance is skipped when its id is already stored, even if it is selected.
                for (insBean in instanceList) {
                    // The match is by instanceId only, so a renamed instance or one with a changed
                    // upload URL keeps its stored row.
                    if (!hasInstance(insBean, dbInstanceList)) {
                        if (insBean.select) {
                            val instanceEntity = UploadInstanceEntity()
                            instanceEntity.userId = userId
                            instanceEntity.instanceId = insBean.instanceId
                            instanceEntity.instanceName = insBean.instanceName
                            instanceEntity.instanceCode = insBean.instanceCode
                            instanceEntity.url = insBean.apkUploadUrl
                            newhowList.add(instanceEntity)
                            Clog.d(
                                "uploadingData",
                                "云手机列表 新增表插入不在数据库的:" + instanceEntity.instanceId
                            )
                            Clog.d(
                                "uploadingData",
                                "云手机列表 新增表插入不在数据库的URL:" + instanceEntity.url
                            )
                        }
                    }
                }
            }
            Clog.d("uploadingData", "云手机列表 数据库插入新增表:" + newhowList.size)
            // The database is written before the display list is extended, so a later read and
            // this list agree on the new rows.
            dataManager.insertUploadInstanceList(context, newhowList)
            Clog.d("uploadingData", "云手机列表 显示列表插入新增表:" + newhowList.size)
            uploadInstances.addAll(newhowList)
            Clog.d("uploadingData", "云手机列表 显示正在上传列表:" + uploadInstances.size)
            // Only selected instances get tasks. Example: three instances passed with one selected
            // and two checked files give at most two new task rows.
            val instanceSelectList = instanceList.filter { it.select }
            integrateTaskData(context, instanceSelectList, checkAllFileList)
        }
    }


    //-------------------整合遍历任务列表------------------------
    private suspend fun integrateTaskData(
        context: Context,
        instanceSelectList: List<InstanceBean>,
        checkAllFileList: MutableList<UploadFileEntity>
    ) {
        // Reads every stored task row for the user, whatever localMode is. Filtering by mode
        // happens later, through uploadInstances in integrateData.
        val uploadingDbList = dataManager.getUploadingList(SingletonHolder.APPLICATION, userId)
        Clog.d("uploadingData", "任务列表 获取数据库中 数量:" + uploadingDbList.size)
        val newhowUploadingList = ArrayList<UploadingEntity>()
        // With an empty table, every selected instance is paired with every checked file. Example:
        // 2 instances and 3 files give 6 rows.
        if (uploadingDbList.isEmpty()) {
            for (insBean in instanceSelectList) {
                for (checkFile in checkAllFileList) {
                    // The upload URL comes from the instance, and path, name, icon and package
                    // come from the file. autoInstall is read from GlobalUploadData at this
                    // moment.
                    val uploadEntity = UploadingEntity(
                        userId,
                        insBean.instanceId,
                        insBean.apkUploadUrl,
                        7,
                        checkFile.filePath, checkFile.fileName, checkFile.apkIcon, 0, GlobalUploadData.autoInstall, checkFile.packageName, taskType, taskRemark
                    )
                    newhowUploadingList.add(uploadEntity)
                    Clog.d("uploadingData", "任务列表 数据库是空的，直接插入:" + insBean.instanceId + " fileName" + checkFile.fileName)
                    Clog.d("uploadingData", "任务列表 数据库是空的，直接插入URL:" + insBean.apkUploadUrl)
                }
            }
        } else {
            for (insBean in instanceSelectList) {
                Clog.d("uploadingData", "上传云手机 code ：" + insBean.instanceName)
                // Checks whether any stored task belongs to this instance, with no regard to file.
                var hasThisInsTask = hasTasksForInstance(insBean, uploadingDbList)
                if (hasThisInsTask) {//判定数据库中是否已有该实例的任务
                    // 该实例已有任务，只补充与checkFile不匹配的任务
                    for (checkFile in checkAllFileList) {
                        // An existing task counts as the same file when its filePath and
                        // instanceId match; a different fileName does not matter. Stored rows are
                        // compared, not rows added earlier in this loop, so a path that appears
                        // twice in checkAllFileList yields two rows.
                        val filePackTask = filterTasksByFile(checkFile, uploadingDbList, insBean.instanceId)
                        //没有匹配的任务时才添加
                        if (filePackTask.isNullOrEmpty()) {
                            val uploadEntity = UploadingEntity(
                                userId,
                                insBean.instanceId,
                                insBean.apkUploadUrl,
                                7,
                                checkFile.filePath, checkFile.fileName, checkFile.apkIcon, 0, GlobalUploadData.autoInstall, checkFile.packageName, taskType, taskRemark
                            )
                            newhowUploadingList.add(uploadEntity)
                            Clog.d("uploadingData", "任务列表 instance在，任务不在，插入:" + insBean.instanceId + " fileName" + checkFile.fileName + " url:" + insBean.apkUploadUrl)
                        }
                    }
                    Clog.d("uploadingData", "任务列表 显示列表插入 新增:" + newhowUploadingList.size)
                } else {//数据库不存在该实例的任务,直接把传入的任务全部插入
                    //instance不在，任务不在，只需要把传入的所有任务插进去
                    for (checkFile in checkAllFileList) {
                        // This instance has no stored tasks, so every checked file becomes a new
                        // row.
                        val uploadEntity = UploadingEntity(
                            userId,
                            insBean.instanceId,
                            insBean.apkUploadUrl,
                            7,
                            checkFile.filePath, checkFile.fileName, checkFile.apkIcon, 0, GlobalUploadData.autoInstall, checkFile.packageName, taskType, taskRemark
                        )
                        newhowUploadingList.add(uploadEntity)
                        Clog.d("uploadingData", "任务列表 instance不在，任务不在，插入:" + insBean.instanceId + " fileName" + checkFile.fileName)
                        Clog.d("uploadingData", "任务列表 instance不在，插入:" + insBean.apkUploadUrl)
                    }
                }
            }
        }
        Clog.d("uploadingData", "任务列表 插入正在上传任务数据库:" + newhowUploadingList.size)
        // New rows must be in the database before integrateData reads the table back.
        dataManager.insertUploadingList(context, newhowUploadingList)
        // Replaces the map reference instead of merging into it, so stale keys disappear.
        taskMap = integrateData()
        mutableDataReadyEvent.postValue(Event(Unit))
    }

    //遍历任务条目 是否在checkfile里
    private fun filterTasksByFile(
        checkFile: UploadFileEntity,
        uploadingDbList: List<UploadingEntity>,
        instanceId: Long
    ): List<UploadingEntity> {
        // Linear scan over all stored tasks. The result is empty when nothing matches, and the
        // caller only checks whether it is empty.
        val result = ArrayList<UploadingEntity>()
        for (upEntity in uploadingDbList) {
            if (upEntity.filePath == checkFile.filePath && upEntity.instanceId == instanceId) {
                result.add(upEntity)
            }
        }
        return result
    }

    //判定instance是否在数据库中
    private fun hasInstance(
        insBean: InstanceBean, dbInstanceList: List<UploadInstanceEntity>
    ): Boolean {
        // Returns true on the first stored row with the same id, and false for an empty list.
        for (tempBean in dbInstanceList) {
            if (tempBean.instanceId == insBean.instanceId) {
                return true;
            }
        }
        return false;
    }

    private fun hasTasksForInstance(
        upInstance: InstanceBean, uploadingDbList: List<UploadingEntity>
    ): Boolean {
        // Returns true on the first task for the instance, and false when the task list is empty.
        for (tempBean in uploadingDbList) {
            if (tempBean.instanceId == upInstance.instanceId) {
                return true;
            }
        }
        return false;
    }

    //重新整合数据，主要整合任务map
    private suspend fun integrateData(): MutableMap<Long, MutableList<UploadingEntity>> {
        // The launched job fills this map through the closure, and the function returns it only
        // after the job ends.
        val map = mutableMapOf<Long, MutableList<UploadingEntity>>()
        val job = viewModelScope.launch(Dispatchers.IO) {
            val uploadingInstances =
                dataManager.getUploadingList(SingletonHolder.APPLICATION, userId)
            Clog.d("uploadingData", "当前数据库数量:" + uploadingInstances.size)
            //把当前任务放入任务map
            for (insBean in uploadInstances) {
                val filterList = mutableListOf<UploadingEntity>()
                for (upTask in uploadingInstances) {
                    if (insBean.instanceId == upTask.instanceId) {
                        filterList.add(upTask)
                        Clog.d("uploadingData", upTask.fileName + "加入显示MAP列表")
                    }
                }
                map[insBean.instanceId] = filterList
                Clog.d("uploadingData", "_" + insBean.instanceId + "加入显示MAP列表")
            }
        }
        // Without this join, the function would return before the coroutine ran and the map would
        // be empty.
        job.join()
        Clog.d("uploadingData", "执行完协程")
        return map
    }
}
