/*
 * Shows upload tasks as an expandable list: each group is an upload instance keyed by its
 * instanceId, and its children are that instance's UploadingEntity rows taken from a map of task
 * lists. Binding a child picks an icon from the file extension and fills in the name, size,
 * percentage and a status view driven by the numeric upLoadState. Tapping a row's function icon
 * moves that state between paused, waiting and retry, saves it through DataManager and reports the
 * change to an optional UploadTaskListener. A swipe delete removes the row and its group once the
 * group is empty. Outside code calls updateTask and removeTask, which match tasks by instanceId
 * and filePath and then redraw the whole list.
 */
package com.talbera.device.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.talbera.basic.SingletonHolder
import com.talbera.basic.data.DataManager
import com.talbera.basic.data.db.room.entity.UploadInstanceEntity
import com.talbera.basic.data.db.room.entity.UploadingEntity
import com.talbera.basic.helper.report.AmountUtils
import com.talbera.bizlibrary.adapter.BaseExpandableAdapter
import com.talbera.bizlibrary.utils.image.ImageLoader
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.bizlibrary.widget.swipemenu.SwipeMenuLayout
import com.talbera.device.R
import com.talbera.device.databinding.DeviceItemUploadingChildBinding
import com.talbera.device.databinding.DeviceItemUploadingGroupBinding
import com.talbera.libutil.commonutil.Clog
import com.talbera.libutil.uiutil.widget.ToastHelper
import java.util.Locale

/**
 * The instances list and the uploadingMap are passed to the base adapter and are also kept here:
 * updateTask and removeTask edit these two directly, while swipe delete goes through the base's
 * groupList and childMap; optActivity only picks which prefix a group title gets.
 */
