package com.talbera.basic.bean

/** A proxy's connection check as shown: not checked, running, reachable, failed, timed out. */
enum class ProxyCheckStatus { NONE, CHECKING, NORMAL, ABNORMAL, TIMEOUT }
