/*
 * Lets the user enter redeem codes one per line, pick an optional OS version, and submit them
 * through RedeemCodeUseModel. A text watcher wraps any line longer than 16 characters and, after
 * every edit, re-parses the text into codeList, codeCount and codeText. The confirm button reads
 * those parsed fields rather than the raw text. Results arrive as one-shot events. Partial success
 * shows a dialog that leads to the record screen. Full success shows a toast and opens that screen
 * directly. No success shows a dialog that clears the input.
 */
package com.talbera.transaction.activity

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.talbera.basic.bean.ConfigBean
import com.talbera.basic.global.GlobalData
import com.talbera.basic.global.GlobalJumpUtil
import com.talbera.bizlibrary.activity.BaseTitleActivity
import com.talbera.bizlibrary.adapter.BaseRvAdapter2
import com.talbera.bizlibrary.dialog.CommonDialog
import com.talbera.bizlibrary.dialog.DialogButtonModel
import com.talbera.bizlibrary.utils.EventObserver
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.libutil.uiutil.widget.ToastHelper
import com.talbera.transaction.R
import com.talbera.transaction.adapter.OsVersionItem
import com.talbera.transaction.databinding.TransactionActivityRedeemCodeAddBinding
import com.talbera.transaction.dialog.RedeemResultDialog
import com.talbera.transaction.viewmodel.RedeemCodeUseModel
import com.talbera.transaction.viewmodel.TransactionViewModelFactory

class RedeemCodeAddActivity : BaseTitleActivity() {
    private lateinit var viewBinding: TransactionActivityRedeemCodeAddBinding
    /**
     * Created on first access, which is in observeViewModel after initView; the factory is given
     * this activity.
     */
    private val viewModel: RedeemCodeUseModel by lazy {
        ViewModelProvider(
            this,
            TransactionViewModelFactory(this)
        )[RedeemCodeUseModel::class.java]
    }

    /**
     * Trimmed codes from the last parse joined by commas; this, not the raw text, is what confirm
     * submits.
     */
    private var codeText: String = ""
    /**
     * Number of non-blank lines from the last parse, checked against the 200 limit on confirm.
     */
    private var codeCount: Int = 0
    private val codeList = ArrayList<String>()
    /**
     * True while afterTextChanged rewrites the Editable; the rewrite fires the watcher again, and
     * this flag makes that nested call return at once.
     */
    private var isEditing = false
    private var osVersionAdapter: BaseRvAdapter2<ConfigBean>? = null
    /**
     * An empty string means no OS version is chosen; OsVersionItemCallback reads and toggles it,
     * and it is passed unchanged to exchangeCPhone.
     */
    internal var selectedOsVersion = ""

    override fun getContentLayout(): View {
        return viewBinding.root
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Inflated before super.onCreate because getContentLayout dereferences this lateinit
        // binding, and any call to it before this line would throw.
        viewBinding = TransactionActivityRedeemCodeAddBinding.inflate(layoutInflater)
        super.onCreate(savedInstanceState)
        setTitleBar(
            null,
            resources.getString(com.talbera.basic.R.string.basic_subscribe_cloud_phone),
            null,
            null,
            com.talbera.basic.R.drawable.basic_ic_reminder
        )
        initView()
        observeViewModel()
    }

    private fun initOsVersionList() {
        val configOsList = GlobalData.getConfigOsList()
        // With no configured OS versions the section is hidden and osVersionAdapter stays null.
        if (configOsList.isEmpty()) {
            viewBinding.llOsVersion.visibility = View.GONE
            return
        }
        viewBinding.llOsVersion.visibility = View.VISIBLE
        val spacing = resources.getDimensionPixelSize(com.talbera.basic.R.dimen.basic_item_spacing)
        val line = androidx.core.content.ContextCompat.getColor(this, com.talbera.bizlibrary.R.color.base_translucent)
        viewBinding.rvOsVersion.addItemDecoration(
            com.talbera.bizlibrary.widget.LinearItemDecoration(
                0, spacing, line
            )
        )
        // Each item gets a callback bound to this adapter, so tapping an item redraws this list.
        osVersionAdapter = object : BaseRvAdapter2<ConfigBean>(configOsList) {
            override fun onCreateItem(viewType: Int) =
                OsVersionItem(OsVersionItemCallback(this@RedeemCodeAddActivity, this))
        }
        viewBinding.rvOsVersion.adapter = osVersionAdapter
    }

