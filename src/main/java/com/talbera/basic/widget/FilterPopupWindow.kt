package com.talbera.basic.widget

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.talbera.basic.bean.PopupItemBean
import com.talbera.basic.databinding.BasicPopupwindowFilterBinding

/**
 * A drop-down list of choices under [anchor], [width] dp wide; the item whose id is
 * [checkedItemId] shows in the theme colour. [showArrow] shows a pointer above the list.
 */
class FilterPopupWindow(
    activity: Activity,
    private val anchor: View,
    width: Int,
    private val checkedItemId: String,
    private val closeOnSelect: Boolean = true,
    showArrow: Boolean = false,
    private val onItemClick: (PopupItemBean) -> Unit,
    onPopupDismiss: (() -> Unit)? = null
) : PopupWindow(activity) {
    private val binding = BasicPopupwindowFilterBinding.inflate(activity.layoutInflater)

    init {
        contentView = binding.root
        this.width = (width * activity.resources.displayMetrics.density).toInt()
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        isFocusable = true
        isOutsideTouchable = true
        setBackgroundDrawable(null)
        binding.ivArrow.visibility = if (showArrow) View.VISIBLE else View.GONE
        setOnDismissListener { onPopupDismiss?.invoke() }
    }

    fun show(items: List<PopupItemBean>) {
        binding.llItems.removeAllViews()
        items.forEach { item ->
            val tv = TextView(anchor.context)
            tv.text = item.itemName
            tv.gravity = Gravity.CENTER
            tv.setPadding(0, 24, 0, 24)
            tv.setTextColor(ContextCompat.getColor(anchor.context,
                if (item.itemId == checkedItemId) com.app.biz_variety.R.color.var_color_theme
                else com.talbera.bizlibrary.R.color.base_color_333333))
            tv.setOnClickListener {
                onItemClick(item)
                if (closeOnSelect) dismiss()
            }
            binding.llItems.addView(tv)
        }
        showAsDropDown(anchor)
    }
}
