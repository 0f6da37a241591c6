/*
 * Hosts the full-screen cloud-phone player: it builds its helper objects lazily and lets them call
 * back through the PlayerPlayActivityHost interface, with PlayerSessionUiFlags as the state they
 * all share. On a fresh launch the session fields come from intent extras through sessionBridge;
 * after recreation they come from a saved snapshot, and the activity finishes if none can be
 * restored. A connect goes executeConnect, then startNormalConnect, then
 * viewModel.getPlayAuthInfo, and the auth-success observer stops any running play before starting
 * a new one with that instance's settings. Lifecycle callbacks mute audio and start a disconnect
 * countdown on stop, then restore audio and reconnect on resume when the flags ask for it.
 * Per-instance preferences live in MMKV under keys built by appending userId and instanceId to a
 * fixed prefix.
 */
package com.talbera.device.activity

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.OrientationEventListener
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import com.bumptech.glide.signature.ObjectKey
import com.talbera.basic.bean.ConnectTimeBean
import com.talbera.basic.bean.InstanceBean
import com.talbera.basic.bean.LineSwitchBean
import com.talbera.basic.bean.PlayerBean
import com.talbera.basic.bean.PlayerSwitchContext
import com.talbera.basic.data.network.error.API_ERROR
import com.talbera.basic.helper.LogWrite
import com.talbera.basic.helper.SettingUtil
import com.talbera.basic.helper.report.EventTrackingHelper
import com.talbera.basic.utils.DeepCopyUtils
import com.talbera.bizlibrary.activity.BaseActivity2
import com.talbera.bizlibrary.adapter.BaseRvAdapter2
import com.talbera.bizlibrary.dialog.CommonDialog
import com.talbera.bizlibrary.utils.EventObserver
import com.talbera.bizlibrary.utils.LiveDataBus
import com.talbera.bizlibrary.utils.permission.PermissionDialogFactory
import com.talbera.bizlibrary.utils.permission.PermissionMgr
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.device.R
import com.talbera.device.bean.SideMenuType
import com.talbera.device.biz.player.PlayerAbnormalUiController
import com.talbera.device.biz.player.PlayerChromeController
import com.talbera.device.biz.player.PlayerFloatWindowManager
import com.talbera.device.biz.player.PlayerFloatingHudController
import com.talbera.device.biz.player.PlayerInstanceSwitcher
import com.talbera.device.biz.player.PlayerLifecycleAudioDelegate
import com.talbera.device.biz.player.PlayerLineSwitchManager
import com.talbera.device.biz.player.PlayerPlayErrorHandler
import com.talbera.device.biz.player.PlayerSdkCallbackManager
import com.talbera.device.biz.player.PlayerSdkEventRouter
import com.talbera.device.biz.player.PlayerSdkManager
import com.talbera.device.biz.player.PlayerSessionCoordinator
import com.talbera.device.biz.player.PlayerSessionSnapshot
import com.talbera.device.biz.player.PlayerSessionUiFlags
import com.talbera.device.biz.player.PlayerSessionUiHelper
import com.talbera.device.biz.player.PlayerSideMenuManager
import com.talbera.device.biz.player.PlayerUiManager
import com.talbera.device.databinding.DeviceActivityPlayerBinding
import com.talbera.device.dialog.ClipboardDialog
import com.talbera.device.dialog.ControlInstanceListDialog
import com.talbera.device.dialog.PlayerMenuDialog
import com.talbera.device.helper.PlayerHelper
import com.talbera.device.listener.PlayerPlayActivityHost
import com.talbera.device.viewmodel.DeviceViewModelFactory
import com.talbera.device.viewmodel.PlayerManagerViewModel
import com.talbera.device.widget.PlayerFloatView
import com.talbera.libutil.commonutil.AbstractNetworkHelper
import com.talbera.libutil.commonutil.Clog
import com.talbera.libutil.commonutil.MMKVUtil
import com.talbera.libutil.listener.AccelerometerListener
import com.talbera.libutil.uiutil.widget.ToastHelper
import com.google.gson.JsonObject
import com.sdk.cphone.coresdk.CPhoneControlCallBack
import com.sdk.cphone.coresdk.enums.ResolutionLevel
import com.sdk.cphone.coresdk.enums.ScanCode
import org.json.JSONObject

class PlayerActivity : BaseActivity2(), PlayerPlayActivityHost {
    private val logTag = "PlayerActivity"

    /**
     * Shared flags (loading, restarting, stopped, menu showing, pending switch, orientation,
     * background error and more), read and written by lifecycle callbacks, click handlers and the
     * helpers that reach this host.
     */
    override val sessionUi = PlayerSessionUiFlags()

    /**
     * ViewModelProvider keeps the same view model across configuration changes, so pending auth or
     * paging state survives a rotation.
     */
    internal val viewModel: PlayerManagerViewModel by lazy {
        ViewModelProvider(this, DeviceViewModelFactory(this)).get(PlayerManagerViewModel::class.java)
    }
    /**
     * The same object is also handed out as playerCallback, so SDK callbacks and the view model
     * meet in this manager.
     */
    override val playSDKCallbackManager: PlayerSdkCallbackManager by lazy {
        PlayerSdkCallbackManager(this, viewModel)
    }
    override val playSDKManager: PlayerSdkManager by lazy { PlayerSdkManager(this) }
    private val floatingHudController by lazy { PlayerFloatingHudController(this) }
    private val playErrorHandler by lazy { PlayerPlayErrorHandler(this) }
    private val sdkEventRouter by lazy { PlayerSdkEventRouter(this) }
    private val floatWindowManager by lazy { PlayerFloatWindowManager(this) }
    private val sideMenuManager by lazy { PlayerSideMenuManager(this) }
    /**
     * Reading uiManager forces creation of playSDKManager and floatingHudController, since both
     * are passed in here.
     */
    private val uiManager by lazy { PlayerUiManager(this, playSDKManager, this, floatingHudController) }
    private val lineSwitchManager by lazy { PlayerLineSwitchManager(this) }
    private val lifecycleAudioDelegate by lazy { PlayerLifecycleAudioDelegate(this) }
    /**
     * The layout reset goes through a lambda, so uiManager is only created once the chrome
     * controller actually asks for a reset.
     */
    private val chromeController by lazy {
        PlayerChromeController(this, floatingHudController, { uiManager.resetPlayViewLayout() }, logTag)
    }
    /**
     * Gives the session coordinator access to private activity methods. It is built with the
     * activity but only touches activity state inside its method bodies.
     */
    private val sessionBridge =
        object : PlayerSessionCoordinator.Bridge {
            override fun hideNetworkTip() = PlayerSessionUiHelper.hideNetworkTipLayout(this@PlayerActivity)

