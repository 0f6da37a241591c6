/*
 * Lets the user type a new password twice, checks it on the device, encrypts it and passes it to a
 * view model, then closes with RESULT_OK once the view model reports success. Text watchers on
 * both fields keep each field's show and clear icons in step with its content. They enable the
 * submit button only while both trimmed entries are at least 8 characters long. Submitting runs
 * three checks in order, then sends at most one request at a time under canSubmit. Success, error
 * and loading events come back through LiveData that onCreate starts observing.
 */
package com.talbera.user.activity

import android.app.Activity
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import androidx.lifecycle.ViewModelProvider
import com.talbera.basic.R
import com.talbera.basic.data.http.encrypt.EncryptUtil
import com.talbera.basic.helper.StringHelper
import com.talbera.bizlibrary.activity.BaseTitleActivity
import com.talbera.bizlibrary.utils.EventObserver
import com.talbera.libutil.listener.OnNotDoubleClickListener
import com.talbera.libutil.sys.InputMethodUtil
import com.talbera.libutil.uiutil.widget.ToastHelper
import com.talbera.user.databinding.UserActivitySetPasswordBinding
import com.talbera.user.viewmodel.PasswordModel
import com.talbera.user.viewmodel.UserViewModelFactory

class SetPasswordActivity : BaseTitleActivity() {
    private lateinit var viewBinding: UserActivitySetPasswordBinding

    /**
     * Built on first access, which is the observeViewModel call in onCreate, so the view model is
     * created during onCreate.
     */
    private val viewModel by lazy {
        ViewModelProvider(this, UserViewModelFactory(this)).get(PasswordModel::class.java)
    }
    /**
     * Blocks repeat requests while one is in flight. Only the error event sets it back to
     * true; the success event finishes the activity instead.
     */
    private var canSubmit = true

    override fun getContentLayout(): View {
        return viewBinding.root
    }

    /**
     * Hides the keyboard before the base class handles back, so the soft input does not stay open
     * over the screen underneath.
     */
    override fun onBackPressed() {
        InputMethodUtil.hideActivitySoftInput(this)
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The binding must exist before the base class asks for the content layout
        viewBinding = UserActivitySetPasswordBinding.inflate(layoutInflater)
        super.onCreate(savedInstanceState)
        setTitleBar(com.talbera.user.R.string.user_set_password)
        initView()
        observeViewModel()
    }

