/*
 * Receives the cloud-phone SDK's control callbacks, turns each handled connection, error and
 * function code into a PlayerSdkEvent passed to viewModel.emitSdkEvent, and shows a permission
 * dialog when asked. Every user-facing string comes from sessionHost.asFragmentActivity(), so that
 * activity must be available whenever a callback arrives. Three flags hold session state: the
 * first-frame code clears connecting and sets firstFrameReceived, onError clears connecting, and a
 * clarity confirmation only produces an event after setClarityPending(true). Microphone, camera
 * and sensor requests check stored per-user switches at user, then group, then instance level
 * before transmission starts or a PermissionType event is emitted.
 */
package com.talbera.device.biz.player

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import com.talbera.basic.bean.ConnectTimeBean
import com.talbera.basic.global.GlobalJumpUtil
import com.talbera.basic.helper.report.EventTrackingHelper
import com.talbera.bizlibrary.dialog.CommonDialog
import com.talbera.device.R
import com.talbera.device.bean.PowerPermissionStateBean
import com.talbera.device.bean.PowerStateBean
import com.talbera.device.listener.PlayerSessionHost
import com.talbera.device.viewmodel.PlayerManagerViewModel
import com.talbera.libutil.commonutil.Clog
import com.talbera.libutil.commonutil.MMKVUtil
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sdk.cphone.coresdk.CPhoneControlCallBack
import org.json.JSONObject

/**
 * 管理 SDK 回调逻辑，并把结果传递给 [PlayerManagerViewModel]。
 */
