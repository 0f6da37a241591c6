/*
 * A two-tab pager of SharingListFragment instances created with types 1 and 2. Search text is
 * stored in queryKey, and every tab fragment currently held then reloads. Share codes typed in the
 * field are accepted through the view model. The result clears the field, switches to the second
 * tab and shows a dialog; when that dialog closes, each held fragment reloads.
 */
package com.talbera.device.activity

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.google.android.material.tabs.TabLayoutMediator
import com.talbera.bizlibrary.activity.BaseSearchActivity
import com.talbera.bizlibrary.utils.EventObserver
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.device.R
import com.talbera.device.databinding.DeviceActivitySharingManageBinding
import com.talbera.device.dialog.SharingResultDialog
import com.talbera.device.fragment.SharingListFragment
import com.talbera.device.viewmodel.DeviceViewModelFactory
import com.talbera.device.viewmodel.SharingModel
import com.talbera.libutil.uiutil.widget.ToastHelper

/** The share records, phones I share (tab 1) and shared to me (tab 2), searched by [queryKey]; a share code is accepted here. */
class SharingManageListActivity : BaseSearchActivity() {
    private lateinit var binding: DeviceActivitySharingManageBinding
    /**
     * Holds the latest search text; textChanged sets it before reloading the fragments.
     */
    var queryKey = ""
    /** The tabs' fragments that the pager holds now (it makes them, and the system recreates them). */
    private val fragments get() = supportFragmentManager.fragments.filterIsInstance<SharingListFragment>()
    private val viewModel by lazy { ViewModelProvider(this, DeviceViewModelFactory(this))[SharingModel::class.java] }

    override fun getContentLayout(): View {
        binding = DeviceActivitySharingManageBinding.inflate(layoutInflater)
        return binding.root
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitleBar(R.string.device_sharing_manage, R.string.device_hint_search, com.talbera.basic.R.string.basic_clear)
        binding.viewPager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount() = 2
            // Position 0 becomes type 1 (mine), and position 1 becomes type 2 (to me).
            override fun createFragment(position: Int): Fragment = SharingListFragment.newInstance(position + 1)
        }
        val tabs = listOf(R.string.device_sharing_mine, R.string.device_sharing_to_me)
        TabLayoutMediator(binding.tabLayout, binding.viewPager) { tab, i -> tab.setText(tabs[i]) }.attach()
        binding.tvAccept.setOnFilterFastClickListener {
            val codes = binding.etShareCode.text.toString().trim()
            // The input is trimmed and passed on as one string; blank input only shows a prompt.
            if (codes.isEmpty()) ToastHelper.show(getString(R.string.device_sharing_enter_code)) else viewModel.acceptCodes(codes)
        }
        viewModel.loadingLiveData.observe(this, EventObserver { if (it) startLoad() else endLoad() })
        viewModel.toastData().observe(this, EventObserver { ToastHelper.show(it) })
        viewModel.shareResultData().observe(this, EventObserver { result ->
            binding.etShareCode.setText("")
            // Switches to index 1, the shared-to-me tab.
            binding.viewPager.currentItem = 1
            // The total shown is successes plus failures, for example 3 accepted and 1 failed
            // gives 4.
            SharingResultDialog(false, result.successList.size + result.failList.size, result.failList) {
                fragments.forEach { it.loadData() }
            }.show(supportFragmentManager)
        })
    }

    override fun textChanged(text: String) {
        queryKey = text
        // Each fragment the pager holds now reloads after queryKey is updated.
        fragments.forEach { it.loadData() }
    }
}
