/*
 * Runs the app's launch screen: it applies the stored language, makes sure the privacy agreement
 * is accepted, starts app-wide setup, tries auto login, may show a boot-screen advert, and then
 * opens the main screen. Control flows from onCreate to checkPrivacyAgreement, then initAll, then
 * navigateAfterInit. Replies from SplashModel reach observeModel, which calls completeAutoLogin or
 * startTimer. Both exits use the shared jumpRunnable. It leaves only once autoLoginCompleted is
 * true and otherwise posts itself again every 500 ms. onDestroy cancels the timer and all posted
 * callbacks.
 */
package com.talbera.app.activity

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Message
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import com.talbera.app.R
import com.talbera.app.databinding.AppActivitySplashBinding
import com.talbera.app.dialog.PrivateAgreementDialog
import com.talbera.app.helper.AppInitor
import com.talbera.app.helper.splash.SplashInitor
import com.talbera.app.viewmodel.AppViewModelFactory
import com.talbera.app.viewmodel.SplashModel
import com.talbera.basic.SingletonHolder
import com.talbera.basic.bean.AdvertBean
import com.talbera.basic.bean.LoginBean
import com.talbera.basic.data.DataManager
import com.talbera.basic.data.network.AcceptLanguageResolver
import com.talbera.basic.data.network.HttpManager
import com.talbera.basic.global.GlobalJumpUtil
import com.talbera.basic.helper.ApkUtils
import com.talbera.basic.helper.report.EventTrackingHelper
import com.talbera.basic.utils.AppOperationUtil
import com.talbera.basic.utils.UserInfoOperationUtil
import com.talbera.bizlibrary.activity.BaseActivity2
import com.talbera.bizlibrary.utils.EventObserver
import com.talbera.bizlibrary.utils.LanguageUtil
import com.talbera.bizlibrary.utils.permission.PermissionMgr
import com.talbera.bizlibrary.widget.UIUtils
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.libutil.CThreadPool
import com.talbera.libutil.commonutil.Clog
import com.talbera.libutil.commonutil.MMKVUtil
import com.talbera.libutil.sys.DisplayUtil
import com.talbera.libutil.uiutil.handler.BaseOuterHandler
import com.talbera.libutil.uiutil.widget.ToastHelper
import com.google.gson.JsonObject

class SplashActivity : BaseActivity2(), BaseOuterHandler.IMsgCallback {

    private lateinit var binding: AppActivitySplashBinding
    private var splashInitor: SplashInitor? = null
    /**
     * Result codes 0, 1 and 2 that completeAutoLogin sends as "result" in autologin_report.
     */
    private var loginSuccessResult = 0
    private val loginErrorResult = 1
    private val noLoginResult = 2
    /**
     * Set only by completeAutoLogin; jumpNext checks it to decide whether to navigate or retry.
     */
    private var autoLoginCompleted = false
    /**
     * handleMessage is empty, so this handler is used only to post and remove jumpRunnable.
     */
    private val handler = BaseOuterHandler(this)
    /**
     * Replaced on each startTimer call; the skip label's click listener uses whichever timer is
     * current and does nothing while it is null.
     */
    private var skipTimer: CountDownTimer? = null

    /**
     * The model is resolved on first use, and every getSplashModel call reads this single lazy
     * value.
     */
    private val modelLazy = lazy { createModel(this) }

    /**
     * One shared instance, so the same runnable that is posted is also the one
     * removeCallbacksAndMessages clears in onDestroy.
     */
    private val jumpRunnable = Runnable { jumpNext(this) }

    override fun handleMessage(msg: Message) {

    }

    override fun initMainLayout(): View {
        return binding.root
    }


