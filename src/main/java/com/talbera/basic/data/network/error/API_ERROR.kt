package com.talbera.basic.data.network.error

import androidx.annotation.StringRes
import com.talbera.basic.R

/** Errors the app reports itself: HTTP statuses, failures on this side (1000+) and server codes. */
enum class API_ERROR(val code: Int, @StringRes val errMsg: Int) {
    UNAUTHORIZED(401, R.string.basic_api_error_unauthorized),
    FORBIDDEN(403, R.string.basic_api_error_forbidden),
    NOT_FOUND(404, R.string.basic_api_error_not_found),
    REQUEST_TIMEOUT(408, R.string.basic_api_error_request_timeout),
    INTERNAL_SERVER_API_ERROR(500, R.string.basic_api_error_internal_server),
    BAD_GATEWAY(502, R.string.basic_api_error_bad_gateway),
    SERVICE_UNAVAILABLE(503, R.string.basic_api_error_service_unavailable),
    GATEWAY_TIMEOUT(504, R.string.basic_api_error_gateway_timeout),
    HTTP_UNKNOWN_ERROR(1000, R.string.basic_api_error_unknown),
    HTTP_PARSE_ERROR(1001, R.string.basic_api_error_parse),
    HTTP_NETWORK_ERROR(1002, R.string.basic_api_error_network),
    HTTP_SSL_ERROR(1003, R.string.basic_api_error_ssl),
    HTTP_SOCKET_ERROR(1004, R.string.basic_api_error_socket),
    HTTP_TIMEOUT_ERROR(1005, R.string.basic_api_error_timeout),
    HTTP_HOST_ERROR(1006, R.string.basic_api_error_host),
    HTTP_UNKNOWN_SERVICE_ERROR(1007, R.string.basic_api_error_unknown_service),
    RESULT_DATA_EMPTY(1008, R.string.basic_api_error_result_data_empty),
    REQUEST_DATA_EMPTY(1009, R.string.basic_api_error_request_data_empty),
    CODE_APP_DECRYPT_ERROR(1010, R.string.basic_api_error_decrypt),
    /** Server code: an image captcha must be solved before the code is sent (value not in the repo). */
    IMAGE_CAPTCHA(1000000010, R.string.basic_api_error_image_captcha),
}
