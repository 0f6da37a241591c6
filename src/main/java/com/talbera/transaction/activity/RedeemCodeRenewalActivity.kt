/*
 * Lets the user type or paste redeem codes, one per line, and renew the cloud phones already
 * chosen elsewhere by exchanging those codes through RedeemCodeUseModel. onCreate copies the
 * shared selection, stops with a toast if it is empty, and then wires the views and the view-model
 * observers. Every text edit goes through a watcher that breaks long lines into 16-character
 * chunks and then rebuilds codeList, codeCount and the comma-joined codeText, which the confirm
 * button reads. On confirm, codes and device ids are cut to equal counts and sent. The exchange
 * result then decides whether to show a dialog, open the redeem record screen or clear the input.
 */
package com.talbera.transaction.activity

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.RelativeLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.ViewModelProvider
import com.talbera.basic.adapter.InstanceItem
import com.talbera.basic.bean.InstanceBean
import com.talbera.basic.global.GlobalData
import com.talbera.basic.global.GlobalJumpUtil
import com.talbera.basic.helper.InsDataHelper
import com.talbera.basic.utils.DeepCopyUtils
import com.talbera.bizlibrary.activity.BaseTitleActivity
import com.talbera.bizlibrary.adapter.AdapterItem2
import com.talbera.bizlibrary.adapter.BaseRvAdapter2
import com.talbera.bizlibrary.dialog.CommonDialog
import com.talbera.bizlibrary.dialog.DialogButtonModel
import com.talbera.bizlibrary.utils.EventObserver
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.libutil.commonutil.Clog
import com.talbera.libutil.uiutil.widget.ToastHelper
import com.talbera.transaction.R
import com.talbera.transaction.databinding.TransactionActivityRedeemCodeRenewalBinding
import com.talbera.transaction.dialog.RedeemResultDialog
import com.talbera.transaction.viewmodel.RedeemCodeUseModel
import com.talbera.transaction.viewmodel.TransactionViewModelFactory
import com.talbera.basic.R as BasicR
import com.app.biz_variety.R as VarietyR

class RedeemCodeRenewalActivity : BaseTitleActivity() {
    private lateinit var binding: TransactionActivityRedeemCodeRenewalBinding

    /**
     * Comma-joined trimmed codes, rebuilt on every edit by updateCodesFromText and possibly
     * shortened on confirm.
     */
    private var codeText: String = ""
    /**
     * Number of non-empty lines in the input, kept in step with codeText.
     */
    private var codeCount: Int = 0
    private var instanceList = mutableListOf<InstanceBean>()
    /**
     * Guards the text watcher against itself, since replacing the editable's text inside
     * afterTextChanged fires the watcher again.
     */
    private var updatingText = false
    private var listExpanded = false
    private val viewModel by lazy {
        ViewModelProvider(this, TransactionViewModelFactory(this))
            .get(RedeemCodeUseModel::class.java)
    }

    /**
     * Returns the binding root, so binding has to be set before the base class asks for the
     * content layout.
     */
    override fun getContentLayout(): View {
        return binding.root
    }

    /**
     * The bottom bar handles the navigation-bar inset itself in setupBottomBarInsets.
     */
    override fun shouldApplyNavigationBarInsets(): Boolean {
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Inflated before super.onCreate because getContentLayout reads the lateinit binding,
        // which would throw if read before assignment.
        binding = TransactionActivityRedeemCodeRenewalBinding.inflate(layoutInflater)
        super.onCreate(savedInstanceState)
        setTitleBar(
            null, resources.getString(BasicR.string.basic_cloud_phone) + resources.getString(
                BasicR.string.basic_renew
            ), rightIcon = BasicR.drawable.basic_ic_reminder
        )
        // The shared selection is cleared when this screen finishes, so only this screen, or its
        // recreation, uses it.
        instanceList = DeepCopyUtils.deepCopyList(GlobalData.selectInstanceList)
        // Without selected devices there is nothing to renew, so the screen closes right away and
        // skips initView and the observers.
        if (instanceList.isEmpty()) {
            ToastHelper.show(resources.getString(BasicR.string.basic_data_exception_cloud_phone))
            finish()
            return
        }
        Clog.d(TAG, "onCreate mInstanceList：${instanceList.size}")
        initView()
        observeViewModel()
    }

