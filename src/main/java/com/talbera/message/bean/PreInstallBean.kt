package com.talbera.message.bean

/**
 * A pre-install group: the apps a cloud phone registered with its code (preinstallGroupCode)
 * installs. The list shows each app's icon.
 */
data class PreInstallGroupBean(
    val preinstallGroupId: Long = 0,
    val preinstallGroupName: String = "",
    val preinstallGroupCode: String = "",
    val preinstallAppList: List<PreinstallAppIcon> = emptyList()
)

/** An app's cell in a group's icon strip; type 0 is an app, 1 the "add" cell. */
data class PreinstallAppIcon(
    val preinstallAppId: String = "",
    val preinstallAppName: String = "",
    val preinstallAppIconFile: String = "",
    val packageName: String = "",
    val appVersion: String = "",
    val fileName: String = ""
) {
    var type = 0
}

/** An app of a pre-install group. fileSize in bytes; notAllowInstall "1" when it can't be installed. */
data class PreInstallAppBean(
    val preinstallAppId: Long = 0,
    val preinstallAppName: String = "",
    val fileName: String = "",
    val appVersion: String = "",
    val fileSize: Long = 0,
    val notAllowInstall: String = "0",
    val preinstallAppIconFile: String = ""
)

/** A group with its apps in full, as the app list and the upload screen show it. */
data class PreInstallGroupDetailBean(
    val preinstallGroupId: Long = 0,
    val preinstallGroupName: String = "",
    val preinstallAppList: List<PreInstallAppBean> = emptyList()
)
