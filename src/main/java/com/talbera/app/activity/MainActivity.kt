/*
 * Hosts the app's main screen: a bottom tab bar over a ViewPager2 whose pages are fragments
 * fetched from TheRouter services, plus a side drawer menu opened only through LiveDataBus. Each
 * resume can start a chain of popups: MainModel checks the app version, then either
 * AppUpdateCoordinator handles an update or checkAdDialog runs, then the home advert may show, and
 * every outcome ends in fetchReminders, which shows reminder dialogs one at a time. needAdCheck,
 * set in onStop, and reminderDialogShowing let a return from background fetch reminders again
 * without starting a second chain while one is on screen. Receivers and bus keys are set up in
 * onCreate and released in onDestroy.
 */
package com.talbera.app.activity

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.bumptech.glide.Glide
import com.talbera.app.R
import com.talbera.app.bean.TabItemBean
import com.talbera.app.databinding.AppActivityMainBinding
import com.talbera.app.dialog.ForcePopMessageDialog
import com.talbera.app.dialog.PicAdDialog
import com.talbera.app.dialog.ProxyExpiredReminderDialog
import com.talbera.app.viewmodel.AppViewModelFactory
import com.talbera.app.viewmodel.MainModel
import com.talbera.basic.DateUtil
import com.talbera.basic.bean.AppUpdateDecision
import com.talbera.basic.bean.KvHomeDialogDayCountBean
import com.talbera.basic.bean.PicInfoBean
import com.talbera.basic.bean.ReminderMsgExtraInfo
import com.talbera.basic.bean.ReminderPopupBean
import com.talbera.basic.bean.VersionBean
import com.talbera.basic.data.db.room.database.ClientDatabase
import com.talbera.basic.global.GlobalData
import com.talbera.basic.global.GlobalJumpUtil
import com.talbera.basic.helper.AdJumpHelper
import com.talbera.basic.helper.AppPermissionMgr
import com.talbera.basic.helper.AppUpdateCoordinator
import com.talbera.basic.helper.report.EventTrackingHelper
import com.talbera.basic.receiver.NetworkConnectStateReceiver
import com.talbera.basic.receiver.WebDownReceiver
import com.talbera.basic.serviceprovider.IDeviceFragmentService
import com.talbera.basic.serviceprovider.IDiscoverFragmentService
import com.talbera.basic.serviceprovider.IMeFragmentService
import com.talbera.basic.utils.AppOperationUtil
import com.talbera.basic.utils.UserInfoOperationUtil
import com.talbera.bizlibrary.activity.BaseActivity2
import com.talbera.bizlibrary.utils.EventObserver
import com.talbera.bizlibrary.utils.LiveDataBus
import com.talbera.bizlibrary.utils.SystemPrintUtil
import com.talbera.bizlibrary.utils.image.ImageLoader
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.libutil.commonutil.Clog
import com.talbera.libutil.commonutil.MMKVUtil
import com.talbera.libutil.sys.InputMethodUtil
import com.talbera.libutil.uiutil.LifeCycleChecker
import com.talbera.libutil.uiutil.widget.ToastHelper
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.therouter.TheRouter

/**
 * Extends BaseActivity2, giving it the root view through initMainLayout and reacting to its to-top
 * state through toTopStatus.
 */
class MainActivity : BaseActivity2() {
    companion object {
        private const val TAG = "MainActivity"
    }

    /**
     * Assigned first in onCreate, before super.onCreate, so nothing that reads it, initMainLayout
     * included, finds it uninitialized.
     */
    private lateinit var viewBinding: AppActivityMainBinding

    /**
     * A non-null value means the receivers are already registered, which is the guard
     * registerReceivers checks; it is nulled only after a successful unregister.
     */
    private var webDownReceiver: WebDownReceiver? = null

    /**
     * Forwards connectivity changes to updateCoordinator; kept so onDestroy can unregister it.
     */
    private var networkStateReceiver: NetworkConnectStateReceiver? = null
    /**
     * Created on demand by getUpdateCoordinator and disposed and nulled in onDestroy; the other
     * callers use ?. so they do nothing before it exists.
     */
    private var updateCoordinator: AppUpdateCoordinator? = null
    /**
     * Set in onStop and consumed either by checkPendingAdOnResume or at the end of a reminder
     * chain, so each return from background leads to at most one extra reminder fetch.
     */
    private var needAdCheck = false
    /**
     * True from the moment a reminder dialog is shown until showNextReminderDialog runs out of
     * reminders; it stops checkPendingAdOnResume from starting an overlapping chain.
     */
    private var reminderDialogShowing = false

    /**
     * Lazy, so the ViewModel is created on first use through getMainModel; the factory receives
     * this activity.
     */
    private val viewModelLazy = lazy {
        ViewModelProvider(this, AppViewModelFactory(this))[MainModel::class.java]
    }

    private fun getMainModel() = viewModelLazy.value

    /**
     * One entry per tab, in the same order initFragments adds pages; the mediator, setTabSelected
     * and resetTabAppearance index it by tab position.
     */
    private val tabItems: ArrayList<TabItemBean> = ArrayList()

    /**
     * Remembers the last to-top state reported while page 0 was current, so setTabSelected can
     * restore the to-top look when tab 0 is selected again.
     */
    private var toTopActive = false

    protected override fun shouldApplyImeInsets(): Boolean = false

    /**
     * The same list object is handed to ViewPageAdapter, so clearing or refilling it changes what
     * the adapter serves.
     */
    private val fragments: ArrayList<Fragment> = ArrayList()

