/*
 * Binds one BrandBean row, showing the brand name and a select mark. The mark is visible only when
 * the callback's selected brand has the same brandsName. Clicks pass the model and its bound
 * position to the callback. The item stores no selection, so the mark changes only when the row is
 * rebound.
 */
package com.talbera.device.adapter

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import com.talbera.bizlibrary.adapter.AdapterItem2
import com.talbera.device.bean.BrandBean
import com.talbera.device.databinding.DeviceItemBrandModelBinding
import com.talbera.libutil.commonutil.ClickUtil
import com.talbera.libutil.commonutil.Clog

/**
 *
 * 品牌机型item
 */
class BrandItem(private val itemCallback: ItemCallback) : AdapterItem2<BrandBean> {

    private lateinit var binding: DeviceItemBrandModelBinding

    override fun createBinding(inflater: LayoutInflater, parent: ViewGroup): ViewBinding {
        binding = DeviceItemBrandModelBinding.inflate(inflater, parent, false)
        return binding
    }

    override fun getRootView(): View {
        return binding.root
    }

    override fun initItemViews(root: View) {

    }

    override fun onSetViews() {

    }

    override fun onUpdateViews(model: BrandBean?, position: Int) {
        model ?: return
        binding.tvBrandModelName.text = model.brandsName
        // The mark is reset to INVISIBLE before the comparison, so a view bound earlier for
        // another brand does not keep its old mark. INVISIBLE still keeps the mark's layout space.
        binding.ivBrandModelSelect.visibility = View.INVISIBLE
        // TextUtils.equals counts two null names as equal, so a null selected name marks every row
        // whose brandsName is also null.
        if (TextUtils.equals(itemCallback.getSelectedBrand().brandsName, model.brandsName)) {
            binding.ivBrandModelSelect.visibility = View.VISIBLE
        }
        binding.root.setOnClickListener {
            // The click is dropped when ClickUtil.isFastDoubleClick() returns true.
            if (ClickUtil.isFastDoubleClick()) {
                return@setOnClickListener
            }
            Clog.d("newInfo", "itemClick name:${model.brandsName} id:${model.brandId}")
            itemCallback.onBrandSelected(model, position)
        }
    }

    interface ItemCallback {

        /**
         * 选中某个品牌
         */
        fun onBrandSelected(data: BrandBean, pos: Int)

        /**
         * 获取当前选择的品牌
         */
        fun getSelectedBrand(): BrandBean
    }
}
