/*
 * Builds a titled screen: initMainLayout puts the subclass's content view under a toolbar and a
 * status panel, and onCreate wires the back, function and status buttons. Subclasses report a
 * request's outcome with loadSuccess, loadFail or loadEmpty. These calls hide the status panel
 * over the content or fill it in. The status button runs the handler given to loadEmpty, or
 * clickRefresh when there is none. The function button runs clickFunction.
 */
package com.talbera.bizlibrary.activity

import android.os.Bundle
import android.view.View
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.talbera.bizlibrary.R
import com.talbera.bizlibrary.databinding.BaseActivityNewLayoutBinding
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener

/**
 * A screen with a title bar over [getContentLayout], and a status view for loading failures and
 * empty results.
 */
abstract class BaseTitleActivity : BaseActivity2() {
    /**
     * Set in initMainLayout. onCreate reads it right after super.onCreate, so the layout must be
     * built by the time that call returns.
     */
    lateinit var baseViewBinding: BaseActivityNewLayoutBinding
    /**
     * Each showStatus call replaces it. loadFail always clears it, so loadFail's refresh button
     * falls back to clickRefresh.
     */
    private var onRefreshClick: (() -> Unit)? = null

    abstract fun getContentLayout(): View?

    override fun initMainLayout(): View {
        baseViewBinding = BaseActivityNewLayoutBinding.inflate(layoutInflater)
        // A null content view leaves the container empty.
        getContentLayout()?.let { baseViewBinding.contentContainer.addView(it) }
        return baseViewBinding.root
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        baseViewBinding.layoutToolbar.ivBack.setOnFilterFastClickListener { onBackPressedDispatcher.onBackPressed() }
        baseViewBinding.layoutToolbar.tvFunction.setOnFilterFastClickListener { clickFunction() }
        baseViewBinding.layoutStatus.tvStatusFunction.setOnFilterFastClickListener {
            // invoke returns Unit, not null, so clickRefresh is skipped whenever a handler is set.
            onRefreshClick?.invoke() ?: clickRefresh()
        }
    }

    /**
     * The title from titleStringId or titleStr; the function button shows functionStringId or
     * functionStr as its text and rightIcon as its icon.
     */
    fun setTitleBar(
        @StringRes titleStringId: Int? = null, titleStr: String? = null,
        @StringRes functionStringId: Int? = null, functionStr: String? = null, @DrawableRes rightIcon: Int? = null
    ) {
        titleStringId?.let { baseViewBinding.layoutToolbar.tvTitle.setText(it) }
        // This runs after the string id, so titleStr wins when both are given.
        titleStr?.let { baseViewBinding.layoutToolbar.tvTitle.text = it }
        (functionStringId?.let { getString(it) } ?: functionStr)?.let {
            baseViewBinding.layoutToolbar.tvFunction.text = it
            baseViewBinding.layoutToolbar.tvFunction.visibility = View.VISIBLE
        }
        rightIcon?.let {
            baseViewBinding.layoutToolbar.tvFunction.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, it, 0)
            baseViewBinding.layoutToolbar.tvFunction.visibility = View.VISIBLE
        }
    }

    fun startLoad(loadingStr: String) {
        startLoad()
    }

    open fun loadSuccess() {
        baseViewBinding.layoutStatus.root.visibility = View.GONE
    }

    open fun loadFail(statusImgId: Int? = null, tipStr: String) {
        showStatus(statusImgId ?: R.mipmap.base_ic_status_abnormal, tipStr, getString(R.string.base_refresh), null)
    }

    open fun loadEmpty(statusImgId: Int? = null, tipStr: String? = null, functionStr: String? = null, onRefreshClick: (() -> Unit)? = null) {
        showStatus(statusImgId ?: R.mipmap.base_ic_status_empty, tipStr, functionStr, onRefreshClick)
    }

    private fun showStatus(statusImgId: Int, tipStr: String?, functionStr: String?, onRefreshClick: (() -> Unit)?) {
        this.onRefreshClick = onRefreshClick
        with(baseViewBinding.layoutStatus) {
            root.visibility = View.VISIBLE
            ivStatusIcon.setImageResource(statusImgId)
            tvStatusTips.text = tipStr
            tvStatusFunction.text = functionStr
            // The button is hidden when functionStr is null or empty, as with loadEmpty's
            // defaults. loadFail always supplies the refresh text.
            tvStatusFunction.visibility = if (functionStr.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
    }

    /** The status view's button, when no handler came with loadEmpty. */
    open fun clickRefresh() {
    }

    /** The title bar's function button. */
    open fun clickFunction() {
    }
}
