/*
 * Runs a password-change screen with three password fields, each with a show/hide toggle and a
 * clear icon. Text watchers enable the submit button only once the new password and its
 * confirmation both reach eight trimmed characters. On submit, the code checks the fields locally,
 * passes both passwords through EncryptUtil and hands them to PasswordModel. The activity observes
 * the model's error and success streams: an error allows another submit, and success returns
 * RESULT_OK, opens login and closes this screen. The canSubmit flag blocks a second request while
 * one is pending.
 */
package com.talbera.user.activity

import android.app.Activity
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatEditText
import androidx.lifecycle.ViewModelProvider
import com.talbera.basic.data.http.encrypt.EncryptUtil
import com.talbera.basic.global.GlobalJumpUtil
import com.talbera.basic.helper.StringHelper
import com.talbera.basic.helper.report.EventTrackingHelper
import com.talbera.bizlibrary.activity.BaseTitleActivity
import com.talbera.bizlibrary.utils.EventObserver
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.libutil.uiutil.widget.ToastHelper
import com.talbera.user.R
import com.talbera.user.databinding.UserActivityChangePasswordBinding
import com.talbera.user.viewmodel.PasswordModel
import com.talbera.user.viewmodel.UserViewModelFactory

class ChangePasswordActivity : BaseTitleActivity() {

    /**
     * Assigned in onCreate before super.onCreate; getContentLayout reads it, so nothing may touch
     * it earlier.
     */
    private lateinit var viewBinding: UserActivityChangePasswordBinding
    /**
     * True while the new-password field holds at least eight characters after trimming; written
     * only by that field's watcher and read by the other two.
     */
    private var passwordLengthOk: Boolean = false
    /**
     * Same rule as passwordLengthOk, applied to the confirmation field.
     */
    private var confirmLengthOk: Boolean = false
    /**
     * Built on first access, which is observeViewModel during onCreate, through
     * UserViewModelFactory with this activity as owner.
     */
    private val viewModel: PasswordModel by lazy {
        ViewModelProvider(this, UserViewModelFactory(this))[PasswordModel::class.java]
    }
    /**
     * Blocks duplicate requests: cleared just before changePassword is called and set again only
     * by showError or onChangeSuccess, so taps in between return early.
     */
    private var canSubmit = true

    override fun getContentLayout(): View {
        return viewBinding.root
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Inflated ahead of super.onCreate so that getContentLayout, which reads this lateinit
        // field, does not throw if the base class calls it there.
        viewBinding = UserActivityChangePasswordBinding.inflate(layoutInflater)
        super.onCreate(savedInstanceState)
        setTitleBar(R.string.user_change_password)
        //上报用户修改密码页面打开事件
        EventTrackingHelper.reportInfo("changepswpage_show", null)
        initView()
        // Runs after initView, and its first use of viewModel creates the model through the lazy
        // delegate.
        observeViewModel()
    }

    private fun initView() {
        viewBinding.tvChangePassword.setOnFilterFastClickListener {
            submit()
        }
        // Unlike the other two clear icons, this one clears the old-password field inline rather
        // than through clearPassword.
        viewBinding.ivDelOldPwd.setOnFilterFastClickListener {
            viewBinding.etOldPassword.setText("")
            viewBinding.ivPlaintextOldPwd.visibility = View.VISIBLE
        }
        viewBinding.ivPlaintextOldPwd.setOnFilterFastClickListener {
            togglePasswordVisibility(viewBinding.etOldPassword, viewBinding.ivPlaintextOldPwd)
        }
        viewBinding.ivDelPwd.setOnFilterFastClickListener {
            clearPassword(viewBinding.etPassword, viewBinding.ivPlaintextPwd)
        }
        viewBinding.ivPlaintextPwd.setOnFilterFastClickListener {
            togglePasswordVisibility(viewBinding.etPassword, viewBinding.ivPlaintextPwd)
        }
        viewBinding.ivDelConfirmPwd.setOnFilterFastClickListener {
            clearPassword(viewBinding.etConfirmPassword, viewBinding.ivPlaintextConfirmPwd)
        }
        viewBinding.ivPlaintextConfirmPwd.setOnFilterFastClickListener {
            togglePasswordVisibility(viewBinding.etConfirmPassword, viewBinding.ivPlaintextConfirmPwd)
        }
        setupTextWatchers()
    }