    override fun onCreate(savedInstanceState: Bundle?) {

        Clog.d("LanguageUtil", "SplashActivity onCreate")
        setTheme(R.style.basic_Theme_splashTheme)
        // The binding is inflated before super.onCreate because initMainLayout reads this lateinit
        // field and would throw if called earlier.
        binding = AppActivitySplashBinding.inflate(layoutInflater)
        val languageType = MMKVUtil.decodeString("client_language", "system")
        Clog.d("language", "SplashActivity languageType: $languageType")
        LanguageUtil.changeLanguage(this, LanguageUtil.getLanguageCode(languageType!!))

        AcceptLanguageResolver.syncAppLanguageCode()


        super.onCreate(savedInstanceState)
        // An instance brought to the front finishes at once and skips the privacy check and
        // observers below.
        if (intent.flags and Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT != 0) {
            finish()
            return
        }
        checkPrivacyAgreement()
        observeModel()
    }

    private fun createModel(activity: SplashActivity): SplashModel {
        return ViewModelProvider(activity, AppViewModelFactory(activity))[SplashModel::class.java]
    }

    private fun getSplashModel(): SplashModel {
        return modelLazy.value
    }


    /**
     * Handles three cases. If the agreement switch is off, consent is recorded without asking. If
     * consent is missing, a dialog asks for it: confirming saves true and starts setup with status
     * "agreement", and declining saves false and exits the app. If consent already exists, setup
     * starts with status "common". The status later appears in the splash_page report.
     */
    private fun checkPrivacyAgreement() {
        Clog.d("splash logic", "mHostActivity.isAgreePrivacy()：${SingletonHolder.AGREE_PRIVACY}")
        if (!resources.getBoolean(R.bool.var_switch_agreement)){
            MMKVUtil.encode("agree_private_agreement", true)
            SingletonHolder.AGREE_PRIVACY = true
            initAll("common")
        }
        else if (!SingletonHolder.AGREE_PRIVACY) {

            val agreementText = String.format(
                resources.getString(R.string.app_user_agreement_privacy_policy),
                resources.getString(R.string.var_app_name)
            )
            val privacyDialog = PrivateAgreementDialog(agreementText,
                resources.getString(R.string.app_agree_continue),
                resources.getString(R.string.app_disagree),
                clickConfirm = {
                    MMKVUtil.encode("agree_private_agreement", true)
                    SingletonHolder.AGREE_PRIVACY = true
                    initAll( "agreement")
                }, clickCancel = {
                    MMKVUtil.encode("agree_private_agreement", false)
                    SingletonHolder.AGREE_PRIVACY = false
                    AppOperationUtil.exitApp()
                })

            privacyDialog.show(supportFragmentManager, "PrivateAgreementDialog")

        } else {
            Clog.d("splash logic", "checkPrivateAgreement mHostActivity.initApp(\"\");")
            initAll("common")
        }
    }

    /**
     * Local setup and the third-party SDKs start before any network request, and navigation is
     * decided last. The config keys are passed as one comma-separated string.
     */
    private fun initAll(status: String) {
        initLocalConfig()
        initThirdPartySdk()
        reportClientStartAsync()
        getSplashModel().requestInitData()
        getSplashModel().requestSysConfig("trade_sku_max_limit_per_order,rms_client_screen_interval")
        getSplashModel().requestRmsConfig("rms_os_version,rms_proxy_ip_type,rms_proxy_ip_protocol")
        navigateAfterInit(status)
    }

    private fun initThirdPartySdk() {
        Clog.d("SplashLogic", "初始化第三方sdk")
        AppInitor.initPush(application)
        AppInitor.initWxApi()
        AppInitor.initBugly(application)
    }

    /**
     * 初始化本地相关设置
     */
    private fun initLocalConfig() {
        Clog.d("SplashLogic", "初始化本地配置")
        AppInitor.initUniqueCuId(application)
        splashInitor = SplashInitor(this)
        splashInitor?.init()
        splashInitor?.let{
            it.start()
        }
        AppInitor.initCPhoneSdk(application)
    }

