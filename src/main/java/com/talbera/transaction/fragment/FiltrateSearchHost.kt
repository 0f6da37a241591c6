package com.talbera.transaction.fragment

/** A page that searches its phones by the title bar's keyword. */
interface FiltrateSearchHost {
    fun onSearchKeywordChanged(keyword: String)
    fun exitSearchMode()
    fun getSelectedSpuId(): Long
}
