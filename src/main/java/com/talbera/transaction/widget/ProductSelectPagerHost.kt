/*
 * A two-page horizontal product picker. Page 1 is a row of up to four square item views, and page
 * 2 is a RecyclerView grid of the remaining products; both sit side by side inside a
 * HorizontalScrollView that this host moves only through its own touch handling. layoutPages
 * derives ProductSelectMetrics from the content width, the spacing and the product count, then
 * sizes and rebuilds both pages. Each touch passes through dispatchTouchEvent, which tracks
 * velocity and the outer parent's intercept state, and then onInterceptTouchEvent and
 * onTouchEvent. These drag scrollX within 0..page1ScrollRange and, on release, post
 * snapToNearestPage, which animates to 0 or the range. Every position change ends in
 * onScrollPositionChanged, which resizes the container for that progress and reports it through
 * onPageProgress.
 */
package com.talbera.transaction.widget

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout

import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.talbera.basic.R
import com.talbera.basic.adapter.GridSpacingItemDecoration
import com.talbera.basic.adapter.ProductSelectMetrics
import com.talbera.basic.bean.ProductBean
import com.talbera.bizlibrary.adapter.BaseRvAdapter2
import com.talbera.bizlibrary.widget.setOnFilterFastClickListener
import com.talbera.transaction.adapter.ProductSelectItem
import com.talbera.transaction.databinding.TransactionItemProductSelectBinding

import kotlin.math.abs

/**
 * 商品选择器：支持 1～无穷 个商品。
 * 第 1 页最多展示 4 个商品，第 2 页由 RecyclerView 网格展示。
 * 所有手势由 Host 统一处理：左 → 第 2 页，右 → 第 1 页。
 */
class ProductSelectPagerHost @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    companion object {
        /** 最小滑动距离阈值（dp），低于此值不按拖拽方向切页 */
        const val DEFAULT_MIN_COMMIT_DRAG_DP = 4f

