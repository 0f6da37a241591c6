package com.talbera.message.activity

import android.app.Activity
import android.app.NotificationManager
import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.talbera.basic.bean.ApiResultList
import com.talbera.basic.bean.MessageInfoBean
import com.talbera.basic.global.GlobalJumpUtil
import com.talbera.bizlibrary.activity.BaseTitleActivity
import com.talbera.bizlibrary.adapter.AdapterItem2
import com.talbera.bizlibrary.adapter.BaseRvAdapter2
import com.talbera.bizlibrary.utils.EventObserver
import com.talbera.libutil.commonutil.Clog
import com.talbera.message.R
import com.talbera.message.adapter.MessageActivityItem
import com.talbera.message.adapter.MessageTimeItem
import com.talbera.message.bean.MessageItemBean
import com.talbera.message.bean.MessageItemType
import com.talbera.message.databinding.MsgActivityMessageListBinding
import com.talbera.message.usecase.MessageConversion2UIUseCase
import com.talbera.message.viewmodel.MessageListViewModel
import com.talbera.message.viewmodel.MessageManagerViewModelFactory

class MessageListActivity : BaseTitleActivity() {
    private lateinit var viewBinding: MsgActivityMessageListBinding
    private val viewModel: MessageListViewModel by lazy {
        createViewModel(this)
    }

    private var adapter: BaseRvAdapter2<MessageItemBean>? = null
    /**
     * Holds the next page to request and starts at 1.
     */
    private var currentPage = 1
    private var dataList = mutableListOf<MessageItemBean>()

    // 已提交标记已读的消息ID（避免重复标记）
    private val markedReadIds = mutableSetOf<Long>()

    // 防抖相关
    private var lastScrollTime = 0L
    private val DEBOUNCE_DELAY = 300L // 300ms内不重复触发

    // UseCase 实例（复用）
    private val messageConverter = MessageConversion2UIUseCase()

    private fun createViewModel(activity: FragmentActivity): MessageListViewModel {
        return ViewModelProvider(
            activity,
            MessageManagerViewModelFactory(activity)
        )[MessageListViewModel::class.java]
    }

    private fun observeViewModel() {
        viewModel.messageList.observe(this, EventObserver { data ->
            xRefreshLoadMoreSuccess(data)
        })
        viewModel.errorMessage.observe(this, EventObserver { errorMsg ->
            loadFail(null, errorMsg)
            viewBinding.refreshLayout.finishRefresh(false) // 刷新失败，停止刷新
            // 刷新失败，也停止加载更多
            viewBinding.refreshLayout.finishLoadMore(false)
        })
        viewModel.loadingLiveData.observe(this, EventObserver { loading ->
            if (loading) {
                startLoad()
            } else {
                endLoad()
            }
        })
        viewModel.readSuccess.observe(this, EventObserver { readIds ->
            markedReadIds.removeAll(readIds.toSet())
            markItemsAsRead(readIds)
        })
        viewModel.readFailure.observe(this, EventObserver { readIds ->
            // 将失败的 ID 从已处理集合中移除
            markedReadIds.removeAll(readIds.toSet())
        })
    }

    private fun markItemsAsRead(readIds: List<Long>) {
        // 转换为 Set 提高查找效率（从 O(n) 到 O(1)）
        val readIdSet = readIds.toSet()

        // 反向遍历 + 提前获取 adapter 引用，避免重复查找
        adapter?.data?.let { dataList ->
            for (i in dataList.indices.reversed()) {
                val item = dataList[i]

                // 先检查 data 是否存在，减少空安全调用
                item.data?.let { data ->
                    if (data.id in readIdSet && data.readFlag == "0") {
                        // The item is replaced with a copy instead of being changed in place, and
                        // only items still marked "0" are touched, so repeated success events
                        // change nothing.
                        dataList[i] = item.copy(
                            data = data.copy(readFlag = "1")
                        )
                        adapter?.notifyItemChanged(i)

                        // 同步更新 dataList
                        if (i < this.dataList.size) {
                            this.dataList[i] = dataList[i]
                        }
                    }
                }
            }
        }
    }


    /**
     * 初始化视图组件
     */
    private fun initView() {
        setupAdapter()
        // 设置RecyclerView优化
        viewBinding.rvList.apply {
            setHasFixedSize(true) // 优化性能
            itemAnimator = DefaultItemAnimator()
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    // 停止滚动时补一次标记，避免防抖丢掉最后的可见项
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        markVisibleItemsRead()
                    }
                }

                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // 过滤：没有纵向滚动时不触发
                    if (dy == 0) return

                    val currentTime = System.currentTimeMillis()

                    // 防抖判断
                    if (currentTime - lastScrollTime < DEBOUNCE_DELAY) {
                        return
                    }

                    lastScrollTime = currentTime

