/*
 * Prefills the current nickname and shows the toolbar's function text as Save. clickFunction sends
 * the trimmed nickname through PersonalModel. Success shows a toast, returns RESULT_OK and
 * finishes; errors and loading come from the model's events.
 */
package com.talbera.user.activity

import android.app.Activity
import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.talbera.bizlibrary.activity.BaseTitleActivity
import com.talbera.bizlibrary.utils.EventObserver
import com.talbera.libutil.uiutil.widget.ToastHelper
import com.talbera.user.R
import com.talbera.user.databinding.UserActivityModifyNicknameBinding
import com.talbera.user.viewmodel.PersonalModel
import com.talbera.user.viewmodel.UserViewModelFactory

/**
 * Edits the nickname (extra "nickname", the current one); Save sends it.
 */
class ModifyNicknameActivity : BaseTitleActivity() {
    private lateinit var viewBinding: UserActivityModifyNicknameBinding
    /**
     * Created on first use, which comes after super.onCreate.
     */
    private val viewModel by lazy { ViewModelProvider(this, UserViewModelFactory(this))[PersonalModel::class.java] }

    override fun getContentLayout(): View = viewBinding.root

    override fun onCreate(savedInstanceState: Bundle?) {
        viewBinding = UserActivityModifyNicknameBinding.inflate(layoutInflater)
        super.onCreate(savedInstanceState)
        setTitleBar(R.string.user_nickname)
        // The base toolbar's function text becomes the visible Save action.
        baseViewBinding.layoutToolbar.tvFunction.visibility = View.VISIBLE
        baseViewBinding.layoutToolbar.tvFunction.setText(R.string.user_save)
        // A missing extra leaves the field empty.
        viewBinding.etNickname.setText(intent.getStringExtra("nickname"))
        viewModel.updateUserSuccessLiveData().observe(this, EventObserver {
            ToastHelper.show(getString(R.string.user_update_user_data_success))
            setResult(Activity.RESULT_OK)
            finish()
        })
        viewModel.updateUserErrorLiveData().observe(this, EventObserver { ToastHelper.show(it) })
        viewModel.loadingLiveData.observe(this, EventObserver { if (it) startLoad() else endLoad() })
    }

    override fun clickFunction() {
        val nickname = viewBinding.etNickname.text.toString().trim()
        // A nickname that is blank after trimming is refused with a hint.
        if (nickname.isEmpty()) {
            ToastHelper.show(getString(R.string.user_enter_nickname))
        } else {
            // uploadUserIcon gets null as its first argument and only the nickname.
            viewModel.uploadUserIcon(null, nickname)
        }
    }
}
