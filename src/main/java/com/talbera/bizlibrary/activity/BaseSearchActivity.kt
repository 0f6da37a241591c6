package com.talbera.bizlibrary.activity

import android.view.View
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.widget.doAfterTextChanged
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener

/**
 * A title screen whose title bar also searches: the search icon opens a search field, each edit
 * goes to [textChanged], and the operation button empties the field and closes it.
 */
abstract class BaseSearchActivity : BaseTitleActivity() {

    fun setTitleBar(@StringRes titleStringId: Int, @StringRes inputHintId: Int, @StringRes operationStringRes: Int, @DrawableRes rightIcon: Int? = null) {
        setTitleBar(titleStringId, rightIcon = rightIcon)
        with(baseViewBinding.layoutToolbar) {
            etSearchText.setHint(inputHintId)
            tvClear.setText(operationStringRes)
            ivSearch.visibility = View.VISIBLE
            ivSearch.setOnFilterFastClickListener { showSearch(true) }
            tvClear.setOnFilterFastClickListener {
                etSearchText.setText("")
                showSearch(false)
            }
            etSearchText.doAfterTextChanged { textChanged(it?.toString()?.trim().orEmpty()) }
        }
    }

    private fun showSearch(search: Boolean) = with(baseViewBinding.layoutToolbar) {
        tvTitle.visibility = if (search) View.GONE else View.VISIBLE
        ivSearch.visibility = if (search) View.GONE else View.VISIBLE
        etSearchText.visibility = if (search) View.VISIBLE else View.GONE
        tvClear.visibility = if (search) View.VISIBLE else View.GONE
        if (search) etSearchText.requestFocus()
    }

    /** The search text after each edit, trimmed. */
    open fun textChanged(text: String) {
    }
}
