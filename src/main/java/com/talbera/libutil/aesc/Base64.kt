package com.talbera.libutil.aesc

/**
 * Base64 with the method names of Apache commons-codec's Base64, over android.util.Base64.
 */
object Base64 {

    /**
     * Decodes standard Base64 text; line breaks and other whitespace are skipped.
     */
    @JvmStatic
    fun decodeBase64(base64String: String): ByteArray {
        return android.util.Base64.decode(base64String, android.util.Base64.DEFAULT)
    }

    /**
     * Encodes to standard Base64 on one line, with padding.
     */
    @JvmStatic
    fun encodeBase64String(binaryData: ByteArray): String {
        return android.util.Base64.encodeToString(binaryData, android.util.Base64.NO_WRAP)
    }
}
