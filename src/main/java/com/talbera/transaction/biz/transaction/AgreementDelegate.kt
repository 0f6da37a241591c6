/*
 * Sets up the member-agreement checkbox and sentence in the host's binding. A boolean resource
 * decides whether both views are shown or gone. The sentence is formatted around the agreement
 * name, and only that name is made clickable. Tapping the name opens the member agreement web
 * page, and fast repeated taps are ignored. release has no state to clear.
 */
package com.talbera.transaction.biz.transaction

import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View

import androidx.core.content.ContextCompat

import com.app.biz_variety.R
import com.talbera.basic.global.GlobalJumpUtil
import com.talbera.basic.global.WebURL
import com.talbera.libutil.commonutil.ClickUtil
import com.talbera.transaction.listener.PageModuleDelegate

class AgreementDelegate(private val host: ProductHost) : PageModuleDelegate {

    override fun init() {
        val binding = host.binding()
        val showAgreement = host.fragment().resources.getBoolean(R.bool.var_switch_agreement)
        if (showAgreement) {
            binding.cbAgreement.visibility = View.VISIBLE
            binding.tvAgreement.visibility = View.VISIBLE
        } else {
            binding.cbAgreement.visibility = View.GONE
            binding.tvAgreement.visibility = View.GONE
        }
        // LinkMovementMethod lets the ClickableSpan receive taps, and the transparent highlight
        // hides the background drawn when the link is pressed.
        binding.tvAgreement.movementMethod = LinkMovementMethod.getInstance()
        binding.tvAgreement.highlightColor = Color.TRANSPARENT
        val agreementName =
            host.fragment().getString(com.talbera.transaction.R.string.transaction_member_service_agreement)
        val agreement = host.fragment().getString(com.talbera.basic.R.string.basic_read_before)
        // The read-before string is a format pattern that takes the agreement name as its single
        // argument.
        val agreementText = String.format(agreement, agreementName)
        val spannableString = SpannableStringBuilder(agreementText)
        val span: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                if (ClickUtil.isFastDoubleClick()) return
                GlobalJumpUtil.launchWeb(
                    host.fragment().requireActivity(),
                    agreementName,
                    WebURL.WEB_MEMBER_AGREEMENT,
                    "ProductFragment"
                )
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                // When transactionActivity() returns null, the link keeps the default style set by
                // super and no custom color is applied.
                if (host.transactionActivity() == null) return
                ds.color = ContextCompat.getColor(
                    host.fragment().requireActivity(),
                    com.talbera.bizlibrary.R.color.base_color_666666
                )
                // Removing the underline and shadow means the link differs from the rest of the
                // text only by its grey color.
                ds.isUnderlineText = false
                ds.clearShadowLayer()
            }
        }
        // This relies on the formatted sentence containing agreementName. Otherwise indexOf returns
        // -1 and setSpan throws.
        val startIndex = spannableString.indexOf(agreementName)
        val endIndex = startIndex + agreementName.length
        // INCLUSIVE_EXCLUSIVE makes the span grow over text inserted at its start, but not over
        // text inserted at its end.
        spannableString.setSpan(span, startIndex, endIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        binding.tvAgreement.text = spannableString
    }

    override fun release() = Unit
}
