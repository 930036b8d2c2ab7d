/*
 * Hashes a string's UTF-8 bytes with MD5 and returns the digest as 32 lowercase hex characters, or
 * an empty string if the platform lacks MD5.
 */
package com.garvatec.answer.core.comm.util

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object Md5Hasher {

    private val HEX_DIGITS = charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f')

    fun md5(data: String): String {
        try {
            val md5 = MessageDigest.getInstance("MD5")
            md5.update(data.toByteArray(charset("UTF-8")))
            return toHex(md5.digest())
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
            return ""
        }

    }

    private fun toHex(bytes: ByteArray): String {
        val len = bytes.size
        // Two hex characters per byte, so the output length is len shl 1.
        val hex = CharArray(len shl 1)
        var i = 0
        var j = 0

        while (i < len) {
            // Infix and and ushr share precedence and apply left to right, so this is (byte and
            // 0xf0) ushr 4, the high nibble; byte 0xAB gives 'a' here and 'b' on the next line.
            hex[j++] = HEX_DIGITS[bytes[i].toInt() and 0xf0 ushr 4]
            hex[j++] = HEX_DIGITS[bytes[i].toInt() and 0x0f]
            i++
        }

        return String(hex)
    }

}