class PlayerSdkCallbackManager(
    private val sessionHost: PlayerSessionHost,
    private val viewModel: PlayerManagerViewModel
) : CPhoneControlCallBack {

    /**
     * Set to true when the first frame arrives; callers can reset it through
     * setFirstFrameReceived.
     */
    private var firstFrameReceived = false
    /**
     * Cleared on the first frame and on every onError; only setConnecting sets it to true.
     */
    private var connecting = false
    /**
     * Allows at most one ClarityToggleSuccess for each setClarityPending(true), because the
     * confirmation branch clears it.
     */
    private var clarityPending = false

    /**
     * The SDK is given the host activity's lifecycle, so the SDK's lifecycle handling follows that
     * activity.
     */
    override fun getLifecycle(): Lifecycle {
        return sessionHost.asFragmentActivity().lifecycle
    }

    /**
     * Maps the three progress codes to ConnectionProgress at 40, 60 and 80 percent, and handles
     * the first-frame code; any other code is only logged.
     */
    override fun onConnect(code: Int, message: String) {
        Clog.d(
            "PlaySDKCallback",
            "onConnect：连接码：${code} ,连接消息: ${message}"
        )
        // SDK 连接进度码
        when (code) {
            500001 -> {
                // The message must be JSON with a "count" field. A parse failure, or a missing
                // count that makes asString fail, is not caught and propagates out of onConnect.
                // For example, a count of "2" is formatted into the reconnect-attempt string.
                val jsonObject = Gson().fromJson(message, JsonObject::class.java)
                val count = jsonObject.get("count").asString
                viewModel.emitSdkEvent(
                    PlayerSdkEvent.ConnectionProgress(
                        40,
                        sessionHost.asFragmentActivity().getString(R.string.device_reconnecting_attempt)
                            .format(count)
                    )
                )
            }

            500000 -> {
                viewModel.emitSdkEvent(
                    PlayerSdkEvent.ConnectionProgress(
                        60,
                        sessionHost.asFragmentActivity().getString(R.string.device_checking_user_information)
                    )
                )
            }

            500002 -> {
                viewModel.emitSdkEvent(
                    PlayerSdkEvent.ConnectionProgress(
                        80,
                        sessionHost.asFragmentActivity().getString(R.string.device_obtaining_server_data)
                    )
                )
            }

            // 首帧画面已到达
            500004 -> {
                // Reporting runs before the event is emitted and the flags change. A missing
                // connect time only leaves totalTime unset in the report.
                reportFirstFrameTime(message)
                viewModel.emitSdkEvent(PlayerSdkEvent.FirstFrameConnected)
                connecting = false
                firstFrameReceived = true
            }
        }
    }

    /**
     * Every error code resolves to a message formatted with the instance name. The raw errorCode
     * goes into ConnectionError, so listeners can still tell apart codes that share a message.
     */
    override fun onError(errorCode: Int, msg: String) {
        Clog.d(
            "PlaySDKCallback",
            "onError：错误码：$errorCode ,错误消息: $msg"
        )
        // Uses an empty name when no instance is current, so format still receives an argument.
        val instanceName = sessionHost.currentInsBean?.instanceName ?: ""
        val errorMsg = when (errorCode) {
            10106 -> sessionHost.asFragmentActivity()
                .getString(R.string.device_status_abnormal).format(instanceName)

            10105 -> sessionHost.asFragmentActivity()
                .getString(R.string.device_cloud_phone_expired).format(instanceName)

            10104 -> sessionHost.asFragmentActivity()
                .getString(R.string.device_connection_error).format(instanceName)

            // Five codes share the timed-out message; any code not listed falls to the generic
            // connection-exception text.
            502003, 502004, 502005,
            502006, 502008 -> sessionHost.asFragmentActivity()
                .getString(R.string.device_connection_timed_out)
                .format(instanceName)

            502007 -> sessionHost.asFragmentActivity()
                .getString(R.string.device_error_encountered_temporarily_unavailable).format(instanceName)

            else -> sessionHost.asFragmentActivity()
                .getString(R.string.device_connection_exception)
                .format(instanceName)
        }
        viewModel.emitSdkEvent(
            PlayerSdkEvent.ConnectionError(
                errorCode = errorCode,
                errorMessage = errorMsg
            )
        )
        // Runs after the event for every error code, so a failed attempt never leaves the
        // connecting flag set.
        connecting = false
    }

    /**
     * Dispatches SDK function codes to events; codes with no branch are only logged.
     */
    override fun onFunction(code: Int, obj: String) {
        Clog.d(
            "PlaySDKCallback",
            "onFunction：功能码：$code ,功能消息: $obj"
        )
        when (code) {
            10102 -> viewModel.emitSdkEvent(
                PlayerSdkEvent.TokenExpiredReconnect
            )

            // Codes 10101, 10100 and 10107 all emit ShowError with the same errorCode 804001 and
            // differ only in the message. functionCode keeps the original code so listeners can
            // tell them apart.
            10101 -> {
                viewModel.emitSdkEvent(
                    PlayerSdkEvent.ShowError(
                        functionCode = code,
                        errorCode = 804001,
                        errorMessage = sessionHost.asFragmentActivity()
                            .getString(R.string.device_no_operation_long_time)
                    )
                )
            }

            10100 -> {
                viewModel.emitSdkEvent(
                    PlayerSdkEvent.ShowError(
                        functionCode = code,
                        errorCode = 804001,
                        errorMessage = sessionHost.asFragmentActivity()
                            .getString(R.string.device_controlled_other_clients)
                    )
                )
            }

            10107 -> {
                viewModel.emitSdkEvent(
                    PlayerSdkEvent.ShowError(
                        functionCode = code,
                        errorCode = 804001,
                        errorMessage = sessionHost.asFragmentActivity()
                            .getString(R.string.device_controlled_sharing_party)
                    )
                )
            }

            500005 -> {
                // A confirmation that arrives while no toggle is pending is dropped without an
                // event.
                if (clarityPending) {
                    viewModel.emitSdkEvent(PlayerSdkEvent.ClarityToggleSuccess)
                    clarityPending = false
                }
            }

            // 麦克风：依次检查用户、分组、实例级别的开关
            500006 -> {
                // The user id is appended to each switch key, so switches are stored per user.
                // Every lookup defaults to true, so a switch that was never stored counts as on.
                val key = MMKVUtil.decodeLong("userId")
                val permissionMicrophone = MMKVUtil.decodeBoolean("switch_permission_microphone${key}", true)
                Clog.d("PlaySDKCallback", "1permissionMicrophone：" + permissionMicrophone)
                if (permissionMicrophone) {
                    // The group key is the user id followed by groupId. If currentInsBean is null,
                    // string interpolation puts the text "null" there instead.
                    val value = MMKVUtil.decodeBoolean(
                        "switch_permission_microphone${key}${sessionHost.currentInsBean?.groupId}",
                        true
                    )
                    Clog.d("PlaySDKCallback", "2permissionMicrophone：$value")
                    if (value) {
                        viewModel.emitSdkEvent(PlayerSdkEvent.StartAudioTrans(obj))
                    } else {
                        // The instance switch is read only when the group switch is off, so an
                        // instance can be allowed even though its group is off. For example, user
                        // on, group off and instance on still reach StartAudioTrans.
                        val insValue = MMKVUtil.decodeBoolean(
                            "switch_permission_microphone${key}${sessionHost.currentInsBean?.instanceId}",
                            true
                        )
                        Clog.d("PlaySDKCallback", "3permissionMicrophone：$insValue")
                        if (insValue) {
                            viewModel.emitSdkEvent(PlayerSdkEvent.StartAudioTrans(obj))
                        } else {
                            viewModel.emitSdkEvent(PlayerSdkEvent.PermissionType("microphone"))
                        }
                    }
                } else {
                    // A disabled user-level switch blocks the request without checking the group
                    // or instance keys.
                    viewModel.emitSdkEvent(PlayerSdkEvent.PermissionType("microphone"))
                }
            }

            // Camera requests follow the same user, group, instance order as the microphone
            // branch, reusing permissionCamera for each level.
            500008 -> {

                val key = MMKVUtil.decodeLong("userId")
                var permissionCamera =
                    MMKVUtil.decodeBoolean("switch_permission_camera${key}", true)
                if (!permissionCamera) {
                    viewModel.emitSdkEvent(PlayerSdkEvent.PermissionType("camera"))
                } else {
                    permissionCamera = MMKVUtil.decodeBoolean(
                        "switch_permission_camera${key}${sessionHost.currentInsBean?.groupId}",
                        true
                    )
                    if (permissionCamera) {
                        Clog.d("PlaySDKCallback", "摄像头开启")
                        viewModel.emitSdkEvent(PlayerSdkEvent.StartVideoTrans(obj))
                    } else {
                        permissionCamera = MMKVUtil.decodeBoolean(
                            "switch_permission_camera${key}${sessionHost.currentInsBean?.instanceId}",
                            true
                        )
                        if (permissionCamera) {
                            Clog.d("PlaySDKCallback", "摄像头开启")
                            viewModel.emitSdkEvent(PlayerSdkEvent.StartVideoTrans(obj))
                        } else {
                            viewModel.emitSdkEvent(PlayerSdkEvent.PermissionType("camera"))
                            Clog.d("PlaySDKCallback", "摄像头未开启")
                        }
                    }
                }
            }

            // Sensor requests follow the same three-level order using the focus_induction keys and
            // permission type.
            500009 -> {
                val key = MMKVUtil.decodeLong("userId")
                var permissionSensor =
                    MMKVUtil.decodeBoolean("switch_permission_focus_induction${key}", true)

                if (!permissionSensor) {
                    viewModel.emitSdkEvent(PlayerSdkEvent.PermissionType("focus_induction"))
                } else {
                    permissionSensor = MMKVUtil.decodeBoolean(
                        "switch_permission_focus_induction${key}${sessionHost.currentInsBean?.groupId}",
                        true
                    )
                    if (permissionSensor) {
                        Clog.d("PlaySDKCallback", "传感器功能开启")
                        viewModel.emitSdkEvent(PlayerSdkEvent.StartSensorTrans(obj))
                    } else {
                        permissionSensor = MMKVUtil.decodeBoolean(
                            "switch_permission_focus_induction${key}${sessionHost.currentInsBean?.instanceId}",
                            true
                        )
                        if (permissionSensor) {
                            Clog.d("PlaySDKCallback", "传感器功能开启")
                            viewModel.emitSdkEvent(PlayerSdkEvent.StartSensorTrans(obj))
                        } else {
                            viewModel.emitSdkEvent(PlayerSdkEvent.PermissionType("focus_induction"))
                        }
                    }
                }
            }

            500010 -> {
                // "data" is the pushed message itself. Parse failures here are not caught and
                // propagate out of onFunction.
                val jsonObject = Gson().fromJson(obj, JsonObject::class.java)
                val json = jsonObject.get("data")
                val powerPermissionStateBean = Gson().fromJson(
                    json,
                    PowerPermissionStateBean::class.java
                )
                viewModel.emitSdkEvent(PlayerSdkEvent.PowerPermissionChanged(powerPermissionStateBean))
            }

            500012 -> {
                // Unlike the 500010 branch, a parse failure here is caught and only printed, so no
                // PowerStateReceived is emitted.
                try {
                    val jsonObject = Gson().fromJson(obj, JsonObject::class.java)
                    val json = jsonObject.get("data")
                    val powerState = Gson().fromJson(json, PowerStateBean::class.java)
                    viewModel.emitSdkEvent(PlayerSdkEvent.PowerStateReceived(powerState))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            500018 -> {
                try {
                    // optString does not throw for missing keys, so only malformed JSON reaches
                    // the catch, which logs the error and emits nothing.
                    val jsonObject = JSONObject(obj)
                    val clipData = jsonObject.optString("clipData")
                    val opMode = jsonObject.optString("opMode")
                    viewModel.emitSdkEvent(PlayerSdkEvent.ClipboardRemote(clipData, opMode))
                } catch (e: Exception) {
                    Clog.e("PlaySDKCallback", "粘贴板板错误", e)
                }
            }
        }
    }

    /**
     * Lets the owner reset the first-frame state, for example before a new connection; this class
     * only sets it to true.
     */
    fun setFirstFrameReceived(value: Boolean) {
        firstFrameReceived = value
    }

    /**
     * The only way the connecting flag becomes true; onConnect and onError only clear it.
     */
    fun setConnecting(value: Boolean) {
        connecting = value
    }

    /**
     * Must be called before the SDK confirms a clarity change, otherwise the confirmation is
     * ignored.
     */
    fun setClarityPending(pending: Boolean) {
        clarityPending = pending
    }

    /**
     * Builds the first-frame timing record from the SDK message plus the host's session timings,
     * then reports it as "play_first_frame_time".
     */
    private fun reportFirstFrameTime(connectMsg: String) {
        Clog.d("PlaySDKCallback", "拿到第一帧：$connectMsg")
        // The SDK message supplies endTimeFirstFrame, and the session fields are copied over it
        // from sessionHost. totalTime is set only when both endTimeFirstFrame and startClickTime
        // are non-null. Example: startClickTime 1000 and endTimeFirstFrame 3500 give
        // totalTime 2500.
        val connectTimeBean = Gson().fromJson(
            connectMsg, ConnectTimeBean::class.java
        ).apply {
            // These four assignments replace any values the message held. If mConnectTimeBean is
            // null, all four become null, and totalTime is then left unset.
            instanceId = sessionHost.mConnectTimeBean?.instanceId
            instanceName = sessionHost.mConnectTimeBean?.instanceName
            startClickTime = sessionHost.mConnectTimeBean?.startClickTime
            endReqAuthTime = sessionHost.mConnectTimeBean?.endReqAuthTime
            val end = endTimeFirstFrame
            val start = startClickTime
            if (end != null && start != null) totalTime = end - start
        }
        val display = Gson().toJsonTree(connectTimeBean)
        // Reporting is skipped when the serialized bean is not a JSON object.
        if (display.isJsonObject) {
            val asJsonObject = display.asJsonObject
            EventTrackingHelper.reportInfo(
                "play_first_frame_time",
                asJsonObject
            )
            Clog.d("PlaySDKCallback", "上报：$asJsonObject")
        }
    }

    /**
     * Fills a CommonDialog.Config with a title, the given description and a go-to-settings button
     * whose action opens the permission screen for the same permissionType.
     */
    private fun configPermissionDialog(
        activity: FragmentActivity,
        description: String,
        permissionType: String,
        config: CommonDialog.Config
    ) {
        // The title string comes from the bizlibrary resources, while the confirm text comes from
        // this module's R.
        config.title = activity.getString(com.talbera.bizlibrary.R.string.base_note)
        config.description = description
        config.confirmText = activity.getString(R.string.device_go_setting)
        config.onConfirm = { launchPermissionSettings(activity, permissionType) }
    }

    private fun launchPermissionSettings(
        activity: FragmentActivity,
        permissionType: String
    ) {
        GlobalJumpUtil.launchInstancePermission(activity, permissionType)
    }

    private fun showPermissionDialog(permissionType: String) {
        Clog.d(
            "PlaySDKCallback",
            "showPermissionDialog：$permissionType"
        )
        val activity = sessionHost.asFragmentActivity()
        // Any type other than "camera" or "microphone", including "focus_induction", gets the
        // gravity-sensor text.
        val description = when (permissionType) {
            "camera" -> activity.getString(R.string.device_camera_permissions_not_enabled)
            "microphone" -> activity.getString(R.string.device_microphone_permissions_not_enabled)
            else -> activity.getString(R.string.device_gravity_sensor_permissions_not_enabled)
        }
        // The builder's receiver is the Config being built, so it is passed straight into
        // configPermissionDialog.
        val dialog = CommonDialog.create {
            configPermissionDialog(activity, description, permissionType, this)
        }
        // The dialog is attached to the host activity's supportFragmentManager, so that activity
        // must still be active when this is called.
        dialog.show(activity.supportFragmentManager)
    }

    /**
     * Public entry point for the dialog. The "microphone", "camera" and "focus_induction" values
     * carried by PermissionType events each have a matching description in showPermissionDialog.
     */
    fun promptPermission(permissionType: String) {
        showPermissionDialog(permissionType)
    }
}
