/*
 * Collects device identifiers and a ROM version string, keeping the identifiers in process-wide
 * fields of one singleton. Each identifier getter returns an empty string while the privacy flag
 * is false. Otherwise it asks PhoneMsgUtils and reuses the stored value once it is non-empty.
 * getUniqueCUID combines getPhoneAndroidId, the serial and Build fields into an MD5 hex ID.
 * getBrandRomVersion picks a vendor by substring match, reads vendor properties through getprop,
 * and falls back to the display string or the Android release.
 */
package com.talbera.basic

import android.content.Context
import android.os.Build
import android.text.TextUtils
import com.talbera.basic.utils.PhoneMsgUtils
import com.talbera.libutil.commonutil.Clog
import com.google.gson.JsonObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.security.MessageDigest
import java.util.Locale

object PrivInfo {
    private const val TAG = "PrivInfo"
    /**
     * Empty means not yet computed; once getUniqueCUID fills it, later calls return it unchanged.
     */
    private var cuid: String = ""
    private var imei: String = ""
    private var simOperator: String = ""
    private var ip: String = ""
    /**
     * Read from SingletonHolder on every access rather than copied, so each getter checks the
     * value current at call time.
     */
    private val isAgreePrivacy: Boolean
        get() = SingletonHolder.AGREE_PRIVACY

    @JvmStatic
    fun getIp(context: Context): String {
        if (!isAgreePrivacy) {
            return ""
        }
        // 获取IP
        if (TextUtils.isEmpty(ip)) {
            Clog.d(TAG, "调取方法获得getIPAddress");
            // An empty address is not kept as a result, so the lookup is repeated on every call
            // until it returns something non-empty.
            ip = PhoneMsgUtils.getIPAddress(context)
        }
        Clog.d(TAG, "getPhoneImei:$ip")
        return ip
    }

    private var androidId: String = ""
    /**
     * Unlike the other caches, this flag marks the lookup as done even when it returned empty, so
     * an empty Android ID is reused rather than queried again.
     */
    private var androidIdLoaded: Boolean = false
    @JvmStatic
    fun getPhoneAndroidId(context: Context): String {
        if (!isAgreePrivacy) {
            return ""
        }
        if (androidIdLoaded) {
            Clog.d(TAG, "androidIdLoaded getPhoneAndroidId:$androidId")
            return androidId
        }
        if (TextUtils.isEmpty(androidId)) {
            Clog.d(TAG, "调取方法获得getPhoneAndroidId");
            androidId = PhoneMsgUtils.getPhoneAndroidId(context)
        }
        // Set after the first lookup whatever its result; the empty check above only matters
        // before this point.
        androidIdLoaded = true;
        Clog.d(TAG, "getPhoneAndroidId:$androidId")

        return androidId
    }

    @JvmStatic
    fun getPhoneImei(context: Context): String {
        if (!isAgreePrivacy) {
            return ""
        }
        // 获取IMEI
        if (TextUtils.isEmpty(imei)) {
            Clog.d(TAG, "调取方法获得getPhoneImei");
            imei = PhoneMsgUtils.getPhoneImei(context)
        }
        Clog.d(TAG, "getPhoneImei:$imei")
        return imei
    }

    /**
     * 刷新imei
     */
    @JvmStatic
    fun refreshPhoneImei(context: Context): String {
        if (!isAgreePrivacy) {
            return ""
        }
        Clog.d(TAG, "获取权限后更新imei");
        // Overwrites the stored IMEI unconditionally, even with an empty result, so it is the only
        // way to replace a non-empty cached IMEI.
        imei = PhoneMsgUtils.getPhoneImei(context)
        Clog.d(TAG, "getPhoneImei:$imei")
        return imei
    }

    @JvmStatic
    fun getPhoneSimOperator(context: Context?): String {
        if (!isAgreePrivacy) {
            return ""
        }
        // 获取SIM运营商
        if (TextUtils.isEmpty(simOperator)) {
            Clog.d(TAG, "调取方法获得getPhoneSimOperator");
            // The nullable context is passed straight through; any null handling is left to
            // PhoneMsgUtils.
            simOperator = PhoneMsgUtils.getPhoneSimOperator(context)
        }
        Clog.d(TAG, "getPhoneSimOperator:$simOperator")
        return simOperator
    }

