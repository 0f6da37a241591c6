package standin

/**
 * The tracking endpoint records each event with the common parameters the app adds to every
 * request's URL (clientType, cid, cver, ts, ...) beside its form or multipart fields.
 */
internal fun CloudApiStandIn.installTrackingApi() {
    val path = "/cpBurialPoint/burial/point/report"
    val record = routes.getValue(path)
    routes[path] = { call ->
        val url = call.request.requestUrl!!
        record(CloudApiStandIn.Call(call.request, url.queryParameterNames.associateWith { url.queryParameter(it).orEmpty() } + call.fields))
    }
}
