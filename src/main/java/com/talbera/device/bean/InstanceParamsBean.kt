package com.talbera.device.bean

/** A cloud phone's device parameters (getPhoneParams). */
class InstanceParamsBean
