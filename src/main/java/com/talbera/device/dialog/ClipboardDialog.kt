/*
 * Shows a dialog of saved clipboard text slots for the current user and passes a chosen slot's
 * text to sendClipDataCallBack. When the view is created it reads the system clipboard, loads the
 * saved slots from MMKV as a JSON string array, and builds a non-recycling adapter whose items
 * edit, blank or send slots by position in clipboardInfoList. Every change recomputes the "(n/8)"
 * counter through getFilledCount. The list is written back under the same per-user key each time
 * the dialog is dismissed.
 */
package com.talbera.device.dialog

import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.os.IBinder
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager

import androidx.recyclerview.widget.LinearLayoutManager

import com.talbera.bizlibrary.adapter.AdapterItem2
import com.talbera.bizlibrary.adapter.BaseRvAdapter2
import com.talbera.bizlibrary.dialog.BaseDialog2
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.device.adapter.ClipboardItem
import com.talbera.device.databinding.DeviceDialogPlayerClipboardBinding
import com.talbera.libutil.commonutil.Clog
import com.talbera.libutil.commonutil.MMKVUtil
import com.google.gson.Gson

class ClipboardDialog(
    val sendClipDataCallBack: (String) -> Unit
) : BaseDialog2<DeviceDialogPlayerClipboardBinding>() {

    /**
     * Read from MMKV with a default of 0 and appended to the storage key, so each user id gets its
     * own saved slots.
     */
    private val userId = MMKVUtil.decodeLong("userId", 0)
    private var clipboardInfoList: MutableList<String> = mutableListOf()
    /**
     * Default slot list used when nothing is stored; blank entries count as unfilled.
     */
    private val emptyClipList = mutableListOf("", "", "", "", "", "", "", "")
    private var adapter: BaseRvAdapter2<String>? = null
    /**
     * First text on the system clipboard, read once per view creation and given to every item.
     */
    private var clipText = ""

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The list must be loaded before the adapter below is built, because the adapter takes
        // clipboardInfoList at construction.
        clipText = readSystemClipboard()
        loadClipList()

        adapter = object : BaseRvAdapter2<String>(clipboardInfoList) {
            override fun onCreateItem(viewType: Int): AdapterItem2<String> {
                // Every created item gets the same clipText and a callback that works on the
                // dialog's list by position.
                return ClipboardItem(clipText, object : ClipboardItem.ItemCallback {
                    // Forwards the edited text, then hides the soft keyboard using the window
                    // token the item supplies.
                    override fun onSend(editStr: String, binder: IBinder) {
                        sendClipDataCallBack.invoke(editStr)
                        (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(
                            binder,
                            0
                        )
                    }

                    // Blanks the slot instead of removing it, so the list keeps its length and the
                    // other positions do not shift; for example, removing position 2 of
                    // ["a","b","c"] gives ["a","b",""] and the counter shows (2/8).
                    override fun removeItem(position: Int) {
                        Clog.d(
                            "clipboardInfoJson",
                            "clickItemClear 删position:$position"
                        )
                        Clog.d(
                            "clipboardInfoJson",
                            "clickItemClear 删前clipboardInfoList:${Gson().toJson(clipboardInfoList)}"
                        )
                        clipboardInfoList[position] = ""
                        Clog.d(
                            "clipboardInfoJson",
                            "clickItemClear 删后clipboardInfoList:${Gson().toJson(clipboardInfoList)}"
                        )
                        binding.clipNum.text = "(${getFilledCount()}/8)"
                        Clog.d(
                            "clipboardInfoJson",
                            "clickItemClear getFillContentNum:${getFilledCount()}"
                        )
                        adapter?.setData(clipboardInfoList)
                    }

                    // Writes the edit in place and refreshes only the counter, not the adapter.
                    override fun updateItem(position: Int, editStr: String) {
                        clipboardInfoList[position] = editStr
                        Clog.d("clipboardInfoJson", "onEditChange 设置position:$position")
                        Clog.d(
                            "clipboardInfoJson",
                            "onEditChange 设置clipboardInfoList:${Gson().toJson(clipboardInfoList)}"
                        )
                        binding.clipNum.text = "(${getFilledCount()}/8)"
                    }
                })
            }

            override fun onCreateViewHolder(
                parent: ViewGroup,
                viewType: Int
            ): BindingViewHolder<String> {
                // Holders are marked non-recyclable, so RecyclerView does not reuse a row's holder
                // for another position.
                return super.onCreateViewHolder(parent, viewType).apply {
                    this.setIsRecyclable(false)
                }
            }
        }

        binding.clipRecyview.apply {
            adapter = this@ClipboardDialog.adapter
            layoutManager = LinearLayoutManager(context)
        }

        // Replaces the list with eight new blank strings, so the counter shows (0/8), and hands
        // the new list to the adapter.
        binding.clearClip.setOnClickListener {
            Clog.e("ClipboardDialog", "清空")
            clipboardInfoList.clear()
            clipboardInfoList = mutableListOf("", "", "", "", "", "", "", "")
            Clog.e("ClipboardDialog", Gson().toJson(clipboardInfoList))
            binding.clipNum.text = "(${getFilledCount()}/8)"
            adapter?.setData(clipboardInfoList)
            adapter?.notifyDataSetChanged()
        }

        binding.titleLayout.setOnFilterFastClickListener {
            dismiss()
        }
    }

    /**
     * Returns an empty string when there is no clipboard service, no primary clip, no items, or no
     * text on the first item.
     */
    private fun readSystemClipboard(): String {
        val clipboardManager =
            context?.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return ""
        if (!clipboardManager.hasPrimaryClip()) return ""

        val clip = clipboardManager.primaryClip ?: return ""
        if (clip.itemCount <= 0 ) return ""

        return clip.getItemAt(0)?.text?.toString() ?: ""
    }

    /**
     * Falls back to the default slots when the stored JSON is empty; otherwise it parses the JSON
     * as a string array.
     */
    private fun loadClipList() {
        val clipboardInfoJson = MMKVUtil.decodeString("player_clipboard_info_user" + userId, "")
        Clog.d(
            "clipboardInfoJson",
            "initClipList clipboardInfoJson:$clipboardInfoJson"
        )
        clipboardInfoList = if (clipboardInfoJson!!.isEmpty()) {
            emptyClipList
        } else {
            Gson().fromJson(clipboardInfoJson, Array<String>::class.java).toMutableList()
        }
        binding.clipNum.text = "(${getFilledCount()}/8)"
    }

    /**
     * Saves before super.onDismiss, so text that was edited but not sent is kept too.
     */
    override fun onDismiss(dialog: DialogInterface) {
        MMKVUtil.encode("player_clipboard_info_user" + userId, Gson().toJson(clipboardInfoList))
        super.onDismiss(dialog)
    }

    override fun onStart() {
        super.onStart()
        dialog?.run {
            setCanceledOnTouchOutside(false)

            // 设置宽度为屏幕的90%，高度为AUTO
            val displayMetrics = resources.displayMetrics
            // The dialog takes 90% of the screen width; for example, a width of 1080 px gives 972
            // px.
            val width = (displayMetrics.widthPixels * 0.9).toInt()
            val height = ViewGroup.LayoutParams.WRAP_CONTENT
            window?.setLayout(width, height)
        }
    }

    /**
     * Whitespace-only slots count as empty; for example, ["a"," ",""] gives 1.
     */
    private fun getFilledCount(): Int {
        return clipboardInfoList.count { it.isNotBlank() }
    }
}
