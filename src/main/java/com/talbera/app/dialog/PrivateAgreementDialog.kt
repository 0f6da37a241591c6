/*
 * Shows a bottom sheet asking the user to accept the privacy agreement, with a title and button
 * texts supplied by the caller. Confirm and cancel each call their own callback first and then
 * dismiss. setupAgreementText builds the description from the agreement string resource. It finds
 * the privacy policy name and the user agreement name inside that text and turns each into a
 * tappable span in the theme colour that opens the matching web page. The spans only react to taps
 * because the TextView is given LinkMovementMethod.
 */
package com.talbera.app.dialog

import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import com.talbera.app.R
import com.talbera.app.databinding.AppDialogPrivateAgreementBinding
import com.talbera.basic.global.GlobalJumpUtil
import com.talbera.basic.global.WebURL
import com.talbera.bizlibrary.dialog.BaseBottomDialog2
import com.talbera.libutil.commonutil.ClickUtil
import com.talbera.libutil.commonutil.Clog

class PrivateAgreementDialog(
    private val titleStr: String,
    private val confirmTextStr: String,
    private val cancelTextStr: String,
    private val clickConfirm: () -> Unit,
    private val clickCancel: () -> Unit
) : BaseBottomDialog2<AppDialogPrivateAgreementBinding>() {
    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        with(binding) {
            // 确认按钮
            confirmBtn.setOnClickListener {
                clickConfirm()
                dismiss()
            }
            // 取消按钮
            cancelBtn.setOnClickListener {
                clickCancel()
                dismiss()
            }
            // The thank-you template receives the app name as its format argument.
            tvWelcome.text =
                String.format(
                    resources.getString(R.string.app_thank_you_using),
                    resources.getString(R.string.var_app_name)
                )
            tvTitle.text = titleStr

            setupAgreementText()

            cancelBtn.text = cancelTextStr
            confirmBtn.text = confirmTextStr
        }
    }

    private fun setupAgreementText() {

        //默认状态下，str没有点击效果
        binding.tvDescribe.movementMethod = LinkMovementMethod.getInstance()
        // A transparent highlight hides the background colour that a tapped span would otherwise
        // show.
        binding.tvDescribe.highlightColor = Color.TRANSPARENT
        val str = activity?.resources?.getString(R.string.app_private_agreement) ?: ""
        // indexOf finds the first occurrence, so each span covers the first place its name appears
        // in the agreement text; for example, a name starting at index 10 with length 6 gets a
        // span from 10 to 16.
        val i1 = str.indexOf(resources.getString(R.string.app_private_policy))
        Clog.d("private_policy", "i1:$i1")
        Clog.d(
            "private_policy",
            "resources.getString(R.string.app_private_policy):${
                resources.getString(R.string.app_private_policy)
            }"
        )
        val i2 = str.indexOf(resources.getString(R.string.app_user_agreement))
        val stringBuilder = SpannableStringBuilder(str)
        //ClickableSpan  可以添加到TextView上，让TextView上具有触摸识别的能力,点击以后的一些操作都可以放在这里
        val spanPrivate: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                // Taps that come too quickly are dropped, so one tap opens the page only once.
                if (ClickUtil.isFastDoubleClick()) {
                    return
                }
                GlobalJumpUtil.launchWeb(
                    requireActivity(),
                    resources.getString(R.string.app_private_policy),
                    WebURL.WEB_PRIVATE_POLICY,
                    "PrivateAgreementDialog"
                )
            }

            override fun updateDrawState(ds: TextPaint) {
                // The super call applies the default link look, and the lines below then replace
                // its colour, underline and shadow; with no activity the colour falls back to 0.
                super.updateDrawState(ds)
                //点击部分的文字颜色
                //让spannableString 拥有颜色
                ds.color = activity?.resources?.getColor(R.color.var_color_theme) ?: 0
                ds.isUnderlineText = false
                ds.clearShadowLayer()
            }
        }
        // Works like spanPrivate but opens the user agreement page under its own title.
        val spanUser: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                if (ClickUtil.isFastDoubleClick()) {
                    return
                }
                GlobalJumpUtil.launchWeb(
                    requireActivity(),
                    resources.getString(R.string.app_user_agreement),
                    WebURL.WEB_USER_AGREEMENT,
                    "PrivateAgreementDialog"
                )
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                //点击部分的文字颜色
                //让spannableString 拥有颜色
                ds.color = activity?.resources?.getColor(R.color.var_color_theme) ?: 0
                ds.isUnderlineText = false
                ds.clearShadowLayer()
            }
        }

        Clog.d(
            "private_policy",
            "app_private_policy length:${resources.getString(R.string.app_private_policy).length}"
        )

        // The end index is the start plus the name length. SPAN_EXCLUSIVE_INCLUSIVE would only
        // matter for text inserted at the edges, and the builder is not edited after this point.
        stringBuilder.setSpan(
            spanPrivate,
            i1,
            i1 + resources.getString(R.string.app_private_policy).length,
            Spannable.SPAN_EXCLUSIVE_INCLUSIVE
        )
        stringBuilder.setSpan(
            spanUser,
            i2,
            i2 + resources.getString(R.string.app_user_agreement).length,
            Spannable.SPAN_EXCLUSIVE_INCLUSIVE
        )

        // The builder is set as the text with its spans attached, so with the movement method set
        // above, taps inside a span reach its onClick.
        binding.tvDescribe.text = stringBuilder
    }
}
