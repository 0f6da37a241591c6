/*
 * Pages a fixed list of prebuilt fragments in a ViewPager2 and identifies each page by its
 * fragment's hash code, so a replaced list can be told apart from the old one.
 */
package com.talbera.device.adapter

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

class LargePagerAdapter2(fragment: Fragment, private var fragments: List<Fragment>) :
    FragmentStateAdapter(fragment) {
    override fun getItemCount(): Int = fragments.size

    override fun createFragment(position: Int): Fragment {
        return fragments[position]
    }

    /**
     * FragmentStateAdapter pairs these ids with containsItem to decide which saved fragments to
     * keep after setFragments.
     */
    override fun getItemId(position: Int): Long {
        return fragments[position].hashCode().toLong()
    }

    override fun containsItem(itemId: Long): Boolean {
        return fragments.any { it.hashCode().toLong() == itemId }
    }

    fun setFragments(newFragments: List<Fragment>) {
        fragments = newFragments
        notifyDataSetChanged()
    }

}
