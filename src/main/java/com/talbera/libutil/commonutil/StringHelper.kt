package com.talbera.libutil.commonutil

import java.math.BigInteger
import java.security.MessageDigest

/**
 * String digests and the reversible mask for saved passwords.
 */
object StringHelper {

    /**
     * Not MD5: XORs each char with 'r', 'e' and 'd' in turn (XOR 0x73 in all), so applying it
     * twice gives the input back.
     */
    fun convertMD5(inStr: String): String {
        val chars = inStr.toCharArray()
        for (i in chars.indices) {
            chars[i] = (chars[i].code xor 'r'.code xor 'e'.code xor 'd'.code).toChar()
        }
        return String(chars)
    }

    /**
     * The MD5 of the UTF-8 bytes as 32 lower-case hex digits.
     */
    @JvmStatic
    fun stringToMD5(string: String): String {
        val digest = MessageDigest.getInstance("MD5").digest(string.toByteArray(Charsets.UTF_8))
        return BigInteger(1, digest).toString(16).padStart(32, '0')
    }
}
