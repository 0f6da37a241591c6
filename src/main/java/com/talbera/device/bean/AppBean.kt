package com.talbera.device.bean

/** An app on cloud phones (getInstanceAppList). */
class AppBean
