/*
 * Provides file helpers for copying a stream into a string or a file, reading a file as UTF-8
 * text, renaming, recursive deletion and quiet closing. Most of them catch any Throwable, log it
 * through Logger and return null, false or an empty string instead of throwing. getImagePath and
 * getApkPath build paths under an img or apk cache folder, which getCacheDirectory resolves by
 * trying external storage first and then app-internal storage.
 */
package com.garvatec.answer.core.comm.util

import android.content.Context
import android.os.Environment
import android.text.TextUtils

import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream

internal object FileUtil {

    /**
     * Reads the stream to its end one byte at a time and decodes the bytes as UTF-8, returning
     * null if reading fails. The input stream is closed by use in every case.
     */
    fun readStreamAsString(inputStream: InputStream): String? {
        var outputStream: ByteArrayOutputStream? = null
        try {
            outputStream = ByteArrayOutputStream()
            inputStream.use { stream ->
                outputStream.use { outStream ->
                    var tmp = stream.read()
                    while (tmp != -1) {
                        outStream.write(tmp)
                        tmp = stream.read()
                    }
                }
            }
            // Reading the bytes after use has closed the ByteArrayOutputStream still works,
            // because closing that stream has no effect.
            return String(outputStream.toByteArray(), Charsets.UTF_8)
        } catch (e: Throwable) {
            Logger.printThrowable(e)
        } finally {
            try {
                outputStream?.close()
            } catch (e: Throwable) {
                Logger.printThrowable(e)
            }
        }
        return null
    }

