/*
 * Hosts ProductFragment in a FrameLayout built in code and titles the screen by the deal type read
 * from the intent.
 */
package com.talbera.transaction.activity

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import com.talbera.bizlibrary.activity.BaseTitleActivity
import com.talbera.transaction.R
import com.talbera.transaction.fragment.ProductFragment

/** The checkout: subscribe (deal_type absent), "renewal" or "upgrade" of GlobalData.selectInstanceList. */
class ProductActivity : BaseTitleActivity() {
    /**
     * Reads the extra on every call. A missing extra means subscribe, and any value other than
     * renewal or upgrade gets the purchase title.
     */
    fun dealType(): String = intent.getStringExtra("deal_type") ?: "subscribe"

    /**
     * The container needs a fixed id so the fragment manager can find it and the fragment inside
     * it.
     */
    override fun getContentLayout(): View = FrameLayout(this).apply { id = R.id.fl_product_content }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitleBar(
            when (dealType()) {
                "renewal" -> R.string.transaction_renew
                "upgrade" -> R.string.transaction_upgrade
                else -> R.string.transaction_purchase
            }
        )
        // After recreation the fragment manager restores the fragment itself. Adding one only when
        // none is found avoids a second copy, and commitNow attaches it before onCreate returns.
        if (supportFragmentManager.findFragmentById(R.id.fl_product_content) == null) {
            supportFragmentManager.beginTransaction().add(R.id.fl_product_content, ProductFragment()).commitNow()
        }
    }
}
