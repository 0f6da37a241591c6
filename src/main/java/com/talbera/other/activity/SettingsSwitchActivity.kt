/*
 * Shows one single-choice settings screen, picked by the "from" intent extra, with up to five rows
 * for image quality, preview clarity, preview display, idle-disconnect time or app language.
 * initView sets the title, shows as many rows as there are options, fills their labels and checks
 * the stored choice through updateCheckState. A tap on row N passes the zero-based index N-1 to
 * onItemClick, which writes that index or a value derived from it to MMKV and rechecks the boxes.
 * It then sets an OK result with "from" and "index", except in the paths that return early. A
 * language change also clears the activity stack and relaunches the main screen.
 */
package com.talbera.other.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.talbera.basic.data.network.AcceptLanguageResolver
import com.talbera.basic.global.GlobalJumpUtil
import com.talbera.basic.helper.SettingUtil
import com.talbera.bizlibrary.activity.BaseTitleActivity
import com.talbera.bizlibrary.utils.LanguageUtil
import com.talbera.libutil.commonutil.MMKVUtil
import com.talbera.libutil.listener.OnNotDoubleClickListener
import com.talbera.libutil.uiutil.ActivityStackMgr
import com.talbera.other.R
import com.talbera.other.databinding.OtherActivitySettingsSwitchBinding

/**
 * 说明：设置切换界面
 */

class SettingsSwitchActivity : BaseTitleActivity() {
    /**
     * Holds the "from" extra through a string template, so a missing extra becomes the text
     * "null". That matches no branch: titles, labels and checks stay as the layout defines them,
     * and taps only set a result.
     */
    private var type = ""

    private lateinit var binding: OtherActivitySettingsSwitchBinding

    override fun getContentLayout(): View {
        return binding.root
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // binding is assigned before super.onCreate because getContentLayout reads binding.root,
        // and touching an uninitialized lateinit property throws.
        binding = OtherActivitySettingsSwitchBinding.inflate(layoutInflater)
        super.onCreate(savedInstanceState)
        type = "${intent.getStringExtra("from")}"
        initView()
    }

