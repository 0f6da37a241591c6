/*
 * Runs the login screen, where a user signs in with account and password or asks for an SMS or
 * mail code, accepts the linked agreement texts, and passes an image captcha when the view model
 * asks for one. onCreate inflates the binding before super.onCreate, reads the intent extras, and
 * then hands the binding to five manager objects. After that it wires its own listeners, window
 * insets, the agreement spans and the view model observers. User input flows from text watchers
 * and click listeners into attemptLogin, captchaLoginManager or the view model. The view model's
 * events flow back through observeViewModel, which shows toasts, the captcha dialog or the loading
 * state, and on success stores the user and opens the main page.
 */
package com.talbera.user.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.RelativeLayout

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.ViewModelProvider

import com.talbera.basic.bean.LoginBean
import com.talbera.basic.dialog.ImageVerifyCodeDialog
import com.talbera.basic.global.GlobalData
import com.talbera.basic.global.GlobalJumpUtil
import com.talbera.basic.global.WebURL
import com.talbera.basic.helper.LogWrite
import com.talbera.basic.helper.StringHelper
import com.talbera.basic.helper.report.EventTrackingHelper
import com.talbera.basic.utils.UserInfoOperationUtil
import com.talbera.bizlibrary.activity.BaseTitleActivity
import com.talbera.bizlibrary.utils.EventObserver
import com.talbera.bizlibrary.utils.KeyboardUtils
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.libutil.commonutil.AbstractNetworkHelper
import com.talbera.libutil.commonutil.Clog
import com.talbera.libutil.commonutil.MMKVUtil
import com.talbera.libutil.sys.InputMethodUtil
import com.talbera.libutil.uiutil.ActivityStackMgr
import com.talbera.libutil.uiutil.LifeCycleChecker
import com.talbera.libutil.uiutil.widget.ToastHelper
import com.talbera.user.R
import com.talbera.user.biz.login2.AccountListManager
import com.talbera.user.biz.login2.CaptchaLoginManager
import com.talbera.user.biz.login2.LoginThirdPartyManager
import com.talbera.user.biz.login2.PageTypeManager
import com.talbera.user.biz.login2.SwitchHostEnvironmentManager
import com.talbera.user.databinding.UserActivityLoginBinding
import com.talbera.user.databinding.UserLayoutLoginEmailBinding
import com.talbera.user.databinding.UserLayoutLoginMobileBinding
import com.talbera.user.databinding.UserLayoutLoginPasswordBinding
import com.talbera.user.viewmodel.LoginViewModel
import com.talbera.user.viewmodel.UserViewModelFactory

/**
 * getContentLayout returns viewBinding.root, so the layout can only be handed to the base class
 * once onCreate has assigned viewBinding.
 */
class LoginActivity : BaseTitleActivity() {

    companion object {
        /**
         * Passed as the request code when the forget-password page is launched. onActivityResult
         * forwards every result to thirdPartyManager and never compares it with this value.
         */
        const val REQUEST_CODE_RESTORE_PASSWORD = 2

        /**
         * ViewModelProvider is scoped to the activity, so the same LoginViewModel instance is
         * returned while the activity's ViewModelStore lives, including across recreation. The
         * factory receives the activity itself.
         */
        private fun createViewModel(activity: LoginActivity): LoginViewModel {
            return ViewModelProvider(
                activity,
                UserViewModelFactory(activity)
            ).get(LoginViewModel::class.java)
        }
    }

    private lateinit var viewBinding: UserActivityLoginBinding
    /**
     * Built on the first initAgreement call and kept so the spans stay attached to the text;
     * onDestroy strips and drops it.
     */
    private var agreementText: SpannableStringBuilder? = null
    /**
     * Holds only the latest dialog. showGraphicCaptchaDialog overwrites it without dismissing the
     * old one, which is why every observer calls dismissCaptchaDialog before showing a new one.
     */
    private var captchaDialog: ImageVerifyCodeDialog? = null
    /**
     * Set when the screen was opened for third-party client auth. It decides whether RESULT_OK is
     * set up front and is written to the saved state bundle.
     */
    private var fromThirdClientAuth: Boolean = false
    /**
     * Lazy, so the provider is not touched until the first use, which is in observeViewModel at
     * the end of onCreate.
     */
    private val loginViewModel: LoginViewModel by lazy { createViewModel(this) }

