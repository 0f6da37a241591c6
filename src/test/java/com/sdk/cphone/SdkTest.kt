/*
 * Drives the SDK's player against a local signalling server, recording each callback as a "kind
 * code" pair. Each test starts a session with play, then alternates short real sleeps, which let
 * socket threads run, with steps of main-looper time until the expected callback count appears.
 * The server's hooks (expiry map, ignored commands, drop, close, shutdown) set up each refusal,
 * timeout and reconnect case, and stop ends both sides after every test.
 */
package com.sdk.cphone

import android.os.Looper
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.sdk.cphone.coresdk.CPhoneControlCallBack
import com.sdk.cphone.coresdk.CPhoneControlInstance
import com.sdk.cphone.coresdk.LoginAuthParams
import com.sdk.cphone.coresdk.PlayParams
import com.sdk.cphone.coresdk.util.NetLineTool
import com.sdk.cphone.view.SdkView
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.webrtc.WebRtcStatsSummary
import standin.SignallingStandIn

/** The SDK against the stream-service stand-in: connect to first frame, and its protocol rules. */
@RunWith(RobolectricTestRunner::class)
class SdkTest {
    /**
     * PHONE stays valid for a day after construction. The lambda below reads this map whenever it
     * is called, so rewriting the entry later changes what the server sees.
     */
    private val expiry = mutableMapOf(PHONE to System.currentTimeMillis() + 86_400_000L)
    private val signalling = SignallingStandIn { expiry[it] }.apply { start() }
    /** Every callback as "kind code", e.g. "connect 500004", with its message. */
    private val calls = CopyOnWriteArrayList<Pair<String, String>>()
    /**
     * createUnsafe gives a registry that does not enforce main-thread access; the callback hands
     * this lifecycle to the SDK.
     */
    private val owner = object : LifecycleOwner { override val lifecycle = LifecycleRegistry.createUnsafe(this) }
    private val callBack = object : CPhoneControlCallBack {
        override fun getLifecycle() = owner.lifecycle
        override fun onConnect(code: Int, message: String) { calls += "connect $code" to message }
        override fun onFunction(code: Int, message: String) { calls += "function $code" to message }
        override fun onError(code: Int, message: String) { calls += "error $code" to message }
    }
    private var instance: CPhoneControlInstance? = null

    @After
    fun stop() {
        // instance is null here when a test has already stopped and cleared it.
        instance?.stopPlay()
        signalling.shutdown()
    }

    /**
     * The default token is freshly issued for USER and PHONE; a test passes any other string to
     * have it refused.
     */
    private fun play(token: String = signalling.issue(USER, PHONE), noOpsTime: Int = 1800) {
        instance = SdkView(RuntimeEnvironment.getApplication()).Builder()
            .setAuthParam(LoginAuthParams("ws", "127.0.0.1", signalling.port, USER, token, PHONE, noOpsTime, ""))
            .setPlayParams(PlayParams(3, 1, false, true)).setPlayerCallback(callBack).build()
        // A second play replaces the instance without stopping the first, so tests call stopPlay
        // before it.
        instance!!.startPlay()
    }

    private fun count(call: String) = calls.count { it.first == call }

    /**
     * Each round sleeps 10 ms of real time, then runs 50 ms of looper time. The limit is
     * wall-clock time, so 15 s allows about 1500 rounds, roughly 75 s of app time. On timeout the
     * assertion message lists every call.
     */
    private fun waitFor(call: String, times: Int = 1, seconds: Long = 15) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (count(call) < times && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        assertTrue("$call x$times in $calls", count(call) >= times)
    }

