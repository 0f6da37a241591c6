/*
 * Opens FiltrateProductActivity to choose the user's phones for renewal or upgrade, and checks
 * counts, search, paging and where submit leads. page() returns the single
 * FiltrateProductFragment, whose binding holds the grouped list, the select-all row, the count
 * label and the submit button. Submit starts the next screen with a deal_type extra and leaves the
 * choice in GlobalData.selectInstanceList.
 */
package com.talbera.transaction

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.talbera.app.AppTestBase
import com.talbera.basic.global.GlobalData
import com.talbera.basic.global.GlobalJumpUtil
import com.talbera.transaction.activity.FiltrateProductActivity
import com.talbera.transaction.activity.ProductActivity
import com.talbera.transaction.activity.RedeemCodeRenewalActivity
import com.talbera.transaction.fragment.FiltrateProductFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import standin.devices
import standin.shop

/** Picking my phones to renew: user 10001 has Phone 01-02 in "Work" and Phone 03, 04, 06 in "Games". */
class FiltrateTest : AppTestBase() {
    /**
     * single() fails if the activity holds no such fragment or more than one.
     */
    private fun page(activity: FiltrateProductActivity) =
        activity.supportFragmentManager.fragments.filterIsInstance<FiltrateProductFragment>().single()

    @Test
    fun renewSelectsAllGroupsSearchesAndSubmitsToCheckout() {
        logIn()
        val activity = open { GlobalJumpUtil.launchSelectProduct(it, "renewal", "ME") } as FiltrateProductActivity
        idle()
        val page = page(activity)
        // There are three groups: Work, Games, and one more holding Phone 05 and Phone 07.
        assertEquals(3, page.mBinding.elvListView.expandableListAdapter.groupCount)
        page.mBinding.rlSelectAll.performClick()
        // Select-all takes all 7 phones: 2 in Work, 3 in Games and 2 in the last group.
        eventually("7 cloud phones chosen") { page.mBinding.tvSelectCount.text.toString() }

        activity.baseViewBinding.layoutToolbar.etSearchText.setText("Phone 03")
        idle()
        // Search results show in a child fragment of the page with its own rv_list, and Phone 03
        // is the one match.
        val found = page.childFragmentManager.fragments.single().requireView().findViewById<RecyclerView>(com.talbera.basic.R.id.rv_list)
        eventually(1) { found.adapter?.itemCount }
        // Clearing the search returns to the grouped list, and the earlier selection is still what
        // submit sends.
        activity.baseViewBinding.layoutToolbar.tvClear.performClick()
        idle()

        page.mBinding.tvSubmit.performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(ProductActivity::class.java.name, next.component?.className)
        assertEquals("renewal", next.getStringExtra("deal_type"))
        // The chosen phones come back in group order.
        assertEquals(listOf("Phone 01", "Phone 02", "Phone 03", "Phone 04", "Phone 06", "Phone 05", "Phone 07"), GlobalData.selectInstanceList.map { it.instanceName })
    }

    @Test
    fun selectAllTakesEveryPageOfAGroupAlreadyOpened() {
        logIn()
        val games = server.devices.groups.single { it.userId == 10001L && it.name == "Games" }.groupId
        repeat(50) { server.devices.add(10001, "Extra %02d".format(it), games) } // Games: pages of 50 and 3
        val activity = open { GlobalJumpUtil.launchSelectProduct(it, "renewal", "ME") } as FiltrateProductActivity
        idle()
        val page = page(activity)
        // Expanding Games loads its first page of 50 before select-all, so select-all must also
        // fetch the remaining 3: 7 + 50 = 57.
        page.mBinding.elvListView.expandGroup(1)
        idle()
        page.mBinding.rlSelectAll.performClick()
        eventually("57 cloud phones chosen") { page.mBinding.tvSelectCount.text.toString() }
    }

    @Test
    fun redeemCodeRenewalGoesToTheRedeemScreenAndUpgradeTakesOnePhone() {
        logIn()
        val redeem = open { GlobalJumpUtil.launchSelectProduct(it, "renewal", "redeem_code") } as FiltrateProductActivity
        idle()
        val page = page(redeem)
        page.mBinding.rlSelectAll.performClick()
        eventually("7 cloud phones chosen") { page.mBinding.tvSelectCount.text.toString() }
        page.mBinding.tvSubmit.performClick()
        assertEquals(RedeemCodeRenewalActivity::class.java.name, shadowOf(redeem).nextStartedActivity.component?.className)

        val upgrading = open { GlobalJumpUtil.launchSelectProduct(it, "upgrade", "ME") } as FiltrateProductActivity
        val upgrade = page(upgrading)
        // Upgrade takes one phone, so the select-all row is hidden.
        assertEquals(View.GONE, upgrade.mBinding.rlSelectAll.visibility)
        val list = upgrade.mBinding.elvListView
        list.expandGroup(0)
        idle()
        // Clicking Work's first and then its second phone leaves only the second chosen, as both
        // the count and the submitted list show.
        repeat(2) { list.expandableListAdapter.getChildView(0, it, false, null, list).performClick() }
        eventually("1 cloud phones chosen") { upgrade.mBinding.tvSelectCount.text.toString() }
        upgrade.mBinding.tvSubmit.performClick()
        assertEquals("upgrade", shadowOf(upgrading).nextStartedActivity.getStringExtra("deal_type"))
        assertEquals(listOf("Phone 02"), GlobalData.selectInstanceList.map { it.instanceName })
    }

    @Test
    fun noProductsShowsTheEmptyState() {
        logIn()
        server.shop.spus.clear()
        val activity = open { GlobalJumpUtil.launchSelectProduct(it, "renewal", "ME") } as FiltrateProductActivity
        assertEquals("No products available now", activity.baseViewBinding.layoutStatus.tvStatusTips.text.toString())
    }
}
