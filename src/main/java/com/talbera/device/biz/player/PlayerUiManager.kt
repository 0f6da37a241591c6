/*
 * Drives the player screen's overlays and sizes its video surface. Observers on the SDK's fps,
 * round-trip and per-line delay LiveData repaint the fps label, the signal badge, the menu dialog
 * and the line switch list, and all of them are tied to the lifecycle owner. Layout goes through
 * resetPlayViewLayout, which clears the cached size, hides the surface and sets bar visibility,
 * then posts refreshPlayView(true); the insets listener also posts refreshPlayView(false) after
 * each insets pass. The refresh fits a 9:16 box between the bars and writes it to playViewParent
 * only when the size or a bar input changed, using the applied* fields as the cache.
 */
package com.talbera.device.biz.player

import android.view.View
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.LifecycleOwner
import com.talbera.basic.bean.LineSwitchBean
import com.talbera.basic.bean.PlayerBean
import com.talbera.device.R
import com.talbera.device.listener.PlayerPlayActivityHost
import com.talbera.libutil.commonutil.Clog
import com.talbera.libutil.commonutil.MMKVUtil
import kotlin.math.roundToInt

/**
 * Its own state is only the five applied* fields; host supplies the binding, flags and lists that
 * the methods read, and several methods also write to them.
 */
