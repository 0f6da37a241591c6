/*
 * Renders one CouponBean as a coupon card and forwards taps to an ItemCallback supplied by the
 * owner. createBinding inflates the layout first and stores it in the lateinit binding, which
 * onUpdateViews and getRootView then read. Each update fills in the amount, name, date range and
 * usage text. It then picks colours, visibility and click handling from couponStatus and
 * couponType. The callback supplies the selected coupon id for the check box and receives select
 * or use events from the two nested listener classes.
 */
package com.talbera.transaction.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import com.talbera.basic.DateUtil
import com.talbera.basic.bean.CouponBean
import com.talbera.basic.helper.report.AmountUtils
import com.talbera.bizlibrary.adapter.AdapterItem2
import com.talbera.libutil.commonutil.Clog
import com.talbera.transaction.R
import com.talbera.transaction.databinding.TransactionItemCouponBinding

class CouponItem(private val itemCallback: ItemCallback) : AdapterItem2<CouponBean> {

    /**
     * Set only in createBinding; reading it before that throws
     * UninitializedPropertyAccessException, so the host must create the binding before updating
     * views.
     */
    private lateinit var binding: TransactionItemCouponBinding

    /**
     * A null model leaves the row untouched. The same row can show different coupons, so each
     * status branch below sets every visibility it depends on instead of relying on the previous
     * state.
     */
    override fun onUpdateViews(model: CouponBean?, position: Int) {
        model ?: return
        Clog.d("CouponManageActivity", "onUpdateViews  :" + model?.couponId)
        // Checked only when the owner's selected id equals this coupon's id, e.g. selected 42 with
        // couponId 42; any other id clears the box.
        binding.cbSelect.isChecked = itemCallback.getSelectedCouponId() == model.couponId
        // A couponType other than cash or disc sets none of the type text, amount, unit or bar
        // background here, so those keep whatever the view last showed.
        if (model.couponType == "cash") {
            // Cash amounts above 999 are formatted with fen2yuanWhole and smaller ones with
            // fen2yuan, so 1500 takes the first path and 999 the second.
            val discount =
                if (model.discount > 999) {
                    AmountUtils.fen2yuanWhole(model.discount)
                } else {
                    AmountUtils.fen2yuan(model.discount)
                }
            binding.tvType.text =
                binding.tvType.context.resources.getString(R.string.transaction_coupon_cash)
            binding.tvDiscount.text = discount
            binding.tvUnit.text =
                binding.tvUnit.context.resources.getString(R.string.transaction_unit_cny)
            binding.rlCouponBar
                .setBackgroundResource(com.talbera.basic.R.drawable.basic_bg_fff5f6_10)
        } else if (model.couponType == "disc") {
            binding.tvType.text =
                binding.tvType.context.resources.getString(R.string.transaction_coupon_discount)
            // Divides by ten as a Float, so a discount of 85 shows as 8.5 and 80 shows as 8.0.
            binding.tvDiscount.text = (model.discount / 10f).toString()
            binding.tvUnit.text =
                binding.tvUnit.context.resources.getString(R.string.transaction_discount)
            binding.rlCouponBar
                .setBackgroundResource(com.talbera.basic.R.drawable.basic_bg_fef2f1_10)
        }
        binding.tvCouponName.text = model.couponName
        // Shows the validity window as the start and expiry times, both in the yyyy.MM.dd HH:mm
        // pattern, joined by a hyphen.
        binding.tvIndate.text = DateUtil.timeToFormat(
            model.startTime,
            "yyyy.MM.dd HH:mm"
        ) + "-" + DateUtil.timeToFormat(model.expTime, "yyyy.MM.dd HH:mm")
        binding.tvActuatingRange.text = model.usageDesc

        Clog.d("CouponManageActivity", "couponStatus  :" + model?.couponStatus)
        // Clears any bar listener left from an earlier bind. Only the fallback branch attaches a
        // new one, so the bar is tappable only when the status is none of unavl, avl or exp.
        binding.rlCouponBar.setOnClickListener(null)
        binding.rlCouponBar.isClickable = false
        // Status picks the card style. unavl and exp grey out the name and show a status label,
        // avl shows the use action, and any other value shows the selection check box.
        when (model.couponStatus) {
            "unavl" -> {
                // INVISIBLE keeps the space of the use line and button, so the card layout does
                // not shift, while the check box is removed with GONE.
                binding.vUseLine.visibility = View.INVISIBLE
                binding.tvToUse.visibility = View.INVISIBLE
                binding.tvStatus.visibility = View.VISIBLE
                binding.cbSelect.visibility = View.GONE
                binding.tvStatus.text =
                    binding.tvStatus.context.resources.getString(R.string.transaction_unusable)
                binding.tvCouponName.setTextColor(
                    binding.tvDiscount.context.resources.getColor(
                        com.talbera.basic.R.color.basic_color_999999
                    )
                )
                // Unusable coupons get the lighter red or gold tones, the same ones the expired
                // branch uses.
                if (model.couponType == "cash") {
                    binding.tvType.setBackgroundResource(com.talbera.basic.R.drawable.basic_bg_lozenge_fa9891_10)
                    binding.tvDiscount.setTextColor(
                        binding.tvDiscount.context.resources.getColor(
                            com.talbera.basic.R.color.basic_color_fa9891
                        )
                    )
                    binding.tvUnit.setTextColor(
                        binding.tvDiscount.context.resources.getColor(
                            com.talbera.basic.R.color.basic_color_fa9891
                        )
                    )
                } else if (model.couponType == "disc") {
                    binding.tvType.setBackgroundResource(com.talbera.basic.R.drawable.basic_bg_lozenge_e5c18f_10)
                    binding.tvDiscount.setTextColor(
                        binding.tvDiscount.context.resources.getColor(
                            com.talbera.basic.R.color.basic_color_e5c18f
                        )
                    )
                    binding.tvUnit.setTextColor(
                        binding.tvDiscount.context.resources.getColor(
                            com.talbera.basic.R.color.basic_color_e5c18f
                        )
                    )
                }
            }
            "avl" -> {
                binding.vUseLine.visibility = View.VISIBLE
                binding.tvToUse.visibility = View.VISIBLE
                binding.tvStatus.visibility = View.GONE
                binding.cbSelect.visibility = View.GONE
                binding.tvCouponName.setTextColor(
                    binding.tvDiscount.context.resources.getColor(
                        com.talbera.basic.R.color.basic_color_333333
                    )
                )
                // Available coupons use the stronger red for cash and orange for disc, applied to
                // the use button as well.
                if (model.couponType == "cash") {
                    binding.tvType.setBackgroundResource(com.talbera.basic.R.drawable.basic_bg_lozenge_ff7269_10)
                    binding.tvDiscount.setTextColor(
                        binding.tvDiscount.context.resources.getColor(
                            com.talbera.basic.R.color.basic_color_ff7269
                        )
                    )
                    binding.tvUnit.setTextColor(
                        binding.tvDiscount.context.resources.getColor(
                            com.talbera.basic.R.color.basic_color_ff7269
                        )
                    )
                    binding.tvToUse.setTextColor(
                        binding.tvDiscount.context.resources.getColor(
                            com.talbera.basic.R.color.basic_color_ff7269
                        )
                    )
                } else if (model.couponType == "disc") {
                    binding.tvType.setBackgroundResource(com.talbera.basic.R.drawable.basic_bg_lozenge_ee910c_10)
                    binding.tvDiscount.setTextColor(
                        binding.tvDiscount.context.resources.getColor(
                            com.talbera.basic.R.color.basic_color_ee910c
                        )
                    )
                    binding.tvUnit.setTextColor(
                        binding.tvDiscount.context.resources.getColor(
                            com.talbera.basic.R.color.basic_color_ee910c
                        )
                    )
                    binding.tvToUse.setTextColor(
                        binding.tvDiscount.context.resources.getColor(
                            com.talbera.basic.R.color.basic_color_ee910c
                        )
                    )
                }
                // Tapping the use button passes this model to onCouponUse.
                binding.tvToUse.setOnClickListener(UseClickListener(binding, this, model))
            }
            "exp" -> {
                // Expired coupons are styled like unusable ones and differ only in the status
                // text.
                binding.vUseLine.visibility = View.INVISIBLE
                binding.tvToUse.visibility = View.INVISIBLE
                binding.tvStatus.visibility = View.VISIBLE
                binding.cbSelect.visibility = View.GONE
                binding.tvStatus.text =
                    binding.tvStatus.context.resources.getString(R.string.transaction_expired)
                binding.tvCouponName.setTextColor(
                    binding.tvDiscount.context.resources.getColor(
                        com.talbera.basic.R.color.basic_color_999999
                    )
                )
                if (model.couponType == "cash") {
                    binding.tvType.setBackgroundResource(com.talbera.basic.R.drawable.basic_bg_lozenge_fa9891_10)
                    binding.tvDiscount.setTextColor(
                        binding.tvDiscount.context.resources.getColor(
                            com.talbera.basic.R.color.basic_color_fa9891
                        )
                    )
                    binding.tvUnit.setTextColor(
                        binding.tvDiscount.context.resources.getColor(
                            com.talbera.basic.R.color.basic_color_fa9891
                        )
                    )
                } else if (model.couponType == "disc") {
                    binding.tvType.setBackgroundResource(com.talbera.basic.R.drawable.basic_bg_lozenge_e5c18f_10)
                    binding.tvDiscount.setTextColor(
                        binding.tvDiscount.context.resources.getColor(
                            com.talbera.basic.R.color.basic_color_e5c18f
                        )
                    )
                    binding.tvUnit.setTextColor(
                        binding.tvDiscount.context.resources.getColor(
                            com.talbera.basic.R.color.basic_color_e5c18f
                        )
                    )
                }
            }
            else -> {
                // Any other status is treated as selectable: the status text is hidden and the
                // check box shown, with the same active colours as avl but without the use button.
                binding.vUseLine.visibility = View.INVISIBLE
                binding.tvToUse.visibility = View.INVISIBLE
                binding.tvStatus.visibility = View.GONE
                binding.cbSelect.visibility = View.VISIBLE
                binding.tvCouponName.setTextColor(
                    binding.tvDiscount.context.resources.getColor(
                        com.talbera.basic.R.color.basic_color_333333
                    )
                )
                if (model.couponType == "cash") {
                    binding.tvType.setBackgroundResource(com.talbera.basic.R.drawable.basic_bg_lozenge_ff7269_10)
                    binding.tvDiscount.setTextColor(
                        binding.tvDiscount.context.resources.getColor(
                            com.talbera.basic.R.color.basic_color_ff7269
                        )
                    )
                    binding.tvUnit.setTextColor(
                        binding.tvDiscount.context.resources.getColor(
                            com.talbera.basic.R.color.basic_color_ff7269
                        )
                    )
                } else if (model.couponType == "disc") {
                    binding.tvType.setBackgroundResource(com.talbera.basic.R.drawable.basic_bg_lozenge_ee910c_10)
                    binding.tvDiscount.setTextColor(
                        binding.tvDiscount.context.resources.getColor(
                            com.talbera.basic.R.color.basic_color_ee910c
                        )
                    )
                    binding.tvUnit.setTextColor(
                        binding.tvDiscount.context.resources.getColor(
                            com.talbera.basic.R.color.basic_color_ee910c
                        )
                    )
                }
                // Tapping the bar passes this model to onCouponSelect. The owner's
                // getSelectedCouponId result then decides the check box on the next bind.
                binding.rlCouponBar.setOnClickListener(BarClickListener(binding, this, model))
            }
        }

    }

