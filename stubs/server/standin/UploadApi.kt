package standin

import java.security.MessageDigest
import java.util.WeakHashMap
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.mockwebserver.MockResponse

/**
 * Files uploaded to the phones: each upload's record with the chunks received so far; once all
 * have come they are joined, checked against the size and MD5 the upload started with, and kept
 * as the phone's file. [failChunks] chunk requests to come are refused (a network or storage fault);
 * each chunk takes [chunkDelayMillis] to store. Uploads to phones are of fileUploadType "instance".
 */
class Uploads {
    class Record(val id: Long, val userId: Long, val instanceId: Long, val fileName: String, val fingerPrint: String,
                 val fileSize: Long, val install: Boolean, val chunkSize: Long) {
        val chunks = sortedMapOf<Int, ByteArray>()
        var content: ByteArray? = null
        var endTime = 0L
        var inHistory = true
    }
    val records = mutableListOf<Record>()
    var chunkSize = 1L shl 20
    var failChunks = 0
    var chunkDelayMillis = 0L
    var chunkRequests = 0

    /** The files that arrived whole on a phone, by name. */
    fun files(instanceId: Long) = records.filter { it.instanceId == instanceId && it.content != null }.associate { it.fileName to it.content!! }
}

private val allUploads = WeakHashMap<CloudApiStandIn, Uploads>()

internal val CloudApiStandIn.uploads: Uploads get() = synchronized(allUploads) { allUploads.getOrPut(this) { Uploads() } }

internal fun CloudApiStandIn.installUploadApi() {
    val base = "/saas-api/cloud-client/instance"
    routes["$base/file-upload-init"] = { call -> withUser(call) { start(call, it) } }
    routes["$base/file-upload-chunk"] = { call -> withUser(call) { chunk(call, it) } }
    routes["$base/file-upload-cancel"] = { call -> withUser(call) { userId ->
        uploads.records.removeAll { it.userId == userId && it.id == call.fields["fileRecordId"]?.toLongOrNull() && it.content == null }
        ok(null)
    } }
    routes["$base/file-upload-record-page"] = { call -> withUser(call) { history(call, it) } }
    routes["$base/file-upload-delete"] = { call -> withUser(call) { userId ->
        val record = uploads.records.firstOrNull { it.userId == userId && it.id == call.fields["fileRecordId"]?.toLongOrNull() && it.inHistory }
            ?: return@withUser fail(CloudApiStandIn.NOT_FOUND, "No such upload record")
        record.inHistory = false
        ok(null)
    } }
    blankRoutes["fileUploadType"] = { call -> withUser(call) { userId ->
        uploads.records.filter { it.userId == userId && it.content != null && call.fields["fileUploadType"] == "instance" }.forEach { it.inHistory = false }
        ok(null)
    } }
}

private fun CloudApiStandIn.start(call: CloudApiStandIn.Call, userId: Long): MockResponse {
    val instanceId = call.fields["instanceId"]?.toLongOrNull()
    devices.phones.firstOrNull { it.userId == userId && it.instanceId == instanceId }
        ?: return fail(CloudApiStandIn.NOT_FOUND, "No such cloud phone")
    val size = call.fields["fileSize"]?.toLongOrNull() ?: return fail(CloudApiStandIn.BAD_REQUEST, "fileSize is required")
    val record = Uploads.Record((uploads.records.maxOfOrNull { it.id } ?: 0) + 1, userId, instanceId!!, call.fields["fileName"].orEmpty(),
        call.fields["fingerPrint"].orEmpty(), size, call.fields["automaticInstall"] == "1", uploads.chunkSize)
    uploads.records.add(record)
    return ok(mapOf("fileRecordId" to record.id, "uploadUrl" to absolute("/saas-api/cloud-client/instance/file-upload-chunk"),
        "chunkSize" to record.chunkSize))
}

private fun CloudApiStandIn.chunk(call: CloudApiStandIn.Call, userId: Long): MockResponse {
    uploads.chunkRequests++
    Thread.sleep(uploads.chunkDelayMillis)
    if (uploads.failChunks > 0) {
        uploads.failChunks--
        return fail(CloudApiStandIn.SERVER_ERROR, "The chunk could not be stored")
    }
    val record = uploads.records.firstOrNull { it.userId == userId && it.id == call.fields["fileRecordId"]?.toLongOrNull() && it.content == null }
        ?: return fail(CloudApiStandIn.NOT_FOUND, "No such upload")
    val number = call.fields["currentChunkNumber"]?.toIntOrNull() ?: 0
    val total = call.fields["totalChunks"]?.toIntOrNull() ?: 0
    if (call.fields["fingerPrint"] != record.fingerPrint || number !in 1..total) return fail(CloudApiStandIn.BAD_REQUEST, "Wrong chunk")
    val body = call.request.body.clone()
    MultipartReader(body, call.request.getHeader("Content-Type")!!.toMediaType().parameter("boundary")!!).use { reader ->
        while (true) {
            val part = reader.nextPart() ?: break
            if ("name=\"file\"" in part.headers["Content-Disposition"].orEmpty()) record.chunks[number] = part.body.readByteArray()
        }
    }
    if (record.chunks.size == total && record.chunks.lastKey() == total) {
        val joined = record.chunks.values.fold(ByteArray(0)) { all, part -> all + part }
        val md5 = MessageDigest.getInstance("MD5").digest(joined).joinToString("") { "%02x".format(it) }
        if (joined.size.toLong() != record.fileSize || md5 != record.fingerPrint) {
            record.chunks.clear()
            return fail(CloudApiStandIn.BAD_REQUEST, "The file arrived damaged")
        }
        record.content = joined
        record.endTime = System.currentTimeMillis()
    }
    return ok(null)
}

private fun CloudApiStandIn.history(call: CloudApiStandIn.Call, userId: Long): MockResponse {
    val pageNo = call.fields["pageNo"]?.toIntOrNull() ?: 1
    val pageSize = call.fields["pageSize"]?.toIntOrNull() ?: 20
    val done = uploads.records.filter { it.userId == userId && it.content != null && it.inHistory && call.fields["fileUploadType"] == "instance" }
        .sortedByDescending { it.endTime }
    return ok(mapOf(
        "list" to done.drop((pageNo - 1) * pageSize).take(pageSize).map { r ->
            val phone = devices.phones.first { it.instanceId == r.instanceId }
            mapOf("fileRecordId" to r.id, "fileName" to r.fileName, "uploadEndTime" to r.endTime, "instanceName" to phone.name,
                "instanceCode" to phone.code, "uploadStatusDesc" to if (r.install && r.fileName.endsWith(".apk")) "Installed" else "Uploaded")
        },
        "page" to mapOf("pageNo" to pageNo, "pageTotal" to (done.size + pageSize - 1) / pageSize, "quantityTotal" to done.size)
    ))
}
