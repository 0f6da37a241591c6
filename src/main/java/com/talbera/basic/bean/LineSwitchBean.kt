package com.talbera.basic.bean

/** A network line the player can stream over, with its measured delay in ms. */
class LineSwitchBean(var title: String, var delay: Int, var lineTag: String)