    /**
     * 跳转
     */
    fun navigateAfterInit(status: String) {
        if (MMKVUtil.decodeBoolean("is_first_install", true)) {
            MMKVUtil.encode("is_first_install", false)
            completeAutoLogin(noLoginResult)
            handler.postDelayed(jumpRunnable, 500)
            return
        }
        autoLogin(status)
        getSplashModel().requestAdvert("bootScreen")
        Clog.d("splashLogic", "开启定时器")
        binding.tvSkip.setOnFilterFastClickListener { skipTimer?.onFinish(); skipTimer?.cancel() }
    }

    /**
     * Opens the main screen and, if no user is logged in, the login screen on top of it, then
     * finishes the splash screen. If login has not finished, it tries again in 500 ms, so a login
     * reply that arrives 1.2 s after the timer ends is picked up on the third retry.
     */
    private fun jumpNext(activity: SplashActivity) {
        Clog.d("splashLogic", "jump2NextRunnable:$autoLoginCompleted")
        if (autoLoginCompleted) {
            Clog.d("splashLogic", "jump2Main")
            GlobalJumpUtil.launchMain(activity)
            Clog.d(
                "SplashLogic",
                "jump2NextRunnable：" + MMKVUtil.decodeLong("userId", 0)
            )
            if (UserInfoOperationUtil.isUserNotLogin()) {
                Clog.d("SplashLogic", "launchLogin2")
                GlobalJumpUtil.launchLogin2(activity, "welcomepage")
            }
            activity.finish()
        } else
            jumpDelayed()
    }

    /**
     * A login failure records result 1 and shows the second value of the pair as a toast. A
     * success saves and reloads the user info before recording result 0. An advert list that is
     * empty, has no picture info or has an empty image URL starts a 1.5 s timer. A usable image
     * instead shows the skip label, loads the image, starts a 4.5 s timer and reports the advert
     * id.
     */
    private fun observeModel() {
        getSplashModel().refreshUserEvent().observe(this, EventObserver {
            DataManager.updateRefreshUserData(this, it.userId.toLong(), it.token, it.refreshToken, it.loginTime)
        })
        getSplashModel().loginFailEvent().observe(this, EventObserver<Pair<String, String>> {
            completeAutoLogin(loginErrorResult)
            ToastHelper.show(it.second)
        })
        getSplashModel().loginSuccessEvent().observe(this, EventObserver<LoginBean> {
            UserInfoOperationUtil.saveUserInfo(it)
            UserInfoOperationUtil.updateOtherProcessUserInfo(it)
            UserInfoOperationUtil.loadUserInfo()
            completeAutoLogin(loginSuccessResult)
        })
        getSplashModel().advertListEvent().observe(this, EventObserver<MutableList<AdvertBean>> {
            if (it.isEmpty()) {
                startTimer(1500)
                return@EventObserver
            }
            val advPicInfo = it[0].picInfo
            if (advPicInfo.isEmpty()) {
                startTimer(1500)
                return@EventObserver
            }

            val picInfo = advPicInfo[0]
            if (picInfo.imgUrl.isEmpty()) {
                startTimer(1500)
                return@EventObserver
            }
            binding.tvSkip.visibility = View.VISIBLE
            Glide.with(this).load(picInfo.imgUrl).into(binding.ivSplash)
            startTimer(4500)
            val bodyObj = JsonObject()
            bodyObj.addProperty("id", picInfo.id)
            EventTrackingHelper.reportInfo("splash_show_ad", bodyObj)
        })
        getSplashModel().advertFailEvent().observe(this, EventObserver<String> {
            startTimer(1500)
        })
    }

    /**
     * loginType is "1" when auto login is off and "0" when a token refresh is attempted.
     */
    private fun reportSplashPage(loginStatus: String, loginType: String) {
        val bodyObj = JsonObject()
        bodyObj.addProperty("status", loginStatus)
        bodyObj.addProperty("loginType", loginType)
        EventTrackingHelper.reportInfo("splash_page", bodyObj)
    }

    private fun jumpDelayed(): Boolean {
        return handler.postDelayed(jumpRunnable, 500)
    }