    private fun initView() {
        viewBinding.apply {
            actPsw.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                }

                // Each change checks both fields, so the button state never depends on which field
                // was typed in last. trim { it <= ' ' } strips spaces and control characters at
                // both ends, so "  abcd123 " counts as 7 and keeps the button disabled. The gate
                // checks length only; the rule and the match are checked in submit.
                override fun afterTextChanged(s: Editable) {
                    refreshPasswordIcons(actPsw, ivVisiblePsw, ivDeletePsw)
                    if (actPswAffirm.text.toString().trim { it <= ' ' }.length >= 8 && actPsw.text.toString()
                            .trim { it <= ' ' }.length >= 8
                    ) {
                        onPasswordValid()
                    } else {
                        onPasswordInvalid()
                    }
                }
            })
            actPswAffirm.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable) {
                    // Same gate as the first field, evaluated the same way from this side.
                    refreshPasswordIcons(actPswAffirm, ivVisiblePswAffirm, ivDeletePswAffirm)
                    if (actPswAffirm.text.toString().trim { it <= ' ' }.length >= 8 && actPsw.text.toString()
                            .trim { it <= ' ' }.length >= 8
                    ) {
                        onPasswordValid()
                    } else {
                        onPasswordInvalid()
                    }
                }
            })

            tvSetPsw.setOnClickListener(object : OnNotDoubleClickListener() {
                override fun onNotDoubleClick(view: View?) {
                    submit()
                }
            })

            ivDeletePsw.setOnClickListener(object : OnNotDoubleClickListener() {
                override fun onNotDoubleClick(view: View?) {
                    deletePasswordInput(actPsw, ivVisiblePsw)
                }
            })
            ivVisiblePsw.setOnClickListener(object : OnNotDoubleClickListener() {
                override fun onNotDoubleClick(view: View?) {
                    togglePasswordVisible(actPsw, ivVisiblePsw)
                }
            })
            ivDeletePswAffirm.setOnClickListener(object : OnNotDoubleClickListener() {
                override fun onNotDoubleClick(view: View?) {
                    deletePasswordInput(actPswAffirm, ivVisiblePswAffirm)
                }
            })
            ivVisiblePswAffirm.setOnClickListener(object : OnNotDoubleClickListener() {
                override fun onNotDoubleClick(view: View?) {
                    togglePasswordVisible(actPswAffirm, ivVisiblePswAffirm)
                }
            })
        }
    }

    /**
     * setText("") fires the field's watcher, which runs refreshPasswordIcons on the now-empty text
     * and hides both icons after the VISIBLE set here; it also disables the button. The method
     * does nothing if either view is null.
     */
    private fun deletePasswordInput(pswView: AutoCompleteTextView?, visibleView: ImageView?) {
        if (pswView != null && visibleView != null) {
            visibleView.visibility = View.VISIBLE
            pswView.setText("")
        }
    }

    /**
     * Inside the nested apply, inputType, text and setSelection resolve to pswView because
     * ImageView has none of them, while setImageResource resolves to visibleView. Only the exact
     * visible-password type switches back to hidden; any other type, including the one from the
     * layout, switches to visible. Moving the selection to text.length leaves the cursor at the
     * end after the type changes.
     */
    private fun togglePasswordVisible(pswView: AutoCompleteTextView?, visibleView: ImageView?) {
        pswView?.apply {
            visibleView?.apply {
                if (inputType == (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
                    inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT
                    setImageResource(com.talbera.user.R.mipmap.user_ic_password_gone)
                    setSelection(text.length)
                } else {
                    inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    setImageResource(com.talbera.user.R.mipmap.user_ic_password_visible)
                    setSelection(text.length)
                }
            }
        }
    }

    /**
     * Both icons depend only on whether the raw text is empty, so a field holding only spaces
     * still shows them, even though the length gate trims it.
     */
    private fun refreshPasswordIcons(
        pwdView: AutoCompleteTextView,
        visibleView: ImageView,
        deleteView: ImageView
    ) {
        visibleView.visibility = if (pwdView.text.toString().isEmpty()) {
            View.GONE
        } else {
            View.VISIBLE
        }
        deleteView.visibility = if (pwdView.text.toString().isNotEmpty()) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    /**
     * Enabled state and background always change together, so the look matches whether the button
     * takes clicks.
     */
    private fun onPasswordValid() {
        viewBinding.tvSetPsw.apply {
            isEnabled = true
            setBackgroundResource(R.drawable.basic_theme_bg_btn_enable)
        }
    }

    private fun onPasswordInvalid() {
        viewBinding.tvSetPsw.apply {
            isEnabled = false
            setBackgroundResource(R.drawable.basic_theme_bg_btn_unable)
        }
    }

    private fun observeViewModel() {
        viewModel.run {
            // On success canSubmit stays false, because the activity finishes and the caller gets
            // RESULT_OK.
            setPasswordSuccess().observe(this@SetPasswordActivity, EventObserver {
                ToastHelper.show(resources.getString(com.talbera.user.R.string.user_succeed_set_password))
                setResult(Activity.RESULT_OK)
                finish()
            })
            // Shows the error payload as given and lets the user submit again.
            setPasswordError().observe(this@SetPasswordActivity, EventObserver {
                ToastHelper.show(it)
                canSubmit = true
            })
            // Each loading event switches the base class's loading indicator on or off.
            loadingLiveData.observe(this@SetPasswordActivity, EventObserver {
                if (it) this@SetPasswordActivity.startLoad() else this@SetPasswordActivity.endLoad()
            })
        }
    }

    /**
     * The checks use the untrimmed text, unlike the button gate. Because let is inline, each
     * return leaves submit itself after showing its message.
     */
    fun submit() {
        "".let {
            val firstPsd = viewBinding.actPsw.text.toString()
            val secondPsd = viewBinding.actPswAffirm.text.toString()
            if (firstPsd.isEmpty()) {
                ToastHelper.show(resources.getString(com.talbera.user.R.string.user_must_fill_in_password))
                return
            }
            // Only the first entry is checked against the rule; the second must then match it
            // exactly.
            if (!StringHelper.checkPassWordNO(firstPsd)) {
                ToastHelper.show(resources.getString(com.talbera.user.R.string.user_check_password_rule))
                return
            }
            if (secondPsd != firstPsd) {
                ToastHelper.show(resources.getString(com.talbera.user.R.string.user_password_and_confirm_inconsistent))
                return
            }
            // Encryption happens before the canSubmit check, so it runs even when a request is
            // already in flight; only the encrypted value reaches the view model.
            val encryptedPsd = EncryptUtil.instance().publicEncrypt(firstPsd)
            // Cleared before the call and restored only by the error event, so repeated taps while
            // a request is pending send nothing.
            if (canSubmit) {
                canSubmit = false
                viewModel.setMemberPassword(encryptedPsd)
            }
        }
    }
}