    override fun onSetViews() {

    }

    /**
     * Inflates without attaching to the parent, leaving attachment to the list container, and
     * keeps the binding for later updates.
     */
    override fun createBinding(inflater: LayoutInflater, parent: ViewGroup): ViewBinding {
        binding = TransactionItemCouponBinding.inflate(inflater,parent, false)
        return binding
    }

    override fun getRootView(): View {
        return binding.root
    }

    override fun initItemViews(root: View) {

    }

    /**
     * Holds the model captured at bind time, so a tap reports the coupon that was shown when the
     * listener was attached.
     */
    class BarClickListener(
        private val binding: TransactionItemCouponBinding,
        private val couponItem: CouponItem,
        private val model: CouponBean,
    ) : View.OnClickListener {

        override fun onClick(v: View?) {
            couponItem.itemCallback.onCouponSelect(model)
        }
    }

    /**
     * Created only for avl coupons; a tap forwards the captured model to onCouponUse.
     */
    class UseClickListener(
        private val binding: TransactionItemCouponBinding,
        private val couponItem: CouponItem,
        private val model: CouponBean,
    ) : View.OnClickListener {

        override fun onClick(v: View?) {
            couponItem.itemCallback.onCouponUse(model)
        }
    }

    /**
     * Implemented by the owner of the list. getSelectedCouponId is read on every bind to set the
     * check box, and the two event methods receive the tapped coupon.
     */
    interface ItemCallback {
        fun onCouponSelect(model: CouponBean?)
        fun onCouponUse(model: CouponBean?)
        fun getSelectedCouponId(): Long
    }

}