    /**
     * JvmField exposes this as a plain public field to Java code. It holds the "from" extra, or
     * null when the intent carries none.
     */
    @JvmField
    var statFrom: String? = ""

    private val accountListManager = AccountListManager()
    private val thirdPartyManager = LoginThirdPartyManager()
    private val captchaLoginManager = CaptchaLoginManager()
    private val switchHostEnvironmentManager = SwitchHostEnvironmentManager()
    private val pageTypeManager = PageTypeManager()

    fun isFromThirdClientAuthLogin(): Boolean {
        return fromThirdClientAuth
    }

    /**
     * Does nothing once the activity is finishing. super.onBackPressed skips this class's own
     * override, so the captcha-layout check in onBackPressed is not run a second time. The main
     * page is launched only when the "from" extra is "autologin" or "token_out".
     */
    private fun exitToMain() {
        if (!isFinishing) {
            GlobalData.needRefreshDevice = true
            super.onBackPressed()
            val from = intent.getStringExtra("from")
            if (from == "autologin" || from == "token_out") {
                GlobalJumpUtil.launchMainInstancePage(this)
            }
        }
    }

    /**
     * Comparing the nullable isVisible with true leaves both a null dialog and a hidden one
     * untouched.
     */
    private fun dismissCaptchaDialog() {
        if (captchaDialog?.isVisible == true) {
            captchaDialog?.dismiss()
        }
    }

    /**
     * Wraps the url and title resource in a factory so setClickableSpans can build a fresh
     * ClickableSpan for each match. Setting the same span object a second time on a
     * SpannableStringBuilder would only move it to the new range.
     */
    private fun createSpanTask(theUrl: String, theId: Int): SpannableTask {
        return SpannableTask { createClickableSpan(this, theId, theUrl) }
    }

    /**
     * A tap on the linked text opens a web page at url, titled with the string resource resId. The
     * span keeps a reference to the activity for as long as the text holds the span.
     */
    private fun createClickableSpan(context: LoginActivity, resId: Int, url: String): ClickableSpan {
        return object : ClickableSpan() {
            override fun onClick(widget: View) {
                GlobalJumpUtil.launchWeb(context, context.getString(resId), url)
            }
        }
    }

    /**
     * Gives every occurrence of matchString in the builder its own clickable span. Returns without
     * change on an empty match string, a null or empty builder, or a null task.
     */
    private fun setClickableSpans(spannableStringBuilder: SpannableStringBuilder?, matchString: String, spannableTask: SpannableTask?) {
        if (matchString.isEmpty() || spannableStringBuilder == null || spannableStringBuilder.isEmpty() || spannableTask == null) {
            return
        }
        // Searches a String snapshot. Setting spans does not change the characters, so indexes
        // found in the snapshot stay valid for the builder.
        val sourceString: String = spannableStringBuilder.toString()
        val strLen = matchString.length
        Clog.d("privateArg", "setSpannableByText")
        var index = 0
        while (true) {
            // The search is case-sensitive (ignoreCase is false) and starts at the current index;
            // -1 ends the loop.
            index = sourceString.indexOf(matchString, index, false)
            if (index == -1) {
                break
            }
            Clog.d("privateArg", "setSpannableByText ${index}")
            val span: ClickableSpan = spannableTask.createSpan()
            // EXCLUSIVE_INCLUSIVE means text inserted directly after a match joins the span, while
            // text inserted directly before it does not.
            spannableStringBuilder.setSpan(
                span,
                index,
                index + strLen,
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE
            )
            // The search advances by one character, not by strLen, so overlapping matches are
            // found as well. For example, "aa" in "aaa" gets spans at 0..2 and 1..3.
            index++
        }
    }

    /**
     * The intent extra takes priority. The saved bundle is read only when the extra is false, so a
     * restored instance keeps the flag even if its intent lacks it. Outside third-party auth,
     * RESULT_OK is set at once, so the caller gets OK even if the user just leaves.
     */
    private fun readIntentExtras(savedInstanceState: Bundle?) {
        fromThirdClientAuth = intent.getBooleanExtra("isFromThirdClientAuthLogin", false)
        if (!fromThirdClientAuth && savedInstanceState != null) {
            fromThirdClientAuth = savedInstanceState.getBoolean("isFromThirdClientAuthLogin")
        }
        statFrom = intent.getStringExtra("from")
        if (!fromThirdClientAuth) {
            setResult(Activity.RESULT_OK)
        }
    }

