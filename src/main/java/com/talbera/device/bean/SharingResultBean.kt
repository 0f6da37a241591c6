package com.talbera.device.bean

/** The outcome of sharing cloud phones or renewing shares. */
class SharingResultBean