    /**
     * 获得设备唯一的伪ID：MD5后的大写十六进制字符串
     */
    @JvmStatic
    fun getUniqueCUID(context: Context): String {
        if (!isAgreePrivacy) {
            return "";
        }
        if (TextUtils.isEmpty(cuid)) {
            // The literal defaults stay in place if a lookup throws, so the hash below is always
            // computed from some value.
            var androidId: String = "android_id"
            try {
                androidId = getPhoneAndroidId(context)
            } catch (e: Exception) {
                // ignore
            }
            Clog.d("getUniqueCUID", " android_id :$androidId");

            var serial = "serial"
            try {
                // Reads the static SERIAL field by reflection; get(null) is valid because the
                // field is static, and any failure keeps the default.
                serial = Build::class.java.getField("SERIAL").get(null).toString()
            } catch (e: Exception) {
                // ignore
            }
            Clog.d("getUniqueCUID", " serial :$serial");
            // Fields are joined with no separators, so the result depends only on their
            // concatenated text.
            var m_szDevIDShort = "35" +
                    Build.BOARD +
                    Build.BRAND +
                    Build.CPU_ABI +
                    Build.DEVICE +
                    Build.DISPLAY +
                    Build.HOST +
                    Build.ID +
                    Build.MANUFACTURER +
                    Build.MODEL +
                    Build.PRODUCT +
                    Build.TAGS +
                    Build.TYPE +
                    Build.USER
            var m_szLongID = serial + m_szDevIDShort + androidId
            // trim strips whitespace at both ends, while replace removes only space characters
            // inside the string, not tabs or other whitespace.
            m_szLongID = m_szLongID.trim().replace(" ", "")
            val m = MessageDigest.getInstance("MD5")
            m.update(m_szLongID.toByteArray(), 0, m_szLongID.length)
            val p = m.digest()
            var m_szUniqueID = ""
            for (b in p) {
                // Masking with 0xFF turns a signed byte into 0..255; for example byte -1 becomes
                // "ff" and byte 5 becomes "5", padded below to "05".
                var e = Integer.toHexString(b.toInt() and 0xFF)
                if ((b.toInt() and 0xFF) <= 0x0F) {
                    e = "0$e"
                }
                m_szUniqueID += e
            }
            // MD5 yields 16 bytes, so this is always a 32-character uppercase hex string and never
            // empty; the empty check above therefore runs the computation once per process.
            cuid = m_szUniqueID.uppercase(Locale.ROOT)
            // 设备信息对象，构建后未被使用
            JsonObject().apply {
                addProperty("BRAND",Build.BRAND)
                addProperty("CPU_ABI",Build.CPU_ABI)
                addProperty("DEVICE",Build.DEVICE)
                addProperty("DISPLAY",Build.DISPLAY)
                addProperty("HOST",Build.HOST)
                addProperty("ID",Build.ID)
                addProperty("MANUFACTURER",Build.MANUFACTURER)
                addProperty("MODEL",Build.MODEL)
                addProperty("PRODUCT",Build.PRODUCT)
                addProperty("TAGS",Build.TAGS)
                addProperty("TYPE",Build.TYPE)
                addProperty("USER",Build.USER)
                addProperty("ANDROID_ID",androidId)
                addProperty("SERIAL",serial)
                addProperty("CUID",cuid)
            }
        }
        Clog.d(TAG, "getUniqueCUID:$cuid")
        return cuid
    }

    @JvmStatic
    fun getBrandRomVersion(): String {
        val brand = Build.BRAND.orEmpty()
        val brandLower = brand.lowercase()
        val manufacturer = Build.MANUFACTURER.orEmpty()
        val manufacturerLower = manufacturer.lowercase()
        val displayRaw = Build.DISPLAY.orEmpty()

        // Lookup order: vendor system property first, then the Meizu display check, then the plain
        // fallback.
        val romVersion = resolveRomVersionByProperty(brandLower, manufacturerLower)
        if (!romVersion.isNullOrBlank()) {
            return romVersion
        }
        // Meizu has no entry in the property table, so its version can only come from the display
        // string.
        if (isMeizu(brandLower, manufacturerLower)) {
            val flyme = parseFlymeVersionFromDisplay(displayRaw)
            if (!flyme.isNullOrBlank()) {
                return flyme
            }
        }

        // If Build.DISPLAY is blank, the Android release is returned instead, for example "13";
        // the result can still be empty if both are blank.
        val fallback = displayRaw.ifBlank { Build.VERSION.RELEASE.orEmpty() }
        return fallback
    }

