/*
 * Converts any Throwable from a network call into an ApiException that carries an error code and
 * message. handleException checks its input in a fixed order: existing ApiExceptions first, then
 * HTTP status codes, JSON parse failures, specific socket and SSL failures, and finally any
 * remaining exception. Each result keeps the original throwable as its cause. Branch order matters
 * because a `when` takes the first match, so a subclass listed after its parent would never be
 * reached.
 */
package com.talbera.basic.data.network.error

import android.net.ParseException
import com.google.gson.JsonParseException
import com.google.gson.stream.MalformedJsonException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.net.UnknownServiceException
import javax.net.ssl.SSLException
import org.json.JSONException
import retrofit2.HttpException

object ExceptionHandler {

    fun handleException(e: Throwable): ApiException {
        return when {
            // An ApiException input is rebuilt with the same code and message, and the original
            // becomes the cause.
            e is ApiException -> {
                ApiException(e.errCode, e.errMsg, e)
            }
            // Only an ApiException wrapped exactly one level deep is unwrapped here; deeper
            // nesting falls through to the later branches.
            e.cause is ApiException -> {
                val cause = e.cause as ApiException
                ApiException(cause.errCode, cause.errMsg, cause)
            }
            e is NoNetWorkException -> {
                ApiException(API_ERROR.HTTP_NETWORK_ERROR, e)
            }
            e is HttpException -> {
                // A status equal to the code of a listed API_ERROR entry maps to that entry; any
                // other status keeps its own numeric code and Retrofit's HTTP reason phrase from
                // message().
                val code = e.code()
                when {
                    code == API_ERROR.UNAUTHORIZED.code -> {
                        ApiException(API_ERROR.UNAUTHORIZED, e)
                    }
                    code == API_ERROR.FORBIDDEN.code -> {
                        ApiException(API_ERROR.FORBIDDEN, e)
                    }
                    code == API_ERROR.NOT_FOUND.code -> {
                        ApiException(API_ERROR.NOT_FOUND, e)
                    }
                    code == API_ERROR.REQUEST_TIMEOUT.code -> {
                        ApiException(API_ERROR.REQUEST_TIMEOUT, e)
                    }
                    code == API_ERROR.GATEWAY_TIMEOUT.code -> {
                        ApiException(API_ERROR.GATEWAY_TIMEOUT, e)
                    }
                    code == API_ERROR.INTERNAL_SERVER_API_ERROR.code -> {
                        ApiException(API_ERROR.INTERNAL_SERVER_API_ERROR, e)
                    }
                    code == API_ERROR.BAD_GATEWAY.code -> {
                        ApiException(API_ERROR.BAD_GATEWAY, e)
                    }
                    code == API_ERROR.SERVICE_UNAVAILABLE.code -> {
                        ApiException(API_ERROR.SERVICE_UNAVAILABLE, e)
                    }
                    else -> ApiException(e.code(), e.message(), e)
                }
            }
            // Only this branch prints the stack trace; gson, org.json and Android parse errors all
            // share one code.
            e is JsonParseException || e is JSONException || e is ParseException || e is MalformedJsonException -> {
                e.printStackTrace()
                ApiException(API_ERROR.HTTP_PARSE_ERROR, e)
            }
            // ConnectException is a subclass of SocketException, so this branch must stay above
            // the SocketException check or refused connections would be reported as socket errors.
            e is ConnectException -> {
                ApiException(API_ERROR.HTTP_NETWORK_ERROR, e)
            }
            e is SSLException -> {
                ApiException(API_ERROR.HTTP_SSL_ERROR, e)
            }
            e is SocketException -> {
                ApiException(API_ERROR.HTTP_SOCKET_ERROR, e)
            }
            e is SocketTimeoutException -> {
                ApiException(API_ERROR.HTTP_TIMEOUT_ERROR, e)
            }
            e is UnknownHostException -> {
                ApiException(API_ERROR.HTTP_HOST_ERROR, e)
            }
            e is UnknownServiceException -> {
                ApiException(API_ERROR.HTTP_UNKNOWN_SERVICE_ERROR, e)
            }
            else -> {
                val errorMsg = e.message
                // A null or empty message ("") falls to the unknown-error entry; any other
                // message, even whitespace, is kept under the fixed code 1000.
                if (!errorMsg.isNullOrEmpty()) {
                    ApiException(1000, errorMsg, e)
                } else {
                    ApiException(API_ERROR.HTTP_UNKNOWN_ERROR, e) //根据自己的具体业务情况而定
                }
            }
        }
    }
}
