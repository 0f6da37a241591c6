/*
 * Binds one editable clipboard entry. The EditText reports each edit back by position, a send
 * button passes on non-empty text, and a swipe-menu clear action removes the entry. Below Android
 * Q, an empty model is filled once with the clipboard text given to the constructor, and that text
 * is then cleared. The callback owns the list data: updateItem, removeItem and onSend all go to
 * it, while the item keeps only its own TextWatcher.
 */
package com.talbera.device.adapter

import android.os.Build
import android.os.IBinder
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import com.talbera.bizlibrary.adapter.AdapterItem2
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.device.R
import com.talbera.device.databinding.DeviceItemClipboardDialogBinding

class ClipboardItem(
    currentClipContent: String,
    private val itemCallback: ItemCallback
) : AdapterItem2<String> {

    private lateinit var binding: DeviceItemClipboardDialogBinding

    //当前剪贴板内容
    private var clipContent: String = currentClipContent

    /**
     * Kept so the last watcher can be removed on rebind. Without that, one EditText would gather
     * watchers that report edits for old positions.
     */
    private var textWatcher: TextWatcher? = null

    override fun createBinding(inflater: LayoutInflater, parent: ViewGroup): ViewBinding {
        binding = DeviceItemClipboardDialogBinding.inflate(inflater, parent, false)
        return binding
    }

    override fun onUpdateViews(model: String?, position: Int) {
        model ?: return
        binding.editText.hint = binding.root.context.resources.getString(R.string.device_paste_content_here)
        // 编辑内容变化时同步到对应位置的数据
        textWatcher?.let { binding.editText.removeTextChangedListener(it) }
        // The watcher is added before setText below, so setText fires afterTextChanged. Example:
        // an empty model below Q with clipContent "abc" calls updateItem(position, "abc").
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // position is captured at bind time, so edits report the position this row had
                // when it was last bound.
                itemCallback.updateItem(position, s.toString())
            }
        }
        textWatcher = watcher
        binding.editText.addTextChangedListener(watcher)
        if (model.isNotEmpty()) {
            binding.editText.setText(model)
        } else {
            // On Q and above, the constructor text is never used here and clipContent stays
            // unchanged.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                if (clipContent.isNotEmpty()) {
                    binding.editText.setText(clipContent)
                    clipContent = ""
                } else {
                    binding.editText.setText("")
                }
            } else {
                binding.editText.setText("")
            }
        }
        binding.sendDataBtn.setOnFilterFastClickListener {
            val edit = binding.editText
            // Only an empty string is ignored. Text made only of spaces is still sent.
            if (edit.text.toString().isEmpty()) {
                return@setOnFilterFastClickListener
            }
            // Focus is cleared before the callback runs, and the EditText's window token is sent
            // along with the text.
            binding.editText.clearFocus()
            itemCallback.onSend(edit.text.toString(), binding.editText.windowToken)
        }

        binding.tvClear.setOnFilterFastClickListener {
            // The swipe menu is closed first, then the row is removed using the position captured
            // at bind time.
            binding.swipeLayout.smoothCloseMenu()
            itemCallback.removeItem(position)
        }

    }

    override fun getRootView(): View = binding.root

    override fun initItemViews(root: View) {

    }

    override fun onSetViews() {

    }

    interface ItemCallback {
        /**
         * 发送剪贴板
         */
        fun onSend(editStr: String, binder: IBinder)

        /**
         * 移除某个item
         */
        fun removeItem(position: Int)

        /**
         * 更新数据
         */
        fun updateItem(position: Int, editStr: String)
    }
}