internal class PlayerUiManager(
    private val lifecycleOwner: LifecycleOwner,
    private val sdk: PlayerSdkManager,
    private val host: PlayerPlayActivityHost,
    private val floatingHudController: PlayerFloatingHudController,
) {

    /**
     * Last size and inputs written to playViewParent. -1 means nothing has been applied yet, and a
     * measured value is never -1, so the first refresh after a reset always writes params.
     */
    private var appliedWidth = -1
    private var appliedHeight = -1
    private var appliedLayoutY = -1
    private var appliedTopBarHeight = -1
    private var appliedBottomBarHeight = -1

    fun bindFpsDisplay() {
        val binding = host.viewBinding
        val resources = binding.root.resources
        // The saved preference decides visibility, and the label is hidden when the key is unset.
        host.isShowFps = MMKVUtil.decodeBoolean("key_player_fps", false)
        binding.llFps.visibility = if (host.isShowFps) View.VISIBLE else View.GONE
        // The label reads 50 until fpsLiveData emits.
        binding.tvFps.text = String.format(resources.getString(R.string.device_fps), "50")
        // LiveData stops delivering once the lifecycle owner is destroyed; calling this twice
        // registers a second observer.
        sdk.fpsLiveData.observe(lifecycleOwner) { fps ->
            binding.tvFps.text = String.format(resources.getString(R.string.device_fps), fps)
            host.playerMenuDialog?.setFpsText(fps)
        }
    }

    fun bindSignalObservers() {
        val binding = host.viewBinding
        sdk.rttLiveData.observe(lifecycleOwner) { signal ->
            host.playerFloatView?.setNetworkSpeed(signal)
            // Auto resolution receives each RTT sample only while the SDK flag is on.
            if (sdk.isAutoResolution) {
                sdk.updateAutoResolution(signal)
            }
            val textColor: Int
            val bgRes: Int
            // Three bands in ms: 0..59, 60..149, and everything else, including negative values.
            // For example, 120 picks the middle color and background pair.
            when (signal) {
                in 0..59 -> {
                    textColor = com.talbera.basic.R.color.basic_color_3FC281
                    bgRes = com.talbera.basic.R.drawable.basic_side_theme_translucent_16
                }

                in 60..149 -> {
                    textColor = com.talbera.basic.R.color.basic_color_FFBF3A
                    bgRes = com.talbera.basic.R.drawable.basic_side_ffbf3a_translucent_16
                }

                else -> {
                    textColor = com.talbera.basic.R.color.basic_color_FF7E75
                    bgRes = com.talbera.basic.R.drawable.basic_side_ff7e75_translucent_16
                }
            }
            // Falls back to the default line title when no line is selected, for example when
            // showNetLines found no gateway match.
            val name = host.currentLineSwitchBean?.title ?: host.sessionUi.defaultLineTitle()
            host.playerMenuDialog?.setSignalInfo(textColor, signal, name)
            binding.ivSignal.setImageResource(
                if (host.isWifiNetwork()) {
                    R.drawable.device_icon_wf_signal
                } else {
                    R.drawable.device_icon_phone_signal
                }
            )
            binding.ivSignal.setColorFilter(
                ContextCompat.getColor(binding.root.context, textColor)
            )
            binding.tvSignal.setTextColor(
                ContextCompat.getColor(binding.root.context, textColor)
            )
            // Reads, for example, "<line title> 42ms".
            binding.tvSignal.text = "$name ${signal}ms"
            binding.ivSignalArrow.setColorFilter(
                ContextCompat.getColor(binding.root.context, textColor)
            )
            binding.llNetwork.setBackgroundResource(bgRes)
        }
        // Each key is a line type and each value is its delay; every list item whose title matches
        // gets that delay.
        sdk.lineRttLiveData.observe(lifecycleOwner) { data ->
            Clog.d("LineNetwork", "data:$data")
            for ((key, value) in data) {
                val lineName = lineTitle(key)
                for (item in host.checkLineUrlList) {
                    // Matching is by title, so every item sharing a title receives the same delay.
                    if (item.title == lineName) {
                        item.delay = value.toInt()
                    }
                }
                // The adapter is refreshed once per map entry, not once per map.
                host.lineSwitchAdapter?.setData(host.checkLineUrlList)
            }
        }
    }

    /** A line's title by its type. Unknown types map to the default title, so they update the default line's delay. */
    private fun lineTitle(key: String): String {
        // Titles come from the activity's resources, so they follow its locale.
        val resources = host.asFragmentActivity().resources
        return when (key) {
            "CTCC" -> resources.getString(R.string.device_line_ct)
            "DEFAULT" -> resources.getString(com.talbera.basic.R.string.basic_default)
            "CUCC" -> resources.getString(R.string.device_line_cu)
            "CMCC" -> resources.getString(R.string.device_line_cm)
            else -> resources.getString(com.talbera.basic.R.string.basic_default)
        }
    }

    /** Lists the phone's lines for the line switch, the one in use selected, and starts probing them. */
    fun showNetLines(bean: PlayerBean) {
        // Clearing first makes a repeated call replace the list. When lines is null the list stays
        // empty and no current line is selected.
        host.checkLineUrlList.clear()
        // Each line starts with a delay of 0 until lineRttLiveData reports it.
        bean.instanceControlInfo?.lines?.mapTo(host.checkLineUrlList) { LineSwitchBean(lineTitle(it.lineType), 0, it.gateway) }
        // Null when no line's tag equals the current gateway.
        host.currentLineSwitchBean = host.checkLineUrlList.firstOrNull { it.lineTag == bean.currentGateway }
        // Probing starts after the list is filled, so results have items to match.
        sdk.checkNetLines(bean)
    }

    fun installInsetsListener() {
        // Padding by the system bar insets shrinks the area that computeAvailableSize measures.
        ViewCompat.setOnApplyWindowInsetsListener(host.viewBinding.playViewLayout) { view, windowInsets ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(insets.left, insets.top, insets.right, insets.bottom)
            // Posted so sizing runs after the new padding is laid out; false leaves the surface's
            // visibility alone unless it is hidden or abnormal.
            view.post { refreshPlayView(false) }
            // Returns the insets unconsumed, so children still receive them.
            windowInsets
        }
        // Forces a first pass, so padding is set without waiting for a system insets change.
        ViewCompat.requestApplyInsets(host.viewBinding.playViewLayout)
    }

    fun resetPlayViewLayout() {
        // Clearing the cache makes the next refresh write params even when the size matches.
        resetCachedSize()
        // When hidden or abnormal, only the surface is hidden and the parent stays visible;
        // otherwise both are hidden until the posted refresh shows them at the new size.
        if (host.sessionUi.isPlayViewHidden() || host.abnormalUiController.isAbnormalLayoutShowing()) {
            host.viewBinding.playView.visibility = View.INVISIBLE
        } else {
            host.viewBinding.playViewParent.visibility = View.INVISIBLE
            host.viewBinding.playView.visibility = View.INVISIBLE
        }
        // With isShowModel on, the float view is hidden and both bars show; with it off, only the
        // bottom bar may show, following isShowNavigationToolbar.
        if (host.sessionUi.isFloatViewHidden()) {
            host.togglePlayerFloatViewVisible(false)
        } else {
            host.togglePlayerFloatViewVisible(!host.isShowModel)
        }
        if (host.isShowModel) {
            setTopLayoutVisible(true)
            setBottomLayoutVisible(true)
        } else {
            setTopLayoutVisible(false)
            setBottomLayoutVisible(host.isShowNavigationToolbar)
        }
        host.viewBinding.playViewLayout.requestLayout()
        // Posted after requestLayout so bar and slot sizes are measured values when
        // refreshPlayView(true) runs.
        host.viewBinding.playViewLayout.post { showPlayViewLater(this) }
    }

    private fun showPlayViewLater(manager: PlayerUiManager) {
        manager.refreshPlayView(true)
    }

    /**
     * showPlayView is true only on the reset path. When it is false, visibility changes only in
     * the hidden or abnormal state, which forces the parent visible and the surface and preview
     * invisible.
     */
    private fun refreshPlayView(showPlayView: Boolean) {
        updatePlayViewSize()
        floatingHudController.updateLayout()
        host.playerFloatView?.setFloatViewOrientation(host.sessionUi.orientation)
        if (host.sessionUi.isPlayViewHidden() || host.abnormalUiController.isAbnormalLayoutShowing()) {
            host.viewBinding.playViewParent.visibility = View.VISIBLE
            host.viewBinding.playView.visibility = View.INVISIBLE
            host.viewBinding.ivPreview.visibility = View.INVISIBLE
        } else if (showPlayView) {
            host.viewBinding.playViewParent.visibility = View.VISIBLE
            host.viewBinding.playView.visibility = View.VISIBLE
        }
    }

    private fun updatePlayViewSize() {
        val binding = host.viewBinding
        val available = computeAvailableSize()
        // Null when neither the slot nor the layout has been measured.
        if (available == null) {
            Clog.w("playerSize", "可用区域无效，跳过 playViewParent 尺寸更新")
            return
        }
        val dimensions = computePlayViewDimensions(available)
        val newWidth = dimensions.first
        val newHeight = dimensions.second
        if (newWidth <= 0 || newHeight <= 0) {
            Clog.w("playerSize", "视频区域无效，跳过 playViewParent 尺寸更新")
            return
        }
        val metrics = binding.root.resources.displayMetrics
        val screenWidth = metrics.widthPixels
        val screenHeight = metrics.heightPixels
        // All five inputs are compared, so a bar height change alone rewrites params even when
        // width and height stay the same. The size is logged either way.
        val unchanged = newWidth == appliedWidth &&
            newHeight == appliedHeight &&
            available.layoutY == appliedLayoutY &&
            available.topBarHeight == appliedTopBarHeight &&
            available.bottomBarHeight == appliedBottomBarHeight
        if (unchanged) {
            logPlayViewSize(screenWidth, screenHeight, available, newWidth, newHeight)
            return
        }
        appliedWidth = newWidth
        appliedHeight = newHeight
        appliedLayoutY = available.layoutY
        appliedTopBarHeight = available.topBarHeight
        appliedBottomBarHeight = available.bottomBarHeight
        updatePlayViewParentParams { layoutParams ->
            layoutParams.width = newWidth
            layoutParams.height = newHeight
        }
        logPlayViewSize(screenWidth, screenHeight, available, newWidth, newHeight)
    }

    private fun computeAvailableSize(): PlayViewAvailableSize? {
        val binding = host.viewBinding
        val layoutWidth = binding.playViewLayout.width
        val layoutHeight = binding.playViewLayout.height
        // The slot's width and height are preferred as layoutX and layoutY. If the slot is
        // unmeasured, they fall back to the layout's width and its height minus the top bar; for
        // example, a 2200 height with a 120 top bar gives a layoutY of 2080.
        var layoutX = binding.playViewSlot.width
        var layoutY = binding.playViewSlot.height
        val topBarHeight = measureBarHeight(binding.topLayout)
        val bottomBarHeight = measureBarHeight(binding.bottomLayout)

        if (layoutX <= 0) {
            layoutX = layoutWidth
        }
        if (layoutY <= 0) {
            layoutY = layoutHeight - topBarHeight
        }
        if (layoutX <= 0 || layoutY <= 0) {
            return null
        }
        return PlayViewAvailableSize(
            layoutWidth = layoutWidth,
            layoutHeight = layoutHeight,
            layoutX = layoutX,
            layoutY = layoutY,
            topBarHeight = topBarHeight,
            bottomBarHeight = bottomBarHeight
        )
    }

    // Fits a 9:16 play view into the space left above the bottom bar.
    private fun computePlayViewDimensions(available: PlayViewAvailableSize): Pair<Int, Int> {
        val availableWidth = available.layoutX
        // Example: layoutY 2080 and a bottom bar of 160 leave an available height of 1920.
        val availableHeight = available.layoutY - available.bottomBarHeight
        if (availableHeight <= 0) {
            return 0 to 0
        }

        val widthByHeight = (availableHeight * PLAY_VIEW_ASPECT_RATIO).roundToInt()
        // A wider area is bounded by height; for example, 1200x1920 gives a ratio of 0.625, which
        // is above 0.5625, so the result is 1080x1920. Otherwise width bounds it; for example,
        // 1080x1920 has a ratio equal to 0.5625, so the result is 1080 by 1080/0.5625, or 1920.
        return if (availableWidth / availableHeight.toFloat() > PLAY_VIEW_ASPECT_RATIO) {
            widthByHeight to availableHeight
        } else {
            availableWidth to (availableWidth / PLAY_VIEW_ASPECT_RATIO).roundToInt()
        }
    }

    private fun resetCachedSize() {
        appliedWidth = -1
        appliedHeight = -1
        appliedLayoutY = -1
        appliedTopBarHeight = -1
        appliedBottomBarHeight = -1
    }

    /**
     * Gone and invisible bars count as 0. Before the first layout, a fixed layoutParams height is
     * used instead; MATCH_PARENT and WRAP_CONTENT are negative, so they count as 0.
     */
    private fun measureBarHeight(bar: View): Int {
        if (bar.visibility != View.VISIBLE) {
            return 0
        }
        if (bar.height > 0) {
            return bar.height
        }
        val layoutHeight = bar.layoutParams.height
        return if (layoutHeight > 0) layoutHeight else 0
    }

    private fun logPlayViewSize(
        screenWidth: Int,
        screenHeight: Int,
        available: PlayViewAvailableSize,
        newWidth: Int,
        newHeight: Int
    ) {
        Clog.d(
            "playerSize",
            "isShowModel=${host.isShowModel}, LayoutY=${available.layoutY}, " +
                "屏幕=${screenWidth}x$screenHeight, " +
                "play_view_layout=${available.layoutWidth}x${available.layoutHeight}, " +
                "top_layout=${available.topBarHeight}, bottom_layout=${available.bottomBarHeight}, " +
                "play_view_parent=${newWidth}x$newHeight"
        )
        // Posted so a second log records the sizes as measured after the new params are laid out.
        host.viewBinding.playViewLayout.post { logMeasuredSize(this, available) }
    }

    private fun logMeasuredSize(manager: PlayerUiManager, available: PlayViewAvailableSize) {
        val binding = manager.host.viewBinding
        Clog.d(
            "playerSize",
            "measured isShowModel=${manager.host.isShowModel}, LayoutY=${available.layoutY}, " +
                "play_view_slot=${binding.playViewSlot.width}x${binding.playViewSlot.height}, " +
                "play_view_layout=${binding.playViewLayout.width}x${binding.playViewLayout.height}, " +
                "top_layout=${binding.topLayout.height}, bottom_layout=${binding.bottomLayout.height}, " +
                "play_view_parent=${binding.playViewParent.width}x${binding.playViewParent.height}"
        )
    }

    /**
     * Params of another type are replaced by LinearLayout params copying only width and height.
     * Margins are always zeroed before the updater runs.
     */
    private fun updatePlayViewParentParams(updater: (LinearLayout.LayoutParams) -> Unit) {
        val currentLayoutParams = host.viewBinding.playViewParent.layoutParams
        val targetLayoutParams = currentLayoutParams as? LinearLayout.LayoutParams
            ?: LinearLayout.LayoutParams(
                currentLayoutParams.width,
                currentLayoutParams.height
            )
        targetLayoutParams.setMargins(0, 0, 0, 0)
        updater.invoke(targetLayoutParams)
        // Assigning layoutParams requests a new layout pass.
        host.viewBinding.playViewParent.layoutParams = targetLayoutParams
    }

    private fun setBottomLayoutVisible(isShow: Boolean) {
        host.viewBinding.bottomLayout.visibility = if (isShow) View.VISIBLE else View.GONE
    }

    private fun setTopLayoutVisible(isShow: Boolean) {
        host.viewBinding.topLayout.visibility = if (isShow) View.VISIBLE else View.GONE
    }

    private companion object {
        /**
         * Width over height, so a height of 1920 gives a width of 1080.
         */
        const val PLAY_VIEW_ASPECT_RATIO = 9f / 16f
    }

    /**
     * Filled by computeAvailableSize. layoutX and layoutY are the usable width and height, with
     * both bar heights at 0 when the bars are not visible.
     */
    private data class PlayViewAvailableSize(
        val layoutWidth: Int,
        val layoutHeight: Int,
        val layoutX: Int,
        val layoutY: Int,
        val topBarHeight: Int,
        val bottomBarHeight: Int,
    )
}