    override fun initMainLayout(): View {
        return viewBinding.root
    }

    /**
     * Applies only while page 0 is shown; on other pages it returns before touching toTopActive,
     * so the earlier value stays. Otherwise tab 0's custom view switches between the to-top icon
     * and label and the selected cloud phone look.
     */
    override fun toTopStatus(topStatus: Boolean) {
        super.toTopStatus(topStatus)
        if (viewBinding.vpContent.currentItem != 0) {
            return
        }
        // Returns when the tab or its custom view is missing, as happens before initTabLayout has
        // set the custom views.
        val tab = viewBinding.tlTabBar.getTabAt(0) ?: return
        val customView = tab.customView as RelativeLayout? ?: return
        val iconView = customView.findViewById<ImageView>(R.id.iv_indicator)
        val nameTv = customView.findViewById<TextView>(R.id.tv_indicator)
        toTopActive = topStatus
        if (toTopActive) {
            iconView.setImageResource(R.drawable.app_ic_tab_to_top)
            nameTv.setText(R.string.app_to_top)
        } else {
            iconView.setImageResource(R.drawable.basic_ic_tab_cloud_phone_select)
            nameTv.setText(R.string.basic_cloud_phone)
        }
    }

    /**
     * Hides the soft keyboard after every result. Only request code 3 on Android 11+ is forwarded,
     * with the current all-files access state; Environment.isExternalStorageManager exists only
     * from that API level.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        InputMethodUtil.hideActivitySoftInput(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && requestCode == 3) {
            updateCoordinator?.onManageAllFilesPermissionResult(Environment.isExternalStorageManager())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        viewBinding = AppActivityMainBinding.inflate(layoutInflater)
        super.onCreate(savedInstanceState)
        Clog.d("splash logic", "MainActivity onCreate")
        // Receivers and observers are attached before the pager is built; the model loads that
        // feed the observers are only started later, from onResume.
        registerReceivers()
        observeBusFlows()
        observeModel()
        initViewPage()
    }

    /**
     * Returns early when nothing is pending. A logged-out user clears the flag because every later
     * step needs a login. While a reminder dialog is showing the flag is kept, so the end of that
     * chain performs the fetch instead.
     */
    private fun checkPendingAdOnResume() {
        if (!needAdCheck) {
            return
        }
        if (UserInfoOperationUtil.isUserNotLogin()) {
            needAdCheck = false
            return
        }
        if (reminderDialogShowing) {
            return
        }
        needAdCheck = false
        fetchReminders()
    }

    /**
     * Compares the server version against the running VERSION_CODE. A null decision means there is
     * nothing to show, so the flow moves straight to the ad step; otherwise the coordinator shows
     * the update, and it was built with a callback that runs checkAdDialog.
     */
    private fun handleVersionUpdate(versionBean: VersionBean) {
        val decision = AppUpdateDecision.from(versionBean, com.talbera.basic.AppBuildConfig.VERSION_CODE)
        if (decision == null) {
            checkAdDialog()
            return
        }
        getUpdateCoordinator().showUpdate(decision)
    }

    /**
     * The per-user key key_home_dialog_day<userId> holds a yyyy.MM.dd string that showAdDialog
     * writes when the user ticks the dialog's checkbox. If it equals today the advert is skipped
     * and reminders are fetched; otherwise the homePage advert is requested and its result arrives
     * through getAdvertLiveData.
     */
    private fun checkAdDialog() {
        if (UserInfoOperationUtil.isUserNotLogin()) {
            return
        }
        // A missing userId reads as 0, so every key built from it is then suffixed with 0.
        val concatUserID = MMKVUtil.decodeLong("userId", 0)
        val currentDay = DateUtil.timeToFormat(System.currentTimeMillis(), "yyyy.MM.dd")
        val dateDay = MMKVUtil.decodeString("key_home_dialog_day$concatUserID")
        Clog.d("AdDialog", "checkAdDialog currentDay:$currentDay")
        Clog.d("AdDialog", "checkAdDialog MMKV dateDay:$dateDay")
        if (dateDay!!.isNotEmpty() && currentDay == dateDay) {
            fetchReminders()
        } else {
            getMainModel().loadAdvert("homePage")
        }
    }

    /**
     * Both reminder types are requested in one comma-separated string; the result comes back
     * through getReminderLiveData into showReminderList.
     */
    private fun fetchReminders() {
        if (UserInfoOperationUtil.isUserNotLogin()) {
            return
        }
        getMainModel().loadReminders(
            "CHECK_PROXY_IP_EXPIRED,USER_MSG"
        )
    }