    private fun initView() {
        // Each branch shows exactly as many rows as it has options and hides the rest, so only
        // indices below that count can reach onItemClick.
        when (type) {
            "player_image_quality" -> {
                setTitleBar(R.string.other_player_image_quality)
                binding.llSwitch1.visibility = View.VISIBLE
                binding.llSwitch2.visibility = View.VISIBLE
                binding.llSwitch3.visibility = View.VISIBLE
                binding.llSwitch4.visibility = View.VISIBLE
                binding.llSwitch5.visibility = View.VISIBLE
                binding.tvItem1.setText(com.talbera.basic.R.string.basic_auto)
                binding.tvItem2.setText(com.talbera.basic.R.string.basic_hd)
                binding.tvItem3.setText(com.talbera.basic.R.string.basic_sd)
                binding.tvItem4.setText(com.talbera.basic.R.string.basic_smooth)
                binding.tvItem5.setText(com.talbera.basic.R.string.basic_extreme)
                updateCheckState(SettingUtil.getPlayerImageQuality())
            }
            "preview_definition" -> {
                setTitleBar(R.string.other_preview_clarity)
                binding.llSwitch1.visibility = View.VISIBLE
                binding.llSwitch2.visibility = View.VISIBLE
                binding.llSwitch3.visibility = View.VISIBLE
                binding.llSwitch4.visibility = View.GONE
                binding.llSwitch5.visibility = View.GONE
                binding.tvItem1.setText(com.talbera.basic.R.string.basic_default)
                binding.tvItem2.setText(com.talbera.basic.R.string.basic_normal)
                binding.tvItem3.setText(com.talbera.basic.R.string.basic_hd)
                updateCheckState(SettingUtil.getPreviewQualityGrade())
            }
            "preview_show" -> {
                setTitleBar(R.string.other_preview_show)
                binding.llSwitch1.visibility = View.VISIBLE
                binding.llSwitch2.visibility = View.VISIBLE
                binding.llSwitch3.visibility = View.VISIBLE
                binding.llSwitch4.visibility = View.GONE
                binding.llSwitch5.visibility = View.GONE
                binding.tvItem1.setText(R.string.other_display)
                binding.tvItem2.setText(R.string.other_blank)
                binding.tvItem3.setText(R.string.other_wifi_display)
                updateCheckState(SettingUtil.getPreviewShowType())
            }
            "no_action_disconnect_control" -> {
                setTitleBar(R.string.other_no_action_disconnect_control)
                binding.llSwitch1.visibility = View.VISIBLE
                binding.llSwitch2.visibility = View.VISIBLE
                binding.llSwitch3.visibility = View.VISIBLE
                binding.llSwitch4.visibility = View.VISIBLE
                binding.llSwitch5.visibility = View.GONE
                // Labels are the number joined to the localized minute string. Rows 0 to 2 match
                // the 600, 1200 and 1800 second values stored in onItemClick, and row 3 stores -1.
                binding.tvItem1.text = "10" + resources.getString(com.talbera.basic.R.string.basic_minute)
                binding.tvItem2.text = "20" + resources.getString(com.talbera.basic.R.string.basic_minute)
                binding.tvItem3.text = "30" + resources.getString(com.talbera.basic.R.string.basic_minute)
                binding.tvItem4.setText(R.string.other_never)
                updateCheckState(SettingUtil.getDisconnectControlTime())
            }
            "language" -> {
                setTitleBar(R.string.other_language)
                binding.llSwitch1.visibility = View.VISIBLE
                binding.llSwitch2.visibility = View.VISIBLE
                binding.llSwitch3.visibility = View.VISIBLE
                binding.llSwitch4.visibility = View.GONE
                binding.llSwitch5.visibility = View.GONE
                binding.tvItem1.setText(resources.getString(R.string.other_follow_system))
                // Row order is follow system, Chinese, English, matching index 0, 1 and 2 in
                // changeLanguage.
                binding.tvItem2.text = "中文（简体）"
                binding.tvItem3.text = "English"
                updateCheckState(SettingUtil.getLanguageIndex())
            }
        }
        // Listeners are attached to all five rows for every type. Row position alone sets the
        // index, so labels and stored values must stay in the same order.
        binding.llSwitch1.setOnClickListener(object : OnNotDoubleClickListener() {
            override fun onNotDoubleClick(v: View?) {
                onItemClick(0)
            }
        })
        binding.llSwitch2.setOnClickListener(object : OnNotDoubleClickListener() {
            override fun onNotDoubleClick(v: View?) {
                onItemClick(1)
            }
        })
        binding.llSwitch3.setOnClickListener(object : OnNotDoubleClickListener() {
            override fun onNotDoubleClick(v: View?) {
                onItemClick(2)
            }
        })
        binding.llSwitch4.setOnClickListener(object : OnNotDoubleClickListener() {
            override fun onNotDoubleClick(v: View?) {
                onItemClick(3)
            }
        })
        binding.llSwitch5.setOnClickListener(object : OnNotDoubleClickListener() {
            override fun onNotDoubleClick(v: View?) {
                onItemClick(4)
            }
        })
    }

