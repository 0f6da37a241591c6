// The stand-in's accounts: logins (password, SMS or mail code, third-party code), image captchas,
// verification codes, passwords, profiles, bound phone numbers and mail addresses, cancellation.
package standin

import com.talbera.basic.data.http.encrypt.EncryptUtil
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.security.KeyPairGenerator
import java.util.Base64
import java.util.WeakHashMap
import javax.crypto.Cipher
import javax.imageio.ImageIO
import okhttp3.mockwebserver.MockResponse

/**
 * The account state of one stand-in server. Passwords arrive RSA-encrypted with the app's public
 * key, whose private half only the real server has: the stand-in makes its own key pair and puts
 * its public key into the app's EncryptUtil, as the host setting points the app at it.
 */
class UserState {
    class Profile(var mobile: String = "", var mail: String = "", var password: String? = null, var photo: String = "")

    val profiles = mutableMapOf(10001L to Profile("13800000001", "demo@example.com", "demo1234"))
    /** The code last sent to each phone number or mail address; it is used up by the call it authorises. */
    val codes = mutableMapOf<String, String>()
    /** How many codes each account was sent: from the third on, an image captcha is needed. */
    val sends = mutableMapOf<String, Int>()
    /** Failed password logins per login name: from the third on, an image captcha is needed. */
    val failures = mutableMapOf<String, Int>()
    /** The image captcha each device (cuid) was shown last. */
    val captchas = mutableMapOf<String, String>()
    /** Codes a third-party sign-in service (WeChat, QQ, one-tap) handed out, each to its user's id there. */
    val thirdPartyCodes = mutableMapOf<String, String>()
    val thirdPartyUsers = mutableMapOf<String, Long>()
    internal val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.generateKeyPair()
    internal var uploads = 0

    internal fun decrypt(text: String?): String = Cipher.getInstance("RSA/ECB/PKCS1Padding").run {
        init(Cipher.DECRYPT_MODE, keys.private)
        String(doFinal(Base64.getMimeDecoder().decode(text.orEmpty())))
    }
}

private val states = WeakHashMap<CloudApiStandIn, UserState>()

val CloudApiStandIn.users: UserState get() = synchronized(states) { states.getOrPut(this) { UserState() } }

internal fun CloudApiStandIn.installUserApi() {
    EncryptUtil.instance().javaClass.getDeclaredField("publicKey").apply { isAccessible = true }
        .set(EncryptUtil.instance(), users.keys.public)
    val p = "/saas-api/cloud-client"
    routes["$p/auth/login"] = ::signIn
    routes["$p/auth/send-verification-code"] = { call ->
        val account = call.fields["account"].orEmpty()
        val valid = if (call.fields["accountType"] == "mobile") account.matches(Regex("1\\d{10}")) else account.contains('@')
        when {
            !valid -> fail(CloudApiStandIn.BAD_REQUEST, "invalid phone number or mail address")
            (users.sends[account] ?: 0) >= 2 && !imageCodeOk(call) -> imageCaptcha(call)
            else -> {
                users.sends[account] = (users.sends[account] ?: 0) + 1
                users.codes[account] = (100000..999999).random().toString()
                ok(null)
            }
        }
    }
    routes["$p/auth/get-captcha"] = { call ->
        val code = (1..4).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("")
        users.captchas[cuid(call)] = code
        bytes("image/png", captchaPng(code))
    }
    routes["$p/auth/logout"] = { call ->
        withUser(call) {
            val session = tokens.getValue(call.request.getHeader("Authorization").orEmpty().removePrefix("Bearer").trim())
            tokens.values.removeAll { it.refreshToken == session.refreshToken }
            refreshTokens.remove(session.refreshToken)
            ok(null)
        }
    }
    routes["$p/user/get-user-profile"] = { call -> withUser(call) { ok(profile(it)) } }
    routes["$p/user/update_user_info"] = { call ->
        withUser(call) { userId ->
            call.fields["nickname"]?.let { accounts.getValue(userId).nickname = it }
            if ("file" in call.fields) users.profiles.getValue(userId).photo = "/standin/img/avatar-$userId-${++users.uploads}.png"
            ok(null)
        }
    }
    routes["$p/user/update_password"] = { call ->
        withUser(call) { userId ->
            val profile = users.profiles.getValue(userId)
            if (profile.password != users.decrypt(call.fields["authContent"])) fail(CloudApiStandIn.BAD_REQUEST, "the current password is wrong")
            else ok(null).also { profile.password = users.decrypt(call.fields["password"]) }
        }
    }
    routes["$p/user/set-member-password"] = { call ->
        withUser(call) { userId ->
            val profile = users.profiles.getValue(userId)
            if (profile.password != null) fail(CloudApiStandIn.BAD_REQUEST, "a password is already set")
            else ok(null).also { profile.password = users.decrypt(call.fields["password"]) }
        }
    }
    routes["$p/user/set_password"] = { call ->
        val account = call.fields["account"].orEmpty()
        val userId = findUser(account)
        when {
            !useCode(account, call.fields["authContent"]) -> fail(CloudApiStandIn.BAD_REQUEST, "wrong or expired code")
            userId == null -> fail(CloudApiStandIn.BAD_REQUEST, "no account has $account")
            else -> ok(null).also { users.profiles.getValue(userId).password = users.decrypt(call.fields["password"]) }
        }
    }
    routes["$p/user/set_mobile"] = { call -> bind(call, call.fields["newMobile"].orEmpty()) { profile, it -> profile.mobile = it } }
    routes["$p/user/set_mail"] = { call -> bind(call, call.fields["newMail"].orEmpty()) { profile, it -> profile.mail = it } }
    // WRITE_OFF (blank path): cancels the account once the code sent to it is given
    blankRoutes["acctNo"] = { call ->
        withUser(call) { userId ->
            if (!useCode(call.fields["acctNo"].orEmpty(), call.fields["code"])) return@withUser fail(CloudApiStandIn.BAD_REQUEST, "wrong or expired code")
            accounts.remove(userId)
            users.profiles.remove(userId)
            revoke(userId)
            ok(null)
        }
    }
}