    private fun observeViewModel() {
        viewModel.exchangeResultLiveData().observe(this, EventObserver { response ->
            if (!response.successList.isNullOrEmpty() && !response.failList.isNullOrEmpty()) {
                // Both lists are non-empty, so this is partial success; the dialog's callback
                // opens the record screen with only the successful codes, then closes this screen.
                val dialog = RedeemResultDialog(response) {
                    GlobalJumpUtil.launchRedeemCodeRecordActivity(
                        this@RedeemCodeAddActivity, response.successList
                    )
                    this@RedeemCodeAddActivity.finish()
                }
                dialog.show(this.supportFragmentManager)
            } else if (!response.successList.isNullOrEmpty()) {
                // All codes succeeded; for example, 3 codes fill the success-count message with 3,
                // then the record screen opens and this screen finishes.
                val msg = String.format(
                    resources.getString(R.string.transaction_redeem_success_count),
                    response.successList!!.size
                )
                ToastHelper.show(msg)
                GlobalJumpUtil.launchRedeemCodeRecordActivity(
                    this@RedeemCodeAddActivity, response.successList
                )
                this@RedeemCodeAddActivity.finish()
            } else {
                // No successes, whether from failures alone or from both lists being empty; the
                // dialog's callback clears the input so the user can retry.
                val dialog = RedeemResultDialog(response) {
                    viewBinding.editCode.setText("")
                }
                dialog.show(this.supportFragmentManager)
            }
        })
        viewModel.toastLiveData().observe(this, EventObserver { message ->
            ToastHelper.show(message)
        })
        // Each true event starts the base loader and each false event ends it.
        viewModel.loadingLiveData.observe(this, EventObserver { showLoading ->
            if (showLoading) {
                this.startLoad()
            } else {
                this.endLoad()
            }
        })
    }

