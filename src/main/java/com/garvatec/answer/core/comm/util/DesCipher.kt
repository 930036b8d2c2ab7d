package com.garvatec.answer.core.comm.util

import android.util.Base64
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * @brief DES cipher
 *
 */
object DesCipher {
    private var cachedKey = ""
    /**
     * @brief DES encrypt
     *
     * @param data The content to be encrypted
     * @param key Encryption key
     * @return The encrypted string, Base64 encoded
     */
    fun encrypt(data: String, key: String = getDefaultKey()): String {
        // On blank input or any failure the input comes back unchanged, so the result alone does
        // not show whether encryption happened.
        var result = data
        try {
            if (data.isNotBlank()) {
                val random = SecureRandom()
                val spec = buildKey(key)
                val cipher = Cipher.getInstance("DES")
                cipher.init(Cipher.ENCRYPT_MODE, spec, random)
                val encrypted = cipher.doFinal(data.toByteArray())
                // NO_WRAP keeps the output on one line; decrypt decodes with the same flag and
                // must stay in step.
                result = Base64.encodeToString(encrypted, Base64.NO_WRAP)
            }
        } catch (t: Throwable) {
            Logger.logErrorWithThrowable("DES ENCRYPT FAILED", t)
        }
        return result
    }

    /**
     * @brief DES decrypt
     *
     * @param data The content to be decrypted
     * @param key Decryption key
     * @return Decrypted string
     */
    fun decrypt(data: String, key: String = getDefaultKey()): String {
        var result = data
        try {
            if (data.isNotBlank()) {
                val random = SecureRandom()
                val spec = buildKey(key)
                val cipher = Cipher.getInstance("DES")
                cipher.init(Cipher.DECRYPT_MODE, spec, random)
                val decrypted = cipher.doFinal(Base64.decode(data, Base64.NO_WRAP))
                // Both directions use Kotlin's UTF-8 default for String and toByteArray, so text
                // round-trips unchanged.
                result = String(decrypted)
            }
        } catch (t: Throwable) {
            Logger.logErrorWithThrowable("DES DECRYPT FAILED: $data", t)
        }
        return result
    }

    /**
     * @brief The function to build the key
     *
     * @param password the password to build key
     * @return the key of SecretKeySpec type
     */
    private fun buildKey(password: String): SecretKeySpec {
        val factory = SecretKeyFactory.getInstance("DES")
        // DESKeySpec uses only the first 8 bytes of the key and throws when there are fewer, so
        // longer keys that share those 8 bytes act as the same key.
        val spec = DESKeySpec(password.toByteArray())
        val key = factory.generateSecret(spec)
        return SecretKeySpec(key.encoded, "DES")
    }

    // 默认密钥，用于全局加解密
    fun getDefaultKey(): String {
        // Computed on first use and then reused; the check is unsynchronized, so concurrent first
        // calls may each compute it.
        if (cachedKey.isBlank()) {
            cachedKey = Md5Hasher.md5("YOUR_DES_KEY_SEED")
        }
        return cachedKey
    }
}
