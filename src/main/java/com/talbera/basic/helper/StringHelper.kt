/*
 * Checks text input: a filter strips CJK ideographs from typed text, and regex validators cover
 * phone, password, account and email formats. Each validator uses matches, so the whole string
 * must fit the pattern. A character XOR that undoes itself is also provided.
 */
package com.talbera.basic.helper

import android.text.InputFilter

import androidx.appcompat.widget.AppCompatEditText

object StringHelper {
    /**
     * Adds to the existing filters rather than replacing them. Under the InputFilter contract,
     * returning null accepts the inserted text unchanged and keeps its spans, while returning a
     * string replaces source[start, end). For example, typing "ab中c" inserts "abc".
     */
    fun appendNoChineseFilter(editText: AppCompatEditText) {
        editText.filters = editText.filters + (InputFilter { source, start, end, _, _, _ ->
            val sb = StringBuilder()
            for (i in start until end) {
                val chat = source[i]
                if (!isChineseChar(chat)) {
                    sb.append(chat)
                }
            }
            // Equal length means no character was removed.
            if (sb.length == end - start) {
                return@InputFilter null
            } else {
                return@InputFilter sb.toString()
            }
        })
    }

    /**
     * Checks the CJK Unified Ideographs, Extension A and Compatibility Ideographs blocks, one
     * UTF-16 unit at a time.
     */
    fun isChineseChar(c: Char): Boolean {
        return (c.code in 0x4E00..0x9FFF) ||
                (c.code in 0x3400..0x4DBF) ||
                (c.code in 0xF900..0xFAFF)
    }

    /**
     * 检验手机号
     * @param mobiles
     * @return 符合手机号返回true 否则false
     */
    fun isMobileNumber(mobiles: String): Boolean {
        // Matches exactly 11 digits starting with 1; a "+86" prefix, spaces or dashes make it
        // fail.
        val telRegex = "[1]\\d{10}".toRegex()// 验证手机号
        return mobiles.matches(telRegex)
    }

    /**
     * Accepts 8 to 20 characters with at least one ASCII digit and one ASCII letter, enforced by
     * the lookaheads. Characters must come from letters, digits and the listed symbols, which
     * include the full-width ￥ and 。, so a space anywhere fails.
     */
    fun checkPassWordNO(mobiles: String): Boolean {

        //密码
        val passWordRegex =
            """^(?=.*\d)(?=.*[a-zA-Z])[a-zA-Z\d~!@#￥%^&*()_\-+=\\|/,.?;:'\[\]{}<>。]{8,20}$""".toRegex()// 验证密码是否合格
        return mobiles.matches(passWordRegex)
    }

    /**
     * 判断是否为正确的账号格式
     */
    fun checkAccountForPasswordLogin(account: String): Boolean {
        // Accepts 4 to 20 ASCII letters or digits; underscores or any other symbol make it fail.
        return account.matches("^[a-zA-Z0-9]{4,20}$".toRegex())
    }

    // XORs each char with 'r', 'e' and 'd' in turn
    fun convertMD5(inStr: String): String {
        // The three XORs reduce to one XOR with a fixed value per char, so running convertMD5 on
        // its own output restores the input and the length is unchanged. toCharArray makes a copy,
        // so inStr itself is not altered.
        val chars = inStr.toCharArray()
        val mixed = CharArray(inStr.length)
        val result = CharArray(inStr.length)
        for (i in chars.indices) {
            chars[i] = (chars[i].code xor 'r'.code).toChar()
            mixed[i] = (chars[i].code xor 'e'.code).toChar()
            result[i] = (mixed[i].code xor 'd'.code).toChar()
        }
        val s = String(result)
        return s
    }

    // 验证邮箱
    fun isEmail(email: String): Boolean {
        val emailRegex = """^[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\.[a-zA-Z]{2,}$""".toRegex()
        return email.matches(emailRegex)
    }

}
