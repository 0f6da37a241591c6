package com.talbera.basic.bean

/** One choice of a FilterPopupWindow: the id it stands for and the text shown. */
data class PopupItemBean(val itemId: String, val itemName: String?)