        /** 松手后按当前位置比例判定切到第 1 页还是第 2 页 */
        const val DEFAULT_PAGE_SNAP_RATIO = 0.1f
    }

    /**
     * Supplied through setCallback. A selectedSpuId of 0 means nothing is chosen yet, and in that
     * case building page 1 chooses the first product through onProductChosen.
     */
    interface Callback {
        val selectedSpuId: Long
        fun onProductClicked(position: Int, product: ProductBean)
        fun onProductChosen(product: ProductBean)
    }

    /**
     * Called with 0..1 on every position change, and with exactly 1 once scrollX is within one
     * pixel of the range.
     */
    var onPageProgress: ((Float) -> Unit)? = null

    /**
     * Gap in px fed to ProductSelectMetrics.compute; setSpacing does not relayout, so a new value
     * applies at the next bindProducts or width change.
     */
    private var spacing: Int = 0

    /**
     * Global list: with paging, indices 0..3 are on page 1 and 4 onward in the grid;
     * PageTwoItemCallback reads it by that global index.
     */
    internal var products: List<ProductBean> = emptyList(); private set

    internal var callback: Callback? = null
    /**
     * Null until the first layoutPages with a positive content width; while null, touch falls
     * through to FrameLayout and position updates do nothing.
     */
    private var metrics: ProductSelectMetrics? = null
    private var contentWidth = 0

    /** 切页比例阈值（0.05～0.5） */
    private var pageSnapRatio = DEFAULT_PAGE_SNAP_RATIO

    /**
     * Kept within 4..20 dp by setMinCommitDragDp and converted to px in dragCommitThresholdPx.
     */
    private var minCommitDragDp = DEFAULT_MIN_COMMIT_DRAG_DP

    // ─────────── 子视图 ───────────

    private val scrollView: HorizontalScrollView = HorizontalScrollView(context).apply {
        // No bar, no overscroll and no viewport stretching, so the explicit width of pagesLayout
        // alone sets how far it can scroll.
        isHorizontalScrollBarEnabled = false
        overScrollMode = OVER_SCROLL_NEVER
        isFillViewport = false
    }
    private val pagesLayout: LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        clipChildren = true
    }
    private val page1Container: LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        clipChildren = true
    }
    private val page2Recycler: RecyclerView = RecyclerView(context).apply {
        // The grid never scrolls by itself: nested scrolling is off here and vertical scrolling is
        // off in its layout manager, so its height comes from page2Height.
        isNestedScrollingEnabled = false
        overScrollMode = OVER_SCROLL_NEVER
        clipToPadding = true
    }
    /**
     * Built by rebuildPage2 for one item width and spacing pair; later binds with the same pair
     * reuse it.
     */
    private var adapter: BaseRvAdapter2<ProductBean>? = null
    /**
     * Item width and spacing the current adapter and decoration were built with; a mismatch forces
     * them to be rebuilt.
     */
    private var page2ItemWidth = 0
    private var page2Spacing = 0

    // ─────────── 手势状态 ───────────

    private var outerScrollParent: ViewGroup? = null

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * Caps the velocity computed in computeXVelocity.
     */
    private val maxFlingVelocity = ViewConfiguration.get(context).scaledMaximumFlingVelocity.toFloat()

    /**
     * Replaced on every ACTION_DOWN and recycled on detach.
     */
    private var velocityTracker: VelocityTracker? = null

    /** 外层 ScrollView 的触摸追踪 */
    private var initialX = 0f
    private var initialY = 0f
    /**
     * lastX/lastY still equal the initial point until the first MOVE, which is how trackTouch
     * detects that first MOVE.
     */
    private var lastX = 0f
    private var lastY = 0f

    /** 当前手势起始点 */
    private var downX = 0f
    private var downY = 0f

    /** 当前是否正在水平拖动 */
    private var dragging = false

    /** 触摸起始时的 scrollX（用于拖动和回弹） */
    private var startScrollX = 0

    /**
     * animator is the running settle animation; settling tells cancelSettle to re-sync height and
     * progress with the position where it was interrupted.
     */
    private var animator: ValueAnimator? = null
    private var settling = false

    // ═══════════════ Init ═══════════════

    init {
        // Clipping keeps page 2, laid out to the right of page 1, from drawing outside the host.
        clipChildren = true
        clipToPadding = true

        // Both pages start zero-wide; layoutPages assigns real widths once the content width is
        // known.
        pagesLayout.addView(page1Container, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT))
        pagesLayout.addView(page2Recycler, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT))
        scrollView.addView(pagesLayout, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))
        addView(scrollView, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // Scrolls made by the settle animation, or any other scroll outside a drag, keep height
        // and progress in sync; during a drag dragBy reports each position itself.
        scrollView.setOnScrollChangeListener { _, sx, _, _, _ ->
            if (!dragging) onScrollPositionChanged(sx)
        }
    }

    // ═══════════════ 公开 API ═══════════════

    /** 当前页面进度：0=第1页, 1=第2页 */
    val pageProgress: Float
        get() {
            // Example: range 300 and scrollX 150 give 0.5; the result is 0 without metrics,
            // without paging or with a non-positive range.
            val pages = metrics ?: return 0f
            if (!pages.enablePaging || pages.page1ScrollRange <= 0) return 0f
            return (scrollView.scrollX.toFloat() / pages.page1ScrollRange).coerceIn(0f, 1f)
        }

    fun bindProducts(products: List<ProductBean>) {
        this.products = products
        // Before measurement, layout is posted to a later frame; onSizeChanged also lays out once
        // the width becomes positive.
        if (width > 0) layoutPages() else post { layoutPages() }
    }

    fun setSpacing(spacingPx: Int) {
        spacing = spacingPx
    }

    fun setPageSnapRatio(ratio: Float) {
        // Clamped, so 0.8 becomes 0.5 and 0.01 becomes 0.05.
        pageSnapRatio = ratio.coerceIn(0.05f, 0.5f)
    }

    fun setMinCommitDragDp(dp: Float) {
        minCommitDragDp = dp.coerceIn(4f, 20f)
    }

    fun setOuterScrollParent(outerScrollParent: ViewGroup?) {
        // A parent set here wins over the NestedScrollView search in onAttachedToWindow.
        this.outerScrollParent = outerScrollParent
    }

    // ═══════════════ 测量 & 事件分发 ═══════════════

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Rebuilds only when the width changes; height changes caused by setContainerHeight don't
        // rebuild the pages.
        if (w > 0 && w != oldw) layoutPages()
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Runs before intercept and child handling, so velocity and the outer parent's intercept
        // state see every event of the gesture, even events a child consumes.
        trackVelocity(ev)
        trackTouch(ev)
        return super.dispatchTouchEvent(ev)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Searches only when none was set, so an explicit parent is kept.
        if (outerScrollParent == null) {
            outerScrollParent = findScrollParent()
        }
    }

    override fun onDetachedFromWindow() {
        // Stops a running settle so its update listener no longer scrolls a detached view, then
        // releases the tracker.
        cancelSettle()
        velocityTracker?.recycle()
        velocityTracker = null
        super.onDetachedFromWindow()
    }

    /**
     * Taps and vertical moves stay with the children; once horizontal travel passes touchSlop and
     * exceeds the vertical travel, the gesture is claimed and onTouchEvent drives it.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        val pages = metrics
        if (pages == null || !pages.enablePaging) return false
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Cancelling a settle lets a new touch catch the page where it currently is.
                resetGesture()
                downX = ev.x
                downY = ev.y
                // Drags are measured from this scrollX, so a drag that starts during a settle
                // continues from the point where the settle stopped.
                startScrollX = scrollView.scrollX
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                if (!dragging) {
                    val dx = abs(ev.x - downX)
                    val dy = abs(ev.y - downY)
                    // Example with a slop of 8 px: dx 20 and dy 5 start a drag; dx 20 and dy 25
                    // leave the gesture to the vertical scroller.
                    if (dx > touchSlop && dx > dy) {
                        dragging = true
                        requestDisallowIntercept(true)
                    }
                }
                if (dragging) return true   // 拦截水平拖动
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                dragging = false
            }
        }
        return dragging
    }

    /**
     * Reached after interception, or when no child consumed the event; returning true on DOWN
     * keeps later events coming here.
     */
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        val pages = metrics ?: return super.onTouchEvent(ev)
        if (!pages.enablePaging) return super.onTouchEvent(ev)

        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                resetGesture()
                downX = ev.x
                downY = ev.y
                startScrollX = scrollView.scrollX
                dragging = false
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                if (!dragging) {
                    val dx = abs(ev.x - downX)
                    val dy = abs(ev.y - downY)
                    if (dx > touchSlop && dx > dy) {
                        dragging = true
                        requestDisallowIntercept(true)
                    } else {
                        // Not yet a horizontal drag, so the move is left unhandled and nothing
                        // scrolls.
                        return false
                    }
                }
                // Offset from the down point rather than from the previous event, so the position
                // is always startScrollX minus the total travel.
                dragBy(ev.x - downX)
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val wasDragging = dragging
                // Velocity, travel and start are captured before the state is reset and are handed
                // to the posted snap.
                val velocity = if (wasDragging) computeXVelocity() else 0f
                val travel = ev.x - downX
                val startX = startScrollX

                dragging = false
                // Lets the outer parent intercept again for the next gesture.
                requestDisallowIntercept(false)

                if (wasDragging) {
                    post { snapToNearestPage(velocity, travel, startX) }
                }
                // A tap that never became a drag reports the event as unhandled.
                return wasDragging
            }
        }
        return false
    }

    // ═══════════════ 拖拽实现 ═══════════════

    private fun trackVelocity(ev: MotionEvent) {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            // A fresh tracker per gesture, so the computed velocity reflects only the current
            // gesture.
            velocityTracker?.recycle()
            velocityTracker = VelocityTracker.obtain()
        }
        velocityTracker?.addMovement(ev)
    }

    /**
     * Decides, separately from the paging logic, whether the outer scroll parent may intercept.
     */
    private fun trackTouch(ev: MotionEvent) {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                initialX = ev.x
                initialY = ev.y
                lastX = ev.x
                lastY = ev.y
            }
            MotionEvent.ACTION_MOVE -> {
                if (dragging) {
                    // 水平拖拽中：保持 disable 让 ScrollView 不干预
                    requestDisallowIntercept(true)
                } else {
                    // The first MOVE (isStart) and any horizontally dominant move block the outer
                    // parent; a later vertically dominant move releases it. Example: a first move
                    // of dx 2, dy 10 blocks it; the next one at dx 3, dy 20 releases it.
                    val isHorizontal = abs(ev.x - initialX) > abs(ev.y - initialY)
                    val isStart = lastX == initialX && lastY == initialY
                    lastX = ev.x
                    lastY = ev.y
                    requestDisallowIntercept(isHorizontal || isStart)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                lastX = 0f
                lastY = 0f
                // A finished drag is released by onTouchEvent, which handles the UP after this.
                if (!dragging) requestDisallowIntercept(false)
            }
        }
    }

    /**
     * Example with range 300 and start 0: dx -120 gives 120; dx +50 gives -50, clamped to 0.
     */
    private fun dragBy(dx: Float) {
        val pages = metrics ?: return
        if (pages.page1ScrollRange <= 0) return
        // 跟手滑动：向左拖 → 向右滚动(内容向左走)
        val target = (startScrollX - dx).toInt()
            .coerceIn(0, pages.page1ScrollRange)
        scrollView.scrollTo(target, 0)
        onScrollPositionChanged(target)
    }

    /**
     * With the defaults (no velocity, no travel), only the position ratio in computeSnapTarget
     * decides the page.
     */
    fun snapToNearestPage(velocityX: Float = 0f, totalDragX: Float = 0f, startScrollX: Int = scrollView.scrollX) {
        val pages = metrics ?: return
        if (!pages.enablePaging || pages.page1ScrollRange <= 0) return
        val range = pages.page1ScrollRange
        val currentScrollX = scrollView.scrollX
        val target = computeSnapTarget(currentScrollX, range, velocityX, totalDragX, startScrollX)
        settleToPage(target)
    }

    private fun computeXVelocity(): Float {
        val vt = velocityTracker ?: return 0f
        // The 1000 unit gives px per second, capped at the system maximum; a negative value means
        // the finger moved left.
        vt.computeCurrentVelocity(1000, maxFlingVelocity)
        return vt.xVelocity
    }

    // ═══════════════ 回弹动画 ═══════════════

    private fun settleToPage(target: Int) {
        val current = scrollView.scrollX
        // Already at the target: no animation runs, but the position is still set and height and
        // progress are refreshed.
        if (current == target) {
            cancelSettle()
            scrollView.scrollTo(target, 0)
            onScrollPositionChanged(target)
            return
        }
        cancelSettle()
        settling = true
        val settleAnimator = ValueAnimator.ofInt(current, target).apply {
            // The settle takes 200 ms.
            duration = 200
            addUpdateListener { anim ->
                val v = anim.animatedValue as Int
                scrollView.scrollTo(v, 0)
                onScrollPositionChanged(v)
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // Cancel also fires onAnimationEnd; the identity check ignores ends from
                    // cancelled or replaced animators, so they can't snap to an old target.
                    if (animator !== animation) return
                    animator = null
                    settling = false
                    // The final scrollTo lands exactly on the target.
                    scrollView.scrollTo(target, 0)
                    onScrollPositionChanged(target)
                }
            })
        }
        animator = settleAnimator
        settleAnimator.start()
    }

    private fun cancelSettle() {
        val anim = animator
        // Clearing the field before cancel makes the end listener skip; a settle that was running
        // then re-syncs to where it stopped.
        animator = null
        anim?.cancel()
        if (settling) {
            settling = false
            onScrollPositionChanged(scrollView.scrollX)
        }
    }

    // ═══════════════ 页面布局 & 内容重建 ═══════════════

    private fun layoutPages() {
        // A zero width returns early, leaving the earlier metrics and views in place.
        contentWidth = width - paddingLeft - paddingRight
        // Zero width returns early, leaving the earlier metrics and views in place.
        if (contentWidth <= 0) return

        val pages = ProductSelectMetrics.compute(contentWidth, spacing, products.size)
        metrics = pages

        scrollView.isScrollContainer = false
        // The scroll view does not act as a scroll container of its own; pages move through this
        // class's scrollTo calls.
        scrollView.isEnabled = false
        if (!pages.enablePaging) {
            // Without paging, the view is pinned to page 1.
            scrollView.scrollTo(0, 0)
        }
        page1Container.layoutParams = LinearLayout.LayoutParams(contentWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Page 2 is pulled left by contentWidth minus range. Example: a content width of 1000 and
        // a range of 600 place page 2 at 600..1600; the total width is 1600, and scrolling to 600
        // shows page 2 across the whole viewport.
        val extrade = contentWidth- pages.page1ScrollRange
        page2Recycler.layoutParams = LinearLayout.LayoutParams(contentWidth, pages.page2Height).apply {
            marginStart = -extrade
        }

        rebuildPage1()
        rebuildPage2(pages)

        val totalWidth = contentWidth + pages.page1ScrollRange
        pagesLayout.layoutParams = LayoutParams(totalWidth, LayoutParams.WRAP_CONTENT)
        // Re-reports the clamped current position, so height and progress match the new metrics.
        onScrollPositionChanged(scrollView.scrollX.coerceIn(0, pages.page1ScrollRange))
    }

    private fun rebuildPage1() {
        // Every page-1 item view is recreated from scratch on each layout and on updateSelection.
        page1Container.removeAllViews()
        val pages = metrics ?: return
        val w = pages.itemWidth
        // With paging, page 1 takes the first four products at most; without paging, every product
        // goes into the row.
        val count = if (pages.enablePaging) minOf(4, products.size) else products.size
        for (globalIndex in 0 until count) {
            val view = createItemView(products[globalIndex], globalIndex, w)
            // The first item gets no leading margin, and each later item gets the spacing for the
            // current mode.
            val spacing = if (pages.enablePaging) pages.page1Spacing else pages.spacing
            val start = if (globalIndex == 0) 0 else spacing
            page1Container.addView(view, LinearLayout.LayoutParams(w, w).apply { marginStart = start })
        }
    }

    private fun rebuildPage2(pages: ProductSelectMetrics) {
        if (!pages.enablePaging) {
            page2Recycler.visibility = View.GONE
            return
        }
        page2Recycler.visibility = View.VISIBLE
        // Global indices 4 onward become grid positions 0 onward; PageTwoItemCallback adds the 4
        // back.
        val pageTwoProducts = products.subList(4, products.size)
        val itemWidth = pages.itemWidth
        // Layout manager, decoration and itemWidth are set on the first bind and again when item
        // width or spacing changes; other binds only swap the data.
        if (adapter == null || page2ItemWidth != itemWidth || page2Spacing != pages.spacing) {
            page2ItemWidth = itemWidth
            page2Spacing = pages.spacing
            // The grid is 5 columns wide.
            val spanCount = 5
            page2Recycler.layoutManager = object : GridLayoutManager(context, spanCount) {
                override fun canScrollVertically(): Boolean = false
            }
            // Old decorations are removed so the spacing isn't applied twice after a rebuild.
            while (page2Recycler.itemDecorationCount > 0) {
                page2Recycler.removeItemDecorationAt(0)
            }
            page2Recycler.addItemDecoration(GridSpacingItemDecoration(spanCount, pages.spacing))
            // The adapter receives a copy of the sublist, not the host's list itself.
            val newAdapter = object : BaseRvAdapter2<ProductBean>(pageTwoProducts.toMutableList()) {
                override fun onCreateItem(viewType: Int) =
                    ProductSelectItem(itemWidth, PageTwoItemCallback(this@ProductSelectPagerHost))
            }
            adapter = newAdapter
            page2Recycler.adapter = newAdapter
        } else {
            // Same width and spacing: only the data is swapped.
            adapter?.setData(pageTwoProducts.toMutableList())
        }

        page2Recycler.minimumHeight = pages.page2Height
    }

    private fun createItemView(product: ProductBean, globalIndex: Int, itemWidth: Int): View {
        // Inflated against page1Container without attaching; rebuildPage1 attaches it with params
        // that carry the margin.
        val binding = TransactionItemProductSelectBinding.inflate(
            LayoutInflater.from(context), page1Container, false,
        )
        bindItem(binding, product, globalIndex)
        return binding.root.apply {
            layoutParams = LinearLayout.LayoutParams(itemWidth, itemWidth)
        }
    }

    private fun bindItem(binding: TransactionItemProductSelectBinding, product: ProductBean, globalIndex: Int) {
        binding.tvProductName.text = product.spuName
        Glide.with(binding.ivProductIcon.context)
            .load(product.spuIcon)
            .error(R.mipmap.basic_ic_image_lose)
            .into(binding.ivProductIcon)

        // When nothing is selected (0), the first product is reported as chosen and shown checked;
        // every page-1 rebuild repeats this while the callback still returns 0.
        val selectedId = callback?.selectedSpuId ?: 0L
        if (selectedId == 0L && globalIndex == 0) {
            callback?.onProductChosen(product)
            setItemChecked(binding, true)
        } else {
            setItemChecked(binding, selectedId == product.spuId)
        }

        binding.rlProductSelect.setOnFilterFastClickListener {
            // Reports the global index, the same index space page-2 clicks use after the offset.
            callback?.onProductClicked(globalIndex, product)
        }
    }

    private fun setItemChecked(binding: TransactionItemProductSelectBinding, checked: Boolean) {
        // Unchecked items get no side background (resource 0) and the white card background.
        binding.ivItemBackground.setBackgroundResource(
            if (checked) com.talbera.transaction.R.drawable.transaction_bg_goods_side_checked else 0
        )
        binding.rlProductSelect.setBackgroundResource(
            if (checked) R.drawable.basic_bg_theme_light_10 else R.drawable.basic_bg_white_10
        )
    }

    // ═══════════════ 滚动位置追踪 ═══════════════

    private fun onScrollPositionChanged(scrollX: Int) {
        // The single place where height and progress come from scrollX. Example with range 300:
        // scrollX 299 counts as the edge, so the height is page2Height and the progress is 1;
        // scrollX 150 gives 0.5 and the height from contentHeightAt(0.5).
        val pages = metrics ?: return
        val range = pages.page1ScrollRange
        val isEdge = pages.enablePaging && range > 0 && scrollX >= range - 1

        val progress = if (pages.enablePaging && range > 0) {
            (scrollX.toFloat() / range).coerceIn(0f, 1f)
        } else 0f

        val targetHeight = if (isEdge) pages.page2Height
        else pages.contentHeightAt(progress)

        setContainerHeight(targetHeight)
        onPageProgress?.invoke(if (isEdge) 1f else progress)
    }

    /** 手动调整容器高度（先改 ScrollView 高度，再改页面容器高度） */
    private fun setContainerHeight(contentHeight: Int) {
        val h = contentHeight
        val svLp = scrollView.layoutParams as LayoutParams
        // Layout params are reassigned only when the height differs; requestLayout still runs
        // every time.
        if (svLp.height != h) {
            svLp.height = h
            scrollView.layoutParams = svLp
        }
        // If the params are of another type, new WRAP_CONTENT-wide params replace them.
        val plLp = (pagesLayout.layoutParams as? LayoutParams)
            ?: LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, h)
        if (plLp.height != h) {
            plLp.height = h
            pagesLayout.layoutParams = plLp
        }
        requestLayout()
    }

    // ═══════════════ 工具方法 ═══════════════

    /** 根据速度、拖拽距离和起始位置判定应切到哪一页 */
    private fun computeSnapTarget(
        currentScrollX: Int,
        range: Int,
        velocityX: Float,
        totalDragX: Float,
        startScrollX: Int,
    ): Int {
        val minFling = ViewConfiguration.get(context).scaledMinimumFlingVelocity

        // 1. 快速滑动：速度超过阈值直接切页
        if (velocityX <= -minFling) return range
        if (velocityX >= minFling) return 0

        // 2. 慢速慢拖：滑动距离超过阈值时按拖拽方向切页
        val threshold = dragCommitThresholdPx()
        // Example: at density 3 the default 4 dp is 12 px, so a travel of -15 goes to page 2 and a
        // travel of 10 falls through.
        if (abs(totalDragX) >= threshold) {
            return if (totalDragX > 0) 0 else range
        }

        val midpoint = range / 2
        // The start page is judged by which side of the midpoint startScrollX was on.
        val startedOnPage2 = startScrollX > midpoint

        // 3. 起始在第 2 页：右拖超过 touchSlop 回第 1 页
        if (startedOnPage2 && totalDragX > touchSlop) return 0

        // 4. 起始在第 1 页：左拖超过 touchSlop 到第 2 页
        if (!startedOnPage2 && totalDragX < -touchSlop) return range

        // 5. 其余情况按当前位置比例判定
        val position = currentScrollX.toFloat()
        // Example with range 300 and ratio 0.1: from position 200 (past the midpoint of 150),
        // anything below 270 returns to page 1; from position 40, anything beyond 30 goes to page
        // 2.
        val target = if (position > midpoint) {
            if (position < range * (1f - pageSnapRatio)) 0 else range
        } else {
            if (position > range * pageSnapRatio) range else 0
        }
        return target
    }

    /** 判定切页所需的最小滑动距离 (px) */
    private fun dragCommitThresholdPx(): Int =
        (minCommitDragDp * resources.displayMetrics.density).toInt()

    /**
     * Every new gesture first stops any settle in progress.
     */
    private fun resetGesture() {
        cancelSettle()
    }

    private fun requestDisallowIntercept(disallow: Boolean) {
        // Prefers the outer scroll parent; otherwise the direct parent is asked, and ViewGroup
        // passes the request on up its own parents.
        val target = outerScrollParent
        if (target != null) {
            target.requestDisallowInterceptTouchEvent(disallow)
        } else {
            (parent as? ViewGroup)?.requestDisallowInterceptTouchEvent(disallow)
        }
    }

    private fun findScrollParent(): ViewGroup? {
        // Walks up to the nearest NestedScrollView; the result is null if there is none.
        var p: ViewParent? = parent
        while (p != null) {
            if (p is NestedScrollView) return p
            p = p.parent
        }
        return null
    }

    /**
     * Existing items are not rebound here; they read the callback only when they are bound.
     */
    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    /** 外部在 spuId 变更后调用，刷新选中态 */
    fun updateSelection() {
        // Page 1 is rebuilt from scratch, while the grid is only rebound through
        // notifyDataSetChanged.
        rebuildPage1()
        adapter?.notifyDataSetChanged()
    }
}
