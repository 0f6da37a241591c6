/*
 * Loads the user's groups, then the selected phones of those groups, and lists one switch row per
 * group followed by a row for each of its phones, beneath a separate switch for all phones. The
 * groups field carries the first result into the row builder, so the group observer must fire
 * before the selection observer. Errors and the loading flag from the view model drive the base
 * screen's fail and progress states. A refresh starts over from the group list.
 */
package com.talbera.other.activity

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.talbera.basic.bean.GroupBean
import com.talbera.basic.bean.InstanceReqBean
import com.talbera.basic.datasource.InstanceDataSourceIml
import com.talbera.bizlibrary.activity.BaseTitleActivity
import com.talbera.bizlibrary.adapter.AdapterItem2
import com.talbera.bizlibrary.adapter.BaseRvAdapter2
import com.talbera.bizlibrary.utils.EventObserver
import com.talbera.libutil.commonutil.MMKVUtil
import com.talbera.other.R
import com.talbera.other.adapter.PermissionSwitchItem
import com.talbera.other.adapter.PermissionSwitchRow
import com.talbera.other.databinding.OtherActivityPermissionInsSelectBinding
import com.talbera.other.viewmodel.PermissionInsSelectModel

/**
 * Whether the cloud phones may use this phone's microphone, camera or sensors (extra "type":
 * microphone, camera or focus_induction), for all of them, per group and per phone. The player
 * reads the switches as switch_permission_<type><userId>, then with the groupId, then with the
 * instanceId appended.
 */
class PermissionInsSelectActivity : BaseTitleActivity() {
    private lateinit var binding: OtherActivityPermissionInsSelectBinding
    private val viewModel by lazy {
        ViewModelProvider(this, viewModelFactory { initializer { PermissionInsSelectModel(InstanceDataSourceIml()) } })[PermissionInsSelectModel::class.java]
    }
    private val reqBean = InstanceReqBean()
    private var groups: List<GroupBean> = emptyList()
    private lateinit var adapter: BaseRvAdapter2<PermissionSwitchRow>

    override fun getContentLayout(): View = binding.root

    override fun onCreate(savedInstanceState: Bundle?) {
        // getContentLayout reads this lateinit binding, so the binding must exist before
        // super.onCreate, where the base class may ask for the layout.
        binding = OtherActivityPermissionInsSelectBinding.inflate(layoutInflater)
        super.onCreate(savedInstanceState)
        // A missing extra falls through to the sensor title below.
        val type = intent.getStringExtra("type").orEmpty()
        setTitleBar(when (type) {
            "microphone" -> R.string.other_permission_microphone
            "camera" -> R.string.other_permission_camera
            else -> R.string.other_permission_sensor
        })
        // For example, type camera and userId 42 give switch_permission_camera42. Group 7 then
        // keys switch_permission_camera427, and a phone's key appends its instanceId the same way.
        val keyPrefix = "switch_permission_$type${MMKVUtil.decodeLong("userId")}"
        bindAll(PermissionSwitchRow(getString(R.string.other_permission_all), keyPrefix))
        adapter = object : BaseRvAdapter2<PermissionSwitchRow>(null) {
            override fun onCreateItem(viewType: Int): AdapterItem2<PermissionSwitchRow> =
                PermissionSwitchItem { if (it.groupKey == null) notifyDataSetChanged() }
        }
        binding.rvList.adapter = adapter
        viewModel.groupData.observe(this, EventObserver {
            groups = it.data.orEmpty()
            // With no groups, the second request is skipped and the empty state is shown.
            if (groups.isEmpty()) loadEmpty(null, getString(R.string.other_permission_no_phone)) else viewModel.getSelectInstanceList(groups, reqBean)
        })
        viewModel.selectResultData.observe(this, EventObserver { selected ->
            loadSuccess()
            // Rows keep the order of groups. Each group row is followed by that group's phones,
            // looked up in the selected map by groupId. A group missing from the map gets only its
            // own row.
            adapter.setData(groups.flatMap { group ->
                val groupKey = keyPrefix + group.groupId
                listOf(PermissionSwitchRow("${group.groupName} (${group.instanceCount})", groupKey)) +
                    selected[group.groupId].orEmpty().keys.map { PermissionSwitchRow(it.instanceName, keyPrefix + it.instanceId, groupKey) }
            })
        })
        viewModel.errorData.observe(this, EventObserver { loadFail(null, it) })
        viewModel.loadingLiveData.observe(this, EventObserver { if (it) startLoad() else endLoad() })
        viewModel.getGroupList(reqBean)
    }

    /** The switch for all phones heads the screen: off, it turns the permission off for every phone. */
    private fun bindAll(row: PermissionSwitchRow) {
        binding.layoutAll.tvName.text = row.name
        // An unset key reads as true, so the permission starts on.
        binding.layoutAll.swPermission.isChecked = MMKVUtil.decodeBoolean(row.key, true)
        // isChecked already holds the toggled value when the click listener runs.
        binding.layoutAll.swPermission.setOnClickListener { MMKVUtil.encode(row.key, binding.layoutAll.swPermission.isChecked) }
    }

    /**
     * Refresh repeats the whole chain from the group list with the same request bean.
     */
    override fun clickRefresh() = viewModel.getGroupList(reqBean)
}
