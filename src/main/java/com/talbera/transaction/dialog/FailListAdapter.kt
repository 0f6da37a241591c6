/*
 * Shows the fail reasons of a redeem result and keeps the selected reason in the dialog's
 * selectedReason, which each item reads to draw itself. Tapping a reason stores it, writes that
 * reason's codes into the dialog's code label through formatCodeSummary, and then redraws every
 * row.
 */
package com.talbera.transaction.dialog

import com.talbera.bizlibrary.adapter.BaseRvAdapter2
import com.talbera.transaction.R
import com.talbera.transaction.adapter.RedeemFailItem
import com.talbera.transaction.bean.RedeemFailBean
import com.talbera.transaction.databinding.TransactionDialogRedeemResultBinding

/** The fail reasons of a redeem; choosing one shows its codes in the dialog. */
class FailListAdapter(
    list: List<RedeemFailBean>,
    private val dialog: RedeemResultDialog,
    private val binding: TransactionDialogRedeemResultBinding
) : BaseRvAdapter2<RedeemFailBean>(list.toMutableList()), RedeemFailItem.ItemCallback {
    override fun onCreateItem(viewType: Int) = RedeemFailItem(this)

    override fun getSelectedReason() = dialog.selectedReason

    override fun onFailItemClick(data: RedeemFailBean) {
        dialog.selectedReason = data.failReason
        binding.tvRedeemCode.text = String.format(
            binding.root.resources.getString(R.string.transaction_redeem_code_label),
            with(dialog) { data.redeemCodeList.formatCodeSummary() }
        )
        // All rows are redrawn so the previous reason loses its mark.
        notifyDataSetChanged()
    }
}