            override fun restartSession() = this@PlayerActivity.restartSession()

            override fun applyDeviceSettings(skipHideAbnormal: Boolean) =
                this@PlayerActivity.applyDeviceSettings(skipHideAbnormal)

            override fun restoreSnapshot(snapshot: PlayerSessionSnapshot) =
                this@PlayerActivity.restoreSnapshot(snapshot)

            // Only a null bundle (a fresh launch) copies the intent extras into the session
            // fields; with a non-null bundle this method leaves them untouched.
            override fun restoreFromBundle(savedInstanceState: Bundle?) {
                if (savedInstanceState == null) {
                    val activity = this@PlayerActivity
                    activity.previewUrl = activity.intent.getStringExtra("preview_url").orEmpty()
                    // A missing or wrongly typed switch context falls back to a default
                    // PlayerSwitchContext instead of staying null.
                    viewModel.playerSwitchContext = (
                        activity.intent.getSerializableExtra(
                            "player_switch_context"
                        ) as? PlayerSwitchContext
                            ?: PlayerSwitchContext()
                    )
                    // An absent "instance_bean" extra casts to null. executeConnect later reports
                    // that case as REQUEST_DATA_EMPTY.
                    activity.currentInsBean = activity.intent.getSerializableExtra(
                        "instance_bean"
                    ) as InstanceBean?
                    activity.mConnectTimeBean =
                        activity.intent.getSerializableExtra("connect_time_bean") as ConnectTimeBean?
                }
            }

            // The play views turn INVISIBLE and keep their layout space, while the preview image
            // becomes GONE.
            override fun hideVideoViews() {
                val b = this@PlayerActivity.viewBinding
                b.playViewParent.visibility = View.INVISIBLE
                b.playView.visibility = View.INVISIBLE
                b.ivPreview.visibility = View.GONE
            }

            override fun checkNetworkTip() = this@PlayerActivity.handleNetworkTip()

            // Not part of the Bridge interface. onCreate calls it when a saved session cannot be
            // restored: it clears the stored session so the next launch starts fresh, then
            // finishes.
            fun onSessionExpired() {
                ToastHelper.show(getString(R.string.device_player_session_expired))
                this@PlayerActivity.sessionCoordinator.clearSession()
                finish()
            }

            override fun stopPlay(onDestroy: Boolean) = this@PlayerActivity.stopPlay(onDestroy)
        }
    /**
     * instanceSwitcher is passed as a lambda because it is lateinit and assigned only after this
     * coordinator is first used in onCreate. Reading it directly here would throw
     * UninitializedPropertyAccessException.
     */
    private val sessionCoordinator: PlayerSessionCoordinator by lazy {
        PlayerSessionCoordinator(this, viewModel, chromeController, { instanceSwitcher }, sessionBridge)
    }
    override val abnormalUiController: PlayerAbnormalUiController by lazy { PlayerAbnormalUiController(this) }
    var width: Int = 720
    var height: Int = 1280
    override var previewUrl: String = ""
    override var instanceBeanList: MutableList<InstanceBean> = mutableListOf()
    override var isShowNavigationToolbar: Boolean = true
    override val checkLineUrlList: MutableList<LineSwitchBean> = mutableListOf()
    override var mConnectTimeBean: ConnectTimeBean? = null
    override var isShowModel: Boolean = false
    override var isShowFps: Boolean = false
    private var clipboardDialog: ClipboardDialog? = null
    private var powerTipDialog: CommonDialog? = null
    private var losePowerTipDialog: CommonDialog? = null
    override var playerMenuDialog: PlayerMenuDialog? = null
    private var orientationListener: OrientationEventListener? = null
    private var instanceListDialog: ControlInstanceListDialog? = null
    override var playerFloatView: PlayerFloatView? = null

    override var currentLineSwitchBean: LineSwitchBean? = null
    override var lineSwitchAdapter: BaseRvAdapter2<LineSwitchBean>? = null
    /**
     * Assigned in onCreate after the coordinator exists. The click and observer lambdas registered
     * earlier read it only when they fire later.
     */
    private lateinit var instanceSwitcher: PlayerInstanceSwitcher

    override var mPlayerBean: PlayerBean? = null
    override lateinit var viewBinding: DeviceActivityPlayerBinding
    override var currentInsBean: InstanceBean? = null

    override fun asFragmentActivity(): FragmentActivity = this

    override fun isWifiNetwork(): Boolean = AbstractNetworkHelper.isWifi(application)

    /**
     * Both paths end in playSDKManager.startAudioTrans(code, params): 0 at once if permission is
     * already held, otherwise the result code delivered by the permission callback.
     */
    override fun startAudioTrans(params: String) {
        val isHadPermission = PermissionMgr.checkRecordAudio(application)
        if (!isHadPermission) {
            val permissionTips = resources.getString(R.string.device_apply_microphone_permissions)
            requestPermission(
                permissionTips,
                params,
                playSDKManager::startAudioTrans
            )
                .checkAndGetRecordAudioPermission(this)
        } else {
            playSDKManager.startAudioTrans(0, params)
        }
    }

    override fun startVideoTrans(params: String) {
        val isHadPermission = PermissionMgr.checkCamera(application)
        if (!isHadPermission) {
            val permissionTips = resources.getString(R.string.device_apply_camera_permissions)
            requestPermission(
                permissionTips,
                params,
                playSDKManager::startVideoTrans
            )
                .checkAndGetCameraPermission(this)
        } else {
            playSDKManager.startVideoTrans(0, params)
        }
    }

