package com.talbera.device.bean

/** The device parameters a cloud phone can be given (getPhoneOptionalParams). */
class PhoneParamsBean