    /**
     * Unlike waitFor, millis counts looper time: idle(1500) is 30 rounds, about 300 ms of real
     * time.
     */
    private fun idle(millis: Long) = repeat((millis / 50).toInt()) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }

    private fun sent() = signalling.received.map { it.getString("cmdCode") }

    @Test
    fun connectsToFirstFrameAndStops() {
        // Counts live threads that have a startConsumeQueue frame; the count after stop is
        // compared with the count before play.
        val senders = { Thread.getAllStackTraces().values.count { stack -> stack.any { "startConsumeQueue" in "${it.className}.${it.methodName}" } } }
        val sendersBefore = senders()
        play()
        waitFor("connect 500004")
        // the register answer (500012) comes on the socket's thread, beside the connection's progress
        assertEquals(listOf("connect 500000", "connect 500002", "connect 500003", "connect 500004"),
            calls.map { it.first }.distinct().filter { it.startsWith("connect") })
        assertTrue("function 500012" in calls.map { it.first })
        assertTrue(JSONObject(calls.last().second).getLong("endTimeFirstFrame") > 0)
        // distinct keeps first occurrences, so this checks the order in which each command was
        // first sent.
        assertEquals(listOf("register", "startStream", "onSendSdp", "sendCandidate"), sent().distinct().take(4))
        instance!!.stopPlay()
        instance = null
        // stopStream goes out, then the socket is cancelled; nothing reconnects
        idle(1500)
        assertEquals(1, signalling.connections)
        assertEquals(0, count("connect 500001"))
        assertEquals(sendersBefore, senders()) // the socket's two sender threads end with it
    }

    @Test
    fun pingsEveryTenSeconds() {
        play()
        waitFor("connect 500004")
        assertFalse("ping" in sent())
        // 10 500 ms of app time is 210 rounds, about 2.1 s of real time.
        idle(10_500)
        assertTrue("ping" in sent())
    }

    @Test
    fun invalidTokenAndExpiredPhoneAreRefused() {
        play("not-a-token")
        waitFor("function 10102")
        instance!!.stopPlay()
        // Moves the phone's expiry a second into the past, so the fresh token issued by play is
        // refused because of the phone instead.
        expiry[PHONE] = System.currentTimeMillis() - 1000
        play()
        waitFor("error 10105")
        assertEquals(0, count("connect 500002"))
    }

    @Test
    fun lineProbeMeasuresItsRoundTrip() {
        val probe = NetLineTool("ws://127.0.0.1:${signalling.port}", "CTCC").apply { check() }
        // Polls at most 100 times, one round each, until lineRtt holds a CTCC entry.
        repeat(100) { if (WebRtcStatsSummary.lineRtt.value?.containsKey("CTCC") != true) idle(50) }
        probe.close()
        assertTrue(WebRtcStatsSummary.lineRtt.value!!["CTCC"]!! >= 0)
    }

    @Test
    fun silentServerTimesOut() {
        signalling.ignored += "startStream"
        play()
        waitFor("error 502005")
        waitFor("error 502006")
    }

    @Test
    fun streamWaitsForTheLicense() {
        signalling.banStart = true
        play()
        waitFor("connect 500004")
        signalling.licenseDelay = 60_000
        instance!!.stopPlay()
        // Cleared so the next waitFor counts only the second session's callbacks.
        calls.clear()
        play()
        waitFor("error 502008")
        assertEquals(1, sent().count { it == "startStream" })
    }

    @Test
    fun anotherClientTakesControlWithoutRetry() {
        play()
        waitFor("connect 500004")
        val register = JSONObject().put("cmdCode", "register").put("userId", USER).put("insId", PHONE)
            .put("token", signalling.issue(USER, PHONE))
        OkHttpClient().newWebSocket(Request.Builder().url("ws://127.0.0.1:${signalling.port}").build(), object : WebSocketListener() {
            override fun onOpen(webSocket: okhttp3.WebSocket, response: okhttp3.Response) { webSocket.send(register.toString()) }
        })
        waitFor("function 10100")
        idle(1500)
        // the 1013 close that follows is no separate error, and is not retried
        assertEquals(0, count("error 502009") + count("connect 500001"))
        // The two connections are this test's session and the second client, so the SDK opened
        // none to retry.
        assertEquals(2, signalling.connections)
    }

    @Test
    fun idleSessionTimesOut() {
        play(noOpsTime = 1)
        waitFor("connect 500004")
        waitFor("function 10101", seconds = 3)
    }

    @Test
    fun close1013IsNotRetried() {
        play()
        waitFor("connect 500004")
        signalling.close(PHONE, 1013, "blacklist")
        waitFor("error 502009")
        idle(1500)
        assertEquals(1, signalling.connections)
    }

    @Test
    fun droppedSocketReconnects() {
        play()
        waitFor("connect 500004")
        signalling.drop(PHONE)
        waitFor("function 500015")
        // A second 500004, one 500001 and two registers together show exactly one reconnect.
        waitFor("connect 500004", 2)
        assertEquals(1, count("connect 500001"))
        assertEquals(2, sent().count { it == "register" })
    }

    @Test
    fun reconnectsTenTimesThenFails() {
        play()
        waitFor("connect 500004")
        signalling.shutdown()
        // Allowing 20 s of real time lets all ten attempts fail before 502002 arrives.
        waitFor("error 502002", seconds = 20)
        assertEquals(10, count("connect 500001"))
    }

    @Test
    fun aRecordingFileIsCreatedAgainOverTheOldOne() {
        // no external storage here, so the file goes to the app's own files
        val writer = com.sdk.cphone.media.utils.BinaryFileWriter(RuntimeEnvironment.getApplication())
        assertTrue(writer.createFile("video.mkv", true))
        writer.close()
        // The second call overwrites the closed first file and must still report true.
        assertTrue(writer.createFile("video.mkv", true))
    }

    companion object {
        const val USER = 10001L
        const val PHONE = 101L
    }
}