    /**
     * Only sensor requests that need activity recognition go through the permission flow. Every
     * other type starts immediately with code 0.
     */
    override fun startSensorTrans(params: String) {
        val isNeedAskPermission = needsSensorPermission(params)
        if (isNeedAskPermission) {
            val permissionTips = resources.getString(R.string.device_apply_step_permissions)
            requestPermission(
                permissionTips,
                params,
                playSDKManager::startSensorTrans
            )
                .checkAndGetActivityRecognitionPermission(this)
        } else {
            playSDKManager.startSensorTrans(0, params)
        }
    }

    /** Sensor types 4 and 5 need the activity recognition permission. */
    private fun needsSensorPermission(json: String): Boolean {
        // For example, {"data":{"type":4}} returns true. Params without "data" or "type" make
        // org.json throw JSONException, which is not caught here.
        val type = JSONObject(json).getJSONObject("data").getInt("type")
        return type == 4 || type == 5
    }

    /**
     * Shows the flPermission view and returns a configured PermissionMgr, so the caller chooses
     * which permission to check. The view is hidden again when a result arrives.
     */
    private fun requestPermission(
        tipTitle: String,
        params: String,
        function: (Int, String) -> Unit
    ): PermissionMgr {
        viewBinding.flPermission.visibility = View.VISIBLE
        // The callback forwards the result code (0 granted, 1 refused) and the original params.
        // The already-granted paths call the same functions with 0.
        val onResult = { result: Int ->
            viewBinding.flPermission.visibility = View.GONE
            function(result, params)
        }
        return PermissionMgr.getInstance(object : PermissionMgr.PermissionCallback {
            override fun permissionGranted(permission: String) = onResult(0)
            override fun permissionRefuse(permission: String) = onResult(1)
        })
            // 8704 is the request code handled in onActivityResult
            .setRefuseTipDialog(PermissionDialogFactory.getRefuseTipDialog(tipTitle, application, 8704))
    }

    override fun initMainLayout(): View = viewBinding.root

