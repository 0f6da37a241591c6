/*
 * Adapter for a product's SpecBean entries, drawing each row with a new AttributeItem. It starts
 * with null data.
 */
package com.talbera.transaction.biz.transaction

import com.talbera.bizlibrary.adapter.AdapterItem2
import com.talbera.bizlibrary.adapter.BaseRvAdapter2
import com.talbera.transaction.adapter.AttributeItem
import com.talbera.transaction.bean.SpecBean

class AttributeAdapter : BaseRvAdapter2<SpecBean>(null) {
    override fun onCreateItem(viewType: Int): AdapterItem2<SpecBean> = AttributeItem()
}