    /**
     * Works as a radio group: exactly one box is checked and the other four are cleared. An index
     * outside 0..4 matches no branch and leaves every box unchanged.
     */
    private fun updateCheckState(index: Int) {
        when (index) {
            0 -> {
                binding.cbSwitch1.isChecked = true
                binding.cbSwitch2.isChecked = false
                binding.cbSwitch3.isChecked = false
                binding.cbSwitch4.isChecked = false
                binding.cbSwitch5.isChecked = false
            }
            1 -> {
                binding.cbSwitch1.isChecked = false
                binding.cbSwitch2.isChecked = true
                binding.cbSwitch3.isChecked = false
                binding.cbSwitch4.isChecked = false
                binding.cbSwitch5.isChecked = false
            }
            2 -> {
                binding.cbSwitch1.isChecked = false
                binding.cbSwitch2.isChecked = false
                binding.cbSwitch3.isChecked = true
                binding.cbSwitch4.isChecked = false
                binding.cbSwitch5.isChecked = false
            }
            3 -> {
                binding.cbSwitch1.isChecked = false
                binding.cbSwitch2.isChecked = false
                binding.cbSwitch3.isChecked = false
                binding.cbSwitch4.isChecked = true
                binding.cbSwitch5.isChecked = false
            }
            4 -> {
                binding.cbSwitch1.isChecked = false
                binding.cbSwitch2.isChecked = false
                binding.cbSwitch3.isChecked = false
                binding.cbSwitch4.isChecked = false
                binding.cbSwitch5.isChecked = true
            }
        }
    }

    fun onItemClick(index: Int) {
        when (type) {
            "player_image_quality" -> {
                // Stores the global quality index. Every key starting with the instance prefix is
                // then removed, so none of them is left beside the new global value.
                MMKVUtil.encode("player_image_quality_config", index)
                // If MMKV returns no key set, the method returns here, before the checkboxes are
                // updated and before any result is set.
                val allKeys = MMKVUtil.getAllKeys() ?: return
                allKeys.forEach {
                    if (it.startsWith("player_image_quality_instance_config")) {
                        MMKVUtil.removeKey(it)
                    }
                }
                updateCheckState(index)
            }
            "preview_definition" -> {
                MMKVUtil.encode("screenshot_definition_config", index)
                updateCheckState(index)
            }
            "preview_show" -> {
                MMKVUtil.encode("screenshot_show_type_config", index)
                updateCheckState(index)
            }
            "no_action_disconnect_control" -> {
                // The stored time is keyed per user. With no stored userId the default 0 is used,
                // so the value lands under a key ending in "0".
                val userId = MMKVUtil.decodeLong("userId", 0L)
                // Converts the row to seconds. For example, index 1 gives 20 * 60 = 1200, and
                // index 3 ("never") falls to else and gives -1.
                val time = when (index) {
                    0 -> 10 * 60
                    1 -> 20 * 60
                    2 -> 30 * 60
                    else -> -1
                }
                MMKVUtil.encode("key_cphone_no_ops_time$userId", time)
                updateCheckState(index)
            }
            "language" -> {
                // Tapping the language already in use returns early. That avoids a needless app
                // restart, and no result is set.
                if (SettingUtil.getLanguageIndex() == index) {
                    return
                }
                changeLanguage(index)
                updateCheckState(index)
            }
        }
        // The result carries the raw row index, not the derived seconds or locale string, so the
        // caller has to map it again using "from".
        val intent = Intent()
        intent.putExtra("from", type)
        intent.putExtra("index", index)
        setResult(RESULT_OK, intent)
    }

    private fun changeLanguage(languageIndex: Int) {
        // Index 0 and any other unmatched value fall to "system", the follow-system choice.
        val localeStr = when (languageIndex) {
            1 -> {
                "zh-CN"
            }
            2 -> {
                "en-US"
            }
            else -> {
                "system"
            }
        }
        // Steps run in this order: persist the choice, apply the locale to this context, then
        // resync the app language code used by the network layer.
        MMKVUtil.encode("client_language", localeStr)
        LanguageUtil.changeLanguage(this, LanguageUtil.getLanguageCode(localeStr))
        AcceptLanguageResolver.syncAppLanguageCode()
        // Finishes every activity in the stack and starts the main screen, so no screen built
        // before the change stays open.
        ActivityStackMgr.getInstance().finishAllActivities()
        GlobalJumpUtil.launchMain(this)
    }
}