    /**
     * The binding is inflated before super.onCreate because initMainLayout() returns
     * viewBinding.root, and the lateinit would throw if the base class read it first.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        viewBinding = DeviceActivityPlayerBinding.inflate(layoutInflater)
        super.onCreate(savedInstanceState)
        // True only when onSaveInstanceState wrote the flag. A failed restore then finishes
        // through onSessionExpired and returns before any listener or observer is set up.
        val isRestoringSession = savedInstanceState?.getBoolean("player_restoring_session", false) == true
        if (isRestoringSession) {
            if (!sessionCoordinator.restoreSavedSession()) {
                sessionBridge.onSessionExpired()
                return
            }
        } else {
            // Any other case, including a null bundle on first launch, goes through the
            // coordinator's ordinary restore path.
            sessionCoordinator.onRestoreInstanceState(savedInstanceState)
        }

        // Draws edge to edge; resetting systemUiVisibility to 0 clears earlier flags, and the
        // status bar is painted black.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.decorView.systemUiVisibility = 0
        window.statusBarColor = ContextCompat.getColor(this, com.talbera.basic.R.color.basic_black)

        // Reports the page view. instanceId is null when no instance arrived with the intent.
        val jsonObject = JsonObject()
        jsonObject.addProperty("instanceId", currentInsBean?.instanceId)
        EventTrackingHelper.reportInfo("play_page", jsonObject)

        // Listeners and observers are registered before restoreSession runs at the end, so any
        // connect result it leads to reaches observers that already exist.
        initClickListeners()
        observeViewModel()
        initOrientationListener()
        initView()

        instanceSwitcher = PlayerInstanceSwitcher(this, viewModel, sessionCoordinator)

        // The preview stays visible until a connect result or closeProgress hides it.
        viewBinding.ivPreview.visibility = View.VISIBLE
        Clog.d("ToggleInstance", "onCreate${instanceBeanList.size}")
        sessionCoordinator.restoreSession(isRestoringSession)
    }

    /**
     * The snapshot is written before the restoring flag, so the next onCreate's
     * restoreSavedSession can find it.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        persistPlayerSessionSnapshot()
        outState.putBoolean("player_restoring_session", true)
        super.onSaveInstanceState(outState)
    }

    private fun initView() {
        sessionUi.setNetworkName(resources.getString(R.string.device_network))
        uiManager.installInsetsListener()
        uiManager.bindFpsDisplay()
        uiManager.bindSignalObservers()
    }

    private fun initClickListeners() {
        val binding = viewBinding
        binding.llNetwork.setOnFilterFastClickListener {
            // Clicks are ignored while the session flags lock interaction.
            if (sessionUi.isInteractionLocked) return@setOnFilterFastClickListener
            showLineSwitch()
        }
        binding.tvExitPlayerTop.setOnFilterFastClickListener { quitPlay() }
        binding.tvMoreTop.setOnFilterFastClickListener { showControlDialog(sessionUi.orientation) }
        binding.rlSwitchInstance.setOnFilterFastClickListener { clickSwitchInstance() }
        // Touches are swallowed while the device is not controllable
        binding.playView.setOnTouchListener { _, _ -> !playSDKManager.isPlayViewEnabled() }
        // Back, home and recent keys are sent only while the play view accepts control; otherwise
        // a "no control" toast is shown.
        binding.ivBack.setOnFilterFastClickListener {
            if (!playSDKManager.isPlayViewEnabled()) {
                ToastHelper.show(resources.getString(R.string.device_no_control))
            } else {
                playSDKManager.sendKeyEvent(ScanCode.BACK)
            }
        }
        binding.ivHome.setOnFilterFastClickListener {
            if (!playSDKManager.isPlayViewEnabled()) {
                ToastHelper.show(resources.getString(R.string.device_no_control))
            } else {
                playSDKManager.sendKeyEvent(ScanCode.HOME)
            }
        }
        binding.ivRecent.setOnFilterFastClickListener {
            if (!playSDKManager.isPlayViewEnabled()) {
                ToastHelper.show(resources.getString(R.string.device_no_control))
            } else {
                playSDKManager.sendKeyEvent(ScanCode.RECENT)
            }
        }
        // The switcher returns false when it cannot move to a neighbouring instance, and the user
        // gets a toast.
        binding.ivPreInstance.setOnFilterFastClickListener {
            if (!instanceSwitcher.switchToPrevious()) {
                ToastHelper.show(resources.getString(R.string.device_toggle_error))
            }
        }
        binding.ivNextInstance.setOnFilterFastClickListener {
            if (!instanceSwitcher.switchToNext()) {
                ToastHelper.show(resources.getString(R.string.device_toggle_error))
            }
        }
    }

    private fun observeViewModel() {
        // result is a triple: player beans, the chosen instance and its list. Only the first
        // player bean is used, and an empty list turns into a RESULT_DATA_EMPTY error dialog.
        viewModel.getPlayAuthInfoSuccess.observe(this, EventObserver { result ->
            if (result.first.isEmpty()) {
                val errorResult = API_ERROR.RESULT_DATA_EMPTY
                // 804002: status passed along with connect errors
                showErrorDialog(errorResult.code, 804002, getString(errorResult.errMsg))
                return@EventObserver
            }
            mPlayerBean = result.first[0]
            currentInsBean = result.second
            instanceBeanList = result.third
            viewBinding.ivSignalArrow.visibility = View.GONE
            // When no current gateway is set, it falls back to the gateway from the instance
            // control info.
            if (mPlayerBean?.currentGateway == null) {
                mPlayerBean?.currentGateway = mPlayerBean?.instanceControlInfo?.gateway
            }
            uiManager.showNetLines(mPlayerBean!!)
            mConnectTimeBean?.endReqAuthTime = System.currentTimeMillis()
            LogWrite.i("player", "reconnect Device stopPlay ：${mPlayerBean?.token}")
            // The running play is stopped before the new auth data starts another, whether the
            // float window or the full-screen player reconnects.
            stopPlay(false)
            if (isShowFloatWindow()) {
                floatWindowManager.reConnectFloat()
            } else {
                endLoad()
                sessionUi.setPlayStarted(false)
                abnormalUiController.hideAbnormalLayout()
                // Full-screen path: progress goes to 20, then settings, clarity and layout are
                // applied and play starts. The session is persisted so a recreation resumes on
                // this instance.
                updateProgress(20, getString(R.string.device_connecting_server))
                Clog.d("ToggleInstance", "getPlayAuthInfoSuccess${instanceBeanList.size}")
                applyDeviceSettings()
                applyClarityForInstance()
                playSDKManager.startPlayWithLayout()
                persistPlayerSessionSnapshot()
                // Set by clickSwitchInstance or markPendingInstanceSwitch. The toast and button
                // refresh happen once, and then the flag is cleared.
                if (sessionUi.isPendingInstanceSwitch) {
                    viewBinding.ivPreview.visibility = View.GONE
                    viewBinding.playView.visibility = View.INVISIBLE
                    ToastHelper.show(
                        resources.getString(R.string.device_toggle_to_instance) + "：" + currentInsBean?.instanceName
                    )
                    instanceSwitcher.refreshSwitchButtons()
                    sessionUi.isPendingInstanceSwitch = false
                }
            }
        })
        viewModel.getPlayAuthInfoError.observe(this, EventObserver { error ->
            showErrorDialog(error.first, 804002, error.second)
        })
        // Returns early while the list dialog is visible, so repeated group results do not stack
        // dialogs. Later page results reach it through updateGroupInstances.
        viewModel.updateGroupListSuccess.observe(this, EventObserver { groupList ->
            if (instanceListDialog?.isVisible == true) return@EventObserver
            // Choosing an instance sets the connecting flag, hands the new list to the switcher,
            // starts the loader and connects.
            val dialog = ControlInstanceListDialog(
                groupList,
                currentInsBean!!,
                { groupId -> viewModel.getInstanceListByGroupId(groupId) }
            ) { instanceBean, instanceList ->
                LogWrite.i("player", "switch instance click reconnect Device")
                // The connecting flag is set before the connect starts.
                playSDKCallbackManager.setConnecting(true)
                instanceSwitcher.setInstanceList(instanceBean, instanceList)
                startLoad()
                executeConnect(instanceBean, instanceList)
            }
            instanceListDialog = dialog
            dialog.show(supportFragmentManager)
        })
        viewModel.updateInstanceListSuccess.observe(this, EventObserver { result ->
            instanceListDialog?.updateGroupInstances(result.first, result.second)
        })
        viewModel.loadNextSwitchPageSuccess.observe(this, EventObserver { pair ->
            instanceSwitcher.onSwitchPageLoaded(pair.first, pair.second)
        })
        // A failed next-page load clears the paging fields in the view model and the switcher, so
        // a later switch can start paging again.
        viewModel.requestApiError.observe(this, EventObserver { message ->
            if (viewModel.isLoadingNextSwitchPage) {
                viewModel.isLoadingNextSwitchPage = false
                viewModel.loadingSwitchPageContext = null
                viewModel.pendingSwitchDirection = 0
                instanceSwitcher.resetSwitchPaging()
            }
            ToastHelper.show(message)
        })
        viewModel.sdkUiEvents.observe(this, EventObserver { sdkEventRouter.dispatch(it) })
        // Every "permission_change" bus event reconnects to the current instance. registerWith
        // returning null means no observer is attached.
        LiveDataBus.get().registerWith("permission_change")?.observe(this) {
            executeConnect(currentInsBean, instanceBeanList)
        }
    }

    private fun initOrientationListener() {
        orientationListener = object : OrientationEventListener(application, 3) {
            override fun onOrientationChanged(orientation: Int) {
                // Maps device tilt in degrees to a view rotation. For example, 100 maps to 270f
                // and 200 to 180f; 315 and the unknown value -1 fall to else, which gives 0f.
                val screenOrientation = when (orientation) {
                    in 0 until 45, in 316..360 -> 0f
                    in 45 until 135 -> 270f
                    in 135 until 225 -> 180f
                    in 225 until 315 -> 90f
                    else -> 0f
                }
                // Only a change of rotation goes on, so the float view and menu are not rebuilt
                // for every sensor update.
                if (screenOrientation == sessionUi.orientation) return
                sessionUi.orientation = screenOrientation
                Clog.d("currentOrientation", "orientationListener currentOrientation:${sessionUi.orientation}")
                playerFloatView?.setFloatViewOrientation(sessionUi.orientation)
                Clog.d(
                    "currentOrientation",
                    "orientationListener isShowControlDialog:${playerMenuDialog?.isVisible == true}"
                )
                if (playerMenuDialog?.isVisible == true) {
                    showControlDialog(sessionUi.orientation)
                }
            }
        }.apply { enable() }
    }

    /**
     * The restarting flag brackets the stop-and-reconnect. handleNetworkTip may connect again
     * right away or wait for the user's choice in the network tip.
     */
    private fun restartSession() {
        sessionUi.setRestarting(true)
        playSDKManager.stopPlayerKeepHost()
        handleNetworkTip()
        sessionUi.setRestarting(false)
        persistPlayerSessionSnapshot()
    }

