/*
 * Shows the signed-in user's profile and routes each row to its edit flow: nickname, phone, email,
 * avatar, password, account management and write-off. onCreate creates the binding before the base
 * class runs, wires the click handlers, asks PersonalModel to reload the user info, then
 * subscribes to its LiveData streams. Each loaded UserInfoBean is stored in GlobalData.userInfo
 * and the views are rendered from there, so the click handlers read that shared global and not the
 * views. Edit screens are opened with request codes, and onActivityResult reloads the info when
 * most of them return.
 */
package com.talbera.user.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.talbera.basic.bean.UserInfoBean
import com.talbera.basic.data.DataManager
import com.talbera.basic.dialog.PictureSelectorDialog
import com.talbera.basic.global.GlobalData
import com.talbera.basic.global.GlobalJumpUtil
import com.talbera.basic.helper.report.EventTrackingHelper
import com.talbera.bizlibrary.activity.BaseTitleActivity
import com.talbera.bizlibrary.utils.EventObserver
import com.talbera.bizlibrary.utils.image.ImageLoader
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.libutil.commonutil.Clog
import com.talbera.libutil.commonutil.MMKVUtil
import com.talbera.libutil.sys.InputMethodUtil
import com.talbera.libutil.uiutil.widget.ToastHelper
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnResultCallbackListener
import com.talbera.user.R
import com.talbera.user.databinding.UserActivityPersonalInfoBinding
import com.talbera.user.viewmodel.PersonalModel
import com.talbera.user.viewmodel.UserViewModelFactory
import com.google.gson.JsonObject
import java.io.File

class PersonalInfoActivity : BaseTitleActivity() {

    /**
     * Created on first access, which is the refreshUserInfo call in onCreate. ViewModelProvider
     * scopes it to this activity, so it survives configuration changes.
     */
    private val personalModel by lazy {
        ViewModelProvider(
            this,
            UserViewModelFactory(this)
        )[PersonalModel::class.java]
    }

    private lateinit var binding: UserActivityPersonalInfoBinding

    /**
     * 加载个人信息
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // getContentLayout returns binding.root, so the binding is assigned before super.onCreate
        // in case the layout is requested there. Reading this lateinit before assignment throws
        // UninitializedPropertyAccessException.
        binding = UserActivityPersonalInfoBinding.inflate(layoutInflater)
        super.onCreate(savedInstanceState)
        setTitleBar(R.string.user_personal_info)
        EventTrackingHelper.reportInfo("usrinfopage_show", null)
        initView()
        // The reload starts before the observers are attached. LiveData still hands its latest
        // value to observers once the activity is started.
        personalModel.refreshUserInfo()
        observeViewModel()
    }

    //修改用户名，手机号，邮箱，设置密码都会回调到这里来，需要重新获取用户信息
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The nickname, phone and email flows and set-password all return here and trigger a
        // reload. Email reuses phoneRequestCode, so it is covered too. Change-password (1002)
        // closes this screen only on RESULT_OK. Any other code just reports the page view again.
        if (requestCode == refreshRequestCode ||
            requestCode == setPasswordRequestCode ||
            requestCode == phoneRequestCode ||
            requestCode == nicknameRequestCode
        ) {
            personalModel.refreshUserInfo()
            EventTrackingHelper.reportInfo("usrinfopage_show", null)
        } else if (requestCode == passwordRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                finish()
            }
        } else {
            EventTrackingHelper.reportInfo("usrinfopage_show", null)
        }
    }

    override fun onBackPressed() {
        val activity = this
        // The keyboard is hidden before leaving. The isFinishing check skips super when finish()
        // is already under way, for example after a write-off.
        InputMethodUtil.hideActivitySoftInput(activity)
        if (!isFinishing) {
            super.onBackPressed()
        }
    }

    override fun getContentLayout(): View? {
        return binding.root
    }

    /**
     * Each code is matched in onActivityResult, so the values must stay distinct.
     */
    private val setPasswordRequestCode = 1003
    private val phoneRequestCode = 1001
    private val passwordRequestCode = 1002
    private val refreshRequestCode = 1004
    private val nicknameRequestCode = 1005