class UploadingAdapter(
    context: Context, private val instances: MutableList<UploadInstanceEntity>,
    private val uploadingMap: MutableMap<Long, MutableList<UploadingEntity>>,
    private val optActivity: Boolean
) : BaseExpandableAdapter<UploadInstanceEntity, UploadingEntity>(
    context, instances, uploadingMap
) {

    /**
     * Stays null until setUploadTaskListener is called; every callback goes through ?., so before
     * that, state changes and deletes are saved or made in the list but reported to no one.
     */
    private var uploadTaskListener: UploadTaskListener? = null

    override fun getGroupId(groupPosition: Int): Long {
        // The group id is the instance's instanceId, which is also the key into childMap, so
        // removeChildTask can turn a position into its task list.
        return groupList[groupPosition].instanceId
    }

    override fun getGroupLayoutRes(): Int {
        return R.layout.device_item_uploading_group
    }

    override fun getChildLayoutRes(): Int {
        return R.layout.device_item_uploading_child
    }

    override fun createChildBinding(inflater: LayoutInflater, parent: ViewGroup): Any {
        return DeviceItemUploadingChildBinding.inflate(inflater, parent, false)
    }

    override fun createGroupBinding(inflater: LayoutInflater, parent: ViewGroup): Any {
        return DeviceItemUploadingGroupBinding.inflate(inflater, parent, false)
    }

    override fun bindGroupView(holder: Any, group: UploadInstanceEntity, isExpanded: Boolean) {
        (holder as GroupHolder).apply {
            val tasks = childMap[group.instanceId]
            // A group with no entry in childMap shows a count of 0, not an error.
            val size = tasks?.size ?: 0
            // Title is a prefix, the instance name and the task count in brackets; with
            // optActivity the prefix is a hard-coded literal, otherwise the device_cloud_phone
            // string, e.g. name A with 3 tasks ends in "A(3)".
            instanceName.text =
                if (optActivity) "预装组:${group.instanceName}($size)" else
                    "${context.getString(R.string.device_cloud_phone)}${group.instanceName}($size)"
        }
    }

    override fun bindChildView(
        holder: Any,
        groupPosition: Int,
        childPosition: Int,
        child: UploadingEntity,
        isLastChild: Boolean
    ) {
        (holder as ChildHolder).apply {
            //加载图标
            val path = child.upFile.path
            // Lower-cased so that extensions such as ".APK" or ".Zip" still match the branches
            // below.
            val fileNameLowerCase = path.lowercase(Locale.getDefault())
            when {
                fileNameLowerCase.endsWith(".apk") || fileNameLowerCase.endsWith(".xapk") -> {
                    //apk
                    if (child.fileIcon != null) {
                        // A saved icon path for the package is loaded as a local file URI.
                        ImageLoader.load(fileIcon,"file://" + child.fileIcon)
                    } else {
                        val fileUri =
                            "res://" + SingletonHolder.APPLICATION.packageName + "/" + R.mipmap.device_ic_file_apk
                        ImageLoader.load(fileIcon,  fileUri )
                    }
                }

                fileNameLowerCase.endsWith(".zip") || fileNameLowerCase.endsWith(".rar") -> {
                    //zip
                    val fileUri =
                        "res://" + SingletonHolder.APPLICATION.packageName + "/" + R.mipmap.device_ic_file_zip

                   ImageLoader.load(fileIcon,  fileUri)
                }

                fileNameLowerCase.endsWith(".txt") -> {
                    //txt
                    val fileUri =
                        "res://" + SingletonHolder.APPLICATION.packageName + "/" + R.mipmap.device_ic_file_txt
                    ImageLoader.load(fileIcon, fileUri)
                }

                else -> {
                    //其他
                    val fileUri =
                        "res://" + SingletonHolder.APPLICATION.packageName + "/" + R.mipmap.device_ic_file_unknown
                    ImageLoader.load(fileIcon, fileUri)
                }
            }

            fileName.text = child.fileName
            fileSize.text = AmountUtils.convertFileSize(child.totalSize)
            updateProgress(this, child.finishSize, child.totalSize)
            // Both click handlers are set again on every bind because views are reused, so each
            // closure holds the child, holder and groupPosition of the current bind.
            functionIcon.setOnFilterFastClickListener {
                toggleUpload(child, this@UploadingAdapter, this)
            }
            rightView.setOnFilterFastClickListener {
                removeChildTask(this@UploadingAdapter, groupPosition, child, this)
            }
        }
        // Runs after updateProgress, and for some states it swaps the progress bar's drawable.
        updateStatusView(child, holder)
    }

    /**
     * Removes the child from its group's list; if the list is now empty or missing, it drops the
     * whole group and passes it to onDelete, otherwise it passes null as the group; it then closes
     * the swipe menu and redraws.
     */
    private fun removeChildTask(
        adapter: UploadingAdapter, groupPosition: Int, child: UploadingEntity,
        holder: ChildHolder
    ) {
        val groupId = adapter.getGroupId(groupPosition)
        val currentChildren = adapter.childMap[groupId]
        currentChildren?.remove(child)
        Clog.d("uploadLogic", "adapter click delete：${child.fileName} id:${child.uploadId}")
        // A group whose list is missing is treated like an empty one and removed too.
        if (currentChildren == null || currentChildren.isEmpty()) {
            // The group is read by position before it is removed from groupList, so the listener
            // still gets it.
            val upInstanceBean = adapter.groupList[groupPosition]
            adapter.childMap.remove(groupId)
            adapter.groupList.remove(upInstanceBean)
            adapter.uploadTaskListener?.onDelete(upInstanceBean, child)

        } else {
            adapter.uploadTaskListener?.onDelete(null, child)
        }

        // Closes the swipe menu before the redraw so the reused row does not come back open.
        holder.swipeMenu.smoothCloseMenu()
        adapter.notifyDataSetChanged()
    }

    private fun toggleUpload(
        entity: UploadingEntity,
        adapter: UploadingAdapter,
        holder: ChildHolder
    ) {
        // State codes as labelled in updateStatusView: 9 uploading, 4 retrying, 7 waiting, 8
        // paused, 1 and 2 failed, 10 parsing; 10 and any other code fall through to the wait
        // toast.
        when (entity.upLoadState) {
            // 上传中、重试中、等待中 -> 暂停
            9, 4, 7 -> {
                entity.apply {
                    // Saved as paused before onPause is called; this branch does not redraw the
                    // status view.
                    upLoadState = 8
                    DataManager.updateUploadingTask(SingletonHolder.APPLICATION, entity)
                    Clog.d("uploadLogic", "adapter onPause：${entity.fileName} id:${entity.uploadId}")

                    adapter.uploadTaskListener?.onPause(this)
                }
            }

            // 已暂停或失败 -> 重新开始
            8, 1 -> {
                entity.apply {
                    // Stored as 9, then set to 7 only in memory, so the saved row reads uploading
                    // while the row on screen shows waiting until the listener reports progress.
                    upLoadState = 9
                    DataManager.updateUploadingTask(SingletonHolder.APPLICATION, entity)
                    upLoadState = 7
                    adapter.updateStatusView(entity, holder)
                    adapter.uploadTaskListener?.onStart(this)
                }
            }

            // 失败 -> 重试
            2 -> {
                entity.apply {
                    upLoadState = 9
                    DataManager.updateUploadingTask(SingletonHolder.APPLICATION, entity)
                    upLoadState = 7
                    adapter.updateStatusView(entity, holder)
                    adapter.uploadTaskListener?.onRetry(this)
                }
            }

            else -> ToastHelper.show(adapter.context.getString(R.string.device_parsing_file_wait))
        }
    }

    /**
     * Linear search by instanceId; returns null when no instance matches, and removeTask then
     * skips the removal.
     */
    private fun findInstance(
        instanceId: Long,
        instances: List<UploadInstanceEntity>
    ): UploadInstanceEntity? {
        for (instance in instances) {
            if (instance.instanceId == instanceId) {
                return instance
            }
        }
        return null
    }

    // 获取绑定对象对应的根View
    override fun getRootViewFromBinding(binding: Any): View {
        // Maps the two binding types made by the create methods to their root views; any other
        // object throws.
        return when (binding) {
            is DeviceItemUploadingGroupBinding -> binding.root
            is DeviceItemUploadingChildBinding -> binding.root
            else -> throw IllegalArgumentException("Unknown binding type")
        }
    }

    override fun createGroupViewHolder(binding: Any): Any {
        // The cast throws ClassCastException if the base passes a different binding type.
        return GroupHolder(binding as DeviceItemUploadingGroupBinding)
    }

    override fun createChildViewHolder(binding: Any): Any {
        return ChildHolder(binding as DeviceItemUploadingChildBinding)
    }

    private fun updateProgress(holder: ChildHolder, finishSize: Long, totalSize: Long) {
        // Float division then truncation, e.g. 512 of 2048 gives 25; finishSize above totalSize
        // gives more than 100 and the row keeps its old value; totalSize 0 gives NaN (0%) when
        // finishSize is 0, otherwise Infinity, which toInt caps at Int.MAX_VALUE, so nothing is
        // set.
        val progress = (finishSize * 1.0f / totalSize * 100).toInt()
        if (progress <= 100) {
            holder.progressBar.progress = progress
            holder.uploadProgress.text = "$progress%"
        }
    }

    private fun updateStatusView(
        upFileBean: UploadingEntity,
        vHolder: ChildHolder
    ) {
        // Sets the text, colour and function icon for each known state; an unlisted code leaves
        // the views as the last bind left them.
        when (upFileBean.upLoadState) {
            // 等待中
            7 -> {
                vHolder.uploadStatus.text = context.getString(R.string.device_wait)
                vHolder.uploadStatus.setTextColor(
                    ContextCompat.getColor(
                        vHolder.uploadStatus.context,
                        com.talbera.bizlibrary.R.color.base_color_999999
                    )
                )
                vHolder.functionIcon.setImageResource(R.mipmap.device_ic_upload_pause)
            }

            // 解析文件中
            10 -> {
                vHolder.uploadStatus.text = context.getString(R.string.device_parsing_file)
                vHolder.uploadStatus.setTextColor(
                    ContextCompat.getColor(
                        vHolder.uploadStatus.context,
                        com.talbera.bizlibrary.R.color.base_color_999999
                    )
                )
                vHolder.functionIcon.setImageResource(R.mipmap.device_ic_upload_pause)
            }

            // 已暂停
            8 -> {
                vHolder.uploadStatus.text = context.getString(R.string.device_paused)
                vHolder.uploadStatus.setTextColor(
                    ContextCompat.getColor(
                        vHolder.uploadStatus.context,
                        com.talbera.bizlibrary.R.color.base_color_999999
                    )
                )

                // Paused shows the pause-style bar and a start icon, since tapping it resumes the
                // upload.
                vHolder.progressBar.progressDrawable =
                    ContextCompat.getDrawable(context, R.drawable.device_progress_upload_pause)
                vHolder.functionIcon.setImageResource(R.mipmap.device_ic_upload_start)
            }

            // 重试中
            4 -> {
                vHolder.uploadStatus.text = context.getString(R.string.device_upload_retries)
                vHolder.uploadStatus.setTextColor(
                    ContextCompat.getColor(
                        vHolder.uploadStatus.context,
                        com.talbera.basic.R.color.basic_warn_color
                    )
                )
                vHolder.progressBar.progressDrawable =
                    ContextCompat.getDrawable(context, R.drawable.device_progress_uploading)
                vHolder.functionIcon.setImageResource(R.mipmap.device_ic_upload_pause)
            }

            // 上传中
            9 -> {
                vHolder.uploadStatus.text = context.getString(R.string.device_loading)
                vHolder.uploadStatus.setTextColor(
                    ContextCompat.getColor(
                        vHolder.uploadStatus.context,
                        com.talbera.basic.R.color.basic_color_3FC281
                    )
                )
                vHolder.progressBar.progressDrawable =
                    ContextCompat.getDrawable(context, R.drawable.device_progress_uploading)
                vHolder.functionIcon.setImageResource(R.mipmap.device_ic_upload_pause)
            }

            // 上传失败
            1, 2 -> {
                // A non-empty error is added after a colon, e.g. the failure string followed by
                // ":" and the error text; null or empty shows only the failure string.
                val errorResponse = upFileBean.errorResponse
                vHolder.uploadStatus.text =
                    if (errorResponse != null && errorResponse.isNotEmpty()) {
                        context.getString(R.string.device_upload_failure) + ":" + upFileBean.errorResponse
                    } else {
                        context.getString(R.string.device_upload_failure)
                    }

                vHolder.progressBar.progressDrawable =
                    ContextCompat.getDrawable(context, R.drawable.device_progress_upload_pause)
                vHolder.uploadStatus.setTextColor(
                    ContextCompat.getColor(
                        vHolder.uploadStatus.context,
                        com.talbera.basic.R.color.basic_warn_color
                    )
                )
                // Both failure codes show a retry icon, but toggleUpload resumes code 1 with
                // onStart and retries code 2 with onRetry.
                vHolder.functionIcon.setImageResource(R.mipmap.device_ic_upload_retry)
            }
        }
    }

    /**
     * Caches the group title view taken from the binding.
     */
    class GroupHolder(val binding: DeviceItemUploadingGroupBinding) {
        val instanceName: TextView = binding.tvInstanceName
    }

    /**
     * Caches the child row's views once, so binds reuse them without searching the view tree
     * again.
     */
    class ChildHolder(val binding: DeviceItemUploadingChildBinding) {
        val fileIcon: ImageView = binding.ivFileIcon
        val progressBar: ProgressBar = binding.pbUploading
        val fileName: TextView = binding.tvFileName
        val uploadProgress: TextView = binding.tvUploadProgress
        val fileSize: TextView = binding.tvFileSize
        val uploadStatus: TextView = binding.tvUploadStatus
        val functionIcon: ImageView = binding.ivUploadFunction
        val rightView: TextView = binding.rightView
        val swipeMenu: SwipeMenuLayout = binding.smlItem
    }

    fun setUploadTaskListener(uploadTaskListener: UploadTaskListener) {
        this.uploadTaskListener = uploadTaskListener
    }

    /**
     * 更新上传任务的状态
     */
    fun updateTask(uploadTask: UploadingEntity) {
        // Every task in every group with the same instanceId and filePath is replaced in place;
        // setting by index does not change the list's size, so looping over withIndex stays valid.
        for ((instanceId, uploading) in uploadingMap) {
            for ((index, task) in uploading.withIndex()) {
                if (task.instanceId == uploadTask.instanceId && task.filePath == uploadTask.filePath) {
                    uploading[index] = uploadTask
                }
            }
        }
        // Redraws even when nothing matched.
        notifyDataSetChanged()
    }

    fun removeTask(uploadTask: UploadingEntity) {
        Clog.d("uploadLogic", "adapter 删除上传任务:${uploadTask.fileName}")
        // In each list, removes at most the first task with a matching instanceId and filePath;
        // then, if the removed task's own instance list is empty or gone, drops that instance from
        // instances.
        for ((instanceId, uploading) in uploadingMap) {
            // Only iterator.remove can take items out during the loop without a
            // ConcurrentModificationException.
            val iterator = uploading.iterator() // 使用迭代器避免 ConcurrentModificationException
            while (iterator.hasNext()) {
                val task = iterator.next()
                if (task.instanceId == uploadTask.instanceId && task.filePath == uploadTask.filePath) {
                    iterator.remove() // 使用迭代器的 remove 方法
                    // Looks up the removed task's group by its instanceId, not through the map
                    // entry being looped over.
                    val list = uploadingMap[uploadTask.instanceId]
                    if (list != null && list.isNotEmpty()) {
                        // The group still has tasks, so its instance stays and this list's scan
                        // ends.
                        break
                    }
                    val instance = findInstance(uploadTask.instanceId, instances)
                    if (instance != null) {
                        instances.remove(instance)
                    }
                    break
                }
            }
        }
        notifyDataSetChanged()
    }

    interface UploadTaskListener {
        fun onPause(upFileBean: UploadingEntity)
        fun onStart(upFileBean: UploadingEntity)
        fun onRetry(upFileBean: UploadingEntity)
        /**
         * upInstanceBean is non-null only when the delete emptied the group and removed it from
         * the list.
         */
        fun onDelete(upInstanceBean: UploadInstanceEntity?, upFileBean: UploadingEntity)
    }
}
