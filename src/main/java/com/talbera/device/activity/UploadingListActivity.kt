/*
 * Shows upload tasks grouped by cloud phone in an expandable list. When UploadActivity has left
 * files in GlobalUploadData.uploadFiles, the view model builds tasks for them on the selected
 * phones. Otherwise it loads the stored tasks. Either way, dataReadyEvent triggers show(). show()
 * builds the adapter, follows the user's live uploading list and starts UploadWorker. From then
 * on, update() mirrors each emission into the adapter.
 */
package com.talbera.device.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.talbera.basic.data.DataManager
import com.talbera.basic.data.db.room.entity.UploadInstanceEntity
import com.talbera.basic.data.db.room.entity.UploadingEntity
import com.talbera.basic.datasource.UploadDataSourceIml
import com.talbera.basic.global.GlobalData
import com.talbera.basic.global.GlobalUploadData
import com.talbera.bizlibrary.activity.BaseTitleActivity
import com.talbera.bizlibrary.utils.EventObserver
import com.talbera.device.R
import com.talbera.device.adapter.UploadingAdapter
import com.talbera.device.databinding.DeviceActivityUploadingListBinding
import com.talbera.device.viewmodel.UploadingListViewModel
import com.talbera.device.worker.UploadWorker
import com.talbera.libutil.commonutil.MMKVUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The user's upload tasks per cloud phone: the files handed over by the upload screen are queued
 * for the phones in GlobalData.selectInstanceList, and each task can be paused, resumed, retried
 * or deleted while UploadWorker sends them.
 */
class UploadingListActivity : BaseTitleActivity(), UploadingAdapter.UploadTaskListener {
    private lateinit var binding: DeviceActivityUploadingListBinding
    private val viewModel by lazy { ViewModelProvider(this)[UploadingListViewModel::class.java] }
    /**
     * Null until show() builds it; update() ignores emissions that arrive before then.
     */
    private var adapter: UploadingAdapter? = null

    override fun getContentLayout(): View = binding.root

    override fun onCreate(savedInstanceState: Bundle?) {
        binding = DeviceActivityUploadingListBinding.inflate(layoutInflater)
        super.onCreate(savedInstanceState)
        setTitleBar(R.string.upload_uploading_list)
        baseViewBinding.layoutToolbar.tvFunction.setText(R.string.upload_history)
        baseViewBinding.layoutToolbar.tvFunction.visibility = View.VISIBLE
        viewModel.dataReadyEvent.observe(this, EventObserver { show() })
        if (GlobalUploadData.uploadFiles.isEmpty()) {
            viewModel.initData()
        } else {
            viewModel.integrateInstanceData(this, GlobalData.selectInstanceList, GlobalUploadData.uploadFiles)
            // Cleared after use so a later opening takes the initData path instead of queuing the
            // same files again.
            GlobalUploadData.uploadFiles = mutableListOf()
        }
    }

    private fun show() {
        // With no phones, only the empty page is shown: no subscription, and the worker is not
        // started.
        if (viewModel.uploadInstances.isEmpty()) return loadEmpty(tipStr = getString(R.string.upload_no_tasks))
        val adapter = UploadingAdapter(this, viewModel.uploadInstances, viewModel.taskMap, viewModel.localMode)
        adapter.setUploadTaskListener(this)
        this.adapter = adapter
        binding.elvUploading.setAdapter(adapter)
        // Every phone group starts expanded.
        for (i in 0 until adapter.groupCount) binding.elvUploading.expandGroup(i)
        // Follows the tasks of the user id stored under "userId" in MMKV, 0 when none is stored.
        DataManager.getLiveUploadingList(this, MMKVUtil.decodeLong("userId", 0L)).observe(this) { tasks -> update(tasks) }
        UploadWorker.start(this)
    }

    /** Shows the worker's progress: changed tasks are updated, finished (gone) ones removed with their emptied phones. */
    private fun update(tasks: List<UploadingEntity>) {
        // Emissions before show() has built the adapter are ignored.
        val adapter = adapter ?: return
        // Keyed by uploadId so membership checks are cheap.
        val ids = tasks.associateBy { it.uploadId }
        // A snapshot taken before removeTask runs. Any phone missing from uploadInstances
        // afterwards has lost its last task, and is deleted from the database.
        val phones = viewModel.uploadInstances.toList()
        // Any task on screen that is absent from the emission has finished or been deleted, and is
        // removed. An empty emission removes every task.
        viewModel.taskMap.values.flatten().filter { it.uploadId !in ids }.forEach { adapter.removeTask(it) }
        (phones - viewModel.uploadInstances.toSet()).forEach { DataManager.deleteUploadInstance(this, it) }
        // Only tasks already on screen are updated; tasks in the emission that this screen never
        // listed are not added.
        tasks.filter { task -> viewModel.taskMap.values.any { list -> list.any { it.uploadId == task.uploadId } } }
            .forEach { adapter.updateTask(it) }
        // The empty page appears once the last phone's tasks are gone.
        if (viewModel.uploadInstances.isEmpty()) loadEmpty(tipStr = getString(R.string.upload_no_tasks))
    }

    /**
     * Pausing needs no action here.
     */
    override fun onPause(upFileBean: UploadingEntity) {}

    /**
     * Resuming and retrying only restart the worker, which picks up waiting tasks from the stored
     * list.
     */
    override fun onStart(upFileBean: UploadingEntity) = UploadWorker.start(this)

    override fun onRetry(upFileBean: UploadingEntity) = UploadWorker.start(this)

    /** Drops the task (and its phone when it was the last), and the chunks the server already has. */
    override fun onDelete(upInstanceBean: UploadInstanceEntity?, upFileBean: UploadingEntity) {
        // Database and network calls run off the main thread.
        lifecycleScope.launch(Dispatchers.IO) {
            // Prefers the stored task, which the worker keeps updating, over the adapter's copy;
            // falls back to the copy when the stored row is already gone.
            val task = DataManager.getUploadingTask(this@UploadingListActivity, upFileBean.uploadId) ?: upFileBean
            DataManager.deleteUploadingTask(this@UploadingListActivity, task.uploadId)
            upInstanceBean?.let { DataManager.deleteUploadInstance(this@UploadingListActivity, it) }
            // A fileRecordId of 0 means the server has no record to cancel. A failed cancel is
            // swallowed, so the local deletion stands.
            if (task.fileRecordId != 0L) runCatching { UploadDataSourceIml().cancelFile(task.fileRecordId) }
        }
    }

    override fun clickFunction() {
        // Opens the finished uploads.
        startActivity(Intent(this, UploadHistoryActivity::class.java))
    }
}