    /**
     * Applies a per-user daily cap, stored as JSON {todayCount, dateDay} under
     * key_home_dialog_day_count<userId>. If dateDay is today, maxTimePerDay is non-zero and
     * todayCount has reached it, the ad is skipped and reminders are fetched. A maxTimePerDay of 0
     * disables the cap. Example: max 2, stored today with count 1, so the dialog shows and count 2
     * is saved; on the next check 2 >= 2 and it is skipped.
     */
    private fun showAdDialog(picBean: PicInfoBean) {
        val concatUserID = MMKVUtil.decodeLong("userId", 0)
        val todayData = DateUtil.timeToFormat(System.currentTimeMillis(), "yyyy.MM.dd")
        val kvDeJson = MMKVUtil.decodeString("key_home_dialog_day_count$concatUserID", "")
        Clog.d("AdDialog", "showAdDialog decode key:key_home_dialog_day_count$concatUserID")
        Clog.d("AdDialog", "showAdDialog decode kvJson:$kvDeJson")
        // An empty stored value becomes an empty date with count 0, so the date comparison fails
        // and the dialog is shown.
        val kvHomeDialogDayCountBean = if (kvDeJson!!.isEmpty()) {
            Clog.d("AdDialog", "showAdDialog kvDeJson.isEmpty()")
            KvHomeDialogDayCountBean("", 0)
        } else {
            Gson().fromJson(kvDeJson, KvHomeDialogDayCountBean::class.java)
        }

        Clog.d("AdDialog", "showAdDialog todayData:$todayData")
        Clog.d("AdDialog", "showAdDialog MMKV dateDay:${kvHomeDialogDayCountBean.dateDay}")
        Clog.d("AdDialog", "showAdDialog MMKV todayCount:${kvHomeDialogDayCountBean.todayCount}")
        Clog.d("AdDialog", "showAdDialog picBean maxTimePerDay:${picBean.maxTimePerDay}")
        if (kvHomeDialogDayCountBean.dateDay == todayData && picBean.maxTimePerDay != 0 && kvHomeDialogDayCountBean.todayCount >= picBean.maxTimePerDay) {
            fetchReminders()
        } else {
            val picAdDialog = PicAdDialog(picBean.imgUrl)
            // A ticked checkbox writes today's date to the key that checkAdDialog reads, hiding
            // the ad for the rest of the day; the report carries status "0" for ticked and "1"
            // otherwise.
            picAdDialog.setCloseDialogCallback { checked ->
                val status = if (checked) {
                    MMKVUtil.encode("key_home_dialog_day$concatUserID", todayData)
                    "0"
                } else {
                    "1"
                }
                val params = JsonObject().apply {
                    addProperty("id", picBean.id)
                    addProperty("status", status)
                }
                EventTrackingHelper.reportInfo("home_click_dialog_ad_close", params)
            }
            // Fetching reminders on dismiss keeps the popup chain going however the dialog is
            // closed, including the dismiss that follows a picture click.
            picAdDialog.setDismissListener {
                fetchReminders()
            }
            // Clicks on a "display" ad do nothing. Any other interact type records the checkbox as
            // the close path does, jumps to the ad's target, reports the click and dismisses the
            // dialog, which then triggers the dismiss listener.
            picAdDialog.setClickPicCallback { checked ->
                if (picBean.interactType != "display") {
                    val status = if (checked) {
                        MMKVUtil.encode("key_home_dialog_day$concatUserID", todayData)
                        "0"
                    } else {
                        "1"
                    }
                    AdJumpHelper.jump(this, "picAdDialog", picBean.interactType, picBean.jumpLink, picBean.jumpPage)
                    val params = JsonObject().apply {
                        addProperty("id", picBean.id)
                        addProperty("status", status)
                    }
                    EventTrackingHelper.reportInfo("home_click_dialog_ad", params)
                    picAdDialog.dismiss()
                }
            }
            // The timestamp in the tag gives each dialog instance a distinct fragment tag.
            picAdDialog.show(supportFragmentManager, "PicAdDialog${System.currentTimeMillis()}")
            // The count goes up when the dialog is shown, not when it is closed, so a display
            // counts toward the cap even if the user never interacts.
            val kvJson = JsonObject().apply {
                addProperty("todayCount", kvHomeDialogDayCountBean.todayCount + 1)
                addProperty("dateDay", todayData)
            }
            MMKVUtil.encode("key_home_dialog_day_count$concatUserID", kvJson.toString())
            Clog.d("AdDialog", "showAdDialog encode key:key_home_dialog_day_count$concatUserID")
            Clog.d("AdDialog", "showAdDialog encode kvJson:$kvJson")
            val params = JsonObject().apply {
                addProperty("id", picBean.id)
            }
            EventTrackingHelper.reportInfo("home_show_dialog_ad", params)
        }
    }

    /**
     * 逐个展示提醒弹窗
     * @param remainingReminders 剩余的提醒列表（已从队首移除当前正在展示的）
     */
    private fun showNextReminderDialog(remainingReminders: MutableList<ReminderPopupBean>) {
        // Takes reminders from the head of the shared list. An expired-proxy reminder already
        // shown today for this user is skipped, and unknown types are logged and dropped. The
        // first one shown ends this call; its dialog's callback re-enters with the same list, so
        // the dialogs appear one after another.
        while (remainingReminders.isNotEmpty()) {
            val current = remainingReminders.removeAt(0)
            when (current.remindType) {
                "CHECK_PROXY_IP_EXPIRED" -> {
                    val reminderKey = proxyExpiredReminderKey()
                    if (MMKVUtil.decodeBoolean(reminderKey, false)) continue
                    showProxyExpiredDialog(current, remainingReminders)
                    return
                }
                "USER_MSG" -> {
                    showUserMsgDialog(current, remainingReminders)
                    return
                }
                else -> {
                    Clog.w("MainActivity", "showNextReminderDialog: unknown remindType=${current.remindType}")
                }
            }
        }
        // 全部弹完，重置防重标志
        reminderDialogShowing = false
        // 弹窗期间页面曾进入后台时，补做一次提醒检查
        if (needAdCheck) {
            // Cleared before the fetch, so a single background trip does not trigger more than one
            // new chain.
            needAdCheck = false
            fetchReminders()
        }
    }