    /**
     * When auto login is enabled, the stored token becomes the Authorization bearer header and the
     * userId a post parameter before refreshLogin, so the refresh request carries both. In that
     * case completion comes from the model's login events, not from this method.
     */
    private fun autoLogin(status: String) {
        Clog.d("SplashLogic", "autoLogin" + status)
        Clog.d("autoLogin", "autoLogin:" + MMKVUtil.decodeBoolean("Auto_login", false))
        if (!MMKVUtil.decodeBoolean("Auto_login", false)) {
            Clog.d("SplashLogic", "自动登录结果：无需登录")
            completeAutoLogin(noLoginResult)
            reportSplashPage(status, "1")

        } else {
            reportSplashPage(status, "0")
            val userId = MMKVUtil.decodeLong("userId", 0)
            val token = MMKVUtil.decodeString("token", "")
            HttpManager.setHeaderInterceptor(
                "Authorization",
                "Bearer $token"
            )
            HttpManager.setPostParamsInterceptor(
                "userId",
                userId.toString()
            )
            getSplashModel().refreshLogin()
        }
    }

    /**
     * The label counts whole seconds rounded up: at 4500 ms left it shows 4500 / 1000 + 1 = 5, and
     * at 1200 ms it shows 2.
     */
    private fun startTimer(time: Long) {
        skipTimer = object : CountDownTimer(time, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                Clog.d("splashLogic", "定时器 onTick：$millisUntilFinished")
                binding.tvSkip.text =
                    (millisUntilFinished / 1000 + 1).toString() + resources.getString(
                        R.string.app_skip
                    )
            }

            override fun onFinish() {
                Clog.d("splashLogic", "定时器 onFinish")
                // onFinish posts the jump instead of calling it directly, so the skip click, which
                // calls onFinish itself, takes the same path.
                handler.post(jumpRunnable)
            }
        }
        skipTimer?.start()

    }

    /**
     * Removing all callbacks stops a pending or self-reposting jumpRunnable from opening screens
     * after destruction.
     */
    override fun onDestroy() {
        super.onDestroy()
        splashInitor?.release()
        skipTimer?.cancel()
        handler.removeCallbacksAndMessages(null)
    }


    /**
     * Only records the result and sets the flag; the timer or the first-install delay does the
     * actual navigation.
     */
    private fun completeAutoLogin(loginResult: Int) {
        Clog.d("SplashLogic", "completeAutoLogin = true:$loginResult")
        val bodyObj = JsonObject()
        bodyObj.addProperty("result", loginResult)
        EventTrackingHelper.reportInfo("autologin_report", bodyObj)
        autoLoginCompleted = true
    }

    private fun reportClientStartAsync(){
        // Runs on a pool thread, so collecting screen size and permission state does not block the
        // launch sequence.
        CThreadPool.runInPool(Runnable { reportClientStart() })
    }

    private fun reportClientStart() {
        val checkStartType = ApkUtils.checkStartType(SingletonHolder.APPLICATION)
        val bodyObj = JsonObject()
        // Gives width x height, for example "1080x2400", where the height includes the virtual
        // keyboard area.
        val resolution = String.format("%sx%s",
            DisplayUtil.getScreenWidth(SingletonHolder.APPLICATION),
            UIUtils.getScreenHeightWithVirtualKeyboard(SingletonHolder.APPLICATION)
        )
        bodyObj.addProperty("clientResolution", resolution)
        bodyObj.addProperty("installType", checkStartType)
        val isAuth =
            if (PermissionMgr.checkWRPermission(SingletonHolder.APPLICATION)) "1" else "0"
        bodyObj.addProperty("isAuth", isAuth)
        Clog.d("reportInstallType", "isAuth ：$isAuth")
        EventTrackingHelper.reportInfo("client_start", bodyObj)
        // Runs after installType has been read by checkStartType.
        ApkUtils.saveApkCondition(SingletonHolder.APPLICATION)
    }
}