    /**
     * Reads the lateinit viewBinding, so calling this before onCreate has inflated the binding
     * would throw.
     */
    override fun getContentLayout(): View {
        return viewBinding.root
    }

    /**
     * Inflation happens before super.onCreate so that viewBinding is already set if the base class
     * asks for getContentLayout during its own onCreate.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        viewBinding = UserActivityLoginBinding.inflate(layoutInflater)
        super.onCreate(savedInstanceState)
        readIntentExtras(savedInstanceState)
        setTitleBar(com.talbera.basic.R.string.basic_login)
        EventTrackingHelper.reportInfo("login_page", null)
        // The managers get the binding before this class wires its own listeners.
        // switchHostEnvironmentManager also receives the base class's binding.
        thirdPartyManager.initView(this, viewBinding)
        accountListManager.initViewAndData(this, viewBinding)
        captchaLoginManager.initView(this, viewBinding)
        switchHostEnvironmentManager.init(this, this.baseViewBinding, viewBinding)
        pageTypeManager.initView(this, viewBinding)

        initWindowInsets()
        initView()
        initAgreement()
        // Observers are registered last, after every view they touch has been wired.
        observeViewModel()
    }

    private fun getViewModel(): LoginViewModel {
        return loginViewModel
    }

    /**
     * The row's visibility follows a build-time boolean resource, but the spans are built either
     * way. LinkMovementMethod is what lets ClickableSpans respond to taps, and the transparent
     * highlight hides the pressed colour.
     */
    private fun initAgreement() {
        val agreePrivate =
            this.resources.getBoolean(com.app.biz_variety.R.bool.var_switch_agreement)
        if (agreePrivate) {
            viewBinding.llPrivateAgree.visibility = View.VISIBLE
        } else {
            viewBinding.llPrivateAgree.visibility = View.GONE
        }
        viewBinding.tvAgreePrivate.movementMethod = LinkMovementMethod.getInstance()
        viewBinding.tvAgreePrivate.highlightColor = Color.TRANSPARENT
        // The builder is created only if none exists yet.
        if (agreementText == null) {
            agreementText =
                SpannableStringBuilder(getString(R.string.user_i_have_agree_agreement))
        }

        // Each of the three link phrases is searched for inside the full localised agreement
        // sentence. A phrase that does not appear in the sentence gets no span and raises no
        // error.
        setClickableSpans(
            agreementText,
            resources.getString(R.string.user_user_agreement),
            createSpanTask(WebURL.WEB_USER_AGREEMENT, R.string.user_user_agreement)
        )

        setClickableSpans(
            agreementText,
            resources.getString(R.string.user_privacy_policy),
            createSpanTask(WebURL.WEB_PRIVATE_POLICY, R.string.user_privacy_policy)
        )

        setClickableSpans(
            agreementText,
            resources.getString(R.string.user_disclaimer),
            createSpanTask(WebURL.WEB_DISCLAIMER, R.string.user_disclaimer)
        )

        viewBinding.tvAgreePrivate.text = agreementText
    }

    private fun initView() {
        // The checkbox is toggled from the surrounding frame's click instead of the box's own
        // click.
        viewBinding.flCheckBox.setOnFilterFastClickListener { onAgreementCheckClick(viewBinding, it) }
        initMobileListener()
        initEmailListener()
        initPasswordListener()
    }

    /**
     * Tracking fires only when the box becomes checked. The register event name is used when the
     * captcha layout is visible, and the login event name otherwise.
     */
    private fun onAgreementCheckClick(binding: UserActivityLoginBinding, view: View) {
        binding.cbAgreement.isChecked = !binding.cbAgreement.isChecked

        if (binding.cbAgreement.isChecked) {
            if (binding.layoutLoginCaptcha.llLoginCaptcha.visibility == View.VISIBLE) {
                EventTrackingHelper.reportInfo("regpage_agmtbtn_click", null)
            } else {
                EventTrackingHelper.reportInfo("loginpage_agmtbtn_click", null)
            }
        }
    }

