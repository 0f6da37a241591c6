package com.talbera.bizlibrary.activity

import android.os.Bundle
import android.view.View
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayoutMediator

/**
 * A search title screen whose content is pages of fragments in a ViewPager2; with titles, the
 * title bar shows them as tabs ([showTabMode]) instead of the title ([showTitleMode]).
 */
abstract class BaseSearchTabActivity : BaseSearchActivity() {
    val tabFragmentList = mutableListOf<Fragment>()
    val currentTabPosition get() = baseViewBinding.vpContent.currentItem
    /** The search field's text, trimmed. */
    val queryKey get() = baseViewBinding.layoutToolbar.etSearchText.text.toString().trim()
    private var mediator: TabLayoutMediator? = null

    abstract fun initTabs(): List<Fragment>

    abstract fun initFragment(position: Int): Fragment

    override fun getContentLayout(): View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tabFragmentList.addAll(initTabs())
        with(baseViewBinding.vpContent) {
            visibility = View.VISIBLE
            adapter = object : FragmentStateAdapter(this@BaseSearchTabActivity) {
                override fun getItemCount() = tabFragmentList.size
                override fun createFragment(position: Int) = tabFragmentList.getOrNull(position) ?: initFragment(position)
                override fun getItemId(position: Int) = tabFragmentList[position].hashCode().toLong()
                override fun containsItem(itemId: Long) = tabFragmentList.any { it.hashCode().toLong() == itemId }
            }
            registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) = onTabPageSelected(position)
            })
        }
    }

    fun setTitleBar(title: String, @StringRes searchHintResId: Int, @StringRes searchCancelResId: Int) {
        setTitleBar(searchHintResId, searchHintResId, searchCancelResId)
        setTitleBar(titleStr = title)
    }

    /** Shows [fragments] as the pages (titled [titles] in the tab bar when there are any), at [selected]. */
    fun refreshTabs(titles: List<String>, fragments: List<Fragment>, selected: Int) {
        tabFragmentList.clear()
        tabFragmentList.addAll(fragments)
        val pager = baseViewBinding.vpContent
        pager.adapter?.notifyDataSetChanged()
        mediator?.detach()
        mediator = if (titles.isEmpty()) null else TabLayoutMediator(baseViewBinding.layoutToolbar.tlTabBar, pager) { tab, position ->
            tab.text = titles[position]
        }.also { it.attach() }
        pager.setCurrentItem(selected, false)
        pager.post { onViewPageReady() }
    }

    fun showTabMode() {
        baseViewBinding.layoutToolbar.tvTitle.visibility = View.GONE
        baseViewBinding.layoutToolbar.tlTabBar.visibility = View.VISIBLE
    }

    open fun showTitleMode() {
        baseViewBinding.layoutToolbar.tvTitle.visibility = View.VISIBLE
        baseViewBinding.layoutToolbar.tlTabBar.visibility = View.GONE
    }

    open fun onTabPageSelected(position: Int) {
    }

    /** The pages are in place after [refreshTabs]. */
    open fun onViewPageReady() {
    }
}