    /**
     * With keep false, an existing file is deleted and recreated empty. If the file did not exist,
     * a sibling named path plus ".png" is deleted instead. Missing parent folders are created
     * first. Creation errors are only printed, so the returned File may not exist.
     */
    fun prepareFile(path: String, keep: Boolean): File {
        val f = File(path)
        if (!keep) {
            if (f.exists()) {
                f.delete()
            } else {
                val destFile = File("$path.png")
                if (destFile.exists()) {
                    destFile.delete()
                }
            }
        }
        if (!f.exists()) {
            try {
                val pf = f.parentFile
                if (pf != null && !pf.exists()) {
                    pf.mkdirs()
                }
                f.createNewFile()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return f
    }

    /**
     * Returns the result of renameTo, or false if it throws.
     */
    fun renameFile(srcPath: String, destPath: String) = try {
        File(srcPath).renameTo(File(destPath))
    } catch (e: Throwable) {
        Logger.printThrowable(e)
        false
    }

    /**
     * Keeps any existing file, but FileOutputStream truncates it, so its old contents are
     * replaced. The copy runs byte by byte, and the method returns true only if the copy finishes.
     * closeQuietly covers a failure that happens before use takes over the stream.
     */
    fun writeStreamToFile(filePath: String, inputStream: InputStream): Boolean {
        var stream: OutputStream? = null
        try {
            prepareFile(filePath, true)
            stream = FileOutputStream(File(filePath))
            inputStream.use { input ->
                stream.use { output ->
                    var tmp = input.read()
                    while (tmp != -1) {
                        output.write(tmp)
                        tmp = input.read()
                    }
                }
            }
            stream.flush()
            return true
        } catch (e: Throwable) {
            Logger.printThrowable(e)
            return false
        } finally {
            closeQuietly(stream)
        }
    }

    /**
     * A blank path and a failed read both give an empty string, so callers cannot tell a missing
     * file from an empty one.
     */
    fun readFileToString(path: String): String {
        if (path.isBlank()) {
            return ""
        }
        var stream: InputStream? = null
        try {
            stream = FileInputStream(File(path))
            return BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
        } catch (e: Throwable) {
            Logger.printThrowable(e)
        } finally {
            closeQuietly(stream)
        }
        return ""
    }

    /**
     * Children are deleted before their folder, because File.delete fails on a non-empty
     * directory. Anything that cannot be deleted now is marked for deletion at JVM exit. A path
     * that is neither a file nor a directory, such as a missing one, is left alone.
     */
    fun deleteRecursively(targetFile: File) {
        if (targetFile.isFile) {
            if (!targetFile.delete()) {
                targetFile.deleteOnExit()
            }
        } else if (targetFile.isDirectory) {
            targetFile.listFiles()?.forEach {
                deleteRecursively(it)
            }
            if (!targetFile.delete()) {
                targetFile.deleteOnExit()
            }
        }
    }

    fun closeQuietly(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (ignored: Throwable) {
            // close failures are ignored
        }
    }

    /**
     * A null name is appended as the text "null". If no folder is found, the result is just the
     * name.
     */
    fun getImagePath(context: Context, name: String?) =
        getCacheDirectory(context, "img${File.separator}") + name

    fun getApkPath(context: Context, name: String?) =
        getCacheDirectory(context, "apk${File.separator}") + name

    /**
     * A File that exists but is not a directory is deleted and then created again as a folder. The
     * result ends with a separator, or is an empty string if neither storage location gave a File.
     */
    private fun getCacheDirectory(context: Context, subDir: String): String {
        var f = getExternalCacheDir(context, subDir) ?: getInternalCacheDir(context, subDir)
        if (f != null && !f.isDirectory) {
            f.delete()
        }
        if (f == null) {
            Logger.logError("<工具>获取缓存目录失败, 手机未知异常.")
        } else if (!f.exists() && !f.mkdirs()) {
            Logger.logError("<工具>获取缓存目录失败, 创建缓存目录失败.")
        }
        return if (f != null) "${f.path}${File.separator}" else ""
    }

    private fun getExternalCacheDir(context: Context, subDir: String): File? {
        var f: File? = null
        // Returns null when external storage is not mounted, so the caller falls back to internal
        // storage.
        if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
            f = if (TextUtils.isEmpty(subDir)) {
                context.externalCacheDir
            } else {
                context.getExternalFilesDir(subDir)
            }
            // If the platform gives no folder, a path under the storage root is built by hand. If
            // it cannot be created, the Android1 and then Android2 variants are tried before
            // giving up with null.
            if (f == null) {
                f = File(
                    Environment.getExternalStorageDirectory(),
                    "Android/data/${context.packageName}/cache/$subDir"
                )
            }
            when {
                f.exists() -> {
                }
                f.mkdirs() -> {
                }
                else -> {
                    Logger.logError("<工具>获取外部存储目录失败, 创建外部存储目录${f.path}失败, 重新创建备用目录!")
                    f = File(
                        Environment.getExternalStorageDirectory(),
                        "Android1/data/${context.packageName}/cache/$subDir"
                    )
                    if (f.exists() || f.mkdirs()) {
                    } else {
                        Logger.logError("<工具>获取外部存储目录失败, 创建外部存储目录${f.path}失败, 重新创建备用目录.")
                        f = File(
                            Environment.getExternalStorageDirectory(),
                            "Android2/data/${context.packageName}/cache/$subDir"
                        )
                        if (f.exists() || f.mkdirs()) {
                        } else {
                            Logger.logError("<工具>获取外部存储目录失败, 创建外部存储目录[${f.path}]失败, 终止目录创建.")
                            f = null
                        }
                    }
                }
            }
        } else {
            Logger.logError("<工具>获取外部存储目录失败, sdcard不存在或sdcard挂载失败!")
        }
        return f
    }

    /**
     * With a subDir, the folder is placed under filesDir rather than cacheDir. Once the folder
     * exists, chmod 755 is run on it, and any failure there is only logged. The File is returned
     * even if creating it failed.
     */
    private fun getInternalCacheDir(context: Context, subDir: String): File? {
        val f = if (TextUtils.isEmpty(subDir)) {
            context.cacheDir
        } else {
            File(context.filesDir, subDir)
        }
        when {
            f == null -> Logger.logError("<工具>获取内存缓存目录失败, 未知错误.")
            !f.exists() && !f.mkdirs() -> Logger.logError("<工具>获取内存缓存目录失败, 创建内存缓存目录失败.")
            else -> try {
                // The chmod process is waited for, then destroyed, which closes its streams.
                Runtime.getRuntime().exec(arrayOf("chmod", "755", f.absolutePath)).run {
                    waitFor()
                    destroy()
                }
            } catch (e: Throwable) {
                Logger.printThrowable(e)
            }
        }
        return f
    }
}