    /**
     * The key contains both the user id and today's yyyy.MM.dd, so each user gets a fresh key
     * every day, which makes this dialog show at most once per user per day.
     */
    private fun proxyExpiredReminderKey(): String {
        val concatUserID = MMKVUtil.decodeLong("userId", 0)
        val todayData = DateUtil.timeToFormat(System.currentTimeMillis(), "yyyy.MM.dd")
        return "key_proxy_expired_reminder_day_${concatUserID}_$todayData"
    }

    private fun showProxyExpiredDialog(
        reminder: ReminderPopupBean,
        remainingReminders: MutableList<ReminderPopupBean>
    ) {
        // The flag and the shown-today key are set before the dialog is displayed, so the reminder
        // counts as shown even if the dialog is never closed through its callbacks.
        reminderDialogShowing = true
        val reminderKey = proxyExpiredReminderKey()
        MMKVUtil.encode(reminderKey, true)
        // Parsed once here so the copy callback reuses the same IP list on each tap.
        val ips = parseExtraInfo(reminder.extraInfo)
        val dialog = ProxyExpiredReminderDialog(
            reminder.title,
            reminder.content
        )
        // Copying does not advance the chain; only closing or renewing does.
        dialog.setCopyCallback {
            copyExpiredIps(ips)
        }
        dialog.setCloseCallback {
            // The next reminder is posted 200 ms later through the tab bar view's message queue
            // rather than shown directly inside the callback.
            viewBinding.tlTabBar.postDelayed({
                showNextReminderDialog(remainingReminders)
            }, 200)
        }
        dialog.setRenewCallback {
            // Opens the IP selection screen and still advances the chain, so the remaining
            // reminders show behind it.
            GlobalJumpUtil.launchFiltrateIp(this)
            viewBinding.tlTabBar.postDelayed({
                showNextReminderDialog(remainingReminders)
            }, 200)
        }
        dialog.show(
            supportFragmentManager,
            "ProxyExpiredReminderDialog${System.currentTimeMillis()}"
        )
    }

    private fun showUserMsgDialog(
        reminder: ReminderPopupBean,
        remainingReminders: MutableList<ReminderPopupBean>
    ) {
        // Marks a chain as active so checkPendingAdOnResume leaves the fetch to the end of the
        // chain.
        reminderDialogShowing = true
        val dialog = ForcePopMessageDialog(
            reminder.title,
            reminder.content,
            reminder.extraInfo
        )
        dialog.setCloseCallback {
            // The message id comes from the same extra info given to the dialog; a read report is
            // sent only when that info and its id are present.
            val extra: ReminderMsgExtraInfo? = ForcePopMessageDialog.parseExtraInfo(reminder.extraInfo)
            extra?.id?.toLong()?.let { getMainModel().reportMessageRead(it.toString()) }
            // Asks listeners to reload the unread count now that this message has been read.
            refreshUnreadMessages()
            viewBinding.tlTabBar.postDelayed({
                showNextReminderDialog(remainingReminders)
            }, 200)
        }
        dialog.show(
            supportFragmentManager,
            "UserMsgDialog${System.currentTimeMillis()}"
        )
    }