    /**
     * Returns false and changes nothing when the snapshot holds no current instance; otherwise it
     * overwrites every session field from the snapshot.
     */
    private fun restoreSnapshot(snapshot: PlayerSessionSnapshot): Boolean {
        val bean = snapshot.currentInstance ?: return false
        instanceBeanList = DeepCopyUtils.deepCopyList(snapshot.instanceList)
        viewModel.playerSwitchContext = snapshot.switchContext
        currentInsBean = bean
        mConnectTimeBean = snapshot.connectTimeBean
        previewUrl = snapshot.previewUrl.orEmpty()
        isShowModel = snapshot.isShowModel
        isShowNavigationToolbar = snapshot.isShowNavigationToolbar
        // Restores whether the previous session had been connected.
        sessionUi.setPlayStarted(snapshot.wasConnected)
        return true
    }

    /**
     * Applies the per-instance voice setting, name and switch buttons for currentInsBean.
     * skipHideAbnormal lets a caller keep the abnormal layout on screen.
     */
    private fun applyDeviceSettings(skipHideAbnormal: Boolean = false) {
        Clog.d("ToggleInstance", "设置云手机相关数据及功能${instanceBeanList.size}")
        val userId = MMKVUtil.decodeLong("userId", 0L)
        val instanceId = currentInsBean?.instanceId ?: 0L
        // Per-instance sound setting: 1 on, 0 off, otherwise the global voice setting
        val soundControl = MMKVUtil.decodeInt("switch_instance_sound_key$userId$instanceId", -1)
        // For example, userId 12 and instanceId 345 read the key "switch_instance_sound_key12345".
        sideMenuManager.setVoiceEnabled(
            when (soundControl) {
                1 -> true
                0 -> false
                else -> MMKVUtil.decodeBoolean("key_player_voice", true)!!
            }
        )
        viewBinding.tvInstanceName.text = currentInsBean?.instanceName
        // Paging is reset, so switch buttons are recomputed for the instance now current.
        instanceSwitcher.resetSwitchPaging()
        instanceSwitcher.refreshSwitchButtons()
        if (!skipHideAbnormal) {
            abnormalUiController.hideAbnormalLayout()
        }
    }

    /**
     * Loads the stored image quality for this user and instance. Mode 0 turns on automatic
     * resolution, and any other mode turns it off.
     */
    private fun applyClarityForInstance() {
        val userId = MMKVUtil.decodeLong("userId", 0L)
        val instanceId = currentInsBean?.instanceId ?: 0L
        playSDKManager.setPlayMode(SettingUtil.getInstancePlayerImageQuality(userId!!, instanceId))
        playSDKManager.setAutoResolution(playSDKManager.playMode == 0)
        Clog.d(
            logTag,
            "loadClarityForCurrentInstance instanceId=$instanceId clarityModel=${playSDKManager.playMode}"
        )
    }

    /**
     * Resets playStarted and enables control, then requests auth. The answer arrives in the
     * getPlayAuthInfoSuccess or getPlayAuthInfoError observer.
     */
    private fun startNormalConnect(instance: InstanceBean, instanceList: List<InstanceBean>) {
        sessionUi.setPlayStarted(false)
        playSDKManager.setPlayViewEnabled(true)
        currentInsBean = instance
        showPreview()
        updateUIState()
        viewModel.getPlayAuthInfo(instance, instanceList)
    }

    /**
     * Resets progress to 0. Without a preview URL the preview image is simply hidden.
     */
    private fun showPreview() {
        updateProgress(0, getString(R.string.device_get_user_information))
        if (previewUrl.isEmpty()) {
            viewBinding.ivPreview.visibility = View.GONE
            return
        }
        Clog.d("player", "player activity previewUrl:$previewUrl")
        // A signature from the current time gives each load a new cache key, so Glide fetches a
        // fresh preview instead of reusing a cached one.
        Glide.with(application)
            .load(previewUrl)
            .signature(ObjectKey(System.currentTimeMillis().toString()))
            .into(viewBinding.ivPreview)
    }

    override fun onStart() {
        super.onStart()
        // The HUD is restored only when the float view has layout params.
        if (playerFloatView?.layoutParams == null) return

        floatingHudController.restoreHud()
    }