    private fun initView() {
        // Starts the counter at （0）; parseCodes rewrites this same label with the live count.
        viewBinding.codeTag.text = "${
            String.format(
                resources.getString(R.string.transaction_code),
                resources.getString(com.talbera.basic.R.string.basic_function_redeem)
            )
        }（0）"
        initOsVersionList()
        // The layout's hint is a format pattern, and the redeem function name is substituted into
        // it.
        viewBinding.editCode.hint = String.format(
            viewBinding.editCode.hint.toString(),
            resources.getString(com.talbera.basic.R.string.basic_function_redeem)
        )
        viewBinding.editCode.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: android.text.Editable?) {
                // Guards against re-entry while the text is rewritten below
                if (isEditing) return
                s?.let {
                    // Set before the rewrite because splitLongLines replaces the Editable, which
                    // re-enters this method.
                    isEditing = true
                    splitLongLines(it)
                    // Parses after wrapping, so the count reflects the 16-character pieces, not
                    // the lines as typed.
                    parseCodes(it.toString())
                    isEditing = false
                }
            }
        })

        viewBinding.confirmed.setOnFilterFastClickListener {
            // Checks the raw text, so empty or whitespace-only input is rejected before the parsed
            // fields are used.
            if (viewBinding.editCode.text.toString().isBlank()) {
                val msg = String.format(
                    resources.getString(R.string.transaction_code_cannot_empty),
                    resources.getString(com.talbera.basic.R.string.basic_function_redeem)
                )
                ToastHelper.show(msg)
            } else if (codeCount > 200) {
                // More than 200 parsed codes are refused; exactly 200 goes through.
                val msgPattern = resources.getString(R.string.transaction_code_code_exceed_num_tip)
                val msg = String.format(msgPattern, "200")
                ToastHelper.show(msg)
            } else {
                // Codes are sent as one comma-separated string, and the two middle arguments are
                // fixed values.
                viewModel.exchangeCPhone(codeText.trim(), "0", "", selectedOsVersion)
            }
        }
        setupBottomBarInsets()
    }

    /**
     * Answers false; the bottom bar's insets are handled by setupBottomBarInsets instead.
     */
    override fun shouldApplyNavigationBarInsets(): Boolean = false

    private fun setupBottomBarInsets() {
        // Keeps the bottom bar above the navigation bar or the keyboard, whichever is taller
        androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(
            viewBinding.llBottomBar
        ) { view, windowInsets ->
            val navInsets = windowInsets.getInsets(
                androidx.core.view.WindowInsetsCompat.Type.navigationBars()
            )
            val imeInsets = windowInsets.getInsets(
                androidx.core.view.WindowInsetsCompat.Type.ime()
            )
            // For example, a 48px navigation bar with an 800px keyboard gives 800; with the
            // keyboard hidden, the ime inset is 0, so 48 is used.
            val bottomInset = maxOf(navInsets.bottom, imeInsets.bottom)
            // Requires the bottom bar's parent to be a RelativeLayout; otherwise this cast throws
            // ClassCastException.
            val params = view.layoutParams as android.widget.RelativeLayout.LayoutParams
            params.bottomMargin = bottomInset
            view.layoutParams = params
            // Insets are returned unconsumed, so other views still receive them.
            windowInsets
        }
        // Requests an insets pass now, so the margin is set without waiting for a later inset
        // change.
        androidx.core.view.ViewCompat.requestApplyInsets(viewBinding.llBottomBar)
    }

    /**
     * Shows a single-button instructions dialog whose rule text is filled with the redeem function
     * name in four places and the app name in the fourth.
     */
    override fun clickFunction() {
        val dialog = CommonDialog.create {
            this.title =
                String.format(resources.getString(R.string.transaction_redeem_code_instructions_use), resources.getString(
                    com.talbera.basic.R.string.basic_function_redeem
                ))
            this.description =
                String.format(resources.getString(R.string.transaction_redeem_code_rule), resources.getString(
                    com.talbera.basic.R.string.basic_function_redeem
                ), resources.getString(com.talbera.basic.R.string.basic_function_redeem), resources.getString(com.talbera.basic.R.string.basic_function_redeem), resources.getString(com.app.biz_variety.R.string.var_app_name), resources.getString(com.talbera.basic.R.string.basic_function_redeem))
            this.styleModel = DialogButtonModel.SINGLE_BUTTON
            this.confirmText = resources.getString(com.talbera.basic.R.string.basic_i_known)
        }
        dialog.show(this.supportFragmentManager)
    }

    // Breaks every line longer than 16 characters into 16-character lines
    private fun splitLongLines(editable: android.text.Editable) {
        val text = editable.toString()
        val lines =
            text.split("\n").toMutableList()
        var changed = false

        // Walks from the end, so inserting the split pieces at index i never shifts lines that
        // have not been visited yet.
        for (i in lines.indices.reversed()) {
            val line = lines[i]
            if (line.length > 16) {
                val splitLine = splitLine(line)
                lines.removeAt(i)
                lines.addAll(i, splitLine)
                changed = true
            }
        }

        if (changed) {
            // For example, a 20-character line becomes a 16-character line followed by a
            // 4-character line.
            val newText = lines.joinToString("\n")
            // Replacing the whole Editable fires the watcher again, and the isEditing flag cuts
            // that call short.
            editable.replace(0, editable.length, newText)
        }
    }

    /**
     * Cuts the line into 16-character chunks; 40 characters give 16, 16 and 8, while 32 characters
     * give exactly two 16s with no empty tail.
     */
    private fun splitLine(line: String): List<String> {
        val result = mutableListOf<String>()
        var remaining = line
        while (remaining.length > 16) {
            result.add(remaining.substring(0, 16))
            remaining = remaining.substring(16)
        }
        if (remaining.isNotEmpty()) {
            result.add(remaining)
        }
        return result
    }

    private fun parseCodes(fullText: String) {
        // Rebuilt from scratch on every edit; blank lines and surrounding spaces are dropped, and
        // duplicate codes are kept.
        codeList.clear()
        val lines = fullText.split("\n")
        for (line in lines) {
            val code = line.trim()
            if (code.isNotEmpty()) {
                codeList.add(code)
            }
        }

        viewBinding.codeTag.text = "${
            String.format(
                resources.getString(R.string.transaction_code),
                resources.getString(com.talbera.basic.R.string.basic_function_redeem)
            )
        }（${codeList.size}）"

        // Together with codeText, this is the parsed state the confirm button relies on after its
        // blank-text check.
        codeCount = codeList.size
        codeText = codeList.joinToString(",")
    }
}
