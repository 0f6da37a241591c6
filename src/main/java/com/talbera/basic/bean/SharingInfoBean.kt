package com.talbera.basic.bean

/**
 * A share record or share code of a cloud phone (the sharing endpoints of DeviceApiInterface): the
 * accounts it goes from and to, its code, and when the phone (expTime) and the share end, in ms.
 */
class SharingInfoBean(val instanceId: Long = 0L, val instanceName: String = "", val instanceCode: String = "", val spuIcon: String? = null,
                      val shareCode: String = "", val shareFromAcc: String = "", val shareToAcc: String = "", val expTime: Long = 0L,
                      val shareEndTime: Long = 0L)