    private fun initMobileListener() {
        val mobileBinding: UserLayoutLoginMobileBinding = viewBinding.layoutLoginMobile

        mobileBinding.ivClearPhone.setOnFilterFastClickListener { clearPhoneInput(mobileBinding, it) }
        mobileBinding.tvLoginOfMobile.setOnFilterFastClickListener { onPhoneLoginCodeClick(mobileBinding, this, it) }
        mobileBinding.tvPasswordLogin.setOnFilterFastClickListener { onPhonePasswordLoginClick(this, it) }

        mobileBinding.etUsernameOfPhone.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            // Reads the field itself rather than s. The clear icon shows only while the field has
            // text, and the login button is recomputed from pageTypeManager's mobile input state
            // on every change.
            override fun afterTextChanged(s: Editable) {
                if (mobileBinding.etUsernameOfPhone.text.toString().isNotEmpty()) {
                    mobileBinding.ivClearPhone.visibility = View.VISIBLE
                } else {
                    mobileBinding.ivClearPhone.visibility = View.GONE
                }
                this@LoginActivity.pageTypeManager.updateLoginButton(
                    mobileBinding.tvLoginOfMobile,
                    this@LoginActivity.pageTypeManager.mobileInputState()
                )
            }
        })
    }

    /**
     * Focus is requested first so the field stays active after clearing. setText("") also runs the
     * watcher, which hides the clear icon and refreshes the button.
     */
    private fun clearPhoneInput(mobileBinding: UserLayoutLoginMobileBinding, view: View) {
        mobileBinding.etUsernameOfPhone.requestFocus()
        mobileBinding.etUsernameOfPhone.setText("")
    }

    /**
     * Sends the typed text, which may be empty, with the SMS_CODE type. No check on the number is
     * made here.
     */
    private fun onPhoneLoginCodeClick(
        mobileBinding: UserLayoutLoginMobileBinding,
        activity: LoginActivity,
        view: View,
    ) {
        val phoneAccount: String = mobileBinding.etUsernameOfPhone.text.toString()
        activity.captchaLoginManager.requestCaptcha("SMS_CODE", phoneAccount)
        EventTrackingHelper.reportInfo("regpage_getverifybtn_click", null)
    }

    /**
     * The password links on the mobile and email panels both call the same switchPasswordType.
     */
    private fun onPhonePasswordLoginClick(activity: LoginActivity, view: View) {
        activity.pageTypeManager.switchPasswordType()
    }

    /**
     * Mirrors the mobile panel, using MAIL_CODE and pageTypeManager's email input state.
     */
    private fun initEmailListener() {
        val emailBinding: UserLayoutLoginEmailBinding = viewBinding.layoutLoginEmail

        emailBinding.ivClearEmail.setOnFilterFastClickListener { clearEmailInput(emailBinding, it) }
        emailBinding.tvPasswordLogin.setOnFilterFastClickListener { onEmailPasswordLoginClick(this, it) }
        emailBinding.tvLoginOfEmail.setOnFilterFastClickListener { onEmailLoginCodeClick(emailBinding, this, it) }

        emailBinding.etUsernameOfEmail.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                if (emailBinding.etUsernameOfEmail.text.toString().isNotEmpty()) {
                    emailBinding.ivClearEmail.visibility = View.VISIBLE
                } else {
                    emailBinding.ivClearEmail.visibility = View.GONE
                }
                this@LoginActivity.pageTypeManager.updateLoginButton(
                    emailBinding.tvLoginOfEmail,
                    this@LoginActivity.pageTypeManager.emailInputState()
                )
            }
        })
    }

    private fun clearEmailInput(emailBinding: UserLayoutLoginEmailBinding, view: View) {
        emailBinding.etUsernameOfEmail.requestFocus()
        emailBinding.etUsernameOfEmail.setText("")
    }

    private fun onEmailPasswordLoginClick(activity: LoginActivity, view: View) {
        activity.pageTypeManager.switchPasswordType()
    }

    /**
     * Uses the same tracking event name as the phone code request.
     */
    private fun onEmailLoginCodeClick(
        emailBinding: UserLayoutLoginEmailBinding,
        activity: LoginActivity,
        view: View,
    ) {
        val emailAccount: String = emailBinding.etUsernameOfEmail.text.toString()
        activity.captchaLoginManager.requestCaptcha("MAIL_CODE", emailAccount)
        EventTrackingHelper.reportInfo("regpage_getverifybtn_click", null)
    }

    /**
     * Two watchers, on the account and on the password field, both feed the same login button
     * through passwordInputState.
     */
    private fun initPasswordListener() {
        val passwordBinding: UserLayoutLoginPasswordBinding = viewBinding.layoutLoginPassword

        passwordBinding.ivDeleteRecords.setOnFilterFastClickListener { clearAccountInput(passwordBinding, it) }
        passwordBinding.ivDisplayRecord.setOnFilterFastClickListener { showAccountList(this, it) }

        passwordBinding.ivDeletePwd.setOnFilterFastClickListener { clearPasswordInput(passwordBinding, it) }
        passwordBinding.ivIsPswVisible.setOnFilterFastClickListener { togglePasswordVisibility(passwordBinding, it) }

        passwordBinding.tvForgotPassword.setOnFilterFastClickListener { onForgetPasswordClick(this, it) }
        passwordBinding.tvLoginOfPassword.setOnFilterFastClickListener { onPasswordLoginClick(passwordBinding, this, it) }

        passwordBinding.actUsername.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
            }

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
            }

            override fun afterTextChanged(editable: Editable) {
                if (passwordBinding.actUsername.text.toString().isNotEmpty()) {
                    passwordBinding.ivDeleteRecords.visibility = View.VISIBLE
                } else {
                    passwordBinding.ivDeleteRecords.visibility = View.GONE
                }
                this@LoginActivity.pageTypeManager.updateLoginButton(
                    passwordBinding.tvLoginOfPassword,
                    this@LoginActivity.pageTypeManager.passwordInputState()
                )
            }
        })

        passwordBinding.etPassword.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            // The eye icon and the delete icon share one visibility, so both show only while the
            // password has text.
            override fun afterTextChanged(s: Editable) {
                val contentText: CharSequence = passwordBinding.etPassword.text.toString()
                val isDisplayVisibility: Int = if (contentText.isNotEmpty()) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
                passwordBinding.ivIsPswVisible.visibility = isDisplayVisibility
                passwordBinding.ivDeletePwd.visibility = isDisplayVisibility

                this@LoginActivity.pageTypeManager.updateLoginButton(
                    passwordBinding.tvLoginOfPassword,
                    this@LoginActivity.pageTypeManager.passwordInputState()
                )
            }
        })

        passwordBinding.actUsername.setOnFocusChangeListener { v, hasFocus ->
            onAccountFocusChanged(this, passwordBinding, v, hasFocus)
        }

        passwordBinding.etPassword.setOnFocusChangeListener { v, hasFocus ->
            onPasswordFocusChanged(this, passwordBinding, v, hasFocus)
        }
    }

    /**
     * Clearing the account also clears the password. Each setText runs its field's watcher, which
     * hides the matching icons and refreshes the login button.
     */
    private fun clearAccountInput(passwordBinding: UserLayoutLoginPasswordBinding, view: View) {
        passwordBinding.actUsername.requestFocus()
        passwordBinding.actUsername.setSelection(passwordBinding.actUsername.length())
        passwordBinding.actUsername.setText("")
        passwordBinding.etPassword.setText("")
        passwordBinding.ivIsPswVisible.visibility = View.GONE
    }

    /**
     * Refreshes the saved-account data through accountListManager.
     */
    private fun showAccountList(activity: LoginActivity, view: View) {
        activity.accountListManager.updateUserListData()
    }

    /**
     * setText runs the password watcher, which then sets the eye and delete icons from the
     * now-empty text.
     */
    private fun clearPasswordInput(passwordBinding: UserLayoutLoginPasswordBinding, view: View) {
        passwordBinding.ivIsPswVisible.visibility = View.VISIBLE
        passwordBinding.etPassword.setText("")
    }

    private fun togglePasswordVisibility(passwordBinding: UserLayoutLoginPasswordBinding, view: View) {
        // Only the exact value TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_VISIBLE_PASSWORD counts as
        // visible. Any other inputType, including the first one, switches to visible.
        if (passwordBinding.etPassword.inputType == (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
            passwordBinding.etPassword.inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT
            passwordBinding.ivIsPswVisible.setImageResource(R.mipmap.user_ic_password_gone)
        } else {
            passwordBinding.etPassword.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            passwordBinding.ivIsPswVisible.setImageResource(R.mipmap.user_ic_password_visible)
        }
        // Puts the cursor after the last character once the input type has changed.
        passwordBinding.etPassword.setSelection(
            passwordBinding.etPassword.text.toString().length
        )
    }

    private fun onForgetPasswordClick(activity: LoginActivity, view: View) {
        GlobalJumpUtil.launchForgetPassword(activity, REQUEST_CODE_RESTORE_PASSWORD)
        EventTrackingHelper.reportInfo("loginpage_forgetpswbtn_click", null)
    }

    /**
     * Passes the raw field text to attemptLogin, which does all the checks. The click event is
     * tracked even when a check stops the login.
     */
    private fun onPasswordLoginClick(passwordBinding: UserLayoutLoginPasswordBinding, activity: LoginActivity, view: View) {
        activity.attemptLogin(
            passwordBinding.actUsername.text.toString(),
            passwordBinding.etPassword.text.toString()
        )
        EventTrackingHelper.reportInfo("loginpage_loginbtn_click", null)
    }

    /**
     * Returns at once if the activity is no longer alive. The saved-account arrow shows while the
     * field has focus or holds text, and hides only when both are false.
     */
    private fun onAccountFocusChanged(activity: LoginActivity, passwordBinding: UserLayoutLoginPasswordBinding, v: View, hasFocus: Boolean) {
        if (!LifeCycleChecker.isActivitySurvival(activity)) {
            return
        }
        val account: String = passwordBinding.actUsername.text.toString()
        if (hasFocus || !TextUtils.isEmpty(account)) {
            passwordBinding.ivDisplayRecord.visibility = View.VISIBLE
        } else {
            passwordBinding.ivDisplayRecord.visibility = View.GONE
        }
    }

    /**
     * Same rule as the account field, applied to the eye icon.
     */
    private fun onPasswordFocusChanged(activity: LoginActivity, passwordBinding: UserLayoutLoginPasswordBinding, v: View, hasFocus: Boolean) {
        if (!LifeCycleChecker.isActivitySurvival(activity)) {
            return
        }
        val password: String = passwordBinding.etPassword.text.toString()
        if (hasFocus || !TextUtils.isEmpty(password)) {
            passwordBinding.ivIsPswVisible.visibility = View.VISIBLE
        } else {
            passwordBinding.ivIsPswVisible.visibility = View.GONE
        }
    }

    /**
     * loginType later picks the path in onCaptchaConfirmed. username and code are captured by the
     * callback unchanged. code defaults to empty for the send-code path, which only passes the
     * type and the account.
     */
    fun showGraphicCaptchaDialog(loginType: String, username: String, code: String = "") {
        captchaDialog = ImageVerifyCodeDialog(loginType) { imageCode ->
            onCaptchaConfirmed(loginType, this, username, code, imageCode)
        }.also {
            it.show(supportFragmentManager)
        }
    }

    /**
     * Arguments are positional: the dialog's loginType arrives as errorType, its username as
     * input, its code as mobileAreaCode, and the entered image code as code. ACCOUNT_PASSWORD
     * retries the login through the four-argument signIn. Any other type, such as SMS_CODE,
     * resends the code together with the image code.
     */
    private fun onCaptchaConfirmed(errorType: String, activity: LoginActivity, input: String, mobileAreaCode: String, code: String) {
        if (errorType == "ACCOUNT_PASSWORD") {
            activity.signIn(errorType, input, mobileAreaCode, code)
        } else {
            activity.captchaLoginSend(errorType, input, code)
        }
    }

    /**
     * The three-argument form sends an empty image code.
     */
    fun signIn(method: String, username: String, authContent: String) {
        getViewModel().login(method, username, authContent, "")
    }

    /**
     * Forwards all four values in order, so the third argument lands in login's third slot
     * whatever it holds.
     */
    fun signIn(method: String, username: String, code: String, imageCode: String) {
        getViewModel().login(method, username, code, imageCode)
    }

    /**
     * Sends an empty username and image code.
     */
    fun signIn(method: String, code: String) {
        getViewModel().login(method, "", code, "")
    }

    fun switchMobileType() {
        pageTypeManager.switchMobileType()
    }

    fun switchEmailType() {
        pageTypeManager.switchEmailType()
    }

    /**
     * 60dp becomes pixels by screen density. For example, at density 3.0 this is 180px.
     * requestApplyInsets asks for an insets pass at once, so the margin is set without waiting for
     * the next one.
     */
    private fun initWindowInsets() {
        val marginDp = 60
        val marginPx = (marginDp * resources.displayMetrics.density).toInt()

        ViewCompat.setOnApplyWindowInsetsListener(viewBinding.layoutLoginOther.root) { v, insets ->
            applyNavigationInsets(marginPx, v, insets)
        }
        ViewCompat.requestApplyInsets(viewBinding.layoutLoginOther.root)
    }

    /**
     * The bottom margin is the base margin plus the navigation bar height, for example 180 + 63 =
     * 243px. The cast requires a RelativeLayout parent. The insets are returned unconsumed, so
     * child views still receive them.
     */
    private fun applyNavigationInsets(marginPx: Int, v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val insetsBottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
        val layoutParams: RelativeLayout.LayoutParams = v.layoutParams as RelativeLayout.LayoutParams
        layoutParams.bottomMargin = marginPx + insetsBottom
        v.layoutParams = layoutParams
        return insets
    }

    /**
     * Returns false; the bottom layout instead gets its margin from the navigation bar insets in
     * applyNavigationInsets.
     */
    override fun shouldApplyNavigationBarInsets(): Boolean {
        return false
    }

    /**
     * Every observer is bound to this activity's lifecycle. Apart from the loading observer, they
     * all end the loading state or dismiss the captcha dialog before acting.
     */
    private fun observeViewModel() {
        val viewModel = getViewModel()
        viewModel.loginFailedEvent().observe(this, EventObserver { error ->
            dismissCaptchaDialog()
            ToastHelper.show(error)
        })
        viewModel.loginSuccessEvent().observe(this, EventObserver { user ->
            Clog.d("LoginActivity", "jumpPage: ${user.loginType}")
            // The login type is stored under a fixed MMKV key. User info is then cleared here
            // before jumpToMain saves the new user, so the order matters.
            MMKVUtil.encode("last_login_type_login", user.loginType)

            // 清除用户信息
            UserInfoOperationUtil.clearUserInfo()

            dismissCaptchaDialog()
            jumpToMain(user)
        })
        viewModel.loginUserEvent().observe(this, EventObserver { user ->
            accountListManager.recordLoginUserData(user)
        })
        // The third value of the event travels to the dialog as its code argument.
        viewModel.loginImageCaptchaEvent().observe(this, EventObserver { (errorType, input, mobileAreaCode) ->
            dismissCaptchaDialog()
            showGraphicCaptchaDialog(errorType, input, mobileAreaCode)
            endLoad()
        })
        viewModel.messageEvent().observe(this, EventObserver { error ->
            endLoad()
            ToastHelper.show(error)
        })
        viewModel.captchaSentEvent().observe(this, EventObserver {
            dismissCaptchaDialog()
            endLoad()
            ToastHelper.show(resources.getString(com.talbera.basic.R.string.basic_captcha_has_sent))
            // captchaLoginManager is told about the sent code only after the dialog is gone and
            // loading has ended.
            captchaLoginManager.onCaptchaSent()
        })

        // Maps "mobile" to SMS_CODE and anything else to MAIL_CODE, the reverse of the mapping in
        // captchaLoginSend.
        viewModel.sendCaptchaImageCodeEvent().observe(this, EventObserver { (loginType, input) ->
            dismissCaptchaDialog()
            showGraphicCaptchaDialog(
                if (loginType == "mobile") "SMS_CODE" else "MAIL_CODE",
                input
            )
            endLoad()
        })

        viewModel.loadingLiveData.observe(this, EventObserver { loading ->
            if (loading) {
                startLoad(resources.getString(R.string.user_logging_in))
            } else {
                endLoad()
            }
        })
    }

    /**
     * Runs in order: the keyboard is hidden, any WebActivity is finished, the user is saved,
     * pushed to other processes and reloaded, and only then is the main page launched and this
     * screen finished.
     */
    private fun jumpToMain(loginBean: LoginBean) {
        InputMethodUtil.hideActivitySoftInput(this)
        //退出WebActivity
        ActivityStackMgr.getInstance().finishActivityByName("WebActivity")
        GlobalData.customerBadge = "1"
        //保存用户信息
        UserInfoOperationUtil.saveUserInfo(loginBean)
        UserInfoOperationUtil.updateOtherProcessUserInfo(loginBean)
        UserInfoOperationUtil.loadUserInfo()
        LogWrite.i("Login", "Jump MainActivity")
        GlobalJumpUtil.launchMainInstancePage(this)
        finish()
    }

    /**
     * Checks run in order and the first failure shows a toast and returns. They are: the agreement
     * (only when the agreement switch resource is on), the network, the account rule, then the
     * password rule. Only when all pass does the view model get an ACCOUNT_PASSWORD login with an
     * empty image code.
     */
    private fun attemptLogin(username: String, password: String) {
        KeyboardUtils.hideSoftInput(this)
        val agreePrivate =
            this.resources.getBoolean(com.app.biz_variety.R.bool.var_switch_agreement)
        if (!viewBinding.cbAgreement.isChecked && agreePrivate) {
            ToastHelper.show(
                getString(R.string.user_agree_agreements_before_login_in)
            )
            return
        }
        if (!AbstractNetworkHelper.isConnected(this)) {
            ToastHelper.show(resources.getString(com.talbera.bizlibrary.R.string.base_network_exception))
            return
        }
        if (!StringHelper.checkAccountForPasswordLogin(username)) {
            ToastHelper.show(getString(R.string.user_check_account_rule))
            return
        }
        if (!StringHelper.checkPassWordNO(password)) {
            ToastHelper.show(getString(R.string.user_check_password_rule))
            return
        }
        getViewModel().login("ACCOUNT_PASSWORD", username, password, "")
    }

    /**
     * Every result, whatever its request code, is also passed to thirdPartyManager.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        thirdPartyManager.onActivityResult(requestCode, resultCode, data)
    }

    override fun onResume() {
        super.onResume()

        // Every return to the foreground clears the third-party manager's in-progress flag.
        thirdPartyManager.setLoginInProgress(false)

        LogWrite.i("Login", "LoginActivity onResume")
    }

    /**
     * Removes the spans, and with them their references to the activity, before dropping the text.
     * It then releases the managers and ends any loading state still shown.
     */
    override fun onDestroy() {
        super.onDestroy()
        agreementText?.clearSpans()
        agreementText?.clear()
        agreementText = null
        thirdPartyManager.release()
        captchaLoginManager.release()

        endLoad()
    }

    /**
     * Maps SMS_CODE to "mobile" and every other type to "mail".
     */
    fun captchaLoginSend(loginType: String, account: String, imageCode: String) {
        getViewModel().sendLoginCaptcha(
            if (loginType == "SMS_CODE") "mobile" else "mail",
            account,
            imageCode
        )
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Written under the same key that readIntentExtras reads back when the intent extra is
        // false.
        outState.putBoolean("isFromThirdClientAuthLogin", fromThirdClientAuth)
    }

    /**
     * While the captcha layout is visible, back only hides it and the screen stays. Otherwise the
     * keyboard is hidden and exitToMain runs.
     */
    override fun onBackPressed() {
        Clog.d("splash logic", "onBackPressed")
        if (viewBinding.layoutLoginCaptcha.llLoginCaptcha.visibility == View.VISIBLE) {
            EventTrackingHelper.reportInfo("regverifypage_close_click", null)
            captchaLoginManager.showCaptchaLayout(false)
        } else {
            EventTrackingHelper.reportInfo("login_page_click_back", null)

            InputMethodUtil.hideActivitySoftInput(this)
            exitToMain()
        }
    }

    /**
     * As a fun interface it can be built from a lambda, as createSpanTask does, so each createSpan
     * call returns a new span.
     */
    fun interface SpannableTask {
        fun createSpan(): ClickableSpan
    }
}
