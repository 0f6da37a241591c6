/*
 * A bottom tab's label string with its default and selected icon resources.
 */
package com.talbera.app.bean

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

data class TabItemBean(@StringRes val tabNameId: Int, @DrawableRes val iconDefaultId: Int, @DrawableRes val iconSelectedId: Int)
