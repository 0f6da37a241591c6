/*
 * Builds explicit Intents from class-name strings and starts them in two ways. launch starts a
 * screen from any Context. launchForResult starts one whose answer goes back to an Activity's
 * onActivityResult. Extras travel as key/value pairs, and list arguments are copied into an
 * ArrayList so they fit the Serializable overload of putExtra. The cloud phones chosen for
 * renewal, upgrade or redemption don't travel as extras: they are written to
 * GlobalData.selectInstanceList just before the screen starts. launchWeb alone uses an implicit
 * Intent, for whatever app handles the URL.
 */
package com.talbera.basic.global

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.talbera.basic.bean.ConnectTimeBean
import com.talbera.basic.bean.ExchangeResultSuccess
import com.talbera.basic.bean.InstanceBean
import com.talbera.basic.bean.PlayerSwitchContext
import com.talbera.basic.bean.ProxyIpBean
import com.talbera.libutil.commonutil.Clog
import java.io.Serializable

/**
 * Opens the app's screens. Screens of other modules are named by class, as the modules don't
 * depend on each other; a screen that is not in this build is logged and not opened.
 */
object GlobalJumpUtil {
    /**
     * Log tag for the launch failures and for the launchWeb trace.
     */
    private const val TAG = "GlobalJumpUtil"

    /**
     * Sets the component from the package context and the class name, adds each pair as an extra,
     * and starts the screen. A null value is put as a null extra, e.g. launchProxyRedact with no
     * bean.
     */
    private fun launch(context: Context, className: String, vararg extras: Pair<String, Serializable?>) {
        val intent = Intent().setClassName(context, className)
        // Every value, String and Long alike, goes in through putExtra(String, Serializable),
        // since the pair's type is Serializable?.
        extras.forEach { intent.putExtra(it.first, it.second) }
        // Starting an Activity from a non-Activity Context, such as the Application, needs
        // FLAG_ACTIVITY_NEW_TASK or Android refuses the start; from an Activity, the new screen
        // joins that Activity's task.
        if (context !is android.app.Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // ActivityNotFoundException is what startActivity throws when the named class is not
            // declared in the merged manifest, and it is the only exception caught here.
            Clog.e(TAG, "not in this build: $className")
        }
    }

    fun launchMain(context: Context) = launch(context, "com.talbera.app.activity.MainActivity")

