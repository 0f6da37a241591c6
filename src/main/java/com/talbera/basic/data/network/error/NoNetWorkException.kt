package com.talbera.basic.data.network.error

import java.io.IOException

/** Thrown before a request is sent when there is no network; an IOException so OkHttp passes it on. */
class NoNetWorkException(error: API_ERROR) : IOException("${error.name}(${error.code})")