    override fun onResume() {
        super.onResume()
        // Cancels the disconnect countdown that onStop may have started.
        lifecycleAudioDelegate.cancelCountdown()
        // After a background error that needs no reconnect, audio is restored: setting 1 turns it
        // on, -1 follows the global voice setting, and 0 leaves it unchanged.
        if (sessionUi.isBackgroundError && !sessionUi.needsReconnect) {
            val userId = MMKVUtil.decodeLong("userId", 0L)
            val instanceId = currentInsBean?.instanceId ?: 0L
            val soundControl = MMKVUtil.decodeInt("switch_instance_sound_key$userId$instanceId", -1)
            if (soundControl == 1) {
                playSDKManager.setAudioEnabled(true)
            } else if (soundControl == -1) {
                playSDKManager
                    .setAudioEnabled(MMKVUtil.decodeBoolean("key_player_voice", true)!!)
            }
        }
        sessionUi.setStopped(false)
        // Reconnects when flagged, unless play is blocked or the instance is abnormal. Every
        // branch clears the reconnect and background-error flags, but isNetworkChanged is left as
        // it is.
        if (sessionUi.needsReconnect || sessionUi.isNetworkChanged) {
            if (!sessionUi.isPlayBlocked) {
                if (currentInsBean?.let { PlayerHelper.isAbnormalInstance(it) } != true) {
                    LogWrite.i("player", "activity onResume to reconnect Device")
                    executeConnect(currentInsBean, instanceBeanList)
                    sessionUi.setReconnectOnResume(false)
                    sessionUi.isBackgroundError = false
                } else {
                    sessionUi.setReconnectOnResume(false)
                    sessionUi.isBackgroundError = false
                }
            } else {
                sessionUi.setReconnectOnResume(false)
                sessionUi.isBackgroundError = false
            }
        }
        // An exception from returning out of the float window is printed and does not stop the
        // rest of onResume.
        try {
            floatWindowManager.floatBackToPlay()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Started here and stopped in onPause, so accelerometer updates run only while the
        // activity is in the foreground.
        AccelerometerListener.newInstance().start(application)
    }

    override fun onPause() {
        super.onPause()
        AccelerometerListener.newInstance().stop()
    }

    override fun onStop() {
        super.onStop()
        // Only when playState is 1 does stopping start the countdown, mute audio and set the
        // stopped flag.
        if (playSDKManager.playState == 1) {
            LogWrite.i("player", "activity onStop Countdown start")
            lifecycleAudioDelegate.startDisconnectCountdownIfPlaying()
            val userId = MMKVUtil.decodeLong("userId", 0L)
            val instanceId = currentInsBean?.instanceId ?: 0L
            val soundControl = MMKVUtil.decodeInt("switch_instance_sound_key$userId$instanceId", -1)
            // Setting 1 mutes. -1 mutes only when the global voice is on, and 0 is already silent,
            // so it is left alone.
            if (soundControl == 1) {
                playSDKManager.setAudioEnabled(false)
            } else if (soundControl == -1) {
                if (MMKVUtil.decodeBoolean("key_player_voice", true)) {
                    playSDKManager.setAudioEnabled(false)
                }
            }
            sessionUi.setStopped(true)
        }
        // The float view's controller is hidden on every stop.
        playerFloatView?.hideController()
    }

    override fun onDestroy() {
        // A finishing activity drops the stored session. A recreation instead saves it and stops
        // play with false, which onCreate can later restore.
        if (isFinishing) {
            sessionCoordinator.clearSession()
        } else {
            persistPlayerSessionSnapshot()
            stopPlay(false)
        }
        super.onDestroy()
        // Cleanup after super.onDestroy: the countdown, HUD, float permission result, orientation
        // listener and net lines are released.
        lifecycleAudioDelegate.cancelCountdown()
        floatingHudController.release()
        val floatPermissionResult = floatWindowManager.floatPermissionResult
        if (floatPermissionResult != null) {
            floatPermissionResult.release()
        }
        orientationListener?.disable()
        playSDKManager.closeNetLines()
    }

    /**
     * Volume keys are forwarded to the cloud device and then still passed on to super.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            playSDKManager.sendVolumeUp()
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            playSDKManager.sendVolumeDown()
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Abnormal instances are sent to the coordinator's guard instead of connecting. A null
     * instance shows the REQUEST_DATA_EMPTY error, and anything else starts a normal connect.
     */
    override fun executeConnect(instanceBean: InstanceBean?, instanceList: List<InstanceBean>) {
        if (sessionCoordinator.isAbnormalInstance(instanceBean)) {
            sessionCoordinator.connectGuard(instanceBean!!)
            return
        }
        if (instanceBean == null) {
            val errorResult = API_ERROR.REQUEST_DATA_EMPTY
            showErrorDialog(errorResult.code, 804002, getString(errorResult.errMsg))
            return
        }
        startNormalConnect(instanceBean, instanceList)
    }

    override fun finishPlayer() {
        sessionCoordinator.clearSession()
        finish()
    }

    fun isHostFinishing(): Boolean = isFinishing

    /**
     * Menu operations need a current instance that is not abnormal, playState 1 and a play view
     * that accepts control.
     */
    fun isPlayerMenuOperationEnabled(): Boolean {
        val bean = currentInsBean ?: return false
        if (PlayerHelper.isAbnormalInstance(bean)) return false
        return playSDKManager.playState == 1 && playSDKManager.isPlayViewEnabled()
    }

    override fun isShowFloatWindow(): Boolean = floatWindowManager.isShowFloatWindow()

    override fun onBackPressed() {
        quitPlay()
    }

    override fun audioQuiet(isNotQuiet: Boolean) {
        playSDKManager.setAudioEnabled(isNotQuiet)
    }

    override fun changePlayState(playState: Int) {
        playSDKManager.setPlayState(playState)
    }

    override fun losePower() {
        playSDKManager.sendPermissionDenied()
    }

    override fun sendKeyEvent(code: ScanCode) {
        playSDKManager.sendKeyEvent(code)
    }

    override fun startPlay2FloatWindow() {
        playSDKManager.startFloatPlay()
    }

    override fun quitPlay() {
        // Once the user has ticked "don't show again" on the quit dialog, quitting stops play at
        // once. selectKey names the same preference key this check reads.
        val hide = MMKVUtil.decodeBoolean("key_player_quit_dialog_hide", false)
        if (hide) {
            LogWrite.i("player", "quit: stop play")
            playSDKManager.stopPlayer(true)
        } else {
            val dialog =
                CommonDialog.create {
                    title = resources.getString(com.talbera.bizlibrary.R.string.base_note)
                    description = resources.getString(R.string.device_exit_cloud_phone_tip)
                    selectKey = "key_player_quit_dialog_hide"

                    onConfirm = {
                        LogWrite.i("player", "quit: stop play")
                        playSDKManager.stopPlayer(true)
                    }
                }
            dialog.show(supportFragmentManager)
        }
    }

    override fun rebootDevice() {
        sideMenuManager.rebootDevice()
    }

    override fun shake() {
        playSDKManager.shake(application)
    }

    override fun showErrorDialog(
        errorCode: Int,
        status: Int,
        message: String
    ) {
        playErrorHandler.onPlayerError(errorCode, status, message)
    }

    /**
     * Guarded by the stored dialog reference and isFinishing, so a call made while a dialog is
     * stored shows nothing. Confirming sends the permission-granted signal to the cloud device.
     */
    override fun powerTip() {
        if (powerTipDialog == null && !isFinishing) {
            val dialog =
                CommonDialog.create {
                    title = resources.getString(com.talbera.bizlibrary.R.string.base_note)
                    description =
                        resources.getString(R.string.device_being_occupied_shared_tip)
                    confirmText =
                        resources.getString(R.string.device_take_back_control)
                    cancelText = resources.getString(R.string.device_hold_off)
                    onConfirm = {
                        playSDKManager.sendPermissionGranted()
                    }
                }
            powerTipDialog = dialog
            dialog.show(supportFragmentManager)
        }
    }

    /**
     * Guarded the same way as powerTip. Cancelling stops play with true, while confirming only
     * closes the dialog.
     */
    override fun losePowerTip() {
        if (losePowerTipDialog == null && !isFinishing) {
            val dialog =
                CommonDialog.create {
                    title = resources.getString(com.talbera.bizlibrary.R.string.base_note)
                    description =
                        resources.getString(R.string.device_no_control)
                    confirmText =
                        resources.getString(R.string.device_continue_watch)
                    cancelText = resources.getString(R.string.device_exit_cloud_phone)
                    onCancel = {
                        LogWrite.i("player", "losePowerTip click cancel stop play")
                        stopPlay(true)
                    }
                }
            losePowerTipDialog = dialog
            dialog.show(supportFragmentManager)
        }
    }

    override fun hasEnteredBackgroundForError(): Boolean = sessionUi.isBackgroundError

    override fun markBackgroundError() {
        sessionUi.isBackgroundError = true
    }

    override fun markPendingInstanceSwitch() {
        sessionUi.isPendingInstanceSwitch = true
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // Back from the permission settings page opened by the refuse tip dialog
        if (requestCode == 8704) {
            executeConnect(currentInsBean, instanceBeanList)
        }
    }

    override fun getMenuFunctionCallBack(type: SideMenuType) {
        sideMenuManager.handleMenuFunction(type)
    }

    /**
     * Clarity is applied before the control instance is initialised, and float play starts right
     * after.
     */
    override fun startPlayInit(viewGroup: ViewGroup?) {
        applyClarityForInstance()
        playSDKManager.initControlInstance(viewGroup)
        playSDKManager.startFloatPlay()
    }

    /**
     * Mode 0 means automatic resolution. Any other mode fixes the level through
     * ResolutionLevel.valueOf(mode), as clarityToggle does.
     */
    override fun updateDataState() {
        if (playSDKManager.playMode == 0) {
            playSDKManager.setAutoResolution(true)
        } else {
            playSDKManager.setAutoResolution(false)
            playSDKManager.setResolutionLevel(ResolutionLevel.valueOf(playSDKManager.playMode))
        }
    }

    override fun updateUIState() {
        chromeController.updateUIState()
    }

    override fun stopPlay(isOnDestroy: Boolean) {
        playSDKManager.stopPlayer(isOnDestroy)
    }

    override val clarityModel: Int
        get() = playSDKManager.playMode

    /**
     * Stores the new mode, applies it and persists it under the image-quality key.
     */
    override fun clarityToggle(resolutionLevel: Int) {
        playSDKManager.setPlayMode(resolutionLevel)
        // Marks the change as pending, so the callback manager can report when it takes effect.
        playSDKCallbackManager.setClarityPending(true)
        if (resolutionLevel == 0) {
            playSDKManager.setAutoResolution(true)
        } else {
            playSDKManager.setAutoResolution(false)
            playSDKManager.setResolutionLevel(ResolutionLevel.valueOf(resolutionLevel))
        }
        updateDeviceInfo("imageQuality")
    }

    /**
     * Modes 1 to 4 format the "changed to" message with the HD, SD, smooth or extreme label; any
     * other mode shows the generic message. For example, playMode 2 gives "changed to" plus
     * basic_sd.
     */
    override fun clarityToggleSuccesses() {
        run {
            var strFormat = resources.getString(R.string.device_quality_changed_successfully)
            when (playSDKManager.playMode) {
                1 -> {
                    strFormat =
                        String.format(
                            resources.getString(
                                R.string.device_quality_changed_to_successfully
                            ),
                            resources.getString(com.talbera.basic.R.string.basic_hd)
                        )
                }

                2 -> {
                    strFormat =
                        String.format(
                            resources.getString(
                                R.string.device_quality_changed_to_successfully
                            ),
                            resources.getString(com.talbera.basic.R.string.basic_sd)
                        )
                }

                3 -> {
                    strFormat =
                        String.format(
                            resources.getString(
                                R.string.device_quality_changed_to_successfully
                            ),
                            resources.getString(com.talbera.basic.R.string.basic_smooth)
                        )
                }

                4 -> {
                    strFormat =
                        String.format(
                            resources.getString(
                                R.string.device_quality_changed_to_successfully
                            ),
                            resources.getString(com.talbera.basic.R.string.basic_extreme)
                        )
                }
            }
            ToastHelper.show(strFormat)
        }
    }

    /**
     * The pending flag makes the next auth success show the "switched to" toast and refresh the
     * buttons.
     */
    override fun clickSwitchInstance() {
        viewModel.clickSwitchInstance()
        sessionUi.isPendingInstanceSwitch = true
    }

    /**
     * Toggles the toolbar flag, rebuilds the layout and persists the new value for this instance.
     */
    override fun showNavigationToolbar() {
        Clog.d("playerInitView", "showNavigationToolbar")
        isShowNavigationToolbar = !isShowNavigationToolbar
        changUIShowModel()
        updateDeviceInfo("navigationToolbar")
    }

    override fun updateProgress(progress: Int, message: String) {
        Clog.d("player", "更新连接进度：$progress")
        // Any progress update closes an open menu dialog.
        playerMenuDialog?.dismiss()
        // Only exactly 100 hides the loader and clears the loading flag; every other value shows
        // it.
        if (progress == 100) {
            viewBinding.flMountLoading.visibility = View.GONE
            sessionUi.setLoading(false)
        } else {
            sessionUi.setLoading(true)
            viewBinding.flMountLoading.visibility = View.VISIBLE
        }

        viewBinding.progress.progress = progress
        viewBinding.tvLoadingTip.text = message
    }

    override fun closeProgress() {
        updateProgress(100, getString(R.string.device_get_user_information))
        viewBinding.ivPreview.visibility = View.GONE
    }

    override fun changShowModelVariant() {
        toggleShowModelAndApplyUi()
    }

    override fun setControllable(isAble: Boolean) {
        playSDKManager.setPlayViewEnabled(isAble)
    }

    fun changUIShowModel() {
        uiManager.resetPlayViewLayout()
    }

    override fun findPlayViewLayout(): ViewGroup? = findViewById(R.id.play_view_layout)

    override fun showFloatWindow() {
        floatWindowManager.playFloatWindow()
    }

    override fun showFloatTipFromFloatWindow(errorCode: Int, status: Int, message: String) {
        floatWindowManager.showFloatTip(errorCode, status, message)
    }

    override fun showClipboard() {
        // The clipboard dialog is created once and reused on later calls.
        if (clipboardDialog == null) {
            // Text longer than 3000 characters is refused with a toast and is not pasted to the
            // cloud device.
            clipboardDialog =
                ClipboardDialog { inputText ->
                    if (inputText.length > 3000) {
                        ToastHelper.show(
                            resources.getString(
                                R.string
                                    .device_restriction_character_tip
                            )
                        )
                    } else {
                        playSDKManager.pasteToCloud(inputText)
                    }
                }
        }
        clipboardDialog?.show(supportFragmentManager)
    }

    override fun persistPlayerSessionSnapshot() {
        sessionCoordinator.saveSession()
    }

    override val playerCallback: CPhoneControlCallBack
        get() = playSDKCallbackManager

    override fun setPlayerViewOrientation(orientation: Int) {
        playSDKManager.setOrientation(orientation)
    }

    override val playerSwitchContextSnapshot: PlayerSwitchContext
        get() = viewModel.getPlayerSwitchContextSnapshot()

    override fun shouldApplyNavigationBarInsets(): Boolean = false

    override fun hideController() {
        playerFloatView?.hideController()
    }

    override fun togglePlayerFloatViewVisible(isVisibility: Boolean) {
        playerFloatView?.visibility = if (isVisibility) View.VISIBLE else View.GONE
    }

    /**
     * Rebuilt on every call, so the orientation listener can call it again to lay the menu out for
     * a new rotation. The dismissal callback clears the menu-showing flag.
     */
    override fun showControlDialog(screenOrientation: Float) {
        if (sessionUi.isInteractionLocked) return

        Clog.d("currentOrientation", "orientationListener playerMenuDialog?.dismiss()")
        playerMenuDialog?.dismiss()
        playerMenuDialog =
            PlayerMenuDialog(
                this,
                isPlayerMenuOperationEnabled(),
                sideMenuManager.clarityLevels(),
                sideMenuManager.menuFunctions(),
                screenOrientation,
                isShowModel
            ) {
                sessionUi.setMenuShowing(false)
            }
        sessionUi.setMenuShowing(true)
        playerMenuDialog?.show(supportFragmentManager)
    }

    /**
     * Persists one setting under a key built from the prefix, userId and instanceId; for example,
     * showMode for user 12 and instance 345 uses "player_show_mode_instance_config12345". Unknown
     * types write nothing.
     */
    fun updateDeviceInfo(type: String) {
        val userId = MMKVUtil.decodeLong("userId", 0L)
        val instanceId = currentInsBean?.instanceId ?: 0L
        when (type) {
            "navigationToolbar" -> {
                MMKVUtil.encode(
                    "player_navigation_toolbar_instance_config$userId$instanceId",
                    isShowNavigationToolbar,
                )
            }
            "showMode" -> {
                MMKVUtil.encode(
                    "player_show_mode_instance_config$userId$instanceId",
                    isShowModel,
                )
            }
            "imageQuality" -> {
                MMKVUtil.encode(
                    "player_image_quality_instance_config$userId$instanceId",
                    playSDKManager.playMode
                )
            }
        }
    }

    private fun showLineSwitch() {
        lineSwitchManager.showLineSwitch()
    }

    /**
     * Turning show model off forces the navigation toolbar back on. Only the showMode value is
     * persisted here.
     */
    fun toggleShowModelAndApplyUi() {
        isShowModel = !isShowModel
        if (!isShowModel) {
            isShowNavigationToolbar = true
        }
        updateDeviceInfo("showMode")
        changUIShowModel()
    }

    private fun handleNetworkTip() {
        val dialogNetworkTip = viewBinding.layoutNetworkTip.root
        // A blocked session or abnormal instance hides the tip and does not connect.
        if (sessionUi.isPlayBlocked ||
            currentInsBean?.let { PlayerHelper.isAbnormalInstance(it) } == true
        ) {
            PlayerSessionUiHelper.hideNetworkTipLayout(this)
            return
        }
        // Wi-Fi, or a mobile network with the tip turned off, connects straight away. Otherwise
        // the tip waits for the user to choose.
        if (isWifiNetwork()) {
            dialogNetworkTip.visibility = View.GONE
            executeConnect(currentInsBean, instanceBeanList)
        } else {
            if (!MMKVUtil.decodeBoolean("key_player_network_tip", true)) {
                dialogNetworkTip.visibility = View.GONE
                executeConnect(currentInsBean, instanceBeanList)
            } else {
                // Click listeners are reassigned on each call, so only the latest handlers run.
                val cbNetworkSelect = viewBinding.layoutNetworkTip.cbNetworkSelect
                dialogNetworkTip.visibility = View.VISIBLE
                viewBinding.layoutNetworkTip.llNetworkSelect
                    .setOnFilterFastClickListener { cbNetworkSelect.isChecked = !cbNetworkSelect.isChecked }
                viewBinding.layoutNetworkTip.tvConnect
                    .setOnFilterFastClickListener {
                        // A checked box stores false, which skips the tip on later mobile
                        // connects; quitting stores the same choice and then finishes.
                        MMKVUtil.encode(
                            "key_player_network_tip",
                            !cbNetworkSelect.isChecked
                        )
                        dialogNetworkTip.visibility = View.GONE
                        executeConnect(
                            currentInsBean,
                            instanceBeanList
                        )
                    }
                viewBinding.layoutNetworkTip.tvQuit
                    .setOnFilterFastClickListener {
                        MMKVUtil.encode(
                            "key_player_network_tip",
                            !cbNetworkSelect.isChecked
                        )
                        finish()
                    }
            }
        }
    }
}