    /**
     * Flips a field between masked and visible text, swaps the icon to match and moves the cursor
     * after the last character; returns with no change if either view is null.
     */
    private fun togglePasswordVisibility(pwdView: AppCompatEditText?, visibleView: ImageView?) {
        if (pwdView == null) {
            return
        }
        if (visibleView == null) {
            return
        }
        // Only an exact match with TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_VISIBLE_PASSWORD counts as
        // visible. Any other inputType, including the initial one, switches the field to visible.
        if (pwdView.inputType == (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
            pwdView.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            //密码不可见
            visibleView.setImageResource(R.mipmap.user_ic_password_gone)
            pwdView.setSelection(pwdView.text.toString().length)
        } else {
            //密码可见
            pwdView.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            visibleView.setImageResource(R.mipmap.user_ic_password_visible)
            pwdView.setSelection(pwdView.text.toString().length)
        }
    }

    /**
     * setText fires the field's watcher, which then handles the now-empty field: it hides both
     * icons and disables submit.
     */
    private fun clearPassword(pwdView: AppCompatEditText, visibleView: ImageView) {
        visibleView.visibility = View.VISIBLE
        pwdView.setText("")
    }

    /**
     * Checks stop at the first failure with a toast, in this order: empty new password, empty old
     * password, mismatch with the confirmation, then the StringHelper rule. For example, with both
     * the old and new fields empty, only the new-password message appears. canSubmit is checked
     * last, so these toasts still show while a request is pending.
     */
    private fun submit() {
        val oldPassword = viewBinding.etOldPassword.text.toString()
        val password = viewBinding.etPassword.text.toString()
        val confirmPassword = viewBinding.etConfirmPassword.text.toString()
        if (TextUtils.isEmpty(password)) {
            ToastHelper.show(resources.getString(R.string.user_must_fill_in_password))
            return
        }
        if (TextUtils.isEmpty(oldPassword)) {
            ToastHelper.show(resources.getString(R.string.user_must_fill_in_old_password))
            return
        }
        if (password != confirmPassword) {
            ToastHelper.show(resources.getString(R.string.user_password_and_confirm_inconsistent))
            return
        }
        if (!StringHelper.checkPassWordNO(password)) {
            ToastHelper.show(resources.getString(R.string.user_check_password_rule))
            return
        }
        if (!canSubmit) {
            return
        }
        canSubmit = false
        // Only the new and old passwords are sent; the confirmation serves only the equality check
        // above.
        val encryptPassword = EncryptUtil.instance().publicEncrypt(password)
        val encryptOldPassword = EncryptUtil.instance().publicEncrypt(oldPassword)
        viewModel.changePassword(encryptOldPassword, encryptPassword)
    }

    /**
     * Both streams are observed with this activity as lifecycle owner, each through an
     * EventObserver.
     */
    private fun observeViewModel() {
        viewModel.errorMessage().observe(this, EventObserver {
            showError(it)
        })
        viewModel.changeSuccess().observe(this, EventObserver {
            onChangeSuccess()
        })
    }

    private fun showError(errorMsg: String) {
        ToastHelper.show(errorMsg)
        // Allows another submit so the user can retry after a failure.
        canSubmit = true
    }

    private fun onChangeSuccess() {
        ToastHelper.show(resources.getString(R.string.user_change_password_success))
        // The result is set before finish so the calling screen receives RESULT_OK.
        setResult(Activity.RESULT_OK)
        // Opens login with change_password as the source tag.
        GlobalJumpUtil.launchLogin2(this, "change_password")
        finish()
        canSubmit = true
    }

    /**
     * Each watcher refreshes its field's icons, then updates the submit button from the trimmed
     * length. Trimming drops characters up to ' ', so '  abcdefg ' counts as 7 and disables the
     * button.
     */
    private fun setupTextWatchers() {
        viewBinding.etOldPassword.addTextChangedListener(object : TextWatcher {

            override fun afterTextChanged(s: Editable) {
                updateIconVisibility(viewBinding.etOldPassword, viewBinding.ivPlaintextOldPwd, viewBinding.ivDelOldPwd)
                // The old-password length never sets a flag, so the new-password and confirmation
                // watchers can enable submit without it.
                if (viewBinding.etOldPassword.text.toString().trim { it <= ' ' }.length >= 8) {
                    // This watcher only reads the new-password and confirmation flags; it does
                    // not change them.
                    if (passwordLengthOk && confirmLengthOk) {
                        enableSubmit()
                    }
                } else {
                    disableSubmit()
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
        viewBinding.etPassword.addTextChangedListener(object : TextWatcher {

            override fun afterTextChanged(s: Editable) {
                updateIconVisibility(viewBinding.etPassword, viewBinding.ivPlaintextPwd, viewBinding.ivDelPwd)
                // Example: an eight-letter new password sets the flag, but the button turns on
                // only if the confirmation has already reached eight.
                if (viewBinding.etPassword.text.toString().trim { it <= ' ' }.length >= 8) {
                    passwordLengthOk = true
                    if (confirmLengthOk) {
                        enableSubmit()
                    }
                } else {
                    disableSubmit()
                    passwordLengthOk = false
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
        viewBinding.etConfirmPassword.addTextChangedListener(object : TextWatcher {

            override fun afterTextChanged(s: Editable) {
                updateIconVisibility(viewBinding.etConfirmPassword, viewBinding.ivPlaintextConfirmPwd, viewBinding.ivDelConfirmPwd)
                if (viewBinding.etConfirmPassword.text.toString().trim { it <= ' ' }.length >= 8) {
                    confirmLengthOk = true
                    if (passwordLengthOk) {
                        enableSubmit()
                    }
                } else {
                    disableSubmit()
                    confirmLengthOk = false
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
    }

    /**
     * Shows the toggle and delete icons only while the untrimmed text is non-empty, so a field of
     * only spaces keeps them visible. A null deleteView skips only its own update.
     */
    private fun updateIconVisibility(pwdView: AppCompatEditText?, visibleView: ImageView, deleteView: ImageView?) {
        if (pwdView == null) {
            return
        }
        if (pwdView.text.toString().isEmpty()) {
            visibleView.visibility = View.GONE
        } else {
            visibleView.visibility = View.VISIBLE
        }
        if (deleteView == null) {
            return
        }
        if (pwdView.text.toString().isNotEmpty()) {
            deleteView.visibility = View.VISIBLE
        } else {
            deleteView.visibility = View.GONE
        }
    }

    /**
     * The enabled state and background drawable change together, so the button looks disabled
     * exactly when it ignores taps.
     */
    private fun disableSubmit() {
        viewBinding.tvChangePassword.isEnabled = false
        viewBinding.tvChangePassword.setBackgroundResource(com.talbera.basic.R.drawable.basic_theme_bg_btn_unable)
    }

    private fun enableSubmit() {
        viewBinding.tvChangePassword.isEnabled = true
        viewBinding.tvChangePassword.setBackgroundResource(com.talbera.basic.R.drawable.basic_theme_bg_btn_enable)
    }

}