private fun CloudApiStandIn.signIn(call: CloudApiStandIn.Call): MockResponse {
    val type = call.fields["loginType"].orEmpty()
    val account = call.fields["account"].orEmpty()
    val content = call.fields["authContent"].orEmpty()
    val userId: Long = when (type) {
        "ACCOUNT_PASSWORD" -> {
            if ((users.failures[account] ?: 0) >= 2 && !imageCodeOk(call)) return imageCaptcha(call)
            val id = findUser(account)
            if (id == null || users.profiles.getValue(id).password != users.decrypt(content)) {
                users.failures[account] = (users.failures[account] ?: 0) + 1
                return fail(CloudApiStandIn.BAD_REQUEST, "wrong account or password")
            }
            users.failures.remove(account)
            id
        }
        "SMS_CODE", "MAIL_CODE" -> {
            if (!useCode(account, content)) return fail(CloudApiStandIn.BAD_REQUEST, "wrong or expired code")
            findUser(account) ?: register(if (type == "SMS_CODE") UserState.Profile(mobile = account) else UserState.Profile(mail = account))
        }
        else -> {
            val thirdPartyId = users.thirdPartyCodes.remove(content) ?: return fail(CloudApiStandIn.BAD_REQUEST, "the sign-in was not confirmed")
            users.thirdPartyUsers.getOrPut("$type:$thirdPartyId") { register(UserState.Profile()) }
        }
    }
    return ok(loginBean(issue(userId, type)))
}

private fun CloudApiStandIn.register(profile: UserState.Profile): Long {
    val userId = maxOf(accounts.keys.maxOrNull() ?: 10000L, users.profiles.keys.maxOrNull() ?: 10000L) + 1
    accounts[userId] = CloudApiStandIn.Account(userId, "u$userId", "")
    users.profiles[userId] = profile
    return userId
}

/** The user whose account number, phone number or mail address is [name]. */
internal fun CloudApiStandIn.findUser(name: String): Long? = users.profiles.entries.firstOrNull { (id, p) ->
    name.isNotEmpty() && (name == p.mobile || name == p.mail || name == accounts[id]?.acctNo)
}?.key

private fun CloudApiStandIn.useCode(account: String, code: String?): Boolean =
    code != null && users.codes[account] == code && users.codes.remove(account) != null

private fun cuid(call: CloudApiStandIn.Call) = call.request.requestUrl?.queryParameter("cuid").orEmpty()

/** The image code matches the captcha this device was shown; a captcha answers once. */
private fun CloudApiStandIn.imageCodeOk(call: CloudApiStandIn.Call): Boolean {
    val shown = users.captchas.remove(cuid(call)) ?: return false
    return shown.equals(call.fields["imageCode"], ignoreCase = true)
}

private fun CloudApiStandIn.imageCaptcha(call: CloudApiStandIn.Call) = fail(IMAGE_CAPTCHA,
    if (call.fields["imageCode"].isNullOrEmpty()) "enter the characters in the picture" else "the picture's characters are wrong")

private fun CloudApiStandIn.bind(call: CloudApiStandIn.Call, account: String, set: (UserState.Profile, String) -> Unit) = withUser(call) { userId ->
    val owner = findUser(account)
    when {
        !useCode(account, call.fields["authContent"]) -> fail(CloudApiStandIn.BAD_REQUEST, "wrong or expired code")
        owner != null && owner != userId -> fail(CloudApiStandIn.BAD_REQUEST, "$account is bound to another account")
        else -> ok(null).also { set(users.profiles.getValue(userId), account) }
    }
}

private fun CloudApiStandIn.profile(userId: Long): Map<String, Any> {
    val account = accounts.getValue(userId)
    val p = users.profiles.getValue(userId)
    return mapOf("nickname" to account.nickname, "phoneNumber" to p.mobile, "mail" to p.mail, "acctNo" to account.acctNo,
        "profilePhoto" to if (p.photo.isEmpty()) "" else absolute(p.photo), "memberCode" to "M$userId",
        "hasPassword" to if (p.password == null) 0 else 1)
}

private fun captchaPng(code: String): ByteArray {
    val image = BufferedImage(120, 44, BufferedImage.TYPE_INT_RGB)
    image.createGraphics().apply {
        color = Color.WHITE
        fillRect(0, 0, 120, 44)
        color = Color.DARK_GRAY
        font = Font(Font.MONOSPACED, Font.BOLD, 30)
        drawString(code, 8, 33)
    }
    return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
}

/** The server's answer when an image captcha must be solved first (API_ERROR.IMAGE_CAPTCHA). */
const val IMAGE_CAPTCHA = 1000000010
