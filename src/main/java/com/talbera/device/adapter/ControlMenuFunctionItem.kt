/*
 * Renders one entry of the control side menu. The name and icon are always drawn, but only the
 * hover-window, shearing, shake and voices types also get an enabled or greyed look and a tap
 * handler. The controllable flag decides that look and whether taps do anything. The voices entry
 * shows a mute state read from stored settings and keeps that state in the icon's tag. On a tap it
 * flips the state locally and leaves the menu open, while the other handled entries close the menu
 * after reporting the selection.
 */
package com.talbera.device.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.content.res.AppCompatResources
import androidx.viewbinding.ViewBinding
import com.talbera.basic.bean.InstanceBean
import com.talbera.bizlibrary.adapter.AdapterItem2
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.device.R
import com.talbera.device.bean.ControlMenuFunctionBean
import com.talbera.device.bean.SideMenuType
import com.talbera.device.databinding.DeviceItemCphoneControlMenuBinding
import com.talbera.libutil.commonutil.Clog
import com.talbera.libutil.commonutil.MMKVUtil

class ControlMenuFunctionItem(
    private val controllable: Boolean,
    private val currentInstance: InstanceBean?,
    private val itemCallback: ItemCallback,
) :
    AdapterItem2<ControlMenuFunctionBean> {

    interface ItemCallback {
        fun onItemSelected(type: SideMenuType)
        fun dismiss()
    }

    private lateinit var binding: DeviceItemCphoneControlMenuBinding

    override fun createBinding(inflater: LayoutInflater, parent: ViewGroup): ViewBinding {
        binding = DeviceItemCphoneControlMenuBinding.inflate(inflater, parent, false)
        return binding
    }

    override fun getRootView(): View = binding.root

    override fun initItemViews(root: View) {
    }

    override fun onUpdateViews(model: ControlMenuFunctionBean?, position: Int) {
        model ?: return
        binding.name.text = model.name
        binding.iconImg.setImageDrawable(
            AppCompatResources.getDrawable(
                binding.root.context,
                model.iconRes
            )
        )

        // Any other type stops here, so it keeps its default colors and gets no click listener
        // from this method.
        if (model.type !in listOf(
                SideMenuType.HOVER_WINDOW,
                SideMenuType.SHEARING,
                SideMenuType.SHAKE,
                SideMenuType.VOICES
            )
        ) return

        if (controllable) {
            if (model.type == SideMenuType.VOICES) {
                // The stored key joins a fixed prefix, the user id and the instance id, so the
                // switch is kept per user and per instance.
                val userId = MMKVUtil.decodeLong("userId", 0)
                // Per-instance sound switch: 1 = on, 0 = off, otherwise the global player setting
                val voiceOn = when (MMKVUtil.decodeInt(
                    "switch_instance_sound_key" + (userId) + (currentInstance?.instanceId),
                    -1
                )) {
                    1 -> true
                    0 -> false
                    else -> {
                        MMKVUtil.decodeBoolean("key_player_voice", true)
                    }
                }
                // updateVoiceIcon takes the muted flag, so the inverse is passed: a stored 1 means
                // voice on, which shows the voices icon and sets the tag to false.
                updateVoiceIcon(!voiceOn)
            } else {
                binding.iconImg.setColorFilter(binding.root.context.resources.getColor(com.talbera.bizlibrary.R.color.base_white))
                binding.name.setTextColor(binding.root.context.resources.getColor(com.talbera.bizlibrary.R.color.base_white))
            }
            binding.root.isEnabled = true
        } else {
            binding.iconImg.setColorFilter(binding.root.context.resources.getColor(com.talbera.basic.R.color.basic_color_999999))
            binding.name.setTextColor(binding.root.context.resources.getColor(com.talbera.basic.R.color.basic_color_999999))
            binding.root.isEnabled = false
        }
        // Set after the early return, so only the four handled types react to taps, and the
        // listener captures this update's model.
        binding.root.setOnFilterFastClickListener {
            onMenuItemClick(this, model, binding, it)
        }
    }

    private fun onMenuItemClick(
        item: ControlMenuFunctionItem,
        bean: ControlMenuFunctionBean,
        binding: DeviceItemCphoneControlMenuBinding,
        view: View
    ) {
        if (!item.controllable) {
            return
        }
        item.itemCallback.onItemSelected(bean.type)
        if (bean.type == SideMenuType.VOICES) {
            // The tag was written by updateVoiceIcon during onUpdateViews, which runs for VOICES
            // whenever controllable is true, the only case that gets this far.
            val isQuietly = binding.iconImg.tag as Boolean
            Clog.d(
                "ControlMenuFunctionItem",
                "click VOICES isQuietly:${binding.iconImg.tag}"
            )
            Clog.d("ControlMenuFunctionItem", "click VOICES isQuietly:${!isQuietly}")
            // The icon flips here after onItemSelected, and the menu is not dismissed for this
            // type.
            item.updateVoiceIcon(!isQuietly)
        } else {
            item.itemCallback.dismiss()
        }
    }

    override fun onSetViews() {
    }

    /**
     * When true, it draws the quiet icon on one circle background and stores true in the tag. When
     * false, it draws the voices icon on another background and stores false. The white tint is
     * the same in both cases.
     */
    private fun updateVoiceIcon(isQuietly: Boolean) {
        if (isQuietly) {
            binding.iconImg.apply {
                setImageDrawable(context.getDrawable(R.drawable.device_icon_quietly))
                setBackgroundDrawable(context.getDrawable(R.drawable.device_bg_circle_4dbb50))
                setColorFilter(context.resources.getColor(com.talbera.bizlibrary.R.color.base_white))
                tag = true
            }
        } else {
            binding.iconImg.apply {
                setImageDrawable(context.getDrawable(R.drawable.device_icon_voices))
                setBackgroundDrawable(context.getDrawable(R.drawable.device_bg_circle_f1f2f6))
                setColorFilter(context.resources.getColor(com.talbera.bizlibrary.R.color.base_white))
                tag = false
            }
        }
    }
}
