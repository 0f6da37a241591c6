/*
 * Hosts a fragment whose view comes from getViewBinding. Once the view exists, it runs initView
 * and then initObserver. startLoad and endLoad show and hide a single lazily made loading dialog
 * through the activity's fragment manager.
 */
package com.talbera.bizlibrary.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBinding
import com.talbera.bizlibrary.dialog.LoadingDialog

/**
 * A page whose view is the binding from [getViewBinding]; [startLoad] shows a loading dialog.
 */
abstract class BaseViewBindingFragment<VB : ViewBinding> : Fragment() {
    lateinit var mBinding: VB
    /**
     * Stops a second startLoad from showing the dialog again before endLoad.
     */
    private var isShowLoading = false
    private val loadingDialog by lazy { LoadingDialog() }

    /** Whether this page's view exists (initView runs as it is made). */
    fun isViewInit() = view != null

    abstract fun getViewBinding(): VB

    abstract fun initView()

    abstract fun initObserver()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        mBinding = getViewBinding()
        return mBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        initObserver()
    }

    fun startLoad() {
        val manager = activity?.supportFragmentManager ?: return
        // Showing a dialog fragment after the state is saved would throw, so the call is skipped
        // then.
        if (!isShowLoading && !manager.isStateSaved) {
            loadingDialog.show(manager)
            isShowLoading = true
        }
    }

    fun endLoad() {
        loadingDialog.dismiss()
        isShowLoading = false
    }
}
