/*
 * Computes a file's SHA-256 as lowercase hex by streaming it through MessageDigest in 1024-byte
 * chunks. It returns null when the path is not a regular file or when a read or digest error is
 * logged.
 */
package com.garvatec.answer.core.comm.util

import java.io.File
import java.io.FileInputStream
import java.math.BigInteger
import java.security.MessageDigest

object FileHasher {
    fun computeSha256(file: File): String? {
        var str: String? = null
        if (!file.isFile) {
            System.err.println("not file")
            return null
        }
        var fileInputStream: FileInputStream? = null
        try {
            val messageDigest = MessageDigest.getInstance("SHA-256")
            fileInputStream = FileInputStream(file)
            val buffer = ByteArray(1024)
            var read = fileInputStream.read(buffer, 0, 1024)
            while (true) {
                if (read == -1) {
                    break
                }
                messageDigest.update(buffer, 0, read)
                read = fileInputStream.read(buffer, 0, 1024)
            }
            // BigInteger(1, ...) reads the digest as positive but drops leading zero bytes, so
            // %064x pads back to 64 hex digits.
            str = String.format("%064x", BigInteger(1, messageDigest.digest()))
        } catch (th: Throwable) {
            Logger.logErrorWithThrowable("<工具>获取文件[" + file.absolutePath + "]SHA256异常", th)
        } finally {
            FileUtil.closeQuietly(fileInputStream)
        }
        return str
    }
}