                    // 触发标记已读
                    markVisibleItemsRead()
                }
            })
        }
        viewBinding.refreshLayout.setOnRefreshListener {
            Clog.d("OrderListActivity", "SmartRefreshLayout.setOnRefreshListener:Refresh")
            onRefreshListData()
        }
        viewBinding.refreshLayout.setOnLoadMoreListener {
            onXRefreshLoadMore()
        }
    }

    /**
     * 标记当前可见项为已读
     */
    private fun markVisibleItemsRead() {
        val layoutManager =
            viewBinding.rvList.layoutManager as? LinearLayoutManager
                ?: return

        // 获取可见项范围
        val firstVisible = layoutManager.findFirstVisibleItemPosition()
        val lastVisible = layoutManager.findLastVisibleItemPosition()
        // 无效范围检查
        if (firstVisible == RecyclerView.NO_POSITION ||
            lastVisible == RecyclerView.NO_POSITION
        ) {
            return
        }

        // 收集需要标记已读的消息ID（排除已标记的）
        val needMarkRead = mutableListOf<Long>()

        for (position in firstVisible..lastVisible) {
            val item = adapter?.getItem(position) ?: continue
            if (item.type != MessageItemType.CONTENT) {
                continue
            }
            val data = item.data
            // IDs already in markedReadIds have a request pending, so they are not sent twice.
            if (data == null || data.readFlag != "0" || data.id in markedReadIds) {
                continue
            }
            needMarkRead.add(data.id)
        }

        // 如果没有需要标记的项，直接返回
        if (needMarkRead.isEmpty()) return

        // 标记为已处理（避免重复处理）
        markedReadIds.addAll(needMarkRead)

        // 批量标记为已读（只标记可见项）
        viewModel.markMessagesRead(needMarkRead)
    }


    private fun postMarkVisibleRead() {
        // 在 View 布局完成后执行
        viewBinding.rvList.post {
            markVisibleItemsRead()
        }
    }

    private fun onRefreshListData() {
        currentPage = 1
        viewModel.loadMessageList(currentPage) // Refresh至为第一页.
    }

    /**
     * RefreshLayout Load方法加载.
     */
    private fun onXRefreshLoadMore() {
        // currentPage already points at the next page, set when the last page loaded.
        viewModel.loadMessageList(currentPage)
    }

    /**
     * 完成分页数据加截完成后数据返回后续处理方法.
     *
     * @param responseList  数据列表.
     */
    private fun xRefreshLoadMoreSuccess(
        responseList: ApiResultList<List<MessageInfoBean>>
    ) {
        viewBinding.refreshLayout.finishRefresh(true) // 刷新成功
        viewBinding.refreshLayout.finishLoadMore(true)
        // Throws if the response has no page info.
        val page = responseList.page!!
        // 完成分页数据加截完成后数据返回 是否有更多数据
        val isHasMore = page.pageNo < page.pageTotal
        if (!isHasMore) {
            // RefreshLayout 显示加截更多结束，且带有 没有更多数据的Footer
            viewBinding.refreshLayout.finishLoadMoreWithNoMoreData()
        } else {
            // RefreshLayout 加载更多且设置为 重置没有更多数据模式
            viewBinding.refreshLayout.setNoMoreData(false)
        }
        // 处理数据
        onPageLoaded(
            responseList.list ?: arrayListOf(),
            page.pageNo
        )
    }

    /**
     * 处理分页加载数据
     * @param responseList 分页数据
     * @param pageCurrent 当前第几页
     */
    private fun onPageLoaded(responseList: List<MessageInfoBean>, pageCurrent: Int) {
        // Page 1 replaces the list and clears pending read IDs, so refreshed items can be marked
        // again.
        if (pageCurrent == 1) {
            dataList.clear()
            markedReadIds.clear()
        }
        // 使用 UseCase 构建按时间分组的列表
        messageConverter.buildTimeGroupedList(dataList, responseList)
        adapter?.setData(dataList)
        if (adapter == null || adapter?.data?.size == 0) {
            loadEmpty(null, resources.getString(R.string.message_no_news_now), null)
        } else {
            loadSuccess()
        }
        // The next page comes from the pageNo the response reports. After page 2 loads, load-more
        // asks for page 3.
        currentPage = pageCurrent + 1
        // 标记可见项为已读
        postMarkVisibleRead()
    }

    /***
     * 初始化列表适配器.
     */
    private fun setupAdapter() {
        adapter = object : BaseRvAdapter2<MessageItemBean>(dataList) {
            // The view type is the enum ordinal, which onCreateItem maps back to an item class.
            override fun getItemViewType(position: Int): Int {
                val item = getItem(position)
                return when (item.type) {
                    MessageItemType.TIME -> MessageItemType.TIME.ordinal
                    MessageItemType.CONTENT -> MessageItemType.CONTENT.ordinal
                }
            }

            override fun onCreateItem(viewType: Int): AdapterItem2<MessageItemBean> {
                return when (viewType) {
                    MessageItemType.TIME.ordinal -> {
                        MessageTimeItem()
                    }

                    MessageItemType.CONTENT.ordinal -> {
                        MessageActivityItem(object : MessageActivityItem.ItemCallback {
                            override fun onUrlClick(url: String) {
                                GlobalJumpUtil.launchWeb(
                                    this@MessageListActivity, resources.getString(
                                        R.string.message_center_notify_label
                                    ), url, "MessageListActivity"
                                )
                            }

                        })
                    }

                    else -> {
                        // Unknown view types fall back to the time-header item.
                        MessageTimeItem()
                    }

                }
            }

        }

        viewBinding.rvList.adapter = adapter
    }

    override fun clickRefresh() {
        super.clickRefresh()
        // Reloads currentPage, which is still 1 if the first load never succeeded.
        viewModel.loadMessageList(currentPage)
    }

    override fun getContentLayout(): View {
        return viewBinding.root
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Inflated before super.onCreate because getContentLayout reads viewBinding, and a
        // lateinit property throws if read before it is set.
        viewBinding = MsgActivityMessageListBinding.inflate(layoutInflater)
        super.onCreate(savedInstanceState)
        setTitleBar(R.string.message_center_title)
        setResult(Activity.RESULT_OK)
        // Observers are attached before the first load, so its result is not missed.
        observeViewModel()
        initView()
        onRefreshListData()
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Opening the message list cancels every notification this app has posted.
        notificationManager.cancelAll()
    }

    override fun onDestroy() {
        setResult(Activity.RESULT_OK)
        super.onDestroy()
    }
}
