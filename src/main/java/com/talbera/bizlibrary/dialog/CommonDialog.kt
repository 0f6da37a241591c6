/*
 * Builds a confirm/cancel dialog from a Config. create or Config.build attaches a Config before
 * the dialog is shown. onViewCreated then copies its texts into the bound views and chooses one or
 * two buttons, and the click handlers run the callbacks and dismiss. When selectKey is set,
 * confirming saves the checkbox state to MMKV under that key. onStart sets the window size and
 * outside-touch behaviour each time the dialog starts.
 */
package com.talbera.bizlibrary.dialog

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.talbera.bizlibrary.R
import com.talbera.bizlibrary.databinding.BaseCommonDialogBinding
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.libutil.commonutil.Clog
import com.talbera.libutil.commonutil.MMKVUtil
import java.io.Serializable

open class CommonDialog :
    BaseDialog2<BaseCommonDialogBinding> {

    private var savedConfig: Config? = null

    /**
     * Instances come from create or from subclasses, so config is assigned before the dialog is
     * shown. The system also builds one, without config, when it recreates a shown dialog.
     */
    constructor() : super()

    /**
     * Only create or a subclass sets this; the recreated instance leaves it unset. onViewCreated
     * checks it with isInitialized before any read, and the click handlers that read it are
     * attached only after that check.
     */
    protected lateinit var config: Config

    companion object {
        /**
         * Applies block to a fresh Config and attaches it. For example, create { styleModel =
         * DialogButtonModel.SINGLE_BUTTON } gives a one-button dialog that uses the default
         * confirm text.
         */
        fun create(block: Config.() -> Unit): CommonDialog {
            val dialog = CommonDialog()
            val config = Config().apply(block)
            dialog.config = config
            return dialog
        }
    }

    /**
     * Runs the cancel callback first, then closes; the checkbox state is not saved on this path.
     */
    private fun handleCancelAction() {
        config.onCancel?.invoke()
        dismiss()
    }

    private fun handleConfirmAction() {
        // Stores the checkbox before onConfirm runs, so the callback can already read the saved
        // choice; without selectKey nothing is written.
        config.selectKey?.let {
            MMKVUtil.encode(it, binding.cbSelectTip.isChecked)
        }
        config.onConfirm?.invoke()
        dismiss()
    }

    protected open fun initDialogStyle() {
        dialog?.apply {
            setCanceledOnTouchOutside(false)
            // The width is 80% of the screen width, truncated: 1080 px gives 864 px. The height
            // follows the content.
            window?.setLayout(
                (resources.displayMetrics.widthPixels * 0.8).toInt(),
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so the size is set again whenever the dialog restarts.
        initDialogStyle()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (null != savedConfig) {
            config = savedConfig!!
        }
        // A dialog the system recreated has lost its texts and callbacks, so it is closed.
        if (!::config.isInitialized) {
            dismiss()
            return
        }

        // 标题
        if (config.showTitle) {
            binding.tvTitle.visibility = View.VISIBLE
            binding.tvTitle.text = config.title
        } else {
            binding.tvTitle.visibility = View.GONE
        }

        // 描述文字
        Clog.d("CommonDialog", "描述文字:${config.description}")
        // A null or empty description hides the view instead of leaving a blank line.
        if (config.description.isNullOrEmpty()) {
            binding.tvDescribe.visibility = View.GONE
        } else {
            binding.tvDescribe.visibility = View.VISIBLE
            binding.tvDescribe.text = config.description
        }

        // 描述文字第二行
        if (config.descriptionSecond.isNullOrEmpty()) {
            binding.tvDescribeSecond.visibility = View.GONE
        } else {
            binding.tvDescribeSecond.visibility = View.VISIBLE
            binding.tvDescribeSecond.text = config.descriptionSecond
        }

        // 是否显示不再提示选择项，不传 selectKey 则不显示
        if (config.selectKey.isNullOrEmpty()) {
            binding.layoutSelectTip.visibility = View.GONE
        } else {
            binding.layoutSelectTip.visibility = View.VISIBLE
            // Tapping anywhere on the row flips the checkbox, so the whole row acts as its label.
            binding.layoutSelectTip.setOnClickListener {
                binding.cbSelectTip.isChecked = !binding.cbSelectTip.isChecked
            }
        }
        // Only a null text falls back to the library string resources; any other value is shown as
        // given.
        binding.tvSelectTip.text =
            config.selectTipText ?: resources.getString(R.string.base_no_prompt)

        // 只有确定按钮的文字
        binding.tvSingleConfirm.text =
            config.confirmText ?: resources.getString(R.string.base_confirm)

        // 确定按钮的文字
        binding.tvConfirm.text = config.confirmText ?: resources.getString(R.string.base_confirm)
        // 取消按钮的文字
        binding.tvCancel.text = config.cancelText ?: resources.getString(R.string.base_cancel)

        // 弹窗样式模式
        when (config.styleModel) {
            // Both confirm views already carry confirmText, so the mode only switches which layout
            // is visible.
            DialogButtonModel.SINGLE_BUTTON -> {
                // 单个按钮模式
                binding.layoutBtn.visibility = View.GONE
                binding.tvSingleConfirm.visibility = View.VISIBLE
            }

            DialogButtonModel.DOUBLE_BUTTON -> {
                // 多个按钮模式
                binding.layoutBtn.visibility = View.VISIBLE
                binding.tvSingleConfirm.visibility = View.GONE
            }
        }

        // 确定按钮的事件处理
        binding.tvSingleConfirm.setOnFilterFastClickListener {
            // Both confirm buttons share handleConfirmAction, so either one saves the checkbox and
            // calls onConfirm.
            handleConfirmAction()
        }

        binding.tvConfirm.setOnFilterFastClickListener {
            handleConfirmAction()
        }

        // 取消按钮的事件处理
        binding.tvCancel.setOnFilterFastClickListener {
            handleCancelAction()
        }

    }

    open class Config(
        var title: String? = null,                           // 标题
        var showTitle: Boolean = true,                       // 是否显示标题
        var description: String? = null,                     // 描述文字
        var descriptionSecond: String? = null,               // 描述文字第二段
        var selectTipText: String? = null,                   // 不再提示文字
        var selectKey: String? = null,                       // 不再提示选择记录Key
        var styleModel: DialogButtonModel = DialogButtonModel.DOUBLE_BUTTON,   // 当前弹出框按钮模式
        var confirmText: String? = null,                     // 确定按钮文字
        var cancelText: String? = null,                      // 取消按钮文字
        var onConfirm: (() -> Unit)? = null,                 // 确定回调事件
        var onCancel: (() -> Unit)? = null                   // 取消回调事件
    ) : Serializable {

        /**
         * Copies every field into a new Config through create, so later edits to this object don't
         * reach the built dialog; the callbacks are shared by reference.
         */
        open fun build(): CommonDialog {
            return create {
                this.title = this@Config.title
                this.showTitle = this@Config.showTitle
                this.description = this@Config.description
                this.descriptionSecond = this@Config.descriptionSecond
                this.selectTipText = this@Config.selectTipText
                this.selectKey = this@Config.selectKey
                this.confirmText = this@Config.confirmText
                this.cancelText = this@Config.cancelText
                this.styleModel = this@Config.styleModel
                this.onConfirm = this@Config.onConfirm
                this.onCancel = this@Config.onCancel
            }
        }
    }
}
