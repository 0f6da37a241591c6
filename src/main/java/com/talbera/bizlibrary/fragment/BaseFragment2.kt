/*
 * Base fragment that wraps a subclass's content view in a shared layout with a toolbar and a
 * status area for empty or error states, and manages a loading dialog. onCreateView inflates the
 * shared layout and inserts initContentView() into its container. It then applies the overridable
 * toolbar and status settings and finally calls initView(), so rootView is already set inside
 * initView. startLoad and endLoad share the isShowLoading flag under a lock on the fragment, so
 * repeated startLoad calls show the dialog only once until endLoad runs.
 */
package com.talbera.bizlibrary.fragment

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.talbera.bizlibrary.databinding.BaseFragmentLayoutBinding
import com.talbera.bizlibrary.dialog.LoadingDialog
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.libutil.commonutil.Clog
import com.therouter.TheRouter

abstract class BaseFragment2 : Fragment() {

    /**
     * Set only after the dialog has actually been shown, and cleared by endLoad.
     */
    private var isShowLoading = false
    var loadingDialog = LoadingDialog()
    protected var rootView: View? = null
    private lateinit var rootViewBinding: BaseFragmentLayoutBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection runs before onCreateView, so injected fields are ready for initContentView and
        // initView.
        TheRouter.inject(this)
        Clog.d("currentFragment", "${this::class.java.simpleName}： onCreate")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Clog.d("currentFragment", "${this::class.java.simpleName}： onCreateView")
        rootViewBinding = BaseFragmentLayoutBinding.inflate(layoutInflater)
        // The subclass view is created here, before rootView is assigned and before initView runs.
        rootViewBinding.contentContainer.addView(initContentView())
        rootView = rootViewBinding.root
        // Must come after the binding is inflated above, since it reads rootViewBinding.
        initPageViewConfig()
        initView()
        return rootView
    }

    private fun initPageViewConfig() {
        rootViewBinding.layoutToolbar.let {
            // Driven by visibleToolbar(), which returns false by default, so the toolbar stays
            // hidden unless a subclass overrides it.
            if (visibleToolbar()) {
                it.root.visibility = View.VISIBLE
            } else {
                it.root.visibility = View.GONE
            }

        }
        rootViewBinding.layoutStatus.let {
            // Each half of the pair is applied on its own; a null pair or a null element leaves
            // the layout's own resource in place.
            refreshBtnResource()?.let { pair ->
                pair.first?.let { first ->
                    it.tvStatusFunction.setBackgroundResource(first)
                }
                pair.second?.let { second ->
                    it.tvStatusFunction.setText(second)
                }
            }
            refreshTvResource()?.let { value ->
                it.tvStatusTips.setText(value)
            }
            emptyImgResource()?.let { imgSource ->
                it.ivStatusIcon.setImageResource(imgSource)
            }
            // The retry button calls reRequestData, which does nothing unless a subclass overrides
            // it.
            it.tvStatusFunction.setOnFilterFastClickListener {
                reRequestData()
            }
        }
    }

    abstract fun initView()

    /**
     * 是否显示标题栏
     */
    open fun visibleToolbar(): Boolean {
        return false
    }

    abstract fun initContentView(): View

    /**
     * 设置空数据按钮的资源
     * return : 0 是背景色资源ID
     *          1 为button的text
     */
    open fun refreshBtnResource(): Pair<Int?, String?>? {
        return null
    }

    /**
     * 设置空数据提示语
     */
    open fun refreshTvResource(): String? {
        return null
    }

    /**
     * 设置空数据的Iv 空数据图片资源
     */
    open fun emptyImgResource(): Int? {
        return null
    }

    /**
     * 重新请求数据
     */
    open fun reRequestData() {
    }

    fun startLoad() {
        synchronized(this) {
            if (!isShowLoading) { // 对方法进行同步，防止未完成前就已经再次显示了
                // These early returns leave isShowLoading false, so a later call can still try to
                // show the dialog.
                if (null == activity) return
                // On API 26 and above, showing is skipped while the activity reports its state as
                // saved.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && requireActivity().fragmentManager.isStateSaved) {
                    return
                }
                loadingDialog.show(requireActivity().supportFragmentManager)
                isShowLoading = true
            }
        }
    }

    fun startLoad(loadingStr: String) {
        synchronized(this) {
            if (!isShowLoading) { // 对方法进行同步，防止未完成前就已经再次显示了
                if (null == activity) return
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && requireActivity().fragmentManager.isStateSaved) {
                    return
                }
                loadingDialog.setLoadingHint(loadingStr)
                loadingDialog.show(requireActivity().supportFragmentManager)
                isShowLoading = true
            }
        }
    }

    /**
     * 状态布局的显示/隐藏
     * visible 是否显示
     * isShowRetry 是否展示底部的重试按钮
     */
    protected fun visibleStatus(visible: Boolean, isShowRetry: Boolean = true) {
        // The binding exists only after onCreateView, so calls made before that are ignored.
        if (::rootViewBinding.isInitialized) {
            rootViewBinding.layoutStatus.root.visibility = if (visible) View.VISIBLE else View.GONE
            rootViewBinding.layoutStatus.tvStatusFunction.visibility =
                if (isShowRetry) View.VISIBLE else View.GONE
        }
    }

    fun endLoad() {
        synchronized(this) {
            // Clears the flag even if no dialog was shown, so the next startLoad can show it.
            loadingDialog.dismiss()
            isShowLoading = false
        }
    }
}
