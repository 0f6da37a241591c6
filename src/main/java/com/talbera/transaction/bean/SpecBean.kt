/*
 * A product spec: optional name and picture URL.
 */
package com.talbera.transaction.bean

data class SpecBean(val specName: String? = null, val specPicUrl: String? = null)