    /**
     * Reads extraInfo as a JSON array of strings, dropping blank entries; null, blank, a JSON null
     * or unparseable text all give an empty list. Example: ["a"," ","b"] gives [a, b].
     */
    private fun parseExtraInfo(extraInfo: String?): List<String> {
        if (extraInfo.isNullOrBlank()) return emptyList()
        return try {
            Gson().fromJson(extraInfo, Array<String>::class.java)?.filter { it.isNotBlank() }.orEmpty()
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * An empty list only shows the copy-empty toast. Otherwise the entries are joined with commas,
     * so [a, b] becomes "a,b", and placed on the clipboard as plain text.
     */
    private fun copyExpiredIps(extraInfoList: List<String>) {
        if (extraInfoList.isEmpty()) {
            ToastHelper.show(resources.getString(R.string.basic_copy_empty))
            return
        }
        val clipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clipData = ClipData.newPlainText(
            "proxyExpiredIps",
            extraInfoList.joinToString(",")
        )
        clipboardManager.setPrimaryClip(clipData)
        ToastHelper.show(resources.getString(R.string.basic_copy_success))
    }

    /**
     * Posts true on the "refresh_msg_unread" bus key; skipped when logged out.
     */
    private fun refreshUnreadMessages() {
        if (UserInfoOperationUtil.isUserNotLogin()) {
            return
        }
        LiveDataBus.get().with("refresh_msg_unread")
            .postValue(true)
    }

    /**
     * Key handling is left entirely to AppOperationUtil, and its return value decides whether the
     * event is consumed; super.onKeyDown is not called here.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return AppOperationUtil.onKeyDown(this, keyCode, event);
    }


    /**
     * The version check starts the popup chain. Logged-out users get it on every resume; logged-in
     * users only once after GlobalData.isToggleLogin was set, which is cleared here so later
     * resumes skip it. A pending reminder fetch from a background trip is then handled.
     */
    protected override fun onResume() {
        super.onResume()
        Clog.d("mainActivity", "onResume")
        Clog.d("AdDialog", "onResume GlobalUtil.isToggleLogin:${GlobalData.isToggleLogin}")
        if (UserInfoOperationUtil.isUserNotLogin()) {
            getMainModel().checkAppVersion()
        } else if (GlobalData.isToggleLogin) {
            GlobalData.isToggleLogin = false
            getMainModel().checkAppVersion()
        }
        AppPermissionMgr.doCheckPermissionTask(this)
        refreshUnreadMessages()
        checkPendingAdOnResume()
    }

    /**
     * The coordinator is disposed and dropped, the shared ClientDatabase instance is cleared, the
     * two bus keys observed in observeBusFlows are removed and both receivers are unregistered.
     */
    override fun onDestroy() {
        super.onDestroy()
        updateCoordinator?.dispose()
        updateCoordinator = null
        ClientDatabase.clearInstance()
        clearLiveDataKeys()
        unregisterReceivers()
    }

    /**
     * Each receiver has its own try so a failure on the first still lets the second unregister; a
     * field is nulled only once its unregister succeeds.
     */
    private fun unregisterReceivers() {
        networkStateReceiver?.let {
            try {
                unregisterReceiver(it)
                networkStateReceiver = null
            } catch (e: Exception) {
                SystemPrintUtil.out(e.message)
            }
        }
        webDownReceiver?.let {
            try {
                unregisterReceiver(it)
                webDownReceiver = null
            } catch (e: Exception) {
                SystemPrintUtil.out(e.message)
            }
        }
    }

    private fun clearLiveDataKeys() {
        LiveDataBus.get().removeKey("menu_side_open")
        LiveDataBus.get().removeKey("menu_side_subscribe_config")
    }

    /**
     * Pages are added in order device, discover when var_discover is true, then me, matching
     * buildTabItems; a service TheRouter cannot supply is skipped, leaving at most three pages.
     */
    private fun initFragments() {
        Clog.d("restart logic", "MainActivity initFragments")
        removeOldFragments()
        fragments.clear()
        TheRouter.get(IDeviceFragmentService::class.java)?.deviceFragment?.let {
            fragments.add(it)
        }
        fragments.apply {
            //是否展示探索页
            if (resources.getBoolean(R.bool.var_discover)) {
                TheRouter.get(IDiscoverFragmentService::class.java)?.discoverFragment?.let {
                    add(it)
                }
            }
        }
        TheRouter.get(IMeFragmentService::class.java)?.meFragment?.let {
            fragments.add(it)
        }
    }

    /**
     * Does nothing if the activity is no longer alive or the list is empty. Otherwise one
     * transaction removes every old fragment; the finally block clears the list and notifies the
     * adapter even if the commit throws, so the adapter never keeps reporting removed fragments.
     */
    private fun removeOldFragments() {
        if (!LifeCycleChecker.isActivitySurvival(this)) return
        if (fragments.size == 0) return
        try {
            try {
                val transaction = supportFragmentManager.beginTransaction()
                for (fragment in fragments) {
                    transaction.remove(fragment)
                }
                transaction.commit()
            } catch (e: Exception) {
                Clog.e(TAG, "removeOldFragments: ${e.message}")
            }
        } finally {
            fragments.clear()
            viewBinding.vpContent.adapter?.apply {
                try {
                    notifyDataSetChanged()
                } catch (e: Exception) {
                    Clog.e(TAG, "removeOldFragments: ${e.message}")
                }
            }
        }
    }

    protected override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see the newest one.
        setIntent(intent)
    }

    protected override fun onStart() {
        super.onStart()
        // Sets RESULT_OK on every start.
        setResult(Activity.RESULT_OK)
    }

    protected override fun onStop() {
        // Set before super.onStop so the next resume, or the end of a running reminder chain,
        // fetches reminders again.
        needAdCheck = true
        super.onStop()
    }

    /**
     * 设置侧边栏
     */
    private fun initSideMenu() {
        val sideMenuBinding = viewBinding.layoutMenuSide

        // Item visibility follows resource flags, so builds can hide the clear, sharing, transfer,
        // proxy IP and upgrade items.
        if (resources.getBoolean(R.bool.var_clear_gallery)) {
            sideMenuBinding.rlItemSideClear.setVisibility(View.VISIBLE)
        } else {
            sideMenuBinding.rlItemSideClear.setVisibility(View.GONE)
        }
        if (resources.getBoolean(R.bool.var_switch_sharing)) {
            sideMenuBinding.rlItemSideSharing.setVisibility(View.VISIBLE)
        } else {
            sideMenuBinding.rlItemSideSharing.setVisibility(View.GONE)
        }
        sideMenuBinding.rlItemSideTransfer.visibility = if (resources.getBoolean(R.bool.var_transfer)) View.VISIBLE else View.GONE
        sideMenuBinding.rlItemSideProxyIp.visibility = if (resources.getBoolean(R.bool.var_proxy_ip_switch)) View.VISIBLE else View.GONE
        // Upgrade is tied to the same var_switch_transaction flag that picks the purchase flow
        // below.
        sideMenuBinding.rlItemSideUpgrade.visibility = if (resources.getBoolean(R.bool.var_switch_transaction)) View.VISIBLE else View.GONE

        //订阅
        sideMenuBinding.ivItemSidePay.setOnFilterFastClickListener {
            // With transactions enabled the pay image opens purchase; otherwise it opens
            // redemption-code entry.
            if (resources.getBoolean(R.bool.var_switch_transaction)) {
                GlobalJumpUtil.launchPurchase(this@MainActivity, "sideMenu")
            } else {
                GlobalJumpUtil.launchUseRedemptionCodeAddActivity(this@MainActivity)
            }
        }
        //续费
        sideMenuBinding.rlItemSideRenew.setOnFilterFastClickListener {
            // Both branches open product selection for renewal; only the source argument differs.
            if (resources.getBoolean(R.bool.var_switch_transaction)) {
                GlobalJumpUtil.launchSelectProduct(this@MainActivity, "renewal", "ME")
            } else {
                GlobalJumpUtil.launchSelectProduct(this@MainActivity, "renewal", "redeem_code")
            }
        }
        //升级
        sideMenuBinding.rlItemSideUpgrade.setOnFilterFastClickListener {
            GlobalJumpUtil.launchSelectProduct(this@MainActivity, "upgrade", "ME")
        }
        //重启按钮
        sideMenuBinding.rlItemSideRestart.setOnFilterFastClickListener {
            GlobalJumpUtil.launchFunctionInsSelect(this@MainActivity, "type_reboot")
        }
        //上传按钮
        sideMenuBinding.rlItemSideUpload.setOnFilterFastClickListener {
            GlobalJumpUtil.launchFunctionInsSelect(this@MainActivity, "type_upload")
        }
        //获取新机
        sideMenuBinding.rlItemSideNewInfo.setOnFilterFastClickListener {
            GlobalJumpUtil.launchFunctionInsSelect(this@MainActivity, "type_newPhone")
        }
        //恢复出厂设置
        sideMenuBinding.rlItemSideFactoryReset.setOnFilterFastClickListener {
            GlobalJumpUtil.launchFunctionInsSelect(this@MainActivity, "type_reset")
        }
        //分享
        sideMenuBinding.rlItemSideSharing.setOnFilterFastClickListener {
            GlobalJumpUtil.launchFunctionInsSelect(this@MainActivity, "type_sharing")

        }
        // Opens proxy management directly instead of the function instance picker the other items
        // use.
        sideMenuBinding.rlItemSideProxyIp.setOnFilterFastClickListener {
            GlobalJumpUtil.launchProxyManage(this@MainActivity)
        }
        //转移
        sideMenuBinding.rlItemSideTransfer.setOnFilterFastClickListener {
            GlobalJumpUtil.launchFunctionInsSelect(this@MainActivity, "type_transfer")
        }
        //清除内容
        sideMenuBinding.rlItemSideClear.setOnFilterFastClickListener {
            GlobalJumpUtil.launchFunctionInsSelect(this@MainActivity, "type_clear")
        }
        //重命名
        sideMenuBinding.rlItemSideRenameMode.setOnFilterFastClickListener {
            GlobalJumpUtil.launchFunctionInsSelect(this@MainActivity, "type_rename")
        }
        //分组管理
        sideMenuBinding.rlItemSideGroupManage.setOnFilterFastClickListener {
            EventTrackingHelper.reportInfo("click_group_manage", null)
            GlobalJumpUtil.launchDeviceGroupManageActivity(this@MainActivity)
        }
        //APP管理
        sideMenuBinding.rlItemSideAppManage.setOnFilterFastClickListener {
            GlobalJumpUtil.launchFunctionInsSelect(this@MainActivity, "type_app_manage")
        }
        // Locked closed so the user cannot swipe it open; it opens only through openDrawer in the
        // "menu_side_open" observer.
        viewBinding.dlLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
    }

    /**
     * Clears first so a rebuild does not duplicate entries; each item carries a name, a default
     * icon and a selected icon, added under the same discover flag as initFragments.
     */
    private fun buildTabItems() {
        val itemTexts = tabItems
        itemTexts.clear()
        itemTexts.add(
            TabItemBean(
                com.talbera.app.R.string.basic_cloud_phone,
                R.mipmap.basic_ic_tab_cloud_phone,
                R.drawable.basic_ic_tab_cloud_phone_select
            )
        )
        Clog.d(TAG, "resetTabIcons itemTexts.add(PAD):${itemTexts.size}")
        //是否展示探索TAB
        if (resources.getBoolean(R.bool.var_discover)) {
            itemTexts.add(
                TabItemBean(
                    com.talbera.app.R.string.basic_explore,
                    R.mipmap.basic_ic_tab_discover,
                    R.drawable.basic_ic_tab_discover_select
                )
            )
            Clog.d(TAG, "resetTabIcons itemTexts.add(DISCOVER):${itemTexts.size}")
        }
        itemTexts.add(
            TabItemBean(
                com.talbera.app.R.string.basic_mine,
                R.mipmap.basic_ic_tab_me,
                R.drawable.basic_ic_tab_me_select
            )
        )
        Clog.d(TAG, "resetTabIcons itemTexts.add(ME):${itemTexts.size}")
    }

    /**
     * Fragments and tab items must exist before the adapter and mediator read them. Swiping is
     * disabled, so pages change only through the tabs. offscreenPageLimit equals the tab count so
     * every page stays loaded. initTabLayout runs after attach because it decorates the tabs the
     * mediator has just created.
     */
    private fun initViewPage() {
        initFragments()
        buildTabItems()
        viewBinding.vpContent.apply {
            this@apply.adapter = ViewPageAdapter(supportFragmentManager, lifecycle, fragments)
            Clog.d(TAG, "initViewPage:")
            isUserInputEnabled = false
            TabLayoutMediator(viewBinding.tlTabBar, this) { tab, position ->
                tab.setText(tabItems[position].tabNameId)
            }.attach()
            this@apply.offscreenPageLimit = tabItems.size
        }
        initSideMenu()
        initTabLayout()
    }

    /**
     * Returns the existing fragment instances from the activity's list instead of creating new
     * ones, so its item count follows that list.
     */
    class ViewPageAdapter(fragmentManager: FragmentManager, lifecycle: Lifecycle, private val fragments: List<Fragment>) :
        FragmentStateAdapter(fragmentManager, lifecycle) {
        override fun createFragment(position: Int): Fragment {
            return fragments[position]
        }

        override fun getItemCount(): Int {
            return fragments.size
        }
    }

    ///////////////////observeModel///////////////////
    private fun observeModel() {
        // Each observer is wrapped in EventObserver. Every failure or empty result moves to the
        // next step: a null version or a version error goes to the ad check, and an empty advert
        // list, a missing first picture, an empty image URL or an advert error goes to
        // fetchReminders. Only the first picture of the first advert is ever shown.
        getMainModel().apply {
            getVersionLiveData().observe(this@MainActivity, EventObserver { bean ->
                if (bean == null) {
                    checkAdDialog()
                } else {
                    handleVersionUpdate(bean)
                }
            })
            getVersionErrorLiveData().observe(this@MainActivity, EventObserver { message ->
                checkAdDialog()
                ToastHelper.show(message)
            })
            getReminderLiveData().observe(this@MainActivity, EventObserver { reminders ->
                showReminderList(reminders)
            })
            getMessageReadLiveData().observe(this@MainActivity, EventObserver {
                // 结果无需处理
            })
            getAdvertLiveData().observe(this@MainActivity, EventObserver { list ->
                if (list.isEmpty() || list[0].picInfo.isEmpty() || list[0].picInfo[0].imgUrl.isEmpty()
                ) {
                    fetchReminders()
                } else {
                    showAdDialog(list[0].picInfo[0])
                }
            })
            getAdvertErrorLiveData().observe(this@MainActivity, EventObserver {
                fetchReminders()
            })
            getLoadingLiveData().observe(
                this@MainActivity,
                EventObserver { loading ->
                    if (loading) {
                        startLoad()
                    } else {
                        endLoad()
                    }
                })
        }

    }

    /**
     * Built on first use and cached in updateCoordinator, with the application id, the app label
     * and a callback that runs checkAdDialog.
     */
    private fun getUpdateCoordinator(): AppUpdateCoordinator {
        return updateCoordinator ?: AppUpdateCoordinator(
            this,
            com.talbera.basic.AppBuildConfig.APPLICATION_ID,
            getString(R.string.var_app_label),
            { checkAdDialog() },
        ).also { updateCoordinator = it }
    }

    /**
     * A null list leaves everything untouched. The list is copied into a mutable one so the
     * dialogs can take items from it; an empty list goes straight to the end-of-chain reset.
     */
    private fun showReminderList(reminderList: List<ReminderPopupBean>?) {
        reminderList ?: return
        val remaining = reminderList.toMutableList()
        showNextReminderDialog(remaining)
    }
    ///////////////////observeModel///////////////////

    ///////////////////bindTabLayout///////////////////
    private fun initTabLayout() {
        // Reselecting tab 0 posts 1 on "purpose_to_top"; reselecting other tabs does nothing.
        viewBinding.tlTabBar.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                Clog.d("toTop", "initTabLayout onTabSelected:${tab.position}")
                setTabSelected(tab)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                resetTabAppearance(tab)
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
                Clog.d("toTop", "initTabLayout onTabReselected:${tab.position}")
                when (tab.position) {
                    0 -> LiveDataBus.get().with("purpose_to_top")?.postValue(1)
                }
            }
        })
        val count = viewBinding.tlTabBar.tabCount
        for (i in 0 until count) {
            // A missing tab stops the loop with return, which also skips selecting tab 0 below.
            val tab = viewBinding.tlTabBar.getTabAt(i) ?: return
            val relativeLayout =
                LayoutInflater.from(this).inflate(R.layout.app_item_tab_main, null) as RelativeLayout
            val tabTv = relativeLayout.findViewById<TextView>(R.id.tv_indicator)
            val tabIv = relativeLayout.findViewById<ImageView>(R.id.iv_indicator)
            tabTv.setText(tabItems[i].tabNameId)
            // Every tab starts gray with its default icon; setTabSelected then recolors the
            // current one.
            tabTv.setTextColor(ContextCompat.getColor(this, R.color.base_color_999999))
            tabIv.setImageResource(tabItems[i].iconDefaultId)
            tab.customView = relativeLayout
        }
        // Gives tab 0, the page shown first, its selected look and screenshot setting directly.
        setTabSelected(viewBinding.tlTabBar.getTabAt(0))
    }

    /**
     * Colors the label with the theme color and shows the selected icon, or the to-top look for
     * tab 0 while toTopActive is set. Analytics compares the displayed label with the explore and
     * mine strings, so tab 0, including its to-top label, reports the cloud event. Screenshot
     * handling is posted as on only for tab 0.
     */
    fun setTabSelected(tab: TabLayout.Tab?) {
        tab ?: return
        val customView = tab.customView as RelativeLayout? ?: return
        val nameTv = customView.findViewById<TextView>(R.id.tv_indicator)
        val iconView = customView.findViewById<ImageView>(R.id.iv_indicator)
        nameTv.setTextColor(ContextCompat.getColor(this, R.color.var_color_theme))
        if (toTopActive && tab.position == 0) {
            iconView.setImageResource(R.drawable.app_ic_tab_to_top)
            nameTv.setText(R.string.app_to_top)
        } else {
            iconView.setImageResource(tabItems[tab.position].iconSelectedId)
            nameTv.setText(tabItems[tab.position].tabNameId)
        }
        when (nameTv.text) {
            resources.getString(com.talbera.app.R.string.basic_explore) -> {
                EventTrackingHelper.reportInfo("home_click_tab_discover", null)
            }
            resources.getString(com.talbera.app.R.string.basic_mine) -> {
                EventTrackingHelper.reportInfo("home_click_tab_me", null)
            }
            else -> {
                EventTrackingHelper.reportInfo("home_click_tab_cloud", null)
            }
        }
        if (tab.position == 0){
            postScreenshotSetting(true)
        } else {
            postScreenshotSetting(false)
        }


    }

    /**
     * Sends the flag on the "purpose_screenshots_on_off" bus key for listeners to apply.
     */
    private fun postScreenshotSetting(status: Boolean) {
        LiveDataBus.get().with("purpose_screenshots_on_off")
            .postValue(status)
    }

    /**
     * Restores gray text, the default name and the default icon; on tab 0 this also removes the
     * to-top label, while toTopActive keeps its value.
     */
    protected fun resetTabAppearance(tab: TabLayout.Tab?) {
        tab ?: return
        val customView = tab.customView as RelativeLayout? ?: return
        val nameTv = customView.findViewById<TextView>(R.id.tv_indicator)
        val iconView = customView.findViewById<ImageView>(R.id.iv_indicator)
        nameTv.setTextColor(ContextCompat.getColor(this, R.color.base_color_999999))
        nameTv.setText(tabItems[tab.position].tabNameId)
        iconView.setImageResource(tabItems[tab.position].iconDefaultId)
    }
    ///////////////////bindTabLayout///////////////////

    ///////////////////observeBusFlows///////////////////
    private fun observeBusFlows() {
        // Any value on "menu_side_open" refreshes the header from GlobalData.userInfo and then
        // opens the locked drawer programmatically.
        LiveDataBus.get().registerWith("menu_side_open")?.observe(this) {
            refreshUserInfo()
            val dl = viewBinding.dlLayout
            dl.openDrawer(viewBinding.layoutMenuSide.rlMenuSide)
        }
        LiveDataBus.get().registerWith("menu_side_subscribe_config")
            ?.observe(this) {
                Clog.d("subscribePicPath", "mainActivity PURPOSE_MENU_SIDE_SUBSCRIBE_CONFIG value:$it")
                // A non-string value is treated as empty and hides the pay image; a non-empty path
                // is loaded with Glide, with an error drawable if loading fails.
                val picPath = it as? String
                if (!picPath.isNullOrEmpty()) {
                    viewBinding.layoutMenuSide.ivItemSidePay.visibility = View.VISIBLE
                    Glide.with(this)
                        .load(picPath)
                        .error(R.mipmap.app_ic_side_pay_error)
                        .into(viewBinding.layoutMenuSide.ivItemSidePay)
                } else {
                    viewBinding.layoutMenuSide.ivItemSidePay.visibility = View.GONE
                }
            }
    }

    /**
     * Does nothing when GlobalData.userInfo is null. The name falls back from the trimmed nickname
     * to phone number, mail and finally account number; an empty profile photo uses the default
     * avatar.
     */
    private fun refreshUserInfo() {
        GlobalData.userInfo?.apply {
            viewBinding.layoutMenuSide.apply {
                if (!nickname.isNullOrEmpty()) {
                    tvUsername.text = nickname.trim()
                } else if (!phoneNumber.isNullOrEmpty()) {
                    tvUsername.text = phoneNumber
                } else if (!mail.isNullOrEmpty()) {
                    tvUsername.text = mail
                } else {
                    tvUsername.text = acctNo
                }
                if (TextUtils.isEmpty(profilePhoto)) {
                    ImageLoader.loadCircle(
                        sdvUserIcon,
                        com.talbera.app.R.drawable.basic_ic_avatar_login
                    )
                } else {
                    ImageLoader.loadCircle(
                        sdvUserIcon,
                        profilePhoto,
                        com.talbera.app.R.drawable.basic_ic_avatar_login,
                        com.talbera.app.R.drawable.basic_ic_avatar_login
                    )
                }
                Clog.d("SideMenu", "userInfoBean.getSubscriberCode():$memberCode")
                tvUserId.text = "ID: $memberCode"
            }
        }
    }
    ///////////////////observeBusFlows///////////////////

    ///////////////////registerReceivers///////////////////
    private fun registerReceivers() {
        // Guarded by webDownReceiver alone, so a second call makes no new registrations.
        if (webDownReceiver != null) {
            return
        }
        val webDownReceiver = WebDownReceiver().also { this.webDownReceiver = it }
        // Listens for the system download-complete broadcast; the receiver is registered as
        // exported.
        ContextCompat.registerReceiver(
            this,
            webDownReceiver,
            IntentFilter("android.intent.action.DOWNLOAD_COMPLETE"),
            ContextCompat.RECEIVER_EXPORTED
        )

        val intentFilter = IntentFilter().apply {
            addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        }
        // Forwards each connectivity change to the update coordinator when one exists; before
        // getUpdateCoordinator has run the call does nothing.
        val networkReceiver = NetworkConnectStateReceiver { isDisconnect ->
            updateCoordinator?.onNetworkDisconnected(!isDisconnect)
        }.also { networkStateReceiver = it }
        ContextCompat.registerReceiver(this, networkReceiver, intentFilter, ContextCompat.RECEIVER_EXPORTED)
    }
    ///////////////////registerReceivers///////////////////
}