    private fun initView() {
        binding.apply {
            // The label starts at a count of zero, and updateCodesFromText rewrites the count
            // after each edit.
            this.codeTag.text = resources.getString(R.string.transaction_code)
                .format(resources.getString(BasicR.string.basic_function_redeem)) + "（0）"

            // The hint from the layout carries a format placeholder that is filled with the redeem
            // label.
            editCode.hint =
                editCode.hint.toString().format(resources.getString(BasicR.string.basic_function_redeem))

            editCode.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int,
                ) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(editable: Editable?) {
                    // Skips the nested callback caused by splitEditableLines replacing the text,
                    // so the codes are parsed once per user edit.
                    if (updatingText || editable == null) return
                    updatingText = true
                    splitEditableLines(editable)
                    updateCodesFromText(editable.toString())
                    updatingText = false
                }

            })

            tvSelectTag.text = resources.getString(BasicR.string.basic_selected_device_count)
                .format(instanceList.size)

            // listExpanded starts false here, so this always sets the collapsed arrow when the
            // view is first set up.
            if (listExpanded) {
                imgSelectTag.setImageResource(BasicR.mipmap.basic_ic_unfold_down)
            } else {
                imgSelectTag.setImageResource(BasicR.mipmap.basic_ic_unfold_up)
            }

            // The label and the arrow run the same toggle, so a tap on either flips the list and
            // the divider between visible and gone.
            tvSelectTag.setOnClickListener {
                listExpanded = !listExpanded
                if (listExpanded) {
                    imgSelectTag.setImageResource(BasicR.mipmap.basic_ic_unfold_down)
                    selectList.visibility = View.VISIBLE
                    lineInstanceList.visibility = View.VISIBLE
                } else {
                    imgSelectTag.setImageResource(BasicR.mipmap.basic_ic_unfold_up)
                    selectList.visibility = View.GONE
                    lineInstanceList.visibility = View.GONE
                }
            }

            imgSelectTag.setOnClickListener {
                listExpanded = !listExpanded
                if (listExpanded) {
                    imgSelectTag.setImageResource(BasicR.mipmap.basic_ic_unfold_down)
                    selectList.visibility = View.VISIBLE
                    lineInstanceList.visibility = View.VISIBLE
                } else {
                    imgSelectTag.setImageResource(BasicR.mipmap.basic_ic_unfold_up)
                    selectList.visibility = View.GONE
                    lineInstanceList.visibility = View.GONE
                }
            }

            confirmed.setOnFilterFastClickListener {
                // The raw text is checked, so input made only of whitespace or blank lines is
                // refused before any count checks.
                if (binding.editCode.text.toString().isBlank()) {
                    ToastHelper.show(
                        resources.getString(R.string.transaction_code_cannot_empty)
                        .format(
                            resources.getString(BasicR.string.basic_function_redeem)
                        )
                    )
                    return@setOnFilterFastClickListener
                }

                // The 200-code limit is checked on the full count, before the codes are matched to
                // the devices.
                if (codeCount > 200){
                    ToastHelper.show(
                        resources.getString(R.string.transaction_code_code_exceed_num_tip)
                            .format("200")
                    )
                    return@setOnFilterFastClickListener
                }

                var insIds = InsDataHelper.getInsIds(instanceList)

                // Pair codes with devices one to one, dropping the surplus on either side
                if (codeCount > instanceList.size){
                    // Example: 5 codes and 3 devices send only the first 3 codes with all 3 ids,
                    // and 2 codes with 3 devices send both codes with the ids of the first 2
                    // devices. codeCount is at least 1 here, because the text is not blank.
                    codeText = codeText.split(",").subList(
                        0,
                        instanceList.size
                    ).joinToString(",")
                } else if (codeCount < instanceList.size){
                    insIds = InsDataHelper.getInsIds(instanceList.subList(0, codeCount))
                }

                viewModel.exchangeCPhone(
                    codeText.trim(),
                    "1",
                    insIds,
                    ""
                )
            }

            setupBottomBarInsets()

            // The adapter is built on the same instanceList that the confirm button reads, so it
            // shows the devices that will be renewed.
            selectList.adapter = object : BaseRvAdapter2<InstanceBean>(instanceList) {
                override fun onCreateItem(viewType: Int): AdapterItem2<InstanceBean> {
                    return InstanceItem(null)
                }
            }
        }
    }

    // Breaks every line longer than 16 characters into 16-character lines
    private fun splitEditableLines(editable: Editable) {
        // Only the positions of newlines matter here, and spaces within a line count toward the
        // 16-character limit.
        val lines = editable.toString().split("\n").toMutableList()
        var changed = false

        // Walks backwards so that inserting the chunks at index i does not shift the lines that
        // are still to be checked.
        for (i in lines.indices.reversed()) {
            if (lines[i].length > 16) {
                val splitList = splitByLength(lines[i])
                lines.removeAt(i)
                lines.addAll(i, splitList)
                changed = true
            }
        }

        if (changed) {
            val newText = lines.joinToString("\n")
            // Replacing the whole text moves the cursor and fires the watcher again, which the
            // updatingText flag stops.
            editable.replace(0, editable.length, newText)
        }
    }

    /**
     * Example: a 40-character line gives chunks of 16, 16 and 8 characters, and a line of exactly
     * 32 gives two chunks of 16 with no empty tail.
     */
    private fun splitByLength(line: String): MutableList<String> {
        val chunks = mutableListOf<String>()
        var rest = line
        while (rest.length > 16) {
            chunks.add(rest.substring(0, 16))
            rest = rest.substring(16)
        }
        if (rest.isNotEmpty()) chunks.add(rest)
        return chunks
    }

    private fun updateCodesFromText(fullText: String) {
        // Rebuilt from scratch on each edit, so deleted lines drop out. Each line is trimmed, and
        // lines that are empty after trimming are skipped, so they are not counted as codes.
        codeList.clear()
        fullText.split("\n").forEach {
            val code = it.trim()
            if (code.isNotEmpty()) {
                codeList.add(code)
            }
        }
        binding.codeTag.text = resources.getString(R.string.transaction_code)
            .format(resources.getString(BasicR.string.basic_function_redeem)) + "（${codeList.size}）"

        codeCount = codeList.size
        codeText = codeList.joinToString(",")
    }

    private val TAG = "InsSharingActivity"
    private val codeList = mutableListOf<String>()

    private fun setupBottomBarInsets() {
        val bottomBar = binding.llBottomBar
        // The bottom margin takes the larger of the navigation-bar and keyboard insets, which
        // keeps the confirm bar above the keyboard while it is open and above the navigation bar
        // otherwise.
        ViewCompat.setOnApplyWindowInsetsListener(bottomBar) { view, insets ->
            val navBarInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
            val imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime())
            val layoutParams = view.layoutParams as RelativeLayout.LayoutParams
            layoutParams.bottomMargin = maxOf(navBarInsets.bottom, imeInsets.bottom)
            view.layoutParams = layoutParams
            insets
        }
        // Asks for a new inset pass so that the listener runs once even before the insets next
        // change.
        ViewCompat.requestApplyInsets(bottomBar)
    }

    private fun observeViewModel() {
        viewModel.apply {
            exchangeResultLiveData().observe(this@RedeemCodeRenewalActivity, EventObserver {
                // A mix of successes and failures shows the result dialog, and its callback opens
                // the record screen for the successful items and closes this screen.
                if (!it.successList.isNullOrEmpty() && !it.failList.isNullOrEmpty()) {
                    RedeemResultDialog(it) {
                        GlobalJumpUtil.launchRedeemCodeRecordActivity(
                            this@RedeemCodeRenewalActivity, it.successList
                        )
                        this@RedeemCodeRenewalActivity.finish()
                    }.show(supportFragmentManager)
                } else if (!it.successList.isNullOrEmpty()) {
                    ToastHelper.show(
                        resources.getString(R.string.transaction_redeem_success_count)
                            .format(it.successList.size)
                    )
                    GlobalJumpUtil.launchRedeemCodeRecordActivity(
                        this@RedeemCodeRenewalActivity, it.successList
                    )
                    this@RedeemCodeRenewalActivity.finish()
                } else {
                    // Reached when successList is null or empty, including when both lists are
                    // empty. The dialog callback clears the input, which through the watcher also
                    // resets the codes and the count.
                    RedeemResultDialog(it) {
                        binding.editCode.setText("")
                    }.show(supportFragmentManager)
                }
            })
            toastLiveData().observe(this@RedeemCodeRenewalActivity, EventObserver {
                ToastHelper.show(it)
            })

            // Each loading event starts or ends the base class loading indicator.
            loadingLiveData.observe(this@RedeemCodeRenewalActivity, EventObserver {
                if (it) {
                    this@RedeemCodeRenewalActivity.startLoad()
                } else {
                    this@RedeemCodeRenewalActivity.endLoad()
                }
            })
        }

    }

    /**
     * Opens the usage rules in a single-button dialog. The rule text takes five format arguments,
     * the redeem label four times and the app name once, in the order the string expects.
     */
    override fun clickFunction() {
        CommonDialog.create {
            title = resources.getString(R.string.transaction_redeem_code_instructions_use)
                .format(
                    resources.getString(BasicR.string.basic_function_redeem)
                )
            description = resources.getString(R.string.transaction_redeem_code_rule).format(
                resources.getString(BasicR.string.basic_function_redeem),
                resources.getString(BasicR.string.basic_function_redeem),
                resources.getString(BasicR.string.basic_function_redeem),
                resources.getString(VarietyR.string.var_app_name),
                resources.getString(BasicR.string.basic_function_redeem)
            )
            confirmText = resources.getString(BasicR.string.basic_i_known)
            styleModel = DialogButtonModel.SINGLE_BUTTON
        }.show(supportFragmentManager)
    }
}