    private fun initView() {
        binding.llUserIcon.setOnFilterFastClickListener {
            EventTrackingHelper.reportInfo("usrinfopage_headpic_click", null)
            // The picker crops the image. Only the first selected item is used, and an empty
            // result or a cancel does nothing.
            val pictureSelectorDialog = PictureSelectorDialog(
                isCrop = true,
                onResultCallbackListener = object : OnResultCallbackListener<LocalMedia> {
                    override fun onResult(result: ArrayList<LocalMedia>) {
                        if (0 < result.size) {
                            val filePath = result.get(0).availablePath
                            uploadAvatar(filePath)
                        }
                    }

                    override fun onCancel() {}
                }
            )
            pictureSelectorDialog.show(supportFragmentManager)
        }

        binding.llUserNickname.setOnFilterFastClickListener {
            // The same guard appears on every row except the avatar: until user info has loaded,
            // the row only shows a toast, because the target screens need current values.
            if (GlobalData.userInfo == null) {
                ToastHelper.show(resources.getString(R.string.user_data_fail))
                return@setOnFilterFastClickListener
            }
            EventTrackingHelper.reportInfo("usrinfopage_nickbtn_click", null)
            // A null or blank nickname becomes "", and any other value is trimmed. For example, "
            // Ann " becomes "Ann" and "   " becomes "".
            var nickName =
                GlobalData.userInfo?.nickname.takeUnless { it.isNullOrBlank() }
            nickName = nickName?.trim() ?: ""
            GlobalJumpUtil.launchModify(this@PersonalInfoActivity, nickName, nicknameRequestCode)
        }

        binding.llUserPhone.setOnFilterFastClickListener {
            if (GlobalData.userInfo == null) {
                ToastHelper.show(resources.getString(R.string.user_data_fail))
                return@setOnFilterFastClickListener
            }
            val tel = GlobalData.userInfo?.phoneNumber
            EventTrackingHelper.reportInfo("usrinfopage_phonebtn_click", null)
            // With no phone number the bind flow opens. Otherwise the rebind flow opens with the
            // current number.
            if (tel.isNullOrEmpty()) {
                GlobalJumpUtil.launchBindAccount(
                    this@PersonalInfoActivity,
                    "mobile",
                    phoneRequestCode
                )
            } else {
                GlobalJumpUtil.launchRebindAccount(
                    this@PersonalInfoActivity,
                    tel,
                    "mobile",
                    phoneRequestCode
                )
            }
        }

        binding.llUserEmail.setOnFilterFastClickListener {
            if (GlobalData.userInfo == null) {
                ToastHelper.show(resources.getString(R.string.user_data_fail))
                return@setOnFilterFastClickListener
            }
            val email = GlobalData.userInfo?.mail
            // Same choice as for the phone row, but using the "mail" type. No click event is
            // reported for this row.
            if (email.isNullOrEmpty()) {
                GlobalJumpUtil.launchBindAccount(
                    this@PersonalInfoActivity,
                    "mail",
                    phoneRequestCode
                )
            } else {
                GlobalJumpUtil.launchRebindAccount(
                    this@PersonalInfoActivity,
                    email,
                    "mail",
                    phoneRequestCode
                )
            }
        }

        binding.llChangePassword.setOnFilterFastClickListener {
            if (GlobalData.userInfo == null) {
                ToastHelper.show(resources.getString(R.string.user_data_fail))
                return@setOnFilterFastClickListener
            }
            // Both password rows report the same event name. The "type" property (mdpwd or setpwd)
            // tells them apart.
            val jsonObject = JsonObject().apply {
                this.addProperty("type", "mdpwd")
            }
            EventTrackingHelper.reportInfo("usrinfopage_pswbtn_click", jsonObject)
            GlobalJumpUtil.launchChangePassword(this@PersonalInfoActivity, passwordRequestCode)
        }

        binding.llSetPassword.setOnFilterFastClickListener {
            if (GlobalData.userInfo == null) {
                ToastHelper.show(resources.getString(R.string.user_data_fail))
                return@setOnFilterFastClickListener
            }
            val jsonObject = JsonObject().apply {
                this.addProperty("type", "setpwd")
            }
            EventTrackingHelper.reportInfo("usrinfopage_pswbtn_click", jsonObject)
            GlobalJumpUtil.launchSetPassword(this@PersonalInfoActivity, setPasswordRequestCode)
        }

        binding.llAccountManagement.setOnFilterFastClickListener {
            if (GlobalData.userInfo == null) {
                ToastHelper.show(resources.getString(R.string.user_data_fail))
                return@setOnFilterFastClickListener
            }
            EventTrackingHelper.reportInfo("usrinfopage_actbtn_click", null)
            GlobalJumpUtil.launchAccountManage(this@PersonalInfoActivity)
        }

        // Unlike the other rows, this one reports no tracking event.
        binding.llWriteOff.setOnFilterFastClickListener {
            if (GlobalData.userInfo == null) {
                ToastHelper.show(resources.getString(R.string.user_data_fail))
                return@setOnFilterFastClickListener
            }

            GlobalJumpUtil.launchWriteOff(this@PersonalInfoActivity)
        }
    }

