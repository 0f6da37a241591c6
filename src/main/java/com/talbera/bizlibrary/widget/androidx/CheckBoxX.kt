package com.talbera.bizlibrary.widget.androidx

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatCheckBox

/**
 * The project's check box: an AppCompat check box that layouts name by this class.
 */
class CheckBoxX @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatCheckBox(context, attrs)
