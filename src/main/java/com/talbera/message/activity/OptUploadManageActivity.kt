/*
 * Lets the user pick an APK with the system content picker and uploads it into the group from the
 * "preinstallGroupId" extra. The picked Uri is copied on the IO dispatcher into the cache
 * directory, then handed to the view model's upload. When upload posts the file name, the screen
 * shows a toast and reloads the group, so the header's app count updates. Load, upload and copy
 * errors are each shown as a toast.
 */
package com.talbera.message.activity

import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.talbera.bizlibrary.activity.BaseTitleActivity
import com.talbera.bizlibrary.utils.EventObserver
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.libutil.uiutil.widget.ToastHelper
import com.talbera.message.R
import com.talbera.message.databinding.MessageActivityPreinstallUploadBinding
import com.talbera.message.viewmodel.MessageManagerViewModelFactory
import com.talbera.message.viewmodel.OptUploadManageViewModel
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Uploads an APK the user picks into the pre-install group named by the extra. */
class OptUploadManageActivity : BaseTitleActivity() {
    private lateinit var binding: MessageActivityPreinstallUploadBinding
    private val viewModel by lazy {
        ViewModelProvider(this, MessageManagerViewModelFactory(this))[OptUploadManageViewModel::class.java]
    }
    private val groupId by lazy { intent.getStringExtra("preinstallGroupId").orEmpty() }
    /**
     * Registered as a property initializer, before the activity starts, as
     * registerForActivityResult requires; a cancelled pick delivers null and nothing happens.
     */
    private val chooseApk = registerForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let(::upload) }

    override fun getContentLayout(): View = binding.root

    override fun onCreate(savedInstanceState: Bundle?) {
        binding = MessageActivityPreinstallUploadBinding.inflate(layoutInflater)
        super.onCreate(savedInstanceState)
        setTitleBar(R.string.message_preinstall_upload_title)
        // The MIME type limits the picker to APK files.
        binding.tvChoose.setOnFilterFastClickListener { chooseApk.launch("application/vnd.android.package-archive") }
        viewModel.detail.observe(this, EventObserver {
            // The header shows the group's name and its app count, for example "Games" with 3
            // apps.
            binding.tvGroup.text = getString(R.string.message_preinstall_upload_to, it.preinstallGroupName, it.preinstallAppList.size)
        })
        viewModel.uploaded.observe(this, EventObserver {
            ToastHelper.show(getString(R.string.message_preinstall_uploaded, it))
            viewModel.loadGroup(groupId)
        })
        viewModel.error.observe(this, EventObserver { ToastHelper.show(it) })
        viewModel.loadingLiveData.observe(this, EventObserver { if (it) startLoad() else endLoad() })
        viewModel.loadGroup(groupId)
    }

    /** Copies the picked file, under its own name, for the upload to send. */
    private fun upload(uri: Uri) {
        lifecycleScope.launch {
            val file = try { withContext(Dispatchers.IO) {
                // The name comes from the provider's DISPLAY_NAME, then the Uri's last path
                // segment, then "app.apk" if both are null.
                val name = contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                    ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: uri.lastPathSegment
                // Taking File(name).name keeps only the last path component, so "a/b.apk" is
                // written as cacheDir/b.apk; a later pick with the same name overwrites it.
                File(cacheDir, File(name ?: "app.apk").name).also { file ->
                    contentResolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } }
                }
            } } catch (e: IOException) {
                // A copy that fails with IOException or SecurityException shows the exception text
                // and skips the upload.
                ToastHelper.show(e.toString())
                return@launch
            } catch (e: SecurityException) {
                ToastHelper.show(e.toString())
                return@launch
            }
            // Runs back on the main thread after withContext returns, with the copied file.
            viewModel.upload(groupId, file)
        }
    }
}
