package com.talbera.device.bean

/**
 * A proxy IP task (getProxyTaskPage): taskType "bind" or "unbind"; taskStatus 0 waiting, 1 running,
 * 2 done, 3 failed; how many phones it covered, and how many succeeded and failed.
 */
data class ProxyTaskBean(
    val proxyTaskId: Long = 0,
    val createTime: Long = 0,
    val taskStatus: Int = 0,
    val taskStatusDesc: String? = null,
    val taskType: String = "",
    val taskResult: TaskResult = TaskResult()
) {
    data class TaskResult(val total: String = "0", val success: String = "0", val fail: String = "0")
}