    private fun resolveRomVersionByProperty(brand: String, manufacturer: String): String? {
        // The first matching branch wins, so a device with brand "honor" and manufacturer "huawei"
        // gets the Huawei keys, because the Huawei check runs before the Honor check.
        val keys = when {
            isXiaomi(brand, manufacturer) -> listOf(
                "ro.miui.ui.version.name" to "MIUI",
                "ro.miui.ui.version.code" to "MIUI"
            )
            isHuawei(brand, manufacturer) -> listOf(
                "ro.build.version.emui" to "EMUI",
                "ro.build.version.harmony" to "HarmonyOS"
            )
            isHonor(brand, manufacturer) -> listOf(
                "ro.build.version.magic" to "MagicUI",
                "ro.build.version.emui" to "EMUI"
            )
            isOppoFamily(brand, manufacturer) -> listOf(
                "ro.build.version.oplusrom" to "ColorOS",
                "ro.build.version.opporom" to "ColorOS"
            )
            isVivo(brand, manufacturer) -> listOf(
                "ro.vivo.os.version" to "OriginOS",
                "ro.vivo.product.version" to "vivo"
            )
            isSamsung(brand, manufacturer) -> listOf(
                "ro.build.version.oneui" to "OneUI"
            )
            else -> emptyList()
        }
        // Keys are tried in list order and the first non-blank value is returned with its prefix,
        // for example ro.miui.ui.version.name = "V14" gives "MIUI-V14".
        keys.forEach { (property, prefix) ->
            val value = readSystemProperty(property)
            if (!value.isNullOrBlank()) {
                return "$prefix-$value"
            }
        }
        return null
    }

    private fun parseFlymeVersionFromDisplay(display: String): String? {
        if (display.isBlank()) {
            return null
        }
        if (!display.contains("Flyme", ignoreCase = true)) {
            return null
        }
        return display.trim()
    }

    private fun readSystemProperty(key: String): String? {
        var reader: BufferedReader? = null
        return try {
            // Runs the getprop command with the key; only the first output line is read, and a
            // blank line counts as unset.
            val process = Runtime.getRuntime().exec(arrayOf("getprop", key))
            reader = BufferedReader(InputStreamReader(process.inputStream), 1024)
            val line = reader.readLine()
            if (line != null && line.trim().isNotEmpty()) {
                line.trim()
            } else {
                null
            }
        } catch (t: Exception) {
            Clog.d(TAG, "readSystemProperty $key failed: ${t.message}")
            // Any failure while starting the process or reading returns null, which the caller
            // treats the same as an unset property.
            null
        } finally {
            try {
                // Closed in finally so the stream is released on both the success and the
                // exception paths.
                reader?.close()
            } catch (t: Exception) {
                Clog.d(TAG, "readSystemProperty close failed: ${t.message}")
            }
        }
    }

    private fun isXiaomi(brand: String, manufacturer: String): Boolean {
        return containsAny(brand, manufacturer, "xiaomi", "redmi", "poco")
    }

    private fun isHuawei(brand: String, manufacturer: String): Boolean {
        return containsAny(brand, manufacturer, "huawei")
    }

    private fun isHonor(brand: String, manufacturer: String): Boolean {
        return containsAny(brand, manufacturer, "honor")
    }

    private fun isOppoFamily(brand: String, manufacturer: String): Boolean {
        return containsAny(brand, manufacturer, "oppo", "realme", "oneplus")
    }

    private fun isVivo(brand: String, manufacturer: String): Boolean {
        return containsAny(brand, manufacturer, "vivo", "iqoo")
    }

    private fun isSamsung(brand: String, manufacturer: String): Boolean {
        return containsAny(brand, manufacturer, "samsung")
    }

    private fun isMeizu(brand: String, manufacturer: String): Boolean {
        return containsAny(brand, manufacturer, "meizu")
    }

    private fun containsAny(brand: String, manufacturer: String, vararg keys: String): Boolean {
        // Plain case-sensitive substring match, so callers pass lowercased values; for example
        // brand "redmi note" matches the key "redmi".
        return keys.any { key -> brand.contains(key) || manufacturer.contains(key) }
    }
}
