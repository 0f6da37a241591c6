/*
 * Shows a spinning indicator with an optional hint and keeps it visible for at least DELAY_TIME
 * ms. show records startTime, and dismiss posts a delayed close when it comes too early. The hint
 * must be set before the view is created, because onViewCreated reads it once.
 */
package com.talbera.bizlibrary.dialog

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageView
import androidx.fragment.app.FragmentManager
import com.talbera.bizlibrary.databinding.BaseDialogLoadingBinding
import com.talbera.libutil.commonutil.Clog

class LoadingDialog : BaseDialog2<BaseDialogLoadingBinding>() {

    companion object {
        private const val DELAY_TIME = 600
    }

    /**
     * 记录开始时间，解决展示后快速消失的问题
     */
    var startTime = 0L

    protected var strLoadingHint: String = ""

    private fun setInfiniteRotationAnimation(view: ImageView) {
        val rotation = RotateAnimation(
            0f, 360f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        ).apply {
            duration = 1000
            repeatCount = Animation.INFINITE
            interpolator = LinearInterpolator()
        }
        view.startAnimation(rotation)
    }

    override fun dismiss() {
        val endTimeGap = System.currentTimeMillis() - startTime
        // For example, a dismiss 200 ms after show waits 400 ms more. If show never ran, startTime
        // is 0, so the gap is large and the dialog closes at once.
        if (endTimeGap < DELAY_TIME) {
            Handler(Looper.getMainLooper()).postDelayed({
                super.dismiss()
            }, DELAY_TIME - endTimeGap)
        } else {
            super.dismiss()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val imageView = binding.ivLoading
        setInfiniteRotationAnimation(imageView)

        // An empty hint keeps the layout's own text.
        if (strLoadingHint.isNotEmpty()) {
            binding.tvLoadHint.text = strLoadingHint
        }
    }

    /**
     * 设置 loading 显示的文字
     */
    fun setLoadingHint(str: String) {
        strLoadingHint = str
    }

    override fun show(manager: FragmentManager) {
        super.show(manager)
        startTime = System.currentTimeMillis()
        Clog.d("LoadingDialog", "startTime:$startTime")
    }
}
