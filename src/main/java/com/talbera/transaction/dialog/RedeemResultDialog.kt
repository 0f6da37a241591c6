/*
 * Shows the outcome of a redeem code exchange: success and failure counts, the failed codes
 * grouped by reason, and a copy action for those groups. The grouped list feeds both the clipboard
 * text and FailListAdapter, which also receives this dialog and its binding. The first group
 * supplies the reason and code summary shown at start. Finish closes the sheet before running the
 * callback.
 */
package com.talbera.transaction.dialog

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.View

import com.talbera.basic.R
import com.talbera.basic.bean.ExchangeCPhoneResultBean
import com.talbera.basic.bean.ExchangeResultFail
import com.talbera.bizlibrary.dialog.BaseBottomDialog2
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.libutil.uiutil.widget.ToastHelper
import com.talbera.transaction.bean.RedeemFailBean
import com.talbera.transaction.databinding.TransactionDialogRedeemResultBinding

class RedeemResultDialog(
    private val redeemResult: ExchangeCPhoneResultBean,
    private val dismissCallback: () -> Unit
) : BaseBottomDialog2<TransactionDialogRedeemResultBinding>() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // groupBy keeps first-seen order, so failures A:c1, B:c2, A:c3 become [A: c1, c3] and [B:
        // c2].
        val groupedFailList = redeemResult.failList.groupBy { it.failReason }
            .map { (reason, items) ->
                RedeemFailBean(
                    failReason = reason,
                    redeemCodeList = items.map { it.redeemCode }
                )
            }
        // This and the next line fall back to empty values when failList is empty.
        selectedReason = redeemResult.failList.firstOrNull()?.failReason ?: ""
        val initialCodes = groupedFailList.firstOrNull()?.redeemCodeList.orEmpty().formatCodeSummary()

        binding.tvFinish.setOnFilterFastClickListener {
            dismiss()
            dismissCallback()
        }
        binding.tvCopy.setOnFilterFastClickListener {
            val clipboard =
                context?.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            // Writes one line per reason, e.g. "A: c1, c3" then "B: c2".
            val clip = ClipData.newPlainText(
                "label", groupedFailList.joinToString("\n") {
                    "${it.failReason}: ${it.redeemCodeList.joinToString(", ")}"
                }
            )
            clipboard?.setPrimaryClip(clip)
            // The count is failList.size, the number of failed codes rather than the number of
            // reasons; in the example above it is 3, not 2.
            val des = String.format(context?.resources!!.getString(R.string.basic_copy_redeem_code_success ),
                redeemResult.failList.size ,context?.resources!!.getString(R.string.basic_function_redeem))
            ToastHelper.show(des)
        }

        binding.tvSuccessCount.text = redeemResult.successList.size.toString()
        binding.tvFailCount.text = redeemResult.failList.size.toString()
        binding.tvRedeemCode.text = String.format(
            resources.getString(com.talbera.transaction.R.string.transaction_redeem_code_label),
            initialCodes
        )
        binding.rvFailList.adapter = FailListAdapter(groupedFailList, this, binding)
    }

    /**
     * Kept internal rather than private, so code in the same module, such as the adapter that is
     * handed this dialog, can reach it.
     */
    internal var selectedReason = ""

    // Shows at most the first 10 codes, followed by "..." when there are more
    internal fun List<String>.formatCodeSummary(): String =
        if (size > 10) take(10).joinToString(", ") + "..." else joinToString(", ")
}
