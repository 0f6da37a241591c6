package com.talbera.basic.bean

/** A share record or share code of a cloud phone (the sharing endpoints of DeviceApiInterface). */
class SharingInfoBean