    /**
     * 监听ViewModel数据变化
     */
    private fun observeViewModel() {
        // Null beans are ignored. The bean is stored globally first because bindUserInfoView reads
        // GlobalData.userInfo, not the bean passed in.
        personalModel.userInfoLiveData().observe(this, EventObserver { userInfoBean: UserInfoBean? ->
            if (userInfoBean != null) {
                GlobalData.userInfo = userInfoBean
                bindUserInfoView()
            }
        })
        personalModel.userInfoErrorLiveData().observe(this, EventObserver { msg: String ->
            ToastHelper.show(msg)
        })
        // After a successful update, the info is reloaded so the screen shows the server's values.
        personalModel.updateUserSuccessLiveData().observe(this, EventObserver {
            ToastHelper.showLong(resources.getString(R.string.user_update_user_data_success))
            personalModel.refreshUserInfo()
        })
        personalModel.updateUserErrorLiveData().observe(this, EventObserver { msg: String ->
            ToastHelper.show(msg)
        })
        personalModel.writeOffSuccessLiveData().observe(this, EventObserver { o: Any? ->
            ToastHelper.show(resources.getString(R.string.user_succeed_cancel_account))
            //finish当前页，并设置结果通知调用方
            setResult(RESULT_OK)
            finish()
            GlobalJumpUtil.launchLogin2(this@PersonalInfoActivity, "write_off_click")
        })
        personalModel.writeOffErrorLiveData().observe(this, EventObserver { msg: String ->
            ToastHelper.show(msg)
        })
        // Shows or hides the base class's loading indicator based on the model's loading flag.
        personalModel.loadingLiveData.observe(this, EventObserver { loading ->
            if (loading) {
                startLoad()
            } else {
                endLoad()
            }
        })
    }


    private fun bindUserInfoView() {
        Clog.d("PersonalInfo", "initData")
        val userInfoBean = GlobalData.userInfo
        // A null check against the shared global, which may be cleared elsewhere.
        if (null == userInfoBean) {
            Clog.d("PersonalInfo", "null == mUserInfo")
            return
        }
        val userId = MMKVUtil.decodeLong("userId", 0L)

        // An empty nickname shows a "click to set" prompt instead of blank text.
        if (TextUtils.isEmpty(userInfoBean.nickname)) {
            binding.tvNickname.text = resources.getString(R.string.user_click_settings)
        } else {
            binding.tvNickname.text = userInfoBean.nickname.trim()
        }

        // Resource flags decide whether the phone and email rows appear. The text is still filled
        // in when a row is hidden.
        if (resources.getBoolean(com.app.biz_variety.R.bool.var_switch_phone_captcha)) {
            binding.llUserPhone.visibility = View.VISIBLE
        } else {
            binding.llUserPhone.visibility = View.GONE
        }
        if (TextUtils.isEmpty(userInfoBean.phoneNumber)) {
            binding.tvMobilePhone.text = resources.getString(R.string.user_not_bound_yet)
        } else {
            binding.tvMobilePhone.text = userInfoBean.phoneNumber
        }
        if (resources.getBoolean(com.app.biz_variety.R.bool.var_switch_email_captcha)) {
            binding.llUserEmail.visibility = View.VISIBLE
        } else {
            binding.llUserEmail.visibility = View.GONE
        }
        if (TextUtils.isEmpty(userInfoBean.mail)) {
            binding.tvEmail.text = resources.getString(R.string.user_not_bound_yet)
        } else {
            binding.tvEmail.text = userInfoBean.mail
        }
        val profilePhoto = userInfoBean.profilePhoto
        Clog.d("PersonalInfo", "userIcon:$profilePhoto")
        // With no photo URL, the view keeps whatever it already shows. Otherwise the image is
        // loaded as a circle, with the default avatar as placeholder and error image, and the URL
        // is stored for the current userId.
        if (!TextUtils.isEmpty(profilePhoto)) {
            ImageLoader.loadCircle(
                binding.sdvUserIcon,
                profilePhoto,
                com.talbera.basic.R.drawable.basic_ic_avatar_login,
                com.talbera.basic.R.drawable.basic_ic_avatar_login
            )
            DataManager.updateUserIconUrl(this, userId!!, profilePhoto)
        }
        // Always shown once info has loaded.
        binding.llAccountManagement.visibility = View.VISIBLE
        Clog.d("PersonalInfo", "mUserInfo.getHasPassword():" + userInfoBean.hasPassword)
        // A hasPassword of 0 shows only "set password". Any other value shows only "change
        // password", so exactly one of the two rows is visible.
        if (userInfoBean.hasPassword == 0) {
            binding.llSetPassword.visibility = View.VISIBLE
            binding.llChangePassword.visibility = View.GONE
        } else {
            binding.llSetPassword.visibility = View.GONE
            binding.llChangePassword.visibility = View.VISIBLE
        }
    }

    private fun uploadAvatar(filePath: String) {
        val file = File(filePath)
        val uri = Uri.fromFile(file)
        // Missing or zero-length files are skipped silently. Loading starts before the upload
        // request, and the local file is shown as a preview immediately, before the server
        // answers. The success observer later reloads the info, which replaces the preview with
        // the server's photo URL.
        if (file.exists() && file.length() > 0) {
            startLoad()
            val param = ""
            // The second argument is passed as an empty string.
            personalModel.uploadUserIcon(file, param)
            ImageLoader.loadCircle(binding.sdvUserIcon, uri)
        }
    }
}