    /** The main screen on its cloud-phone tab, brought to the front, after a login. */
    fun launchMainInstancePage(context: Context) {
        // Skips launch: CLEAR_TOP finishes every screen above an existing MainActivity in the
        // task, and SINGLE_TOP hands that instance the Intent through onNewIntent instead of
        // recreating it. There is no NEW_TASK flag and no catch, so context must be an Activity
        // and MainActivity must be in the build.
        context.startActivity(Intent().setClassName(context, "com.talbera.app.activity.MainActivity")
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
    }

    /**
     * Opens the login screen with the caller's origin in the String extra "from".
     */
    fun launchLogin2(context: Context, from: String) = launch(context, "com.talbera.user.activity.LoginActivity", "from" to from)

    /** A web page opens in the browser the system offers. */
    fun launchWeb(context: Context, title: String, url: String, from: String = "") {
        // title and from only reach this log line; the browser receives the URL alone.
        Clog.d(TAG, "launchWeb $title $url from $from")
        try {
            // An implicit ACTION_VIEW with the parsed URL lets the system choose a browser or
            // another app; with no handler it throws ActivityNotFoundException, which is caught
            // and logged.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            Clog.e(TAG, "no browser for $url")
        }
    }

    /**
     * Four calls open ProductActivity: this one, launchRenewIp, launchRenew and launchUpgrade.
     * This is the only one of the four that sends no "deal_type" extra.
     */
    fun launchPurchase(context: Context, from: String) =
        launch(context, "com.talbera.transaction.activity.ProductActivity", "from" to from)

    /**
     * coupon may be null, which puts a null "coupon_bean" extra; goodsId goes in as a Long.
     */
    fun launchCouponSelect(context: Context, goodsId: Long, coupon: Serializable?) =
        launch(context, "com.talbera.transaction.activity.CouponSelectActivity", "goods_id" to goodsId, "coupon_bean" to coupon)

    fun launchSelectProduct(context: Context, bizType: String, from: String) =
        launch(context, "com.talbera.transaction.activity.FiltrateProductActivity", "biz_type" to bizType, "from" to from)

    fun launchFiltrateIp(context: Context) = launch(context, "com.talbera.transaction.activity.FiltrateProxyActivity")

    fun launchSubscriptionIp(context: Context) = launch(context, "com.talbera.transaction.activity.ProxySubscribeActivity")

    /**
     * The list is copied into an ArrayList so the extra is Serializable; spuId goes in as a Long
     * and ipType as a String, next to the fixed "deal_type" of "renewal".
     */
    fun launchRenewIp(context: Context, list: List<ProxyIpBean>, spuId: Long, ipType: String) =
        launch(context, "com.talbera.transaction.activity.ProductActivity", "deal_type" to "renewal", "proxy_ip_list" to ArrayList(list),
            "spu_id" to spuId, "ip_type" to ipType)

    fun launchUseRedemptionCodeAddActivity(context: Context) =
        launch(context, "com.talbera.transaction.activity.RedeemCodeAddActivity")

    /** The phones to renew go in GlobalData.selectInstanceList, which the renewal screens read. */
    fun launchRenew(context: Context, list: List<InstanceBean>, from: String) {
        // toMutableList copies the list before the start, so later changes to the caller's list
        // don't reach the shared one, and any earlier selection is replaced.
        GlobalData.selectInstanceList = list.toMutableList()
        // Same "deal_type" value as launchRenewIp, but here the phones come from GlobalData and
        // not from an extra.
        launch(context, "com.talbera.transaction.activity.ProductActivity", "deal_type" to "renewal", "from" to from)
    }

    /**
     * Differs from launchRenew only in its "deal_type" of "upgrade"; the selection is stored in
     * the same way first.
     */
    fun launchUpgrade(context: Context, list: List<InstanceBean>, from: String) {
        GlobalData.selectInstanceList = list.toMutableList()
        launch(context, "com.talbera.transaction.activity.ProductActivity", "deal_type" to "upgrade", "from" to from)
    }

    /**
     * Sends no extras; the phones go only through GlobalData.selectInstanceList.
     */
    fun launchRedeemCodeRenewal(context: Context, list: List<InstanceBean>) {
        GlobalData.selectInstanceList = list.toMutableList()
        launch(context, "com.talbera.transaction.activity.RedeemCodeRenewalActivity")
    }

    /**
     * switchContext may be null. instance and connectTimeBean go in as Serializable extras and
     * previewUrl as a String.
     */
    fun launchDevicePlayActivity(context: Context, instance: InstanceBean, connectTimeBean: ConnectTimeBean, previewUrl: String,
                                 switchContext: PlayerSwitchContext?) =
        launch(context, "com.talbera.device.activity.PlayerActivity", "instance_bean" to instance,
            "connect_time_bean" to connectTimeBean, "preview_url" to previewUrl, "player_switch_context" to switchContext)

    /**
     * Copied into an ArrayList so the list can go as one Serializable extra.
     */
    fun launchRedeemCodeRecordActivity(context: Context, successList: List<ExchangeResultSuccess>) =
        launch(context, "com.talbera.transaction.activity.RedeemCodeRecordActivity", "success_list" to ArrayList(successList))

    fun launchOrderList(context: Context) = launch(context, "com.talbera.transaction.activity.OrderListActivity")

    /**
     * orderId is a Long under "order_id"; launchOrderInstance and launchOrderProxy use the same
     * key for their own screens.
     */
    fun launchOrderDetail(context: Context, orderId: Long) =
        launch(context, "com.talbera.transaction.activity.OrderDetailActivity", "order_id" to orderId)

    fun launchOrderInstance(context: Context, orderId: Long) =
        launch(context, "com.talbera.transaction.activity.OrderInstanceActivity", "order_id" to orderId)

    fun launchOrderProxy(context: Context, orderId: Long) =
        launch(context, "com.talbera.transaction.activity.OrderProxyActivity", "order_id" to orderId)

    fun launchDeviceGroupManageActivity(context: Context) =
        launch(context, "com.talbera.device.activity.GroupManageActivity")

    fun launchNewParams(context: Context) = launch(context, "com.talbera.device.activity.NewParamsActivity")

    fun launchInsReplace(context: Context) = launch(context, "com.talbera.device.activity.InsReplaceActivity")

    fun launchUpload(context: Context) = launch(context, "com.talbera.device.activity.UploadActivity")

    fun launchSharing(context: Context) = launch(context, "com.talbera.device.activity.SharingCreateActivity")

    /**
     * type is put as an Int, so that extra holds an Integer, next to the Long "instance_id".
     */
    fun launchSharingInfo(context: Context, type: Int, instanceId: Long) =
        launch(context, "com.talbera.device.activity.SharingInfoActivity", "type" to type, "instance_id" to instanceId)

    fun launchSharingManage(context: Context) = launch(context, "com.talbera.device.activity.SharingManageListActivity")

    fun launchSharingCodeManage(context: Context) = launch(context, "com.talbera.device.activity.SharingCodeManageListActivity")

    fun launchTransferDevice(context: Context) = launch(context, "com.talbera.device.activity.TransferDeviceActivity")

    fun launchTransferDeviceRecord(context: Context, from: String) =
        launch(context, "com.talbera.device.activity.TransferDeviceRecordActivity")

    fun launchProxyManage(context: Context) = launch(context, "com.talbera.device.activity.ProxyManageActivity")

    fun launchProxyDetails(context: Context, instanceId: Long) =
        launch(context, "com.talbera.device.activity.ProxyDetailsActivity", "instance_id" to instanceId)

    fun launchProxyBind(context: Context, instanceId: Long) =
        launch(context, "com.talbera.device.activity.ProxyBindActivity", "instance_id" to instanceId)

    /** [proxyIpBean] null adds a proxy, else edits it. */
    fun launchProxyRedact(context: Context, proxyIpBean: ProxyIpBean?) =
        launch(context, "com.talbera.device.activity.ProxyRedactActivity", "proxy_ip_bean" to proxyIpBean)

    /**
     * The ArrayList copy makes the list a Serializable extra under "proxy_ip_list".
     */
    fun launchProxyUnbind(context: Context, list: List<ProxyIpBean>) =
        launch(context, "com.talbera.device.activity.ProxyUnbindActivity", "proxy_ip_list" to ArrayList(list))

    /**
     * Opens the same screen as launchProxyBind, but with a "proxy_ip_list" in place of an
     * "instance_id".
     */
    fun launchProxyBatchBind(context: Context, list: List<ProxyIpBean>) =
        launch(context, "com.talbera.device.activity.ProxyBindActivity", "proxy_ip_list" to ArrayList(list))

    fun launchProxyTaskList(context: Context) = launch(context, "com.talbera.device.activity.ProxyTaskListActivity")

    fun launchFunctionInsSelect(context: Context, type: String) =
        launch(context, "com.talbera.device.activity.InsFunctionSelectActivity", "type" to type)

    fun launchBatchAppManage(context: Context) = launch(context, "com.talbera.device.activity.BatchAppManageActivity")

    fun launchMessageList(context: Context) = launch(context, "com.talbera.message.activity.MessageListActivity")

    /** from: player_image_quality, preview_definition, preview_show, no_action_disconnect_control or language. */
    fun launchSettingsSwitch(context: Context, from: String) =
        launch(context, "com.talbera.other.activity.SettingsSwitchActivity", "from" to from)

    fun launchPreInstallGroupManage(context: Context) =
        launch(context, "com.talbera.message.activity.OptPreInstallGroupManageActivity")

    /**
     * The group id travels as a String here, unlike the Long ids the other screens receive.
     */
    fun launchPreInstallListManagePage(context: Context, preinstallGroupId: String, preinstallGroupName: String) =
        launch(context, "com.talbera.message.activity.OptPreInstallAppManageActivity",
            "preinstallGroupId" to preinstallGroupId, "preinstallGroupName" to preinstallGroupName)

    /**
     * Uses the same "preinstallGroupId" key as launchPreInstallListManagePage.
     */
    fun launchPreInstallUpload(context: Context, preinstallGroupId: String) =
        launch(context, "com.talbera.message.activity.OptUploadManageActivity", "preinstallGroupId" to preinstallGroupId)

    /** type: microphone, camera or focus_induction (the sensors). */
    fun launchInstancePermission(context: Context, type: String) =
        launch(context, "com.talbera.other.activity.PermissionInsSelectActivity", "type" to type)

    /** Like [launch], for a result to [activity]'s onActivityResult under [requestCode]. */
    private fun launchForResult(activity: Activity, requestCode: Int, className: String, vararg extras: Pair<String, String>) {
        // No NEW_TASK check is needed here: the parameter type is Activity, and the result goes
        // back to that Activity.
        val intent = Intent().setClassName(activity, className)
        // These extras are String pairs only, so each one goes in through putExtra(String,
        // String).
        extras.forEach { intent.putExtra(it.first, it.second) }
        try {
            // requestCode comes back with the result in activity's onActivityResult, which is how
            // the caller tells its launches apart.
            activity.startActivityForResult(intent, requestCode)
        } catch (e: ActivityNotFoundException) {
            Clog.e(TAG, "not in this build: $className")
        }
    }

    fun launchForgetPassword(activity: Activity, requestCode: Int) =
        launchForResult(activity, requestCode, "com.talbera.user.activity.ForgetPasswordActivity")

    fun launchChangePassword(activity: Activity, requestCode: Int) =
        launchForResult(activity, requestCode, "com.talbera.user.activity.ChangePasswordActivity")

    fun launchSetPassword(activity: Activity, requestCode: Int) =
        launchForResult(activity, requestCode, "com.talbera.user.activity.SetPasswordActivity")

    /**
     * The current nickname goes in as the String extra "nickname".
     */
    fun launchModify(activity: Activity, nickname: String, requestCode: Int) =
        launchForResult(activity, requestCode, "com.talbera.user.activity.ModifyNicknameActivity", "nickname" to nickname)

    /** type is "mobile" or "mail". */
    fun launchBindAccount(activity: Activity, type: String, requestCode: Int) =
        launchForResult(activity, requestCode, "com.talbera.user.activity.BindAccountActivity", "type" to type)

    /**
     * Opens the same screen as launchBindAccount, with the current account added under "account".
     */
    fun launchRebindAccount(activity: Activity, account: String, type: String, requestCode: Int) =
        launchForResult(activity, requestCode, "com.talbera.user.activity.BindAccountActivity", "type" to type, "account" to account)

    fun launchAccountManage(context: Context) = launch(context, "com.talbera.user.activity.AccountManageActivity")

    fun launchWriteOff(context: Context) = launch(context, "com.talbera.user.activity.WriteOffVerifyActivity")

}
